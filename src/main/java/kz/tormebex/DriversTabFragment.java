/*
 * Shows the intercity drivers for the saved departure city and lets the user switch intercity push
 * notifications on or off. onCreateView builds the RecyclerView over customsList and sends the
 * first getIntercityDrivers request. The same request is sent again whenever a local
 * "updateCustom" broadcast arrives while the fragment is resumed. The three Retrofit callbacks are
 * fields shared by these calls. intercityResult refills customsList and sets the push icon and tag
 * from the server's push status, while enableResult and disableResult flip the tag after a
 * successful toggle. The pushBtn tag ("on" or "off") is the push state the click handler reads to
 * choose which endpoint to call.
 */
package kz.tormebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.IntercityAdapter;
import kz.tormebex.models.Intercity;
import kz.tormebex.models.IntercityModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriversTabFragment extends Fragment {

    /**
     * Backing list handed to intercityAdapter. It is changed in place with clear and addAll, so
     * the adapter keeps the same reference and only needs notifyDataSetChanged.
     */
    private List<Intercity> customsList = new ArrayList<>();
    private IntercityAdapter intercityAdapter;

    private RecyclerView customsView;
    private TextView emptyPattern;

    /**
     * Assigned in onCreateView. The broadcast receiver and both click listeners use it, so they
     * depend on the view having been created first.
     */
    private taxiAPI taxiAPI;
    /**
     * Its tag holds the push state as the string "on" or "off". Only the three callbacks set it.
     */
    private LinearLayout pushBtn;
    private ImageView pushImg;
    private Button custom_bsh;
    /**
     * Belongs to the host activity's layout, not this fragment's inflated view.
     */
    private LinearLayout intercity_bsh;

    /**
     * Replaced in each onResume. onPause unregisters whichever instance is current.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;


    public DriversTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // A new receiver is built and registered on each resume and unregistered in onPause. It
        // refetches only while the fragment is attached to an activity.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast can arrive after the fragment is detached. Without an activity,
                // StringSaver has no context for the token and city, so the refetch is skipped.
                if(getActivity() != null) {
                    if (intent.getAction().equals("updateCustom")) {
                        Log.e(StaticValues.logTag, "get intercity drivers resume");
                        // Same request and arguments as the first load. The saved city id goes
                        // through Integer.parseInt, so a non-numeric stored value throws
                        // NumberFormatException inside the receiver.
                        taxiAPI.getIntercityDrivers(StringSaver.getVal(getActivity(), StaticValues.token), Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)), 1, StringSaver.getVal(getActivity(), StaticValues.lang)).enqueue(intercityResult);


                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("updateCustom");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, filter);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so "updateCustom" refreshes only happen between
        // resume and pause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_drivers_tab, container, false);

        customsView = view.findViewById(R.id.customsView);
        emptyPattern = view.findViewById(R.id.emptyPattern);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        customsView.setLayoutManager(mLayoutManager);
        intercityAdapter = new IntercityAdapter(getActivity(), customsList);
        customsView.setAdapter(intercityAdapter);

        taxiAPI = AppController.getApi();
        // First load; the reply is handled by intercityResult. Integer.parseInt throws if the
        // saved city id is empty or not a number.
        taxiAPI.getIntercityDrivers(StringSaver.getVal(getActivity(), StaticValues.token), Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId)), 1, StringSaver.getVal(getActivity(), StaticValues.lang)).enqueue(intercityResult);

        pushBtn = view.findViewById(R.id.pushBtn);
        pushImg = view.findViewById(R.id.pushImg);

        pushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(StaticValues.logTag, "status: " + pushBtn.getTag());
                // The tag picks the direction: "on" calls disable, any other value calls enable.
                // The tag changes only when a callback succeeds, so a second tap before the reply
                // sends the same request again.
                if(pushBtn.getTag().equals("on")) {
                    taxiAPI.disableIntercityPush(StringSaver.getVal(getActivity(), StaticValues.token)).enqueue(disableResult);
                } else {
                    taxiAPI.enableIntercityPush(StringSaver.getVal(getActivity(), StaticValues.token)).enqueue(enableResult);
                }
            }
        });

        custom_bsh = view.findViewById(R.id.custom_bsh);
        // Looked up in the activity's view hierarchy with a cast to StartActivity, so this
        // fragment must be hosted by StartActivity.
        intercity_bsh = ((StartActivity)getActivity()).findViewById(R.id.intercity_bsh);
        custom_bsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the activity's sheet. This needs intercity_bsh to have a
                // BottomSheetBehavior attached in its parent layout.
                BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(intercity_bsh);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return view;

    }


    Callback<IntercityModel> intercityResult = new Callback<IntercityModel>() {
        @Override
        public void onResponse(Call<IntercityModel> call, Response<IntercityModel> response) {
            Log.e(StaticValues.logTag, "intercityResult: " + response.code() + " success: " + response.isSuccessful());
            if(response.isSuccessful() && response.body() != null) {
                // A true push status on an attached fragment shows the on icon and tags "on". A
                // false status shows the off icon and tags "off". A detached fragment leaves both
                // untouched.
                if(response.body().getPushStatus() && getActivity() != null) {
                    pushImg.setImageResource(R.drawable.v0_push_on);
                    pushBtn.setTag("on");
                } else {
                    if(getActivity() != null) {
                        pushImg.setImageResource(R.drawable.v0_push_off);
                        pushBtn.setTag("off");
                    }
                }
                // The rows are replaced by a non-empty result. An empty result clears the earlier
                // rows and makes emptyPattern visible.
                if(response.body().getCustoms().size() > 0){
                    customsList.clear();
                    customsList.addAll(response.body().getCustoms());
                    intercityAdapter.notifyDataSetChanged();
                    emptyPattern.setVisibility(View.GONE);
                } else {
                    customsList.clear();
                    intercityAdapter.notifyDataSetChanged();
                    emptyPattern.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onFailure(Call<IntercityModel> call, Throwable t) {
            if(getActivity() != null) {
                // The toast is shown only while attached, because getString needs an attached
                // fragment.
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };

    Callback<Boolean> enableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            // When detached, nothing is updated, not even the tag.
            if(getActivity() == null) return;
            if(response.isSuccessful()) {
                // This drawable differs from v0_push_on, which intercityResult sets for the same
                // state.
                pushImg.setImageResource(R.drawable.notification_on);
                pushBtn.setTag("on");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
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
     * Mirrors enableResult. On success it shows notification_off, tags "off" and toasts
     * R.string.disabled. A non-2xx reply leaves the state unchanged without any message.
     */
    Callback<Boolean> disableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if(getActivity() == null) return;
            if(response.isSuccessful()) {
                pushImg.setImageResource(R.drawable.notification_off);
                pushBtn.setTag("off");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.disabled), Toast.LENGTH_SHORT).show();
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
}
