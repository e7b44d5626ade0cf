/*
 * Shows a searchable list of cities from the taxi API and saves the one the user confirms.
 * onCreateView sets up the host activity's shared toolbar and builds the RecyclerView over
 * citiesList. It then sends a first FindCities request and sends more as the search text changes.
 * Every response goes through findCitiesResult, which refills citiesList and notifies the adapter.
 * Confirming with nextBottom saves the city id and name from the bottom form, updates the
 * navigation header, and picks the next screen from the saved token and mode. slideToBottom hides
 * the bottom form and its overlay.
 */
package kz.tormebex;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.CitiesAdapter;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.FindCitiesModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectCityFragment extends Fragment {

    private taxiAPI api;
    private Fragment fragment;
    private EditText searchTxt;
    private LinearLayout backTb;
    private ImageView logoTb;
    private TextView titleTb;
    private RelativeLayout toolbar, confirmForm, bottomForm;
    private Button nextBottom, cancel;
    private TextView cityIdBottom, cityNameBottom;

    private RecyclerView citiesView;
    /**
     * This same list object is passed to CitiesAdapter and is only cleared and refilled, never
     * reassigned.
     */
    private List<CityModel> citiesList = new ArrayList<>();
    private CitiesAdapter citiesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_city, container, false);

        citiesView = view.findViewById(R.id.citiesView);

        // The toolbar views belong to the host activity, not to this fragment's layout, so they
        // are looked up through getActivity() and shared with the other screens that retitle them.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.select_city);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.GONE);
        backTb = getActivity().findViewById(R.id.backTb);
        // Back replaces the content with SelectLangFragment and records the step under the back
        // stack name "lang".
        backTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SelectLangFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("lang").commit();
            }
        });

        cityIdBottom = view.findViewById(R.id.cityIdBottom);
        cityNameBottom = view.findViewById(R.id.cityNameBottom);

        confirmForm = view.findViewById(R.id.confirm_form);
        bottomForm = view.findViewById(R.id.bottom_form);

        nextBottom = view.findViewById(R.id.nextBottom);
        nextBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id and name are read back from the bottom form's TextViews, so whatever city
                // was last written there is what gets saved, as plain strings.
                Log.e(StaticValues.logTag, "selected city id: " + cityIdBottom.getText().toString());
                StringSaver.setVal(getActivity(), StaticValues.cityFromId, cityIdBottom.getText().toString());
                StringSaver.setVal(getActivity(), StaticValues.fromCityName, cityNameBottom.getText().toString());

                // Header 0 of the activity's navigation drawer gets the new city name, so the menu
                // matches the saved choice.
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                View hView = navigationView.getHeaderView(0);
                TextView navCityName = hView.findViewById(R.id.cityNameMenuText);
                navCityName.setText(cityNameBottom.getText().toString());
                // A saved token with mode "taxi" (stored by SelectModeFragment) leads to
                // CustomsWithMapFragment. A token with any other mode, such as the "user" that
                // SelectLangFragment stores, leads to NewCustomFragment. With no token the mode is
                // never checked and registration opens.
                if (tokenExist() && StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi")){
                    fragment = new CustomsWithMapFragment();
                }else if (tokenExist()){
                    fragment = new NewCustomFragment();
                }else {
                    fragment = new RegisterUserFragment();
                }

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("mode").commit();
                // commit() runs the transaction later, so getView() here is still this fragment's
                // view when the keyboard is hidden.
                StartActivity.hideKeyboardFrom(getActivity(), getView());
            }
        });

        cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideToBottom(bottomForm, confirmForm);
            }
        });

        // Tapping the overlay behaves the same as the cancel button.
        confirmForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideToBottom(bottomForm, confirmForm);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        citiesView.setLayoutManager(llm);
        citiesAdapter = new CitiesAdapter(getActivity(), citiesList, false);
        citiesView.setAdapter(citiesAdapter);

        // The first query sends an empty string as the search text for page 1, with the saved
        // language.
        api = AppController.getApi();
        final String language = StringSaver.getVal(getActivity(), StaticValues.lang);
        api.FindCities("", 1, language, null).enqueue(findCitiesResult);
        // StaticValues.size, and StaticValues.page in the watcher below, are shared static fields;
        // every query path in this fragment resets them to size 14 and page 1.
        StaticValues.size = 14;

        searchTxt = view.findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(StaticValues.logTag, "click -"+s+"- "+start+" "+before+" "+count);
                // Only three cases send a new query. Cleared text sends null as the search text.
                // An edit whose replaced and inserted lengths differ by exactly one sends the
                // whole current text: typing one character is before 0, count 1, and deleting one
                // is before 1, count 0. Pasting three characters (before 0, count 3) matches no
                // branch and sends nothing.
                if (s.toString().equals("")){
                    Log.e(StaticValues.logTag, "variant 1");
                    StaticValues.page = 1;
                    StaticValues.size = 14;
                    api.FindCities(null, StaticValues.page, language, null).enqueue(findCitiesResult);
                } else if (before == count-1){
                    Log.e(StaticValues.logTag, "variant 2");
                    StaticValues.page = 1;
                    StaticValues.size = 14;
                    api.FindCities(""+s, StaticValues.page, language, null).enqueue(findCitiesResult);
                } else if (before == count+1) {
                    Log.e(StaticValues.logTag, "variant 2");
                    StaticValues.page = 1;
                    StaticValues.size = 14;
                    api.FindCities(""+s, StaticValues.page, language, null).enqueue(findCitiesResult);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The toast is shown each time the view is created, whether or not the request has
        // finished.
        Toast.makeText(getActivity(), getString(R.string.loading), Toast.LENGTH_SHORT).show();

        return view;
    }

    /**
     * Every FindCities call in this fragment uses this one callback. Only a successful response
     * with a body replaces the list. An error code, a null body or a failure leaves the list as it
     * was.
     */
    Callback<FindCitiesModel> findCitiesResult = new Callback<FindCitiesModel>() {
        @Override
        public void onResponse(Call<FindCitiesModel> call, Response<FindCitiesModel> response) {
            Log.e(StaticValues.logTag, response.code()+" "+response.body());

            if (response.isSuccessful()){
                if (response.body() != null){
                    citiesList.clear();
                    citiesList.addAll(response.body().getCities());
                    citiesAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        public void onFailure(Call<FindCitiesModel> call, Throwable t) {

        }
    };

    /**
     * True when the stored token is anything other than the empty string.
     */
    private boolean tokenExist() {
        return !StringSaver.getVal(getActivity(), StaticValues.token).equals("");
    }
    /**
     * Slides v down by its own height over 300 ms while fading form to transparent, and hides
     * both. Used to dismiss the bottom form and its overlay together.
     */
    public static void slideToBottom (View v, final View form){
        TranslateAnimation animate = new TranslateAnimation(0,0,0,v.getHeight());
        animate.setDuration(300);
        // fillAfter keeps v drawn at its end position. Its visibility is set to GONE at once,
        // while form is hidden only after the same 300 ms, posted on the calling thread's looper.
        animate.setFillAfter(true);
        v.startAnimation(animate);
        v.setVisibility(View.GONE);
        form.animate().translationY(0).alpha(0.0f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                form.setVisibility(View.GONE);
            }
        }, 300);
    }

}
