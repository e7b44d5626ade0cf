/*
 * Provides the form for creating an intercity order: origin and destination cities, addresses,
 * comment, price and passenger count. Cities are chosen in SelectCityActivity, which is launched
 * after setting a shared flag in StaticValues; when the fragment resumes, the chosen name is read
 * back from StringSaver and shown. The create button hides itself and shows the progress bar,
 * validates the form, builds an IntercityCustom from the stored city ids and the fields, and sends
 * it with the stored token. The callback then either swaps in IntercityFragment or shows the
 * button again.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import kz.tormebex.models.IntercityCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewIntercityFragment extends Fragment {
    private TextView fromCity;
    private EditText fromAddress;
    private TextView toCity;
    private EditText toAddress;
    private EditText comment;
    private EditText price;
    private EditText peoples;
    private ImageView priceUp, priceDown;
    private Button createBtn;
    private ProgressBar progressBar;
    private taxiAPI taxiAPI;

    @Override
    public void onResume() {
        super.onResume();

        // The destination wins only while isCityTo is set and a name is stored. The flag is then
        // cleared, so later resumes fall through to showing the origin name.
        if(!StringSaver.getVal(getActivity(), StaticValues.toCityName).equals("") && StaticValues.isCityTo){
            String toCityName = StringSaver.getVal(getActivity(), StaticValues.toCityName);
            setCityName(toCityName, toCity);
            StaticValues.isCityTo = false;
        } else if(!StringSaver.getVal(getActivity(), StaticValues.fromCityName).equals("")){
            String fromCityName = StringSaver.getVal(getActivity(), StaticValues.fromCityName);
            setCityName(fromCityName, fromCity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_intercity, container, false);

        fromCity = rootView.findViewById(R.id.fromCityName);
        fromAddress = rootView.findViewById(R.id.fromAddress);

        toCity = rootView.findViewById(R.id.toCityName);
        toAddress = rootView.findViewById(R.id.toAddress);

        comment = rootView.findViewById(R.id.comment);
        price = rootView.findViewById(R.id.price);

        priceDown = rootView.findViewById(R.id.price_down);
        priceUp = rootView.findViewById(R.id.price_up);

        peoples = rootView.findViewById(R.id.peoples);

        createBtn = rootView.findViewById(R.id.createBtn);
        progressBar = rootView.findViewById(R.id.pBar);

        Log.e(StaticValues.logTag, "cityToId: "+StringSaver.getVal(getActivity(), StaticValues.cityToId)+" toName: "+StringSaver.getVal(getActivity(), StaticValues.toCityName));
        // With no destination id stored, the label keeps its layout text. Otherwise the name saved
        // by an earlier pick is shown again when the view is rebuilt.
        if(StringSaver.getVal(getActivity(), StaticValues.cityToId).equals("")){

        } else if(StringSaver.getVal(getActivity(), StaticValues.cityToId)!=null && StringSaver.getVal(getActivity(), StaticValues.toCityName)!=null){
            String toCityName = StringSaver.getVal(getActivity(), StaticValues.toCityName);
            setCityName(toCityName, toCity);
        }

        taxiAPI = AppController.getApi();

        fromCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the origin as the field being picked before the picker opens. The chosen
                // name is shown by the else branch of onResume.
                StaticValues.isCityFrom = true;

                Intent selectCityIntent = new Intent(getActivity(), SelectCityActivity.class);
                startActivity(selectCityIntent);
            }
        });

        toCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onResume checks this flag to put the picked name into toCity instead of
                // fromCity.
                StaticValues.isCityTo = true;

                Intent selectCityIntent = new Intent(getActivity(), SelectCityActivity.class);
                startActivity(selectCityIntent);
            }
        });

        priceDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps by 50 and clamps at zero, so 30 becomes 0 rather than -20. An empty or
                // non-numeric field makes parseInt throw, which is swallowed, so the text stays
                // unchanged.
                try{
                    int newPrice = Integer.parseInt(price.getText().toString()) - 50;
                    newPrice = newPrice < 0 ? 0 : newPrice;
                    price.setText("" + newPrice);
                } catch (Exception e){
                }
            }
        });

        priceUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clamp matters only for a typed negative value: "-100" plus 50 gives -50,
                // which is shown as 0.
                try{
                    int newPrice = Integer.parseInt(price.getText().toString()) + 50;
                    newPrice = newPrice < 0 ? 0 : newPrice;
                    price.setText("" + newPrice);
                } catch (Exception e){
                }
            }
        });

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button before validating blocks a second tap while a request is
                // pending. Each failure outcome shows it again: the else branch below, a non-2xx
                // response, and onFailure.
                createBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                if(validation()){
                    String driverId = null;
                    // A driver id is attached only when the stored mode is "taxi"; otherwise it is
                    // sent as null.
                    if(StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi")){
                        driverId = StringSaver.getVal(getActivity(), StaticValues.driverId);
                    }
                    // validation() has already required non-empty origin and destination ids, price
                    // and passenger count.
                    IntercityCustom newCustom = new IntercityCustom(driverId, Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)),
                            fromAddress.getText().toString(), Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityToId)),
                            toAddress.getText().toString(), Integer.parseInt(peoples.getText().toString()),
                            Integer.parseInt(price.getText().toString()), comment.getText().toString());

                    // Runs asynchronously; Retrofit delivers the outcome to intercityResult on the
                    // main thread.
                    taxiAPI.createIntercity(StringSaver.getVal(getActivity(),StaticValues.token), newCustom).enqueue(intercityResult);
                } else{
                    createBtn.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    /**
     * Returns true only if origin and destination ids are stored and both price and peoples are
     * filled in. Addresses and comment are optional. Every false path shows the incomplete-values
     * dialog first.
     */
    public boolean validation(){
        Log.e(StaticValues.logTag, "cityId: "+StringSaver.getVal(getActivity(), StaticValues.cityToId));
        // Either city id being empty is enough to reject the form before any field is looked at.
        if(StringSaver.getVal(getActivity(), StaticValues.cityToId).equals("") || StringSaver.getVal(getActivity(), StaticValues.cityFromId).equals("")){
            emptyData();
            return false;
        } else if(StringSaver.getVal(getActivity(), StaticValues.cityToId)!=null && StringSaver.getVal(getActivity(), StaticValues.toCityName)!=null){
            if(!price.getText().toString().equals("") && !peoples.getText().toString().equals("")){
                return true;
            } else{
                emptyData();
                return false;
            }
        } else{
            emptyData();
            return false;
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. Its only button closes it
     * without changing the form.
     */
    public void emptyData(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The builder is replaced rather than restyled, because the theme can only be given to the
        // constructor.
        if(StringSaver.getVal(getActivity(), "myTheme").equals("dark")){
            alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkDialogStyle);
        }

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
     * The stored city string holds names separated by "/". With exactly three parts, the language
     * picks one: "kk" takes part 0, "en" part 2, and anything else part 1, so "A/B/C" under "en"
     * shows "C". Any other count shows the first part; "A/B/" splits into two parts and shows "A".
     */
    public void setCityName(String fullCityString, TextView cityTextView){
        String lang = StringSaver.getVal(getActivity(), StaticValues.lang);
        /*
          0 - kz
          1 - ru
          2 - en
         */
        String[] cityName = fullCityString.split("/");
        if(cityName!=null && cityName.length==3){
            if(lang.equals("kk")){
                cityTextView.setText(cityName[0]);
            } else if(lang.equals("en")){
                cityTextView.setText(cityName[2]);
            } else{
                cityTextView.setText(cityName[1]);
            }
        } else if(cityName!=null && cityName.length>0){
            cityTextView.setText(cityName[0]);
        }
    }

    /**
     * A 2xx response replaces this fragment in R.id.content with IntercityFragment.
     * commitAllowingStateLoss lets the swap go through even if the activity has already saved its
     * state.
     */
    Callback<String> intercityResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, "intercity result status: "+response.code()+" res: "+response.isSuccessful());
            // A response that arrives after detach is dropped here, before any view or fragment
            // manager is touched.
            if(getActivity() == null) return;
            if(response.isSuccessful()){
                Log.e(StaticValues.logTag, "intercity result body: "+response.body());
                IntercityFragment intercityFragment = new IntercityFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, intercityFragment, "AddIntercityFragment").commitAllowingStateLoss();
            } else{
                createBtn.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // A network or conversion failure only restores the button, so the user can retry with
            // the same form.
            createBtn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };
}
