/*
 * Shows the freight-trucking orders for the current city and lets the user post a new order from a
 * bottom-sheet form or switch push notifications for such orders on or off. onCreateView wires the
 * views, binds customsList to a TruckAdapter and fires two Retrofit requests. The pushStatus
 * callback sets the push icon and an "on"/"off" tag on pushBtn, and the truckResult callback
 * refills customsList. While the fragment is resumed, a local "updateCustom" broadcast triggers
 * the same list request. Submitting the form posts an order and, on success, reloads the list
 * through truckResult, so every reload path ends in the same callback.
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.TruckAdapter;
import kz.tormebex.models.TruckCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TruckFragment extends Fragment {
    private TextView titleTb;
    private ImageView logoTb;

    private RecyclerView customsView;
    private TruckAdapter truckAdapter;
    private LinearLayout emptyPattern;
    private List<TruckCustom> customsList = new ArrayList<>(); // Контейнер для заказов грузоперевозок
    private RelativeLayout addForm;
    private Button sendBsh, custom_bsh;
    private EditText fromPointBsh, toPointBsh, commentBsh, priceBsh;
    private RadioGroup modeGroup;
    /**
     * pushBtn carries a string tag, "on" or "off", that only the push callbacks set; its click
     * handler reads the tag to choose between disabling and enabling.
     */
    private LinearLayout pushBtn, truck_bsh;
    private ImageView pushImg;

    private taxiAPI taxiAPI;
    /**
     * Non-null only between onResume and onPause; both teardown methods unregister it and set it
     * back to null, so it is never unregistered twice.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    @Override
    public void onResume() {
        // A fresh receiver is built on every resume, and onPause removes the previous one, so at
        // most one is registered at a time.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("updateCustom")) {
                    Log.e(StaticValues.logTag, "get truck list");
                    // The stored city id is a string parsed with Integer.parseInt, so it must hold
                    // a whole number or this throws NumberFormatException.
                    taxiAPI.getTruck(StringSaver.getVal(getActivity(), StaticValues.token),
                            Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)))
                            .enqueue(truckResult);
                }
            }
        };
        IntentFilter filter = new IntentFilter("updateCustom");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, filter);

        super.onResume();
    }
    @Override
    public void onPause() {

        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {

        // After a normal onPause the field is already null and this block is skipped; it only acts
        // if a receiver is still registered.
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_truck, container, false);

        // The title and logo live in the host activity's layout, not in this fragment's view, so
        // they are looked up through getActivity(): the trucking title is shown and the logo
        // hidden.
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(getString(R.string.trucking));
        titleTb.setVisibility(View.VISIBLE);

        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.GONE);

        customsView = view.findViewById(R.id.customsView);
        modeGroup = view.findViewById(R.id.modeGroup);
        // The mode selector is made visible only when a driver id has been stored; otherwise it
        // keeps the visibility set in the layout.
        if(!StringSaver.getVal(getActivity(), StaticValues.driverId).equals(""))
            modeGroup.setVisibility(View.VISIBLE);

        pushBtn = view.findViewById(R.id.pushBtn);
        pushImg = view.findViewById(R.id.pushImg);
        custom_bsh = view.findViewById(R.id.custom_bsh);
        addForm = view.findViewById(R.id.addForm);
        sendBsh = view.findViewById(R.id.sendBsh);
        fromPointBsh = view.findViewById(R.id.fromPointBsh);
        toPointBsh = view.findViewById(R.id.toPointBsh);
        commentBsh = view.findViewById(R.id.commentBsh);
        priceBsh = view.findViewById(R.id.priceBsh);
        emptyPattern = view.findViewById(R.id.emptyPattern);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        customsView.setLayoutManager(llm);
        // Привяжем список заказов к RecyclerView через адаптер TruckAdapter
        truckAdapter = new TruckAdapter(getActivity(), customsList);
        customsView.setAdapter(truckAdapter);

        // Both requests go out together with no ordering between them; pushStatus touches only the
        // push controls and truckResult only the list, so they may complete in either order.
        taxiAPI = AppController.getApi();
        taxiAPI.getTruckPushStatus(StringSaver.getVal(getActivity(), StaticValues.token)).enqueue(pushStatus);
        taxiAPI.getTruck(StringSaver.getVal(getActivity(), StaticValues.token),
                Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)))
                .enqueue(truckResult);


        // The sheet found by the intercity_bsh id is expanded by custom_bsh and collapsed again
        // after a submit that passes validation.
        truck_bsh = view.findViewById(R.id.intercity_bsh);
        custom_bsh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                BottomSheetBehavior.from(truck_bsh).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        sendBsh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Hiding the button before validation blocks a second tap from posting twice; it
                // reappears at once if validation fails, otherwise when createTruckResult receives
                // a response or a failure.
                sendBsh.setVisibility(View.GONE);
                if(validation()){
                    // Stays null when the stored driver id is empty, so such users create orders
                    // with no driver id.
                    String driverId = null;
                    Log.e(StaticValues.logTag, "mode: "+StringSaver.getVal(getActivity(), StaticValues.mode));
                    if(!StringSaver.getVal(getActivity(), StaticValues.driverId).equals("")) {
                        Log.e(StaticValues.logTag, "driverId: "+StringSaver.getVal(getActivity(), StaticValues.driverId));
                        driverId = StringSaver.getVal(getActivity(), StaticValues.driverId);
                    }

                    // The price field goes through Integer.parseInt, so it must be a whole number
                    // within int range, e.g. "1500" becomes 1500.
                    TruckCustom truckCustom = new TruckCustom(
                            driverId,
                        Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)),
                            fromPointBsh.getText().toString(),
                            toPointBsh.getText().toString(),
                            Integer.parseInt(priceBsh.getText().toString()),
                            commentBsh.getText().toString()
                    );
                    taxiAPI.createTruck(StringSaver.getVal(getActivity(), StaticValues.token),
                            truckCustom)
                            .enqueue(createTruckResult);

                    // The sheet collapses and the keyboard hides right after the request is
                    // queued, without waiting for the server; the form fields keep their text.
                    BottomSheetBehavior.from(truck_bsh).setState(BottomSheetBehavior.STATE_COLLAPSED);
                    StartActivity.hideKeyboardFrom(getActivity(), getView());
                }else{
                    sendBsh.setVisibility(View.VISIBLE);
                }
            }
        });

        /*Subscription push notifications*/
        pushBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e(StaticValues.logTag, "status: "+pushBtn.getTag());
                // The constant is compared first so that a null tag, before pushStatus has
                // answered, does not throw and falls through to the enable branch.
                if("on".equals(pushBtn.getTag())){
                    taxiAPI.disableTruckPush(StringSaver.getVal(getActivity(), StaticValues.token))
                            .enqueue(disableResult);
                }else{
                    taxiAPI.enableTruckPush(StringSaver.getVal(getActivity(), StaticValues.token))
                            .enqueue(enableResult);
                }
            }
        });

        return view;
    }

    /**
     * Handles the answer to createTruck; its job is to trigger a list reload and bring the send
     * button back.
     */
    Callback<String> createTruckResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, "truck result status: " + response.code() +" res: "+ response.isSuccessful());
            // A response can arrive after the fragment is detached; returning here avoids reading
            // settings through a null activity.
            if(getActivity() == null) return;
            // Only a 2xx status reloads the list; for any other status the send button simply
            // comes back.
            if(response.isSuccessful()) {
                if (response.isSuccessful()) {
                    taxiAPI.getTruck(StringSaver.getVal(getActivity(), StaticValues.token),
                            Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)))
                            .enqueue(truckResult);
                }
            }
            sendBsh.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // On a network failure the button is restored so the user can try again; no message is
            // shown.
            sendBsh.setVisibility(View.VISIBLE);
        }
    };
    /* check push existence status*/
    Callback<Boolean> pushStatus = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if(response.isSuccessful()){
                try{
                    // Unboxing a null body throws, and the catch turns that into an error toast
                    // instead of a crash.
                    boolean subscribed = response.body();
                    if(subscribed){
                        pushImg.setImageResource(R.drawable.v0_push_on);
                        pushBtn.setTag("on");
                    }else{
                        pushImg.setImageResource(R.drawable.v0_push_off);
                        pushBtn.setTag("off");
                    }
                }catch (Exception ex){
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            // Posts the toast to the UI thread; skipped once the fragment is detached.
            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), "onFailure: "+getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    /* enable push messages */
    Callback<Boolean> enableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            // Skips all UI work once the fragment has left its activity.
            if(getActivity() == null) return;
            if (response.isSuccessful()) {
                // The icon and tag change only after the server confirms, so a failed request
                // leaves the previous state shown.
                pushImg.setImageResource(R.drawable.v0_push_on);
                pushBtn.setTag("on");
                Toast.makeText(getActivity(), getString(R.string.enabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };
    /* disable push messages */
    Callback<Boolean> disableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if(getActivity() == null) return;
            if (response.isSuccessful()) {
                // Mirrors enableResult: the "off" tag makes the next tap send an enable request.
                pushImg.setImageResource(R.drawable.v0_push_off);
                pushBtn.setTag("off");
                Toast.makeText(getActivity(), getString(R.string.disabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };

    /* retrieves custom list*/
    Callback<ArrayList<TruckCustom>> truckResult = new Callback<ArrayList<TruckCustom>>(){
        @Override
        public void onResponse(Call<ArrayList<TruckCustom>> call, Response<ArrayList<TruckCustom>> response) {
            Log.e(StaticValues.logTag, "intercityResult: " + response.code() +" success: "+response.isSuccessful());
            // A non-2xx response or a null body leaves the current list and the empty-state view
            // untouched; onFailure likewise changes nothing.
            if(response.isSuccessful()){
                if(response.body() != null) {
                    // customsList is the instance handed to the adapter, so it is refilled in
                    // place (clear, then addAll) rather than replaced. An empty body clears it and
                    // shows emptyPattern instead.
                    if (response.body().size() > 0) {
                        customsList.clear();
                        customsList.addAll(response.body());
                        truckAdapter.notifyDataSetChanged();
                        emptyPattern.setVisibility(View.GONE);
                    }else{
                        customsList.clear();
                        truckAdapter.notifyDataSetChanged();
                        emptyPattern.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
        @Override
        public void onFailure(Call<ArrayList<TruckCustom>> call, Throwable t) {
        }
    };

    /*Form field checking*/
    public boolean validation(){
        Log.e(StaticValues.logTag, "cityId: "+StringSaver.getVal(getActivity(), StaticValues.cityToId));
        // Fields are checked in form order and only the first empty one is reported; for example,
        // with both the from-point and the price empty, only the from-point message appears. Text
        // made only of spaces counts as filled.
        if(fromPointBsh.getText().toString().equals("")){
            alertInfo(getString(R.string.incomplete_values), getString(R.string.enter_from_point));
            return false;
        }else if(toPointBsh.getText().toString().equals("")){
            alertInfo(getString(R.string.incomplete_values), getString(R.string.enter_to_point));
            return false;
        }else if(priceBsh.getText().toString().equals("")){
            alertInfo(getString(R.string.incomplete_values), getString(R.string.enter_price));
            return false;
        }else if(commentBsh.getText().toString().equals("")){
            alertInfo(getString(R.string.incomplete_values), getString(R.string.enter_truck_parameters));
            return false;
        }
        return true;
    }

    public void alertInfo(String title, String msg){
        AlertDialog.Builder alert;
        // The stored "myTheme" value picks the dialog style: "dark" selects DarkDialogStyle, and
        // any other value uses the default theme.
        if(StringSaver.getVal(getActivity(), "myTheme").equals("dark")) {
            alert = new AlertDialog.Builder(getActivity(), R.style.DarkDialogStyle);
        }else{
            alert = new AlertDialog.Builder(getActivity());
        }
        alert.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert.create().show();
    }
}
