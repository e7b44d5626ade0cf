/*
 * Runs the SMS confirmation step with a one-second countdown, one optional resend and two ways to
 * finish. startTimer ticks on a background Timer and posts each tick to the main thread, where the
 * text in timeTxt is decremented; reaching 00:00 reveals the resend block and sets resendAccess. A
 * resend posts the registration data saved in StringSaver through RegisterV2, restarts the visible
 * countdown at 00:55 and sets resended. A successful login saves the token, updates the drawer
 * header and swaps in NewCustomFragment; onDestroyView cancels the Timer.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

import kz.tormebex.models.AuthData;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.UserReturnData;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Callback;
import retrofit2.Response;

import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * SMS code screen. It shows the stored phone number and counts down the resend timer held as
 * "mm:ss" text in timeTxt. On submit it either passes the code to its activity's VerifyCode
 * (StartActivity or RegisterActivity) or, after a resend, logs in directly.
 */
public class ConfirmFragment extends Fragment {
    /**
     * Class-wide slot for the fragment this screen last navigated to: RegisterUserFragment on
     * back, NewCustomFragment after login.
     */
    public static Fragment fragment;

    private taxiAPI api;

    private LinearLayout backTb;
    private TextView titleTb;
    private RelativeLayout toolbar;

    private TextView phoneNumberLabel;
    private EditText smsCodeText;
    private Button enterBtn;

    private Mask inputMask;

    private TextView timeTxt;

    private LinearLayout resendBlock;
    private ProgressBar pBar;
    private Button resendBtn;

    /**
     * Replaced in startTimer and cancelled in onDestroyView; a cancelled java.util.Timer cannot
     * schedule again, so each start needs a new instance.
     */
    private Timer timer = new Timer();
    private Handler handler1;

    /**
     * Set true only by a tick that finds 00:00; the resend click reads it and then always resets
     * it to false.
     */
    private Boolean resendAccess = false;
    /**
     * Once true, further resends are refused and submit uses api.login instead of the activity's
     * VerifyCode.
     */
    private Boolean resended = false;


    public ConfirmFragment() {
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
        View view = inflater.inflate(R.layout.fragment_confirm, container, false);

        // The toolbar, title and back button belong to the activity layout, so the host activity
        // must contain them.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.sending_code);

        backTb = getActivity().findViewById(R.id.backTb);

        backTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new RegisterUserFragment();

                getActivity().getSupportFragmentManager().
                        beginTransaction().replace(R.id.content, fragment).commit();
            }
        });

        phoneNumberLabel = view.findViewById(R.id.phoneNumber);

        //mask for phone_number
        final MaskFormatWatcher formatWatcher =
                new MaskFormatWatcher(MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER));
        // The RUS_PHONE_NUMBER mask formats the label's text as it is set, including the number
        // with the "+7" prefix set below.
        formatWatcher.installOn(phoneNumberLabel);

        inputMask = formatWatcher.getMask();

        smsCodeText = view.findViewById(R.id.smsCode);
        smsCodeText.requestFocus();

        timeTxt = view.findViewById(R.id.timeTxt);

        resendBlock = view.findViewById(R.id.resend_block);
        resendBtn = view.findViewById(R.id.resendBtn);

        enterBtn = view.findViewById(R.id.nextBtn);
        pBar = view.findViewById(R.id.pBar);

        // The stored number has no country code. "+7" is added here for display and again when
        // registering, but login sends the stored value unchanged.
        phoneNumberLabel.setText("+7" + StringSaver.getVal(getActivity(), StaticValues.phoneNumber));

        api = AppController.getApi();

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkForm()) {

                    handler1.removeCallbacksAndMessages(null);

                    // Setting 00:00 makes the next tick treat the countdown as finished, so the
                    // resend block shows and resendAccess turns true while the request runs.
                    timeTxt.setText("00:00");
                    enterBtn.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);

                    // Saved first because the login call below reads the code back from
                    // StringSaver.
                    StringSaver.setVal(getActivity(), StaticValues.smsCode,
                            smsCodeText.getText().toString());

                    // After a resend, this fragment has sent the registration itself and logs in
                    // with the phone and code. Otherwise the code goes to
                    // VerifyCode of StartActivity or RegisterActivity.
                    if (resended) {
                        Log.e(StaticValues.logTag, "login started: " + String.valueOf(resended));

                        // Sends grant type "password" with the stored phone and the code just
                        // saved; loginResult handles the outcome.
                        api.login("password"
                                , StringSaver.getVal(getActivity(), StaticValues.phoneNumber)
                                , StringSaver.getVal(getActivity(), StaticValues.smsCode)).enqueue(loginResult);
                    } else {
                        Log.e(StaticValues.logTag, "Verify Code Started");
                        // The host is tried as StartActivity first. Any other host falls back to
                        // the RegisterActivity cast, which throws again if the host is neither.
                        try {
                            ((StartActivity) getActivity()).VerifyCode(smsCodeText.getText().toString());
                        } catch (ClassCastException e) {
                            ((RegisterActivity) getActivity()).VerifyCode(smsCodeText.getText().toString());
                        }
                    }

                }
            }
        });
        handler1 = new Handler();
        // Started only after the views are bound, because each tick reads timeTxt and toggles
        // resendBlock.
        startTimer();

        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resending requires a finished countdown and happens at most once; any other tap
                // only clears resendAccess.
                if (resendAccess) {

                    if (!resended) {


                        String city = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
                        String color = StringSaver.getVal(getActivity(), StaticValues.driverColor);
                        String phone = "+7" + StringSaver.getVal(getActivity(), StaticValues.phoneNumber);

                        // Drivers send name, phone, city and true, plus the regGosNumber, regMark
                        // and driverColor values. Others send name, phone, city and false, with
                        // the remaining fields null.
                        if (isDriver()) {

                            Log.e(StaticValues.logTag, "send data: " +
                                    StringSaver.getVal(getActivity(), StaticValues.regGosNumber)
                                    + " " + StringSaver.getVal(getActivity(), StaticValues.regMark) +
                                    " " + color + " " + StringSaver.getVal(getActivity(), StaticValues.uName)
                                    + phone + " " + city);

                            api.RegisterV2(new RegisterModel(
                                    StringSaver.getVal(getActivity(), StaticValues.uName),
                                    phone,
                                    city,
                                    true,
                                    StringSaver.getVal(getActivity(), StaticValues.regGosNumber),
                                    StringSaver.getVal(getActivity(), StaticValues.regMark),
                                    color, null, null)).enqueue(regResult);


                        } else {

                            Log.e(StaticValues.logTag, "send data: " +
                                    StringSaver.getVal(getActivity(), StaticValues.uName)
                                    + phone + " " + city);

                            api.RegisterV2(new RegisterModel(
                                    StringSaver.getVal(getActivity(), StaticValues.uName),
                                    phone,
                                    city,
                                    false, null,
                                    null, null, null, null)).enqueue(regResult);

                        }

                        // Marked as resent before any response arrives. The still-running Timer
                        // counts down again from 00:55; at the end resendAccess turns true, but
                        // the resended check blocks a second resend.
                        resended = true;
                        resendBlock.setVisibility(View.GONE);
                        timeTxt.setText("00:55");
                        timeTxt.setVisibility(View.VISIBLE);

                    }

                }

                resendAccess = false;
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        timer.cancel();
        super.onDestroyView();
    }

    /**
     * Saves the ids returned by registration, skipping null or empty values so that ids saved
     * earlier stay. Unsuccessful responses and failures save nothing.
     */
    Callback<UserReturnData> regResult = new Callback<UserReturnData>() {
        @Override
        public void onResponse(retrofit2.Call<UserReturnData> call, Response<UserReturnData> response) {

            Log.e(StaticValues.logTag, "register with token, code: " + response.code() + " response: " + response.body());

            if (response.isSuccessful()) {

                if (response.body() != null) {

                    UserReturnData data = response.body();

                    Log.e(StaticValues.logTag, "response userId: " + data.getUserId() +
                            " driverId: " + data.getDriverId() + " error: " + data.getErrorMessage());

                    if (data.getDriverId() != null && !data.getDriverId().equals("")) {
                        StringSaver.setVal(getActivity(), StaticValues.driverId, data.getDriverId());
                    }

                    if (data.getUserId() != null && !data.getUserId().equals("")) {
                        StringSaver.setVal(getActivity(), StaticValues.userId, data.getUserId());
                    }


                }

            }

        }

        @Override
        public void onFailure(retrofit2.Call<UserReturnData> call, Throwable t) {

        }
    };


    //set response from login request

    Callback<AuthData> loginResult = new Callback<AuthData>() {
        @Override
        public void onResponse(retrofit2.Call<AuthData> call, Response<AuthData> response) {

            TextView nameMenu;


            Log.e(StaticValues.logTag, "ConfirmFrag login code: " + response.code() + " " + response.body());

            if (response.isSuccessful()) {

                AuthData data = response.body();

                Log.e(StaticValues.logTag, "token result true: " +
                        data.getToken() + " getApplicationContext(): " + getActivity());

                // Later reads of StaticValues.token return the full "Bearer " string, which
                // ClientsTabFragment passes straight to the api.
                StringSaver.setVal(getActivity(), StaticValues.token, "Bearer " + data.getToken());


                // The header is header view 0 of the activity's NavigationView; the saved user
                // name is shown there only when one exists.
                View header = ((NavigationView) getActivity().findViewById(R.id.nav_view)).getHeaderView(0);
                nameMenu = header.findViewById(R.id.nameMenu);

                if (StringSaver.getVal(getActivity(), StaticValues.uName) != null)
                    nameMenu.setText(StringSaver.getVal(getActivity(), StaticValues.uName));

                fragment = new NewCustomFragment();


                getActivity().getSupportFragmentManager().
                        beginTransaction().replace(R.id.content, fragment).commit();

            } else {

                // On an unsuccessful login, a toast appears and the enter button returns for a
                // retry; the code field keeps its text.
                Toast.makeText(getActivity(),
                        "Не проканало..",
                        Toast.LENGTH_LONG).show();

                enterBtn.setVisibility(View.VISIBLE);
                pBar.setVisibility(View.GONE);
            }


        }

        @Override
        public void onFailure(retrofit2.Call<AuthData> call, Throwable t) {

            // The toast includes the throwable's localized message; the enter button is restored
            // so the user can try again.
            Toast.makeText(getActivity(),
                    getString(R.string.error) + " " + t.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();

            enterBtn.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
        }
    };

    /**
     * Logs the status code and body of a plain-text response; on failure, logs the throwable
     * message.
     */
    Callback<String> registerResult = new Callback<String>() {
        @Override
        public void onResponse(retrofit2.Call<String> call, Response<String> response) {

            Log.e(StaticValues.logTag, "drv; " + response.code() + " " + response.body());

            if (getActivity() != null && response.isSuccessful()) {

                if (response.body().length() > 0) {
                }

            }

        }

        @Override
        public void onFailure(retrofit2.Call<String> call, Throwable t) {
            // Log error here since request failed
            Log.e(StaticValues.logTag, "err: " + t.getMessage());

        }
    };


    /**
     * Wraps the trimmed text as a text/plain request body.
     */
    RequestBody getRequestBody(String data) {
        RequestBody body;
        body = RequestBody.create(MediaType.parse("text/plain"),
                new String(data.trim()));
        return body;
    }

    private boolean checkForm() {

        // A code that is empty or only whitespace shows an alert and stops the submit.
        if (smsCodeText.getText().toString().trim().equals("")) {
            showAlert(getString(R.string.alert_empty_smscode_title), getString(R.string.alert_empty_smscode_body));
            return false;
        }

        return true;
    }

    private boolean isDriver() {
        Log.e(StaticValues.logTag, "isDriver: " + StringSaver.getVal(getActivity(), StaticValues.mode));
        // Only the exact stored value "taxi" counts as driver mode; any other value takes the
        // non-driver registration branch.
        return StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi");

    }

    private void showAlert(String title_msg, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog closes only through its close button.
        builder.setTitle(title_msg)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    public void startTimer() {

        // The Handler binds to the looper of the thread calling startTimer, which is the main
        // thread when called from onCreateView, so view updates run there.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {

                // counts the "mm:ss" text in timeTxt down by one second
                Integer timer_min, timer_sec;
                try {
                    // The countdown has no separate counter: the view text is its only state, read
                    // back on each tick.
                    timer_min = Integer.parseInt(timeTxt.getText().toString().split(":")[0]);
                    timer_sec = Integer.parseInt(timeTxt.getText().toString().split(":")[1]);

                    // Example: 01:00 becomes 00:59 through the borrow branch, and 00:10 becomes
                    // 00:09. 00:00 is the end state and stays unchanged.
                    if (timer_min > 0 || timer_sec > 0) {


                        if (timer_sec > 0) {
                            timer_sec -= 1;
                        } else {
                            timer_sec = 59;
                            timer_min -= 1;
                        }

                        String minute, second;

                        // Pads to two digits, so 5 becomes "05", keeping the mm:ss form.
                        if (String.valueOf(timer_min).length() < 2) {
                            minute = "0" + timer_min.toString();
                        } else {
                            minute = timer_min.toString();
                        }

                        if (String.valueOf(timer_sec).length() < 2) {
                            second = "0" + timer_sec;
                        } else {
                            second = String.valueOf(timer_sec);
                        }

                        timeTxt.setText(minute + ":" + second);

                    } else {
                        // Finished: enables resend and swaps the time text for the resend block.
                        // This branch runs again every second while the text stays 00:00.
                        resendAccess = true;
                        resendBlock.setVisibility(View.VISIBLE);
                        timeTxt.setVisibility(View.GONE);

                    }
                } catch (Exception e) {

                    // Text that does not split into two integers shows the resend block without
                    // changing resendAccess.
                    resendBlock.setVisibility(View.VISIBLE);
                    timeTxt.setVisibility(View.GONE);
                }

            }

        };

        // Cancels and replaces the field's Timer; the task runs first after 0 ms and then every
        // 1000 ms.
        timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so each tick is handed to the
                // main-thread handler instead of touching views directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Update.run();
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

}
