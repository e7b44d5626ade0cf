/*
 * Gates app start on a server token check, after first applying the stored language to the
 * resources. The check runs only when a connectivity broadcast arrives while the activity is
 * resumed, or when the user taps the restart button. With no stored token, or a token the server
 * rejects, it moves to RegisterActivity; a token the server accepts leads to StartActivity.
 * Navigation is posted with a delay to a shared Handler. A network failure shows the restart block
 * instead of the progress bar. The receiver is registered in onResume and removed in onPause.
 */
package kz.tormebex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BgActivity extends Activity {

    /**
     * Set in onCreate from AppController.getApi(), and startAction sends the token check through
     * it. Because it is static, every instance of this activity shares it.
     */
    private static taxiAPI taxiAPI;

    /**
     * All delayed navigation is posted here. Each posted runnable clears this handler's queue
     * before it navigates, so only the first of several pending posts ever takes effect.
     */
    private final Handler handler = new Handler();

    /**
     * A new receiver is created on each onResume and removed in onPause, so one is registered only
     * between those two calls.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private LinearLayout restartBlock;
    private Button restartBtn;
    private ProgressBar loadBar;

    private Locale mCurrentLocale;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Recreates only when the stored language differs from the last one seen. mCurrentLocale
        // is first set in onCreate, from the language the layout was inflated with.
        Locale locale = BgActivity.this.getLocale(this);
        if (!locale.equals(mCurrentLocale)) {
            mCurrentLocale = locale;
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each connectivity broadcast received while resumed runs the whole check again. Apart
            // from the restart button, this is the only path into startAction.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e(StaticValues.logTag, "onResume start");
                    startAction();
                }

            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mRegistrationBroadcastReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            Log.e(StaticValues.logTag, "IllegalArgumentException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(StaticValues.logTag, "Exception message: " + e.getMessage());
        }
    }

    /**
     * Builds a locale from the stored language code alone, with no country. onRestart compares
     * this value with mCurrentLocale.
     */
    public static Locale getLocale(Context context) {
        String lang = StringSaver.getVal(context, StaticValues.lang);
        return new Locale(lang);
    }

    /**
     * Makes the stored language the default locale and updates the base context resources, so
     * strings and layouts resolved afterwards use it.
     */
    private void setLocale() {
        Locale locale = new Locale(StringSaver.getVal(this, StaticValues.lang));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Puts the stored language back into the resources after the platform has handled the
        // configuration change.
        setLocale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the layout is inflated with the stored language's
        // resources.
        setLocale();
        mCurrentLocale = getLocale(this);

        setContentView(R.layout.activity_bg);


        restartBlock = findViewById(R.id.restartBlock);
        restartBtn = findViewById(R.id.restartBtn);

        // Retries after a network failure by hiding the restart block that onFailure showed and
        // showing the progress bar again. loadBar is looked up below, which works because the
        // listener only runs after onCreate returns.
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAction();
                restartBlock.setVisibility(View.GONE);
                loadBar.setVisibility(View.VISIBLE);
            }
        });

        loadBar = findViewById(R.id.loadBar);

        BgActivity.taxiAPI = AppController.getApi();

    }

    /**
     * Needs an active network; without one it shows a toast and does nothing more until the next
     * broadcast or button press. With no token, registration opens after 1500 ms; with a token,
     * checkResult decides.
     */
    private void startAction() {
        if (isNetworkAvailable(this)) {
            if (tokenExist()) {
                Log.e(StaticValues.logTag, "start");
                taxiAPI.checkToken(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(checkResult);
            } else {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacksAndMessages(null);
                        startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                        finish();
                    }
                }, 1500);
            }

        } else {

            Toast.makeText(this, getString(R.string.internet_problem), Toast.LENGTH_LONG).show();

        }
    }

    Callback<Boolean> checkResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, final Response<Boolean> response) {
            Log.e(StaticValues.logTag, "checkResult: " + response.code() + " " + String.valueOf(response.body()));
            try {
                if (response.isSuccessful() && Boolean.TRUE.equals(response.body())) {

                    if (getApplicationContext() == null) {
                        //activity Finished
                        return;
                    }

                    // Only a 2xx response whose body is true leads here. finish() keeps Back from
                    // returning here.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(StaticValues.logTag, "start activity");
                            handler.removeCallbacksAndMessages(null);
                            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }, 1000);

                } else {

                    // A non-2xx or false token check is treated as an invalid token and sends the
                    // user to registration.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacksAndMessages(null);
                            startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                            finish();
                        }
                    }, 1500);

                }
            } catch (IllegalStateException e) {
                Log.e(StaticValues.logTag, "IllegalStateException:" + e.getMessage());
            } catch (Exception ex) {
                Log.e(StaticValues.logTag, "Error: " + ex.getLocalizedMessage());
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            // Anything thrown while updating the views or showing the toast is caught and logged.
            try {
                Log.e(StaticValues.logTag, "checkResult.onFailure 1 error: " + t.getMessage());
                loadBar.setVisibility(View.GONE);
                restartBlock.setVisibility(View.VISIBLE);

                Toast.makeText(getApplicationContext(), "Error message: " + t.getMessage(), Toast.LENGTH_LONG).show();

            } catch (Throwable error) {
                Log.e(StaticValues.logTag, "checkResult.onFailure 2 error: " + error.getMessage());
            }

        }
    };

    /**
     * Above API 15 this opens the generic roaming settings action through _showSettingScreen,
     * which logs any failure. At API 15 and below it starts the phone app's settings component
     * directly. When this is reached from showDataMobileScreen, that method's catch blocks turn
     * such a failure into an error toast.
     */
    public void showDataRoamingScreen() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            _showSettingScreen(Settings.ACTION_DATA_ROAMING_SETTINGS);

        } else {

            final Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }

    }

    /**
     * Starts a settings screen by action name in a new task. A failure to start it is logged and
     * otherwise ignored.
     */
    protected void _showSettingScreen(String activityName) {
        try {
            Intent intent = new Intent(activityName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(StaticValues.logTag, "" + e.toString());
        }
    }

    /**
     * Above API 15 this targets the settings app's data usage screen by class name; otherwise it
     * falls back to the roaming screen. In both cases a failure to start shows the generic error
     * toast.
     */
    public void showDataMobileScreen() {

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else {

                showDataRoamingScreen();

            }

        } catch (ActivityNotFoundException e) {

            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Reports the device as online whenever some active network is returned, without checking
     * whether it is connected.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * An empty stored token means no token has been saved yet, and startAction then goes straight
     * to registration.
     */
    private boolean tokenExist() {
        return !StringSaver.getVal(getApplicationContext(), StaticValues.token).equals("");
    }

    @Override
    public void onPause() {

        // Matches the registration in onResume, so broadcasts stop triggering startAction while
        // paused.
        super.onPause();
        try {
            if (mRegistrationBroadcastReceiver != null) {
                unregisterReceiver(mRegistrationBroadcastReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.e(StaticValues.logTag, "BgActivity onPause error: " + e.getMessage());
        } catch (Exception e2) {
            Log.e(StaticValues.logTag, "BgActivity onPause error 2: " + e2.getMessage());
        }

    }
}
