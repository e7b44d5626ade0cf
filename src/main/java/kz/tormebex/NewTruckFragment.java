/*
 * Provides the form for creating a truck order, with free-text origin and destination, a comment
 * and a price. Create hides the button, requires all four fields to be non-empty, and builds a
 * TruckCustom. Its city id comes from the stored cityFromId rather than from the form. The order
 * is sent with the stored token; a 2xx response opens TruckFragment, and any other outcome shows
 * the button again.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import kz.tormebex.models.TruckCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewTruckFragment extends Fragment {
    private EditText from;
    private EditText to;
    private EditText comment;
    private EditText price;
    private ImageView priceUp,priceDown;
    private Button createBtn;
    private ProgressBar progressBar;
    private taxiAPI taxiAPI;

    public NewTruckFragment() {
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
        View rootView = inflater.inflate(R.layout.fragment_new_truck, container, false);

        from = rootView.findViewById(R.id.from);
        to = rootView.findViewById(R.id.to);
        comment = rootView.findViewById(R.id.comment);
        price = rootView.findViewById(R.id.price);
        priceUp = rootView.findViewById(R.id.price_up);
        priceDown = rootView.findViewById(R.id.price_down);
        createBtn = rootView.findViewById(R.id.createBtn);
        progressBar = rootView.findViewById(R.id.pBar);

        taxiAPI = AppController.getApi();

        priceUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Steps by 100. An unparsable field throws, the exception is ignored, and the
                    // text is left as it was.
                    int newPrice = Integer.parseInt(price.getText().toString()) + 100;
                    newPrice = newPrice < 0 ? 0 : newPrice;
                    price.setText("" + newPrice);
                } catch (Exception e){
                }
            }
        });

        priceDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Clamps at zero, so "50" becomes 0 rather than -50.
                    int newPrice = Integer.parseInt(price.getText().toString()) - 100;
                    newPrice = newPrice < 0 ? 0 : newPrice;
                    price.setText("" + newPrice);
                } catch (Exception e){
                }
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden before validating to block repeat taps. The validation else
                // branch, a non-2xx response and onFailure each show it again.
                createBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if(validation()){
                    String driverId = null;
                    Log.e(StaticValues.logTag, "mode: "+StringSaver.getVal(getActivity(), StaticValues.mode));
                    // The driver id is read only in "taxi" mode; in any other mode the order
                    // carries null.
                    if(StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi")){
                        Log.e(StaticValues.logTag, "driverId: "+StringSaver.getVal(getActivity(), StaticValues.driverId));
                        driverId = StringSaver.getVal(getActivity(), StaticValues.driverId);
                    }
                    // The city id comes from stored preferences, not from this form. from and to
                    // are sent as the plain text the user typed.
                    TruckCustom newCustom = new TruckCustom(driverId, Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)),
                            from.getText().toString(), to.getText().toString(), Integer.parseInt(price.getText().toString()),
                            comment.getText().toString());

                    taxiAPI.createTruck(StringSaver.getVal(getActivity(),StaticValues.token), newCustom).enqueue(truckResult);
                } else{
                    createBtn.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        return rootView;
    }

    public boolean validation(){
        // Unlike the intercity form, the comment is required here. Each of the four fields is
        // tested with equals(""), so a field holding only spaces passes.
        if(!from.getText().toString().equals("") && !to.getText().toString().equals("") && !comment.getText().toString().equals("") && !price.getText().toString().equals("")){
            return true;
        } else{
            emptyData();
            return false;
        }
    }

    /**
     * Builds the same incomplete-values dialog as the intercity form, but always with the default
     * style, since no stored theme is checked here.
     */
    public void emptyData(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder.setTitle(getString(R.string.incomplete_values));

        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.incomplete_values_text))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * A 2xx response swaps in TruckFragment under the tag "TruckFragment". Other status codes keep
     * the user on the form with the button restored.
     */
    Callback<String> truckResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, "truck result status: "+response.code()+" res: "+response.isSuccessful());
            // Once the fragment has left its activity, the response is ignored, leaving the views
            // as they are.
            if(getActivity() == null) return;
            if(response.isSuccessful()){
                Log.e(StaticValues.logTag, "truck result body: "+response.body());
                TruckFragment truckFragment = new TruckFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, truckFragment, "TruckFragment").commitAllowingStateLoss();
            } else{
                createBtn.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            createBtn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };
}
