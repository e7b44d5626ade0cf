/*
 * Shows the user's cars in a vertical list, loading them from the server with the saved token each
 * time the view is created. carsList is one list shared with CarsAdapter: carsResult clears and
 * refills it in place and then notifies the adapter. The add button replaces the content area with
 * AddCarFragment.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.CarsAdapter;
import kz.tormebex.models.Car;
import kz.tormebex.models.CarsList;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectCarFragment extends Fragment {

    private Fragment fragment;

    private RecyclerView carsView;
    private CarsAdapter carsAdapter;

    private taxiAPI taxiAPI;
    private LinearLayout addCarBtn;

    /**
     * Same instance handed to CarsAdapter, so it must be changed in place; assigning a new list
     * would leave the adapter showing the old one.
     */
    private List<Car> carsList = new ArrayList<>();
    public SelectCarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_car, container, false);

        taxiAPI = AppController.getApi();

        carsView = view.findViewById(R.id.carsView);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        carsView.setLayoutManager(layoutManager);
        carsAdapter = new CarsAdapter(getActivity(),carsList);
        carsView.setAdapter(carsAdapter);

        // The request is sent with the stored token; the reply arrives in carsResult.
        taxiAPI.getCars(StringSaver.getVal(getActivity(),StaticValues.token)).enqueue(carsResult);

        addCarBtn = view.findViewById(R.id.addCarBtn);
        addCarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new AddCarFragment();
                // Tagged AddCar so it can be found by tag. commitAllowingStateLoss does not throw
                // if the activity state is already saved, but then the transaction can be lost on
                // restore.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment,"AddCar").addToBackStack("_").commitAllowingStateLoss();
            }
        });

        return view;
    }

    //Обратный вызов сервера
    Callback<CarsList> carsResult = new Callback<CarsList>() {
        @Override
        public void onResponse(Call<CarsList> call, Response<CarsList> response) {
            Log.e(StaticValues.logTag,"cars list: "+response.body());
            // Cleared before the null check, so a reply without a body leaves an empty list rather
            // than the previous one.
            carsList.clear();
            if(response.body()!=null) {
                Log.e(StaticValues.logTag,"list: "+response.body().getCars());
                carsList.addAll(response.body().getCars());
            }
            carsAdapter.notifyDataSetChanged();
        }
        // A failed request leaves the list as it was.
        @Override
        public void onFailure(Call<CarsList> call, Throwable t) {
        }
    };
}
