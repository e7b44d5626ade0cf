/*
 * Shows the intercity client requests for the stored departure city, along with a toggle for
 * intercity push notifications. onCreateView builds the RecyclerView over customsList and sends
 * the first getIntercityClients request. The intercityResult callback refills customsList in place
 * and sets both the push icon and the pushBtn tag from the response. While the fragment is
 * resumed, a local "updateCustom" broadcast sends the same request again. The pushBtn tag is the
 * only record of push state: a tap reads it to choose disable or enable, and each of those
 * callbacks rewrites it on success.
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

public class ClientsTabFragment extends Fragment {


    /**
     * Backing list handed to IntercityAdapter. It is cleared and refilled in place, so the
     * adapter, which holds this same reference, shows the new rows after notifyDataSetChanged.
     */
    private List<Intercity> customsList = new ArrayList<>();
    private IntercityAdapter intercityAdapter;

    private taxiAPI taxiAPI;
    /**
     * A new receiver is created on every onResume and unregistered in onPause, so broadcast-driven
     * refreshes happen only while the fragment is resumed.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private RecyclerView customsView;

    private LinearLayout pushBtn;

    private ImageView pushImg;

    private TextView emptyPattern;

    private Button custom_bsh;
    /**
     * This bottom sheet view lives in the activity layout rather than this fragment's layout;
     * custom_bsh expands it.
     */
    private LinearLayout intercity_bsh;

    public ClientsTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        // Repeats the onCreateView list request with the stored token, city id and language; the
        // result goes through intercityResult, which replaces the shown rows.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("updateCustom")) {

                    // getActivity() supplies the context for every StringSaver read, so nothing is
                    // read or sent once the fragment is detached.
                    if (getActivity() != null) {

                        Log.e(StaticValues.logTag, "get intercity drivers resume");
                        taxiAPI.getIntercityClients(StringSaver.getVal(getActivity(), StaticValues.token)
                                , Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId))
                                ,1, StringSaver.getVal(getActivity(), StaticValues.lang))
                                .enqueue(intercityResult);

                    }

                }


            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        IntentFilter intentFilter = new IntentFilter("updateCustom");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mRegistrationBroadcastReceiver, intentFilter);


        super.onResume();
    }

    @Override
    public void onPause() {
        // Removes the receiver created in the matching onResume. Each resume makes a new receiver,
        // so without this, older receivers would stay registered against a paused fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clients_tab, container, false);


        customsView = view.findViewById(R.id.customsView);
        emptyPattern = view.findViewById(R.id.emptyPattern);

        // Vertical layout: one client request per row, scrolling top to bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        customsView.setLayoutManager(layoutManager);
        intercityAdapter = new IntercityAdapter(getActivity(), customsList);


        customsView.setAdapter(intercityAdapter);
        // The api must be set here, before the first request below and before any broadcast or
        // click uses it.
        taxiAPI = AppController.getApi();

        // Initial load. cityFromId is stored as text and parsed here, so a non-numeric stored
        // value throws NumberFormatException before any request is made.
        taxiAPI.getIntercityClients(StringSaver.getVal(getActivity(), StaticValues.token)
                , Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.cityFromId))
                ,1, StringSaver.getVal(getActivity(), StaticValues.lang))
                .enqueue(intercityResult);


        custom_bsh = view.findViewById(R.id.custom_bsh);
        // Found through the activity cast to StartActivity, so this fragment expects that host,
        // with intercity_bsh in its layout.
        intercity_bsh = ((StartActivity)getActivity()).findViewById(R.id.intercity_bsh);

        pushBtn = view.findViewById(R.id.pushBtn);
        pushImg = view.findViewById(R.id.pushImg);


        pushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(StaticValues.logTag, "status: " + pushBtn.getTag());

                // The tag holds the state last confirmed by a response: "on" sends a disable
                // request, any other value sends enable. The tag changes only when the response
                // arrives, so repeated taps before then resend the same request.
                if (pushBtn.getTag().equals("on")) {


                    taxiAPI.disableIntercityPush(StringSaver.getVal(getActivity(), StaticValues.token))
                            .enqueue(disableResult);

                } else {

                    taxiAPI.enableIntercityPush(StringSaver.getVal(getActivity(), StaticValues.token))
                            .enqueue(enableResult);
                }

            }
        });

        custom_bsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // BottomSheetBehavior.from reads the behavior from the sheet's layout params on
                // every tap, then expands the sheet.
                BottomSheetBehavior.from(intercity_bsh).setState(BottomSheetBehavior.STATE_EXPANDED);


            }
        });

        return view;
    }


    /**
     * On success, switches the icon to off and sets the tag to "off" so the next tap enables. An
     * unsuccessful response changes nothing and shows no message.
     */
    Callback<Boolean> disableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {

            // The response may arrive after detach; returning here keeps the view updates and
            // getString from running without an activity.
            if (getActivity() == null) return;

            if (response.isSuccessful()) {

                pushImg.setImageResource(R.drawable.v0_push_off);
                pushBtn.setTag("off");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(),
                                getString(R.string.disabled),
                                Toast.LENGTH_SHORT).show();

                    }
                });


            }

        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Mirror of disableResult: success sets the on icon and the tag "on", so the next tap
     * disables.
     */
    Callback<Boolean> enableResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {

            if (getActivity() == null) return;

            if (response.isSuccessful()) {

                pushImg.setImageResource(R.drawable.v0_push_on);
                pushBtn.setTag("on");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(),
                                getString(R.string.enabled),
                                Toast.LENGTH_SHORT).show();

                    }
                });
            }

        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {

            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Push state is applied from every successful response. The list is replaced by the result;
     * an empty result clears the rows already shown and shows the empty hint.
     */
    Callback<IntercityModel> intercityResult = new Callback<IntercityModel>() {
        @Override
        public void onResponse(Call<IntercityModel> call, Response<IntercityModel> response) {

            Log.e(StaticValues.logTag, "intercityResult: " + response.code() +
                    " success: " + response.isSuccessful());

            // Non-successful responses and null bodies leave both the list and the push toggle
            // unchanged.
            if (response.isSuccessful()) {

                if (response.body() != null) {


                    // The else branch also runs when push is on but the fragment is detached; its
                    // inner activity check then skips the view update.
                    if (response.body().getPushStatus() && getActivity() != null) {
                        pushImg.setImageResource(R.drawable.v0_push_on);
                        pushBtn.setTag("on");

                    } else {
                        if (getActivity() != null) {
                            pushImg.setImageResource(R.drawable.v0_push_off);
                            pushBtn.setTag("off");
                        }
                    }


                    // Example: a response with 3 customs replaces whatever rows were shown and
                    // hides the hint. A response with 0 customs clears the rows and shows
                    // emptyPattern.
                    if (response.body().getCustoms().size() > 0) {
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

        }

        @Override
        public void onFailure(Call<IntercityModel> call, Throwable t) {

            // A network failure keeps the current rows; the error toast appears only while the
            // fragment is attached.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }

        }
    };

}
