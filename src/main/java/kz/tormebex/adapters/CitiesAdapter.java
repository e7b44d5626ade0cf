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
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.R;
import kz.tormebex.SelectCityActivity;
import kz.tormebex.StartActivity;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.FindCitiesModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * City picker with paging. Page number and load boundary live in static StaticValues fields, so
 * they are shared by every instance and survive the adapter.
 */
public class CitiesAdapter extends RecyclerView.Adapter<CitiesAdapter.Holder> {

    private LayoutInflater inflater;
    private Context context;
    private List<CityModel> citiesList;
    private String language;
    private taxiAPI taxiAPI;
    /**
     * canRequestPage allows only one page request per boundary. It is cleared when a request is
     * sent and set again once the list has grown past the boundary, or when the request fails.
     */
    private boolean canRequestPage = true, modalTag;
    private String currentLetter = "";

    private static String cityId_temp, cityName_temp;

    public CitiesAdapter(Context context, List<CityModel> citiesList, boolean modalTag) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.citiesList = citiesList;
        // The language is read once at construction, so a later change does not affect requests
        // from this adapter.
        this.language = StringSaver.getVal(context, StaticValues.lang);
        this.modalTag = modalTag;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.city_item, parent, false);
        Holder viewHolder = new Holder(view);

        // Only the value "dark" changes the row background. Any other theme keeps the layout
        // default.
        String theme = StringSaver.getVal(context, "myTheme");
        if (theme.equals("dark")) {
            view.setBackgroundResource(R.color.selectedDarkTab);
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final Holder holder, final int i) {
        final CityModel city = citiesList.get(i);
        taxiAPI = AppController.getApi();
        Log.e(StaticValues.logTag,"0-list: "+citiesList.size()+" size: "+StaticValues.size);
        // The first letter of the last loaded city is sent with the next page request. An empty
        // list sends "".
        currentLetter = citiesList.size() > 0 ? String.valueOf(citiesList.get(citiesList.size() - 1).getName().charAt(0)) : "";


        holder.cityId.setText(city.getId() + "");
        holder.name.setText(city.getName());

        if(city.getSymbol() != null) {
            holder.symbol.setText(city.getSymbol());
            holder.symbol.setVisibility(View.VISIBLE);
        }else
            holder.symbol.setVisibility(View.GONE);

        // Binding rows 1 to 4 while the list has not grown past the boundary (only its first page
        // is loaded) resets paging to page 2. For example, with size 14 and 15 rows, binding row
        // 3 sets page to 2.
        if (citiesList.size() <= StaticValues.size + 1 && i > 0 && i < 5) {
            StaticValues.page = 2;
        }

        // Request the next page once the list is scrolled to the loaded boundary
        if (i == StaticValues.size && canRequestPage) {

            // The search text comes from StartActivity, so context must be that activity when a
            // page is requested.
            EditText searchTxt = ((StartActivity) context).findViewById(R.id.searchTxt);

            taxiAPI.FindCities(searchTxt.getText().toString(), StaticValues.page, language, currentLetter).enqueue(findCitiesResult);

            canRequestPage = false;
        } else {
            // Once the boundary's page has been asked for and a row more than 4 past the boundary
            // is bound, the page advances and the boundary moves to 6 rows before the end. For
            // example, with size 14 and a list grown to 30, binding row 19 gives page+1 and size
            // 24, and the next request fires at row 24.
            if ((i - 4) > StaticValues.size && !canRequestPage) {
                StaticValues.page++;
                StaticValues.size = (citiesList.size() - 6);
                canRequestPage = true;
            }
        }


        // A tap copies the city id and name into the bottom form, then slides that form up and
        // shows the confirm form.
        holder.cityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(StaticValues.logTag, "selected city id: " + city.getId() + " cityName: " + city.getName());

                TextView city_id = ((StartActivity) context).findViewById(R.id.cityIdBottom);
                TextView city_name = ((StartActivity) context).findViewById(R.id.cityNameBottom);
                city_id.setText("" + city.getId());
                city_name.setText(city.getName());

                final RelativeLayout confirmForm = ((StartActivity) context).findViewById(R.id.confirm_form);
                slideToTop(((StartActivity) context).findViewById(R.id.bottom_form), confirmForm);
            }
        });
    }


    /**
     * New cities are appended to the shared list and the whole list is rebound. A failure lets the
     * boundary row ask for the same page again when it is next bound.
     */
    Callback<FindCitiesModel> findCitiesResult = new Callback<FindCitiesModel>() {
        @Override
        public void onResponse(Call<FindCitiesModel> call, Response<FindCitiesModel> response) {
            Log.e(StaticValues.logTag, response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                if(response.body()!=null) {
                    citiesList.addAll(response.body().getCities());
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailure(Call<FindCitiesModel> call, Throwable t) {
            canRequestPage = true;
        }
    };


    /**
     * Context must be a SelectCityActivity here. On true, the pending id and name are saved as the
     * origin city and the screen closes. On failure an error toast is shown and the screen closes
     * anyway.
     */
    Callback<Boolean> saveResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                if (response.body()) {
                    Log.e(StaticValues.logTag, "saveResult: " + String.valueOf(response.body()));

                    StringSaver.setVal(context, StaticValues.cityFromId, cityId_temp);
                    StringSaver.setVal(context, StaticValues.fromCityName, cityName_temp);

                    ((SelectCityActivity) context).finish();
                }
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
             Toast.makeText(context,R.string.error,Toast.LENGTH_LONG).show();
                ((SelectCityActivity)context).finish();
        }
    };

    /**
     * Slides the view down by its own height over 50 ms. fillAfter keeps the end position. A view
     * not yet laid out has height 0 and does not move.
     */
    public static void slideToBottom(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                view.getHeight());
        animate.setDuration(50);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * The view starts one height lower and rises over 100 ms. The cover is reset to translation 0
     * and full alpha so it shows even after an earlier hide.
     */
    public static void slideToTop(View view, View cover) {
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                view.getHeight(),
                0);
        animate.setDuration(100);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
        cover.animate().translationY(0).alpha(1);
        cover.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return citiesList.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public RelativeLayout cityItem;
        public TextView cityId;
        public TextView symbol;
        public TextView name;
        public TextView region;

        public Holder(View iv) {
            super(iv);
            cityItem =  iv.findViewById(R.id.cityItem);
            cityId =  iv.findViewById(R.id.cityId);
            symbol =  iv.findViewById(R.id.symbol);
            name =  iv.findViewById(R.id.name);
            region =  iv.findViewById(R.id.region);
        }
    }
}
