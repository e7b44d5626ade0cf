/*
 * Shows a list of commission records, one row per item, with the city name, date and purpose in
 * the language saved in preferences, plus the price and the balance. onCreateViewHolder inflates a
 * balance_item row and wraps it in a Holder, which finds its five text views once.
 * onBindViewHolder then fills those views from the record at the bound position.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.R;
import kz.tormebex.models.Comission;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list passed to the constructor is kept as is, not copied. Both binding and getItemCount
     * read its current contents, so a change to it only shows after the adapter is notified.
     */
    private List<Comission> balanceList;

    public BalanceAdapter(Context context, List<Comission> balanceList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.balanceList = balanceList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.balance_item, parent, false);
        Holder viewHolder = new Holder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        final Comission commission = balanceList.get(i);

        Log.e(StaticValues.logTag, "date: " + commission.getDateKz() + " summ: " + commission.getComissionPrice() + " city: " + commission.getCityName());

        // The language is read from preferences on every bind, so a language change reaches rows
        // as they are bound again.
        String lang = StringSaver.getVal(context, StaticValues.lang);
        // City name is stored as "kk/ru/en"
        String[] parts = commission.getCityName().split("/");


        // Any language value other than kk, ru or en falls to the default branch, which shows the
        // same kk fields as the kk case.
        switch (lang) {
            case "kk":
                holder.Date.setText(commission.getDateKz());
                holder.Purpose.setText(commission.getPurposeKz());

                // Only a name with exactly three parts picks one: "A/B/C" shows "A" here, "B" for
                // ru and "C" for en, while "A/B" or a name without a slash shows an empty city.
                // The empty text is set on purpose, because a reused holder would otherwise keep
                // the city of the row it showed before.
                if(parts.length==3) {
                    holder.CityName.setText(parts[0]);
                }
                else holder.CityName.setText("");
                break;
            case "ru":
                holder.Date.setText(commission.getDateRu());
                holder.Purpose.setText(commission.getPurposeRu());

                if(parts.length==3) {
                    holder.CityName.setText(parts[1]);
                }
                else holder.CityName.setText("");
                break;
            case "en":
                holder.Date.setText(commission.getDateEn());
                holder.Purpose.setText(commission.getPurposeEn());

                if(parts.length==3) {
                    holder.CityName.setText(parts[2]);
                }
                else holder.CityName.setText("");
                break;
            default:
                holder.Date.setText(commission.getDateKz());
                holder.Purpose.setText(commission.getPurposeKz());

                if(parts.length==3) {
                    holder.CityName.setText(parts[0]);
                }
                else holder.CityName.setText("");
                break;
        }
        // Concatenating with "" hands setText a string, so a numeric value is shown as text and is
        // never taken as a resource id.
        holder.Summ.setText(commission.getComissionPrice()+"");
        holder.Balance.setText(commission.getBalance()+"");

    }

    @Override
    public int getItemCount() {
        return balanceList.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public TextView CityName;
        public TextView Date;
        public TextView Purpose;
        public TextView Summ;
        public TextView Balance;

        public Holder(View iv) {
            super(iv);

            CityName =  iv.findViewById(R.id.cityName);
            Date =  iv.findViewById(R.id.date);
            Purpose =  iv.findViewById(R.id.purpose);
            Summ =  iv.findViewById(R.id.summ);
            Balance =  iv.findViewById(R.id.balance);
        }
    }
}
