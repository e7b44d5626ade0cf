/*
 * Shows a list of Place records as place_item rows in a RecyclerView. For each row,
 * onBindViewHolder picks the place name by the language stored under StaticValues.lang and fills
 * in the address. It loads the image through Glide from StaticValues.MainURL plus the place link,
 * or shows a padded pattern drawable when there is no link. Tapping a row saves the place id and
 * the Place itself, then replaces R.id.content with a GeoPlaceFragment, so the context passed in
 * must be a StartActivity.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import kz.tormebex.GeoPlaceFragment;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.Place;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list is kept as passed in, not copied. Item count and binding read it on each call, so
     * edits to it appear once the adapter is notified.
     */
    private List<Place> placesList;

    public PlacesAdapter(Context context, List<Place> placesList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.placesList = placesList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.place_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Place place = placesList.get(position);
        Log.e(StaticValues.logTag, "id: " + place.getId() + " nameKz: " + place.getNameKz() + " nameRu: " + place.getNameRu() + " link: " + place.getLink());

        // Language codes kk, ru and en pick the matching name, and any other stored value falls
        // back to the Kazakh name.
        switch (StringSaver.getVal(context, StaticValues.lang)) {
            case "kk":
                holder.name.setText(place.getNameKz());
                break;
            case "ru":
                holder.name.setText(place.getNameRu());
                break;
            case "en":
                holder.name.setText(place.getNameEn());
                break;
            default:
                holder.name.setText(place.getNameKz());
                break;

        }
        // The address is always the Russian one, whatever language is set.
        holder.address.setText(place.getAddressRu());

        if(place.getLink() != null) {
            // A recycled holder may still carry the placeholder's padding.
            holder.img.setPadding(0, 0, 0, 0);
            Glide.with(context)
                    .load(StaticValues.MainURL + place.getLink())
                    .into(holder.img);
        } else {
            // Cancel any Glide load still aimed at this recycled view, so it cannot replace the
            // placeholder when it finishes.
            Glide.with(context).clear(holder.img);
            // 3 dp is converted to pixels and truncated: density 2.0 gives 6 px, and density 2.625
            // gives 7.875, stored as 7.
            int padding = (int) (3 * context.getResources().getDisplayMetrics().density);
            holder.img.setPadding(padding, padding, padding, padding);
            holder.img.setImageResource(R.drawable.v0_cat_pattern);
        }



        holder.placeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is saved as text, so id 42 becomes "42", and the Place goes into a static
                // field; both are written before the transaction is committed.
                StringSaver.setVal(context, StaticValues.placeId, "" + place.getId());
                StaticValues.st_place = place;
                GeoPlaceFragment fragment = new GeoPlaceFragment();
                ((StartActivity) context).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment)
                        .addToBackStack("place")
                        .commit();
            }
        });
    }


    @Override
    public int getItemCount() {
        return placesList.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public ImageView img;
        public RelativeLayout placeItem;
        public TextView name;
        public TextView address;

        public Holder(View itemView) {
            super(itemView);

            img = itemView.findViewById(R.id.img);

            placeItem = itemView.findViewById(R.id.placeItem);
            name = itemView.findViewById(R.id.name);
            address = itemView.findViewById(R.id.address);
        }
    }
}
