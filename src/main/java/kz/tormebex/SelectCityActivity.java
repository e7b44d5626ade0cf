/*
 * City picker shown as an activity sized to part of the screen, with a search field that
 * re-queries the server. The list is loaded once unfiltered in onCreate. Every search result goes
 * through citiesResult, which replaces the contents of citiesList in place. A stored dark theme
 * recolours the toolbar, search block and list, and hideKeyboardFrom is a static helper for
 * closing the soft keyboard.
 */
package kz.tormebex;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.CitiesAdapter;
import kz.tormebex.models.City;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectCityActivity extends AppCompatActivity {

    private RecyclerView citiesView;
    private CitiesAdapter citiesAdapter;

    private EditText searchTxt;
    private LinearLayout searchBlock;

    /**
     * Static, so shared by all instances and reassigned on each onCreate.
     */
    private static taxiAPI taxiAPI;

    private List<City> citiesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.select_city));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Window window = getWindow();
        // The window takes 90% of the screen width and 70% of its height, e.g. a 1080x1920 display
        // gives a 972x1344 window.
        window.setLayout((int)(width*.9),(int)(height*.7));

        searchTxt = findViewById(R.id.searchTxt);
        searchBlock = findViewById(R.id.searchBlock);

        citiesView = findViewById(R.id.citiesView);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        citiesView.setLayoutManager(layoutManager);
        citiesView.setAdapter(citiesAdapter);

        taxiAPI = AppController.getApi();
        taxiAPI.getCities(null).enqueue(citiesResult);

        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change of exactly one character in length triggers a filtered request,
                // e.g. typing one letter (before 0, count 1) or deleting one; pasting Almaty into
                // an empty field (before 0, count 6) sends nothing.
                Log.e(StaticValues.logTag,"click -"+s+"- "+start+" "+before+" "+count);
                // Clearing the field reloads the full list with a null filter.
                if(s.toString().equals("")) {
                    Log.e(StaticValues.logTag,"click00");
                    taxiAPI.getCities(null).enqueue(citiesResult);
                }else if(before==(count-1)||before==(count+1)) {
                    Log.e(StaticValues.logTag,"click22");
                    taxiAPI.getCities(s+"").enqueue(citiesResult);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // When the stored myTheme value is dark, backgrounds are set directly on the toolbar,
        // search block and list.
        if (StringSaver.getVal(SelectCityActivity.this,"myTheme").equals("dark")) {
            toolbar.setBackgroundResource(R.drawable.toolbar_dark_bg);
            setTheme(R.style.DarkTheme);
            searchBlock.setBackgroundResource(R.color.selectedDarkTab);
            citiesView.setBackgroundResource(R.color.darkColorPrimary);
        }
    }

    //Обратный вызов сервера
    Callback<ArrayList<City>> citiesResult = new Callback<ArrayList<City>>() {
        @Override
        public void onResponse(Call<ArrayList<City>> call, Response<ArrayList<City>> response) {
            Log.e(StaticValues.logTag,response.code()+" "+response.body());
            // Only a successful reply with a body replaces the list; otherwise the previous cities
            // stay. Replies to overlapping searches are applied in arrival order, so the last one
            // to arrive decides what is shown.
            if(response.isSuccessful()&&response.body()!=null) {
                citiesList.clear();
                citiesList.addAll(response.body());
                citiesAdapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onFailure(Call<ArrayList<City>> call, Throwable t) {
            // A failed load only logs and leaves the current list untouched.
            Log.e(StaticValues.logTag, "fail on load cities");
        }
    };

    /**
     * Closes the soft keyboard attached to the given view's window; the view must be non-null and
     * the context able to provide the input method service.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
