/*
 * Shows a list of intercity trip posts fetched from the server, a form for posting a new trip, and
 * a switch for intercity push notifications. onCreateView binds the views, wires an adapter to
 * customsList and requests the list with the stored token and from-city id; intercityResult
 * replaces the list contents and sets the push switch. The create button validates stored city ids
 * and form text, builds an IntercityCustom and posts it, and saveIntercityResult reloads the list
 * on success. While resumed, a local "updateCustom" broadcast also triggers a reload. City choices
 * come back from SelectCityActivity through StringSaver values and StaticValues flags, which
 * onResume reads.
 */
package kz.tormebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.IntercityAdapter;
import kz.tormebex.models.Intercity;
import kz.tormebex.models.IntercityCustom;
import kz.tormebex.models.IntercityModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most UI fields are bound in onCreateView, so the callbacks and listeners below assume it has
 * already run.
 */
public class IntercityFragment extends Fragment {

    // My UI
    private RecyclerView customsView;
    private LinearLayout plusBtn;
    private RelativeLayout addForm;
    private Button closeBtn, createBtn;
    private TextView fromCity, toCity, pushText;
    private ImageView pushImg;
    private ImageView priceDown, priceUp;
    private EditText fromAddress, toAddress, comment, price, peoples;
    private ProgressBar progressBar;
    /**
     * enablePush's tag holds the text "on" or "off"; the three callbacks set it and its click
     * listener reads it to decide which request to send.
     */
    private LinearLayout emptyPattern, enablePush;

    // My vars
    private List<Intercity> customsList = new ArrayList<>();
    /**
     * Built over customsList, so the callbacks change that list in place and then notify the
     * adapter; replacing the list object would detach it from the adapter.
     */
    private IntercityAdapter intercityAdapter;
    /**
     * Created anew in each onResume and unregistered and nulled in onPause or onDestroy, so at
     * most one registration is live.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    // My Api
    private taxiAPI taxiAPI;

    // My Callbacks
    Callback<String> saveIntercityResult = new Callback<String>() {
        // Handles the reply to a create request: a refusal message, a reload on success, and in
        // every attached case the form is hidden and the button restored.
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, "intercity result status: " + response.code() + " res: " + response.body());
            // When the fragment is detached it returns here, so the form, button and progress bar
            // keep their in-progress state.
            if(getActivity() == null) return;
            // A successful reply whose body is exactly "please, delete old customs" shows the
            // delete_old_post toast and skips the reload.
            if(response.isSuccessful() && response.body() != null && response.body().equals("please, delete old customs")) {
                Toast.makeText(getActivity() ,getString(R.string.delete_old_post), Toast.LENGTH_LONG).show();
            }else if(response.isSuccessful()) {
                // Reloads the list for the stored from-city so the new post appears; the result
                // goes through intercityResult.
                taxiAPI.getIntercityModel(StringSaver.getVal(getActivity(), StaticValues.token), Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)), 1).enqueue(intercityResult);
            }
            // Slides the form down by its own height while fading it out, the same hide used by
            // closeBtn and the form's own click.
            addForm.animate().translationY(addForm.getHeight()).alpha(0);
            createBtn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // Restores the button before the attach check so the form is usable again even without
            // a toast.
            createBtn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if(getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Switches the push UI to off only on a successful reply; on failure the tag stays "on", so
     * the next tap sends the disable request again.
     */
    Callback<Boolean> disableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if(getActivity() == null) return;
            if(response.isSuccessful()) {
                pushImg.setImageResource(R.drawable.notification_off);
                enablePush.setTag("off");
                pushText.setText(getString(R.string.notify_disabled));
                Toast.makeText(getActivity(), getString(R.string.disabled), Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            if(getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Mirror of disableResult: a successful reply sets the icon, tag "on" and label, and a failure
     * leaves the state unchanged.
     */
    Callback<Boolean> enableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if(getActivity() == null) return;
            if(response.isSuccessful()) {
                    pushImg.setImageResource(R.drawable.notification_on);
                    enablePush.setTag("on");
                    pushText.setText(getString(R.string.notify_enabled));

                    // The toast is posted through runOnUiThread, while the view updates above run
                    // directly in the callback.
                    getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.enabled), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            if(getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Applies a list reply: the push flag from the server sets the switch, then the list is
     * refreshed.
     */
    Callback<IntercityModel> intercityResult = new Callback<IntercityModel>() {
        @Override
        public void onResponse(Call<IntercityModel> call, Response<IntercityModel> response) {
            Log.e(StaticValues.logTag, "intercityResult: " + response.code() + " success: " + response.isSuccessful());
            // An unsuccessful reply or a null body leaves both the list and the switch as they
            // were.
            if(response.isSuccessful() && response.body() != null ) {
                // getPushStatus true gives tag "on", false gives "off"; both branches are skipped
                // if the fragment is detached.
                if(response.body().getPushStatus() && getActivity() != null) {
                    pushImg.setImageResource(R.drawable.notification_on);
                    pushText.setText(getString(R.string.notify_enabled));
                    enablePush.setTag("on");
                }else if(getActivity() != null) {
                    pushImg.setImageResource(R.drawable.notification_off);
                    pushText.setText(getString(R.string.notify_disabled));
                    enablePush.setTag("off");
                }

                // The list is replaced with the server's items; an empty reply clears it and
                // shows the empty placeholder.
                if(response.body().getCustoms().size() > 0) {
                    customsList.clear();
                    customsList.addAll(response.body().getCustoms());
                    intercityAdapter.notifyDataSetChanged();
                    emptyPattern.setVisibility(View.GONE);
                }else {
                    customsList.clear();
                    intercityAdapter.notifyDataSetChanged();
                    emptyPattern.setVisibility(View.VISIBLE);
                }
            }
        }
        @Override
        public void onFailure(Call<IntercityModel> call, Throwable t) {
            if(getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Registers the reload receiver for the resumed period and shows the city name chosen in
     * SelectCityActivity.
     */
    @Override
    public void onResume() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("updateCustom")) {
                    Log.e(StaticValues.logTag, "get intercity list");
                    // Same reload request as in onCreateView, driven by a local broadcast sent
                    // elsewhere.
                    taxiAPI.getIntercityModel(StringSaver.getVal(getActivity(), StaticValues.token), Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)), 1).enqueue(intercityResult);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("updateCustom");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, intentFilter);

        // isCityTo is set when the destination picker was opened; with a non-empty stored
        // destination name it is shown on toCity. Otherwise, if a from-city name is stored, it is
        // shown on fromCity.
        if(!StringSaver.getVal(getActivity(), StaticValues.toCityName).equals("") && StaticValues.isCityTo) {
            setCityName(StringSaver.getVal(getActivity(), StaticValues.toCityName), toCity);
            toCity.setBackgroundResource(R.drawable.left_selected_city_bg);
            // Clearing the flag means later resumes take the from-city branch unless the
            // destination picker is opened again.
            StaticValues.isCityTo = false;
        }else if(!StringSaver.getVal(getActivity(), StaticValues.fromCityName).equals("")) {
            Log.e(StaticValues.logTag,"start from city");
            setCityName(StringSaver.getVal(getActivity(), StaticValues.fromCityName), fromCity);

        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The null check and reset let onPause and onDestroy both run without unregistering the
        // same receiver twice.
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Same cleanup as onPause, for the case where the receiver is still registered at destroy
        // time.
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_intercity, container,false);
        customsView = v.findViewById(R.id.customsView);

        enablePush = v.findViewById(R.id.enable_push);
        pushImg = v.findViewById(R.id.pushImg);
        pushText = v.findViewById(R.id.pushText);

        plusBtn = v.findViewById(R.id.plusBtn);
        addForm = v.findViewById(R.id.addForm);
        closeBtn = v.findViewById(R.id.closeBtn);
        fromCity = v.findViewById(R.id.fromCityName);
        fromAddress = v.findViewById(R.id.fromAddress);
        toCity = v.findViewById(R.id.toCityName);
        toAddress = v.findViewById(R.id.toAddress);
        comment = v.findViewById(R.id.comment);
        price = v.findViewById(R.id.price);
        priceDown = v.findViewById(R.id.price_down);
        priceUp = v.findViewById(R.id.price_up);
        peoples = v.findViewById(R.id.peoples);
        createBtn = v.findViewById(R.id.createBtn);
        progressBar = v.findViewById(R.id.pBar);
        emptyPattern = v.findViewById(R.id.emptyPattern);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        customsView.setLayoutManager(lm);
        // The adapter gets customsList itself, so later clear and addAll calls show up after
        // notifyDataSetChanged.
        intercityAdapter = new IntercityAdapter(getActivity(), customsList);
        customsView.setAdapter(intercityAdapter);

        // taxiAPI must be set before this first request and before any callback or receiver fires,
        // since they all call it through this field.
        taxiAPI = AppController.getApi();
        // The stored from-city id is parsed as an int here, so it must already be a numeric string
        // when the view is created.
        taxiAPI.getIntercityModel(StringSaver.getVal(getActivity(), StaticValues.token), Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)), 1).enqueue(intercityResult);

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts from transparent, then the last animate call slides the form to
                // translationY 0 while fading it to full opacity.
                addForm.setAlpha(0);
                addForm.animate().translationY(addForm.getHeight()).alpha(0);

                addForm.animate().translationY(0).alpha(1);

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addForm.animate().translationY(addForm.getHeight()).alpha(0);

            }
        });

        // Tapping the form's own background hides it, like the close button.
        addForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addForm.animate().translationY(addForm.getHeight()).alpha(0);
            }
        });

        enablePush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(StaticValues.logTag, "status: " + enablePush.getTag());
                // Sends disable when the switch is "on" and enable for any other tag; the UI
                // changes only when the reply arrives.
                if(enablePush.getTag().equals("on")) {
                    taxiAPI.disableIntercityPush(StringSaver.getVal(getActivity(), StaticValues.token)).enqueue(disableResult);
                }else {
                    taxiAPI.enableIntercityPush(StringSaver.getVal(getActivity(), StaticValues.token)).enqueue(enableResult);
                }
            }
        });

        fromCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags the picker as choosing the origin before SelectCityActivity opens.
                StaticValues.isCityFrom = true;
                Intent selectCityIntent = new Intent(getActivity(), SelectCityActivity.class);
                startActivity(selectCityIntent);
            }
        });

        toCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onResume reads this flag after the picker returns to show the chosen destination
                // on toCity.
                StaticValues.isCityTo = true;
                Intent selectCityIntent = new Intent(getActivity(), SelectCityActivity.class);
                startActivity(selectCityIntent);
            }
        });


        priceDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Lowers the price by 50 and clamps at 0, for example 600 gives 550 and 30
                    // gives 0. Empty or non-numeric text throws, and the empty catch leaves the
                    // field unchanged.
                    int priceVal = Integer.parseInt(price.getText().toString()) - 50;
                    if (priceVal < 0 ) priceVal = 0;
                    price.setText(""+priceVal);
                } catch (Exception e){}
            }
        });

        priceUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An empty field is first set to 550, so the first tap shows 600; otherwise
                    // 100 becomes 150.
                    if(price.getText().toString().equals("")) {
                        price.setText("550");
                    }
                    int priceVal = Integer.parseInt(price.getText().toString()) + 50;
                    // Clamps a result below zero, for example a typed -100 plus 50 gives 0.
                    if (priceVal < 0 ) priceVal = 0;
                    price.setText(""+priceVal);
                } catch (Exception e){}
            }
        });

        // When a destination id and name are already stored, the destination is shown and marked
        // selected as soon as the view is built.
        if(!StringSaver.getVal(getActivity(), StaticValues.cityToId).equals("") && StringSaver.getVal(getActivity(), StaticValues.cityToId) != null && StringSaver.getVal(getActivity(), StaticValues.toCityName) != null) {
            setCityName(StringSaver.getVal(getActivity(), StaticValues.toCityName), toCity);
            toCity.setBackgroundResource(R.drawable.left_selected_city_bg);
        }

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the button for the progress bar before validating; validation failure
                // restores them here, and saveIntercityResult restores them after a reply.
                createBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if(validation()) {
                    String driverId = null;
                    // A driver id is sent only when the stored mode is "taxi"; in other modes it
                    // stays null.
                    if (StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi")) {
                        driverId = StringSaver.getVal(getActivity(), StaticValues.driverId);
                    }
                    // Both city ids come from StringSaver, not from the text fields, and the
                    // people count and price are parsed from the form. validation only checks
                    // these for emptiness, so they must already parse as ints.
                    IntercityCustom custom = new IntercityCustom(driverId, Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)), fromAddress.getText().toString(),
                            Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityToId)), toAddress.getText().toString(), Integer.parseInt(peoples.getText().toString()), Integer.parseInt(price.getText().toString()), comment.getText().toString());

                    taxiAPI.createIntercity(StringSaver.getVal(getActivity(), StaticValues.token), custom).enqueue(saveIntercityResult);
                }else {
                    createBtn.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        return  v;
    }

    /**
     * Checks in order the stored from-city id, the stored destination id and name, the price, and
     * the people count. It shows an alert for the first missing value and returns false, otherwise
     * true.
     */
    public boolean validation() {
        Log.e(StaticValues.logTag, "cityId: " + StringSaver.getVal(getActivity(), StaticValues.cityToId));
        if(StringSaver.getVal(getActivity(), StaticValues.cityFromId).equals("") || StringSaver.getVal(getActivity(), StaticValues.cityFromId) == null) {
            alertInfo(getString(R.string.incomplete_values), getString(R.string.choose_destination_city));
            return false;
        }

        if(StringSaver.getVal(getActivity(), StaticValues.cityToId).equals("") || StringSaver.getVal(getActivity(), StaticValues.cityToId) == null || StringSaver.getVal(getActivity(), StaticValues.toCityName) == null) {
            alertInfo(getString(R.string.incomplete_values), getString(R.string.choose_destination_city));
            return false;
        }

        if(price.getText().toString().equals("")) {
            alertInfo(getString(R.string.incomplete_values), getString(R.string.enter_price));
            return false;
        }

        if(peoples.getText().toString().equals("")) {
            alertInfo(getString(R.string.incomplete_values), getString(R.string.enter_quantity));
            return false;
        }

        return  true;
    }

    /**
     * Shows a non-cancelable dialog that only its Close button dismisses; a stored "myTheme" of
     * "dark" swaps in DarkDialogStyle.
     */
    public void alertInfo(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(StringSaver.getVal(getActivity(), "myTheme").equals("dark")) builder = new AlertDialog.Builder(getActivity(), R.style.DarkDialogStyle);

        builder.setTitle(title) .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Picks one language part of a slash-separated name by the stored lang: "kk" gives index 0,
     * "en" gives index 2, any other value gives index 1. For example "X/Y/Z" with lang "en" shows
     * "Z".
     */
    public void setCityName(String cityName, TextView cityField) {
        String lang = StringSaver.getVal(getActivity(), StaticValues.lang);
        // Names are stored as "kk/ru/en"
        String[] cities = cityName.split("/");
        if(cities != null && cities.length == 3) {
            if(lang.equals("kk")) {
                cityField.setText(cities[0]);
            }else if(lang.equals("en")) {
                cityField.setText(cities[2]);
            }else {
                cityField.setText(cities[1]);
            }
        }else if(cities != null && cities.length > 0) {
            // A name without exactly three parts shows its first part, so "X" with no slash shows
            // "X".
            cityField.setText(cities[0]);
        }
    }

}
