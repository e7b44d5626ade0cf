/*
 * Shown while the device is offline. While resumed, it listens for connectivity broadcasts and
 * checks the connection on each one. If a network exists and a token is stored, the server is
 * asked to check the token, and a true answer replaces this fragment with the driver map or the
 * new-order screen, depending on the stored mode. With no token, the activity is recreated
 * instead. Two buttons open the system Wi-Fi or mobile data settings so the user can reconnect.
 */
package kz.tormebex;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class NoInternetFragment extends Fragment {
    private taxiAPI api;
    public Fragment fragment;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    Button showWifi, showInternet;
    public NoInternetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume and registered with the activity. onPause
        // unregisters that same instance, so each resume has one matching unregister.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkInternet();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mRegistrationBroadcastReceiver, intentFilter);

        // Checks once right away, so a connection that already exists is acted on without waiting
        // for a change broadcast.
        checkInternet();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Reached from onResume and from every connectivity broadcast, so it can run several times
     * while a token check is still pending.
     */
    public void checkInternet(){
        api = AppController.getApi();
        // Without an active network nothing happens, and the fragment waits for the next
        // broadcast.
        if(isNetworkAvailable(getActivity())){
            if(!StringSaver.getVal(getActivity(), StaticValues.token).equals("")){
                // When no API client is available, the server check is skipped and the app moves
                // straight to the main screen.
                if(api!=null){
                    Call<Boolean> responseCall = api.checkToken(StringSaver.getVal(getActivity(),StaticValues.token));
                    responseCall.enqueue(checkResult);
                } else{
                    goToCurrentPage();
                }
            } else{
                // An empty token leads to recreating the whole activity instead of moving to a
                // screen.
                getActivity().recreate();
            }
        }
    }

    Callback<Boolean> checkResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, response.code()+" "+String.valueOf(response.body()));
            // Only a 2xx response whose body is true moves on. The getActivity check skips
            // responses that arrive after detach.
            if(response.isSuccessful() && Boolean.TRUE.equals(response.body()) && getActivity()!=null){
                goToCurrentPage();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            // A failed token check is only logged. The fragment stays on screen until another
            // connectivity change triggers a new check.
            Log.e(StaticValues.logTag, "err checkResult: "+t.getMessage());
        }
    };

    Callback<Boolean> updateResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "token updated: "+response.code()+" "+String.valueOf(response.body()));
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Log.e(StaticValues.logTag, "updating error: "+t.getMessage());
        }
    };

    /**
     * Both branches replace the content container; isDriver decides which screen. The getActivity
     * check guards the path that is taken without a server call.
     */
    private void goToCurrentPage(){
        if(getActivity()!=null){
            if(isDriver()){
                fragment = new CustomsWithMapFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
            } else{
                fragment = new NewCustomFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
            }
        }
    }

    private boolean isDriver(){
        Log.e(StaticValues.logTag, "isDriver: "+StringSaver.getVal(getActivity(), StaticValues.mode));
        // Only the exact stored value "taxi" counts as driver mode. Any other value, including an
        // empty one, leads to the new-order screen.
        return StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi");
    }

    private boolean existCustomId(){
        return !StringSaver.getVal(getActivity(), "customId").equals("");
    }

    /**
     * Checks only that an active network exists; it does not contact any server. A null context is
     * reported as offline.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context == null) return false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) { // connected to a network
            return true;
        } else { // not connected to the internet
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        api = AppController.getApi();
        View rootView = inflater.inflate(R.layout.fragment_no_internet, container, false);
        // The dark background is set in code because the layout itself does not follow the stored
        // theme.
        if(StringSaver.getVal(getActivity(), "myTheme").equals("dark")){
            rootView.setBackgroundResource(R.color.darkColorPrimary);
        }
        showWifi = rootView.findViewById(R.id.wifiBtn);
        showWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        showInternet = rootView.findViewById(R.id.mbBtn);
        showInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDataMobileScreen();
            }
        });

        return rootView;
    }

    /**
     * Launches the given settings action in a new task. Any exception, such as a missing activity,
     * is logged and swallowed.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void _showSettingScreen(String action){
        try{
            Intent intent = new Intent(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch(Exception e){
            Log.e(StaticValues.logTag, ""+e.toString());
        }
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void showDataRoamingScreen(){
        // Above API 15 the generic helper is used. On older versions the phone app's settings
        // component is targeted directly, without the helper's exception handling.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            _showSettingScreen(Settings.ACTION_DATA_ROAMING_SETTINGS);
        }
        else{
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.Settings");
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    }

    public void showDataMobileScreen(){
        // When the fragment has no activity, the button does nothing.
        if(getActivity()!=null)
            try {
                // Opens the data usage screen of the system Settings app by class name. If that
                // class does not exist on the device, an ActivityNotFoundException results, and an
                // error toast is shown instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
                else {
                    showDataRoamingScreen();
                }
            }catch(ActivityNotFoundException e){
                Toast.makeText(getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
            } catch(Exception e){
                Toast.makeText(getActivity(),getString(R.string.error),Toast.LENGTH_SHORT).show();
            }
    }
}
