/*
 * Lists navigation links, each with a title in the saved language and a count badge. Tapping a row
 * replaces the host StartActivity's content container with a fragment picked by the row's position
 * and adds that transaction to the back stack, so back returns to this list. The fragment is
 * chosen by row index alone, so the order of LinkModel entries in the list decides where each row
 * leads.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.GeoCategoriesFragment;
import kz.tormebex.IntercityTabsFragment;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.TruckFragment;
import kz.tormebex.models.LinkModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    private int mPosition = -1;
    private List<LinkModel> linksList;

    public LinksAdapter(Context context, List<LinkModel> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.linksList = list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.link_item, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder myViewHolder, int position) {
        final LinkModel model = linksList.get(position);
        Log.e(StaticValues.logTag, "link kz: " + model.getNameKz() + " ru: " + model.getNameRu() + " en: " + model.getNameEn());
        // Picks the title by the saved language. "ru", "kk" and "en" map to their own names, and
        // any other value falls back to the Kazakh name.
        String lang = StringSaver.getVal(context, StaticValues.lang);
        switch (lang) {
            case "ru":
                myViewHolder.name.setText(model.getNameRu());
                break;
            case "kk":
                myViewHolder.name.setText(model.getNameKz());
                break;
            case "en":
                myViewHolder.name.setText(model.getNameEn());
                break;
            default:
                myViewHolder.name.setText(model.getNameKz());
                break;
        }
        Log.e(StaticValues.logTag, "name: " + model.getNameKz() + " count: " + model.getCount());
        // The badge shows only for a positive count. Zero or a negative value hides it, and the
        // else branch is needed so a recycled row does not keep an old badge.
        if (model.getCount() > 0) {
            myViewHolder.count.setText(model.getCount() + "");
            myViewHolder.count.setVisibility(View.VISIBLE);
        } else myViewHolder.count.setVisibility(View.GONE);

        myViewHolder.linkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(StaticValues.logTag, "click " + position);
                // Position 0 opens the intercity tabs, 1 the truck screen and 2 the geo
                // categories, each under its own tag and back-stack name. Any other position does
                // nothing. commitAllowingStateLoss lets the switch go through even after the
                // activity has saved its state, at the cost of that change possibly not being
                // restored.
                if (position == 0) {
                    ((StartActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.content, new IntercityTabsFragment(), "IntercityFragment").addToBackStack("intercity").commitAllowingStateLoss();
                } else if (position == 1) {
                    ((StartActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.content, new TruckFragment(), "TruckFragment").addToBackStack("truck").commitAllowingStateLoss();
                } else if (position == 2) {
                    ((StartActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.content, new GeoCategoriesFragment(), "Geo").addToBackStack("geo").commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return linksList.size();
    }



    /**
     * Caches the clickable container and the two text views of a link row.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public FrameLayout linkItem;
        public TextView name, count;

        public Holder(View itemView) {
            super(itemView);

            linkItem = itemView.findViewById(R.id.linkItem);
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.count);

        }
    }
}
