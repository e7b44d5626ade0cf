/*
 * Binds a list of City records into a scrollable list of rows, each showing the Kazakh city name,
 * region and id, with a letter header where the first letter changes. Tapping a row copies that
 * city's id, name and coordinates into views owned by the hosting StartActivity. It then slides
 * the bottom and confirm forms into view and moves focus to the address field. The adapter keeps
 * the list it was given rather than a copy, so changes to that list only show after the
 * RecyclerView is told about them.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.City;
import kz.tormebex.utils.StaticValues;

public class CitiesDbAdapter extends RecyclerView.Adapter<CitiesDbAdapter.Holder> {

    /**
     * Read by position in onBindViewHolder and getItemCount; entries need a non-empty Kazakh name,
     * because the header logic reads its first character.
     */
    private List<City> citiesList;
    private LayoutInflater inflater;
    /**
     * Must be a StartActivity: the click handler casts it to reach activity views and throws
     * ClassCastException for any other Context.
     */
    private Context context;

    public CitiesDbAdapter(Context context, List<City> citiesList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.citiesList = citiesList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false applies the row's layout params from the
        // parent without adding the view, which RecyclerView does itself.
        View view = inflater.inflate(R.layout.city_item, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        City city = citiesList.get(position);
        Log.e("logTag", "from: " + city.getId() + " name: " + city.getNameKz() + " region: " + city.getRegionKz());
        holder.region.setText(city.getRegionKz());
        holder.cityName.setText(city.getNameKz());
        // Concatenating with an empty string turns the id into text, so setText takes it as
        // characters and not as a resource id.
        holder.cityId.setText(city.getId()+"");
        // From the third row on, the header letter shows only when this name starts with a
        // different character than the row above. For example, a row after a name starting with
        // one letter, whose own name starts with another, shows its own letter.
        if (position > 1) {
            if (citiesList.get(position - 1).getNameKz().charAt(0) != city.getNameKz().charAt(0)) {
                holder.symbol.setText(String.valueOf(city.getNameKz().charAt(0)));
                holder.symbol.setVisibility(View.VISIBLE);
            } else {
                holder.symbol.setVisibility(View.GONE);
            }
        }
        // The listener captures this row's City, so a tap always acts on the city bound here and
        // not on the holder's current position.
        holder.cityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(StaticValues.logTag, "selected city id: " + city.getId()+" cityName: "+city.getNameKz());
                TextView cityIdView = ((StartActivity)context).findViewById(R.id.cityIdBottom);
                TextView cityNameView = ((StartActivity)context).findViewById(R.id.cityNameBottom);
                cityIdView.setText(city.getId()+"");
                cityNameView.setText(city.getNameKz());
                TextView LatView = ((StartActivity)context).findViewById(R.id.current_lat_txt);
                TextView LngView = ((StartActivity)context).findViewById(R.id.current_lng_txt);
                // Lat and Lng views are looked up in the activity and filled only when the
                // latitude view is present in the current layout.
                if(LatView!=null) {
                    LatView.setText(city.getLat());
                    LngView.setText(city.getLng());
                }
                //Get the bottom form
                RelativeLayout bottom_form = ((StartActivity)context).findViewById(R.id.bottom_form);
                RelativeLayout confirmForm = ((StartActivity)context).findViewById(R.id.confirm_form);
                EditText address_bsh = ((StartActivity)context).findViewById(R.id.address_bsh);
                slideToTop(bottom_form,confirmForm);
                if(address_bsh!=null)
                    address_bsh.requestFocus();
                StartActivity.openKeyboardFrom(context,address_bsh);
            }
        });
    }

    /**
     * Slides view up from one full height below its resting place to its laid-out position over
     * 100 ms; fillAfter keeps the end state. For a 300 px view the start offset is 300 px.
     * confirmForm is animated back to zero offset and full opacity, and both views are made
     * visible.
     */
    public static void slideToTop(final View view, View confirmForm) {
        TranslateAnimation slide = new TranslateAnimation(0, 0, view.getHeight(), 0);
        slide.setDuration(100);
        slide.setFillAfter(true);
        view.startAnimation(slide);
        view.setVisibility(View.VISIBLE);
        confirmForm.animate()
                .translationY(0)
                .alpha(1.0f);
        confirmForm.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return citiesList.size();
    }

    /**
     * Looks up each row's child views once at creation, so binding only sets text and visibility.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView symbol, region, cityName, cityId;
        public RelativeLayout cityItem;

        public Holder(View itemView) {
            super(itemView);
            symbol = itemView.findViewById(R.id.symbol);
            cityItem = itemView.findViewById(R.id.cityItem);
            region = itemView.findViewById(R.id.region);
            cityName = itemView.findViewById(R.id.name);
            cityId = itemView.findViewById(R.id.cityId);
        }
    }
}
