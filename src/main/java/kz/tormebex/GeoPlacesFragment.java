/*
 * Lists the places of one category and offers a button that opens the add-place screen. The
 * category id arrives through the arguments bundle and is read in onCreate. onCreateView binds an
 * empty list to PlacesAdapter and starts an asynchronous getOrgs request with the saved token and
 * that id. The placesResult callback then refills that same list instance and notifies the
 * adapter.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.PlacesAdapter;
import kz.tormebex.models.Place;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeoPlacesFragment extends Fragment {
    private static final String ARG_CAT_ID = "CatId";

    private int mCatId;

    private Button addPlace;

    private RecyclerView placesView;

    private PlacesAdapter placesAdapter;

    private taxiAPI api;
    /**
     * This list instance is handed to the adapter at creation. The callback clears and refills it
     * instead of assigning a new list.
     */
    private List<Place> placesList = new ArrayList<>();


    public GeoPlacesFragment() {
    }

    /**
     * getInt returns 0 when the key is missing. If there are no arguments at all, mCatId keeps its
     * default of 0, so the request goes out with category 0.
     */
    public static GeoPlacesFragment newInstance(int catId) {
        GeoPlacesFragment fragment = new GeoPlacesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CAT_ID, catId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCatId = getArguments().getInt(ARG_CAT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_geo_places, container, false);

        addPlace = view.findViewById(R.id.addPlace);
        placesView = view.findViewById(R.id.placesView);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);

        placesView.setLayoutManager(lm);
        placesAdapter = new PlacesAdapter(getActivity(), placesList);
        placesView.setAdapter(placesAdapter);

        api = AppController.getApi();
        Log.e(StaticValues.logTag, "cat Id : " + mCatId);
        // The call is enqueued, so it returns at once. The result arrives later in placesResult,
        // after the view and adapter already exist.
        api.getOrgs(StringSaver.getVal(getActivity(), StaticValues.token), mCatId).enqueue(placesResult);

        addPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoAddPlaceFragment geoAddPlace = new GeoAddPlaceFragment();
                // The add screen replaces the content container and is put on the back stack, so
                // Back returns to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, geoAddPlace)
                        .addToBackStack("mode")
                        .commit();
            }
        });
        return view;
    }

    Callback<ArrayList<Place>> placesResult = new Callback<ArrayList<Place>>() {
        @Override
        public void onResponse(Call<ArrayList<Place>> call, Response<ArrayList<Place>> response) {
            Log.e(StaticValues.logTag, "code: " + response.code() + " res: " + response.body());
            // при ошибке сервера тела ответа нет
            if (response.body() == null) {
                return;
            }
            // Clearing before addAll replaces the old rows, so a repeated response does not
            // duplicate entries.
            placesList.clear();
            placesList.addAll(response.body());
            placesAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Call<ArrayList<Place>> call, Throwable t) {
            Log.e(StaticValues.logTag, "placesResult fail: " + t.getLocalizedMessage());
            // The failure can arrive after the fragment is detached. getActivity() is then null,
            // and showing a Toast or calling getString would fail.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };
}
