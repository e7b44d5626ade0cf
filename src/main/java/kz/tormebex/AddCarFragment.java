/*
 * Collects a car's mark, registration number and color, and submits them to the server through the
 * shared API client. The click handler validates the two text fields, maps the spinner's localized
 * color label to a ColorModel, and enqueues the request. The addResult callback then restores the
 * save button and, on success, swaps the content container to the car selection screen.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kz.tormebex.models.Car;
import kz.tormebex.models.ColorModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static kz.tormebex.utils.StaticValues.logTag;
import static kz.tormebex.utils.StaticValues.token;

public class AddCarFragment extends Fragment {

    private EditText mark, gosNumber;
    private Spinner colorsList;
    private Button saveBtn;
    private taxiAPI taxiAPI;
    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_car, container, false);
        mark = view.findViewById(R.id.mark);
        gosNumber = view.findViewById(R.id.gosNumber);
        colorsList = view.findViewById(R.id.colorsList);
        saveBtn = view.findViewById(R.id.saveBtn);

        taxiAPI = AppController.getApi();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.colors_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        colorsList.setAdapter(adapter);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is rejected; text made of spaces alone passes.
                if (mark.getText().toString().equals("") || gosNumber.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), "validation error", Toast.LENGTH_SHORT).show();
                } else {
                    String color = colorsList.getSelectedItem().toString();
                    // Fallback used when no label matches, so the request still carries the color
                    // White.
                    ColorModel selectedColor = new ColorModel("","","White",0);
                    // Each match overwrites selectedColor, so if several models share a label, the
                    // last one in the list wins. For example, a label equal to one model's Russian
                    // name sends that model's English name.
                    for (ColorModel colorModel : StaticValues.getColorsList()) {
                        if (colorModel.getNameKz().equals(color) || colorModel.getNameRu().equals(color) ||
                                colorModel.getNameEn().equals(color) ) {
                            selectedColor = colorModel;
                        }
                    }

                    Car car = new Car(null, selectedColor.getNameEn(), mark.getText().toString(),
                            gosNumber.getText().toString(), false, false, null);

                    // Hiding the button while the request is in flight stops repeat submissions;
                    // both callback methods show it again.
                    saveBtn.setVisibility(View.GONE);
                    taxiAPI.addCar(StringSaver.getVal(getActivity(), token), car).enqueue(addResult);
                }
            }
        });

        return view;
    }

    Callback<Car> addResult = new Callback<Car>() {
        @Override
        public void onResponse(Call<Car> call, Response<Car> response) {
            // A response that arrives after the fragment has detached is dropped here, before any
            // view or activity access.
            if(getActivity() == null) return;
            saveBtn.setVisibility(View.VISIBLE);
            Log.e(logTag,"add car id: "+(response.body()!=null ? response.body().getId() : null));
            // A non-2xx or empty response only re-enables the button and shows the user no
            // message.
            if(response.isSuccessful() && response.body()!=null){
                fragment = new SelectCarFragment();
                // The replace is not added to the back stack. commitAllowingStateLoss lets it run
                // even if the activity has already saved its state by the time the network reply
                // arrives.
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, fragment, "SelectCar").commitAllowingStateLoss();
            }
        }

        @Override
        public void onFailure(Call<Car> call, Throwable t) {
            Log.e(logTag,"add car error: "+t.getLocalizedMessage());
            saveBtn.setVisibility(View.VISIBLE);
        }
    };
}
