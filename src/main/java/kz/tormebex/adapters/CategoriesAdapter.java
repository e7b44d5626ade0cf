/*
 * Shows categories as rows, each with a localized name, a count of places and an image loaded with
 * Glide or a default pattern. A tap saves the category id in preferences and opens, for that
 * category, either a map fragment or a list of places, depending on isMap. In both cases the
 * transaction goes on the back stack, so back returns to this list.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import kz.tormebex.GeoMapFragment;
import kz.tormebex.GeoPlacesFragment;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.Category;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.Holder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Kept as passed in; the row count and each bind read its current contents.
     */
    private List<Category> categoriesList;

    public CategoriesAdapter(Context context, List<Category> categoriesList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.categoriesList = categoriesList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.cat_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        final Category cat = categoriesList.get(i);

        Log.e(StaticValues.logTag, "id: " + cat.getId() + " nameKz: " + cat.getNameKz() + " nameRu: " + cat.getNameRu() + " nameEn: " + cat.getNameEn()+" count: "+cat.getCount()+" link: "+cat.getLink());

        // Any language other than kk, ru or en falls back to the Kazakh name, as kk does.
        String lang = StringSaver.getVal(context, StaticValues.lang);
        switch (lang) {
            case "kk":
                holder.name.setText(cat.getNameKz());
                break;
            case "ru":
                holder.name.setText(cat.getNameRu());
                break;
            case "en":
                holder.name.setText(cat.getNameEn());
                break;
            default:
                holder.name.setText(cat.getNameKz());
                break;
        }


        // The count is followed by a localized label from the string resources.
        holder.cat_count.setText(cat.getCount() + " " + context.getString(R.string.geo_place_item));

        // The link is relative and is appended to StaticValues.MainURL before loading.
        if (cat.getLink() != null) {
            Glide.with(context)
                    .load(StaticValues.MainURL + cat.getLink())
                    .into(holder.img);
        }else {
            // Clearing Glide's request for this reused view stops a load started for an earlier
            // row from overwriting the placeholder set next.
            Glide.with(context).clear(holder.img);
            holder.img.setImageResource(R.drawable.v0_cat_pattern);
        }

        holder.catItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(StaticValues.logTag, "selected cat id: " + cat.getId() + " cityName: " + cat.getNameKz());

                // Both branches save the id as a string and replace the content in the same way.
                // Only the fragment built for the id differs.
                if (cat.isMap()) {
                    StringSaver.setVal(context, StaticValues.categoryId, cat.getId() + "");
                    Fragment fragment =GeoMapFragment.newInstance(cat.getId());
                    FragmentTransaction transaction = ((StartActivity) context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content, fragment).addToBackStack("mode").commit();
                } else {
                    StringSaver.setVal(context, StaticValues.categoryId, cat.getId() + "");
                    Fragment fragment =GeoPlacesFragment.newInstance(cat.getId());
                    FragmentTransaction transaction = ((StartActivity) context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content, fragment).addToBackStack("mode").commit();
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    /**
     * Finds the row's four views once when the row is inflated, so binding only sets their
     * content.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public ImageView img;
        public RelativeLayout catItem;
        public TextView name, cat_count;

        public Holder(View iv) {
            super(iv);
            img =  iv.findViewById(R.id.img);
            catItem =  iv.findViewById(R.id.catItem);
            name =  iv.findViewById(R.id.name);
            cat_count =  iv.findViewById(R.id.cat_count);
        }
    }
}
