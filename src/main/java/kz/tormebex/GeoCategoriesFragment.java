/*
 * Lists categories in a vertical RecyclerView. onCreateView wires CategoriesAdapter to
 * categoriesList and requests the categories with the saved token. categoriesResult then refills
 * the same list. The request is made each time the view is created, so returning to this fragment
 * reloads the data.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.CategoriesAdapter;
import kz.tormebex.models.Category;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class GeoCategoriesFragment extends Fragment {

    private RecyclerView categoriesView;
    private CategoriesAdapter categoriesAdapter;

    /**
     * Shared with the adapter and changed only in place, so the adapter's reference stays valid.
     */
    private List<Category> categoriesList = new ArrayList<>();


    private taxiAPI api;

    public GeoCategoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_geo_categories, container, false);

        categoriesView = view.findViewById(R.id.categoriesView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        categoriesView.setLayoutManager(mLayoutManager);
        categoriesAdapter = new CategoriesAdapter(getActivity(), categoriesList);
        categoriesView.setAdapter(categoriesAdapter);

        api = AppController.getApi();
        // Asynchronous: the list stays empty, or keeps its earlier rows, until categoriesResult
        // runs.
        api.getCategories(StringSaver.getVal(getActivity(), StaticValues.token)).enqueue(categoriesResult);



        return view;

    }

    /**
     * The list is replaced only on a successful response with a body. On failure the current rows
     * stay and the connection error is shown.
     */
    Callback<ArrayList<Category>> categoriesResult = new Callback<ArrayList<Category>>() {
        @Override
        public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
            // Unlike onFailure, a non-2xx status or a null body produces no log and no toast.
            if (response.isSuccessful() && response.body() != null) {
                // clear followed by addAll replaces every row. An empty array from the server
                // leaves the list empty.
                categoriesList.clear();
                categoriesList.addAll(response.body());
                categoriesAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
            Log.e(StaticValues.logTag, "categoriesResult fail: " + t.getLocalizedMessage());
            // Skips the toast when detached, because getString needs an attached fragment.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };

}
