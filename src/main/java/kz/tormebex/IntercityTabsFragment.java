/*
 * Lets a user post an intercity trip and browse intercity posts in two tabs, drivers and
 * passengers. Tapping the from or to label slides a city picker over the form, and the search box
 * reloads the shared cities list. Confirming a city copies its id and optional address into the
 * current from or to fields, chosen by isFromPoint. Sending validates the form, builds an
 * IntercityCustom and posts it. A successful post swaps in a fresh copy of this fragment.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.CitiesAdapter;
import kz.tormebex.adapters.IntercityTabsAdapter;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.FindCitiesModel;
import kz.tormebex.models.IntercityCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntercityTabsFragment extends Fragment {
    /**
     * Shared API client, assigned in onCreateView; every listener and callback below relies on it
     * being set there first.
     */
    private taxiAPI taxiAPI;
    private TabLayout tabLayout;
    private ViewPager pages;
    private RelativeLayout toolbar;
    private ImageView menuTb;
    private EditText searchTxt;
    private LinearLayout intercityBsh, infoBsh;
    private RelativeLayout cityBsh;
    private RecyclerView citiesView;
    private CitiesAdapter citiesAdapter;
    /**
     * Backing list owned by citiesAdapter; findCitiesResult replaces its contents in place so the
     * adapter keeps the same list instance.
     */
    private List<CityModel> citiesList = new ArrayList<>();
    private TextView fromPointBsh, toPointBsh, cityId_bsh, cityName_bsh, address_bsh;
    /**
     * Ids of the chosen cities, left at 0 until a city is confirmed; validation checks the from/to
     * labels, not these ids.
     */
    private int currentFromCityId, currentToCityId;
    /**
     * Optional street addresses; stored as null rather than an empty string when none was typed.
     */
    private String currentFromAddress, currentToAddress;
    private RadioGroup modeGroup;
    private EditText commentBsh, count, priceBsh;
    private Button sendBsh, enterAddressBtn;
    private ImageView backBsh;
    /**
     * Set by whichever of the from/to labels opened the picker, then read by enterAddressBtn to
     * decide which side it fills.
     */
    private boolean isFromPoint;
    private RelativeLayout confirm_form;
    private ProgressBar loaderBsh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intercity_tabs, container, false);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        pages = rootView.findViewById(R.id.pages);
        // The tabs are bound before setupViewPager sets the adapter, so TabLayout builds its tabs
        // from the adapter when it is set.
        tabLayout.setupWithViewPager(pages);
        // Keeps up to two pages on each side alive, so both tab fragments stay built while the
        // user switches tabs.
        pages.setOffscreenPageLimit(2);
        setupViewPager(pages);

        // The toolbar and menu icon belong to the host activity, not this layout, so its layout
        // must contain these ids.
        toolbar = getActivity().findViewById(R.id.toolbar);
        menuTb = getActivity().findViewById(R.id.menuTb);
        toolbar.setVisibility(View.VISIBLE);
        menuTb.setVisibility(View.VISIBLE);

        intercityBsh = rootView.findViewById(R.id.intercity_bsh);
        infoBsh = rootView.findViewById(R.id.info_bsh);
        cityBsh = rootView.findViewById(R.id.city_bsh);
        citiesView = rootView.findViewById(R.id.citiesView);
        modeGroup = rootView.findViewById(R.id.modeGroup);
        count = rootView.findViewById(R.id.count);

        // Users with no stored driver id never see the choice to post as a driver.
        if(!isDriver()){
            modeGroup.setVisibility(View.GONE);
        }

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        citiesView.setLayoutManager(manager);
        citiesAdapter = new CitiesAdapter(getActivity(), citiesList, false);
        citiesView.setAdapter(citiesAdapter);

        taxiAPI = AppController.getApi();
        // Read once and captured as final so every search request below uses the same language.
        final String language = StringSaver.getVal(getActivity(), StaticValues.lang);

        fromPointBsh = rootView.findViewById(R.id.fromPointBsh);
        toPointBsh = rootView.findViewById(R.id.toPointBsh);
        cityId_bsh = rootView.findViewById(R.id.cityIdBottom);
        cityName_bsh = rootView.findViewById(R.id.cityNameBottom);
        address_bsh = rootView.findViewById(R.id.address_bsh);
        confirm_form = rootView.findViewById(R.id.confirm_form);

        sendBsh = rootView.findViewById(R.id.sendBsh);
        priceBsh = rootView.findViewById(R.id.priceBsh);
        commentBsh = rootView.findViewById(R.id.commentBsh);
        loaderBsh = rootView.findViewById(R.id.loaderBsh);

        sendBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first failed check in validation shows an alert; on failure nothing is
                // sent.
                if(validation()){
                    int selectedAuto = modeGroup.getCheckedRadioButtonId();

                    // The checked radio button's tag holds the text "true" or "false"; only "true"
                    // attaches the stored driver id, otherwise driverId stays null.
                    Boolean asDriver = Boolean.parseBoolean(rootView.findViewById(selectedAuto).getTag().toString());
                    String driverId = null;
                    if(asDriver){
                        driverId = StringSaver.getVal(getActivity(), StaticValues.driverId);
                    }

                    int fromCityId = currentFromCityId;
                    String fromAddress = currentFromAddress;

                    int toCityId = currentToCityId;
                    String toAddress = currentToAddress;
                    // validation guarantees these fields are non-empty, so parseInt always gets at
                    // least some text.
                    int cCount = Integer.parseInt(count.getText().toString());
                    int priceVal = Integer.parseInt(priceBsh.getText().toString());
                    String comment = commentBsh.getText().toString();

                    IntercityCustom intercityCustom = new IntercityCustom(driverId, fromCityId, fromAddress, toCityId, toAddress, cCount, priceVal, comment);

                    // Hiding the button while the request is in flight stops double posts;
                    // saveIntercityResult shows it again.
                    sendBsh.setVisibility(View.GONE);
                    loaderBsh.setVisibility(View.VISIBLE);

                    taxiAPI.createIntercity(StringSaver.getVal(getActivity(), StaticValues.token), intercityCustom).enqueue(saveIntercityResult);
                }
            }
        });

        // Tapping the confirmation overlay dismisses it, as enterAddressBtn also does.
        confirm_form.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm_form.animate().alpha(0);
                confirm_form.setVisibility(View.GONE);
            }
        });

        // Loads page 1 of all cities up front, so the picker already has a list the first time it
        // opens.
        taxiAPI.FindCities("", 1, language, null).enqueue(findCitiesResult);

        fromPointBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFromPoint = true;
                searchTxt.setHint(R.string.from);
                // The picker slides by the form's current width: the info panel moves one width
                // left while the city panel moves to 0.
                int w = intercityBsh.getWidth();
                address_bsh.setText("");
                searchTxt.setText("");
                infoBsh.animate().translationX(-w);
                cityBsh.animate().translationX(0);
            }
        });

        toPointBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFromPoint = false;
                int w = intercityBsh.getWidth();
                searchTxt.setHint(R.string.to);
                // Unlike the from label, this side also reloads the unfiltered first page of
                // cities explicitly before the search box is cleared.
                taxiAPI.FindCities("", 1, language, null).enqueue(findCitiesResult);
                address_bsh.setText("");
                searchTxt.setText("");
                infoBsh.animate().translationX(-w);
                cityBsh.animate().translationX(0);
            }
        });

        backBsh = rootView.findViewById(R.id.back_bsh);
        backBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverses the slide: the city panel goes back out by one width and the info panel
                // returns to 0.
                int w = intercityBsh.getWidth();
                cityBsh.animate().translationX(w);
                infoBsh.animate().translationX(0);
            }
        });

        // searchTxt is assigned after the label listeners that use it; this works because those
        // listeners can only run after onCreateView returns.
        searchTxt = rootView.findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(StaticValues.logTag, "click -"+s+"- "+start+" "+before+" "+count);
                // Empty text resets the shared paging to page 1 with size 14 (the last row of a
                // 15-city page) and queries with a null filter.
                if(s.toString().equals("")){
                    Log.e(StaticValues.logTag, "variant 1");
                    StaticValues.page = 1;
                    StaticValues.size = 14;
                    taxiAPI.FindCities(null, StaticValues.page, language, null).enqueue(findCitiesResult);
                } else if(before == (count - 1) || before == (count + 1)){
                    Log.e(StaticValues.logTag, "variant 2");
                    StaticValues.page = 1;
                    StaticValues.size = 14;
                    taxiAPI.FindCities(""+s, StaticValues.page, language, null).enqueue(findCitiesResult);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        enterAddressBtn = rootView.findViewById(R.id.enter_address_bsh);
        enterAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label reads "city" alone or "city, address" when an address was typed.
                String text = cityName_bsh.getText().toString();
                if(!address_bsh.getText().toString().equals("")){
                    text = text+", "+address_bsh.getText().toString();
                }

                if(isFromPoint){
                    // cityId_bsh must hold the chosen city's numeric id when this is pressed, or
                    // parseInt throws.
                    currentFromCityId = Integer.parseInt(cityId_bsh.getText().toString());
                    fromPointBsh.setText(text);
                    currentFromAddress = address_bsh.getText().toString().equals("") ? null : address_bsh.getText().toString();
                } else {
                    currentToCityId = Integer.parseInt(cityId_bsh.getText().toString());
                    toPointBsh.setText(text);
                    currentToAddress = address_bsh.getText().toString().equals("") ? null : address_bsh.getText().toString();
                }

                confirm_form.animate().alpha(0);
                confirm_form.setVisibility(View.GONE);

                int w = intercityBsh.getWidth();
                cityBsh.animate().translationX(w);
                infoBsh.animate().translationX(0);
            }
        });

        return rootView;
    }

    /**
     * Handles the post result. The isAdded check comes first because getString and the fragment
     * manager need an attached fragment; when detached, the button and loader are left as they
     * are.
     */
    Callback<String> saveIntercityResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag,"intercity result status: "+response.code()+" res: "+response.body());
            if(!isAdded()) return;

            // This exact body means the server refused the new post until the user's older posts
            // are deleted; the form stays in place.
            if(response.isSuccessful() && response.body() != null && response.body().equals("please, delete old customs")){
                Toast.makeText(getActivity(), getString(R.string.delete_old_post), Toast.LENGTH_LONG).show();
            }
            else if(response.isSuccessful()){
                // Replacing this fragment with a new instance resets the form and reloads both
                // tabs; commitAllowingStateLoss lets this run even after the activity saved its
                // state.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, new IntercityTabsFragment(), "IntercityFragment").commitAllowingStateLoss();
            }

            sendBsh.setVisibility(View.VISIBLE);
            loaderBsh.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // Restores the send button before the activity check, so the form becomes usable again
            // whenever the views still exist.
            sendBsh.setVisibility(View.VISIBLE);
            loaderBsh.setVisibility(View.GONE);

            if(getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Checks in a fixed order: from, to, price, then passenger count. A missing from and a missing
     * to show the same message.
     */
    public boolean validation() {
        Log.e(StaticValues.logTag, "cityId: "+StringSaver.getVal(getActivity(), StaticValues.cityToId));
        if(fromPointBsh.getText().toString().equals("")){
            showAlert(getString(R.string.incomplete_values), getString(R.string.choose_destination_city));
            return false;
        } else if(toPointBsh.getText().toString().equals("")){
            showAlert(getString(R.string.incomplete_values), getString(R.string.choose_destination_city));
            return false;
        } else if (priceBsh.getText().toString().equals("")) {
            showAlert(getString(R.string.incomplete_values), getString(R.string.enter_price));
            return false;
        } else if (count.getText().toString().equals("")) {
            showAlert(getString(R.string.incomplete_values), getString(R.string.enter_quantity));
            return false;
        }

        return true;
    }

    /**
     * A non-cancelable dialog, so only its close button dismisses it.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each successful response replaces the whole list. When requests overlap, whichever response
     * arrives last is what gets shown. Failures are ignored, so the previous list stays.
     */
    Callback<FindCitiesModel> findCitiesResult = new Callback<FindCitiesModel>() {
        @Override
        public void onResponse(Call<FindCitiesModel> call, Response<FindCitiesModel> response) {
            Log.e(StaticValues.logTag, response.code()+" "+response.body());
            if(response.isSuccessful() && response.body() != null)
            {
                citiesList.clear();
                citiesList.addAll(response.body().getCities());
                citiesAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(Call<FindCitiesModel> call, Throwable t) {

        }
    };

    /**
     * Driver status here means a non-empty stored driver id, not the stored mode.
     */
    private boolean isDriver(){
        Log.e(StaticValues.logTag, "isDriver: "+StringSaver.getVal(getActivity(), StaticValues.driverId));
        return !StringSaver.getVal(getActivity(), StaticValues.driverId).equals("");
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the tab fragments to this fragment's lifecycle; with
        // this behavior only the visible tab is resumed.
        IntercityTabsAdapter adapter = new IntercityTabsAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment(new DriversTabFragment(), getString(R.string.tab_drivers));
        adapter.addFragment(new ClientsTabFragment(), getString(R.string.tab_passengers));

        viewPager.setAdapter(adapter);
    }
}
