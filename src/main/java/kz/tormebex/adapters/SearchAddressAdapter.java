/*
 * Shows Nominatim search results as rows, one label per address, with the saved origin city name
 * beside each. Labels come from the result's place details in a fixed priority order, falling back
 * to the full display name. Tapping a row only logs the chosen address. The list is held as given,
 * so its size and order are exactly what the RecyclerView shows.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.R;
import kz.tormebex.models.NominatimAddress;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class SearchAddressAdapter extends RecyclerView.Adapter<SearchAddressAdapter.Holder> {

    /**
     * Results in display order; getItemCount reports its size, so it must not be null.
     */
    private List<NominatimAddress> list;
    private LayoutInflater inflater;
    private Context context;

    public SearchAddressAdapter(Context context, List<NominatimAddress> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.address_item, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        final NominatimAddress address = list.get(i);
        Log.e("logTag", "address: " + address.getDisplay_name());
        // Label priority: shop, then amenity, then craft, then road with house number, then road
        // alone. When no place data came back, or none of these parts did, the full display name
        // is used.
        if (address.getPlace() != null) {
            if (address.getPlace().getShop() != null) {
                holder.address.setText(address.getPlace().getShop());
            } else if (address.getPlace().getAmenity() != null) {
                holder.address.setText(address.getPlace().getAmenity());
            } else if (address.getPlace().getCraft() != null) {
                holder.address.setText(address.getPlace().getCraft());
            } else if (address.getPlace().getRoad() != null && address.getPlace().getHouse_number() != null) {
                holder.address.setText(address.getPlace().getRoad() + " " + address.getPlace().getHouse_number());
            } else if (address.getPlace().getRoad() != null) {
                holder.address.setText(address.getPlace().getRoad());
            } else {
                holder.address.setText(address.getDisplay_name());
            }
        } else {
            holder.address.setText(address.getDisplay_name());
        }
        // The city text comes from a value stored under StaticValues.fromCityName, so every row
        // shows the same city, read again on each bind.
        String cityName = StringSaver.getVal(context, StaticValues.fromCityName);
        holder.city.setText(cityName);
        // The listener captures the bound address, so the logged name matches the row that was
        // tapped.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(StaticValues.logTag, "selected address " + address.getDisplay_name());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Holds the row's views found by id once when the row is inflated; distance is looked up here
     * as well.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView address, city, distance;
        public RelativeLayout item;

        public Holder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            address = itemView.findViewById(R.id.address);
            city = itemView.findViewById(R.id.city);
            distance = itemView.findViewById(R.id.distance);
        }
    }
}
