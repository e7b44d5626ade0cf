/*
 * Runs the onboarding and sign-in flow of the app. It chooses which setup screen to place in
 * R.id.content from stored preferences: language, city, GPS permission state, mode and saved ids.
 * It verifies the phone number through Firebase Auth, sends the Firebase ID token and the stored
 * profile to the backend's RegisterWithToken, then logs in with the stored phone and SMS code,
 * saves the returned bearer token and opens StartActivity. A location fix triggers a single
 * backend city lookup that stores the city and advances the screen. State is shared through
 * StringSaver and through static fields (fragment, taxiAPI, mVerificationId, mResendToken), so
 * onCreate must assign taxiAPI and mAuth before onStart or any callback uses them.
 */
package kz.tormebex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kz.tormebex.models.AuthData;
import kz.tormebex.models.City;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.LocationModel;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.UserReturnData;
import kz.tormebex.utils.LocationManagerInterface;
import kz.tormebex.utils.PermissionManagerInterface;
import kz.tormebex.utils.SmartLocationManager;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing both location and permission interfaces lets this activity be handed to
 * SmartLocationManager in onCreate; verifyPhone, resendVerificationCode, VerifyCode and
 * requestGPSpermission are its public entry points.
 */
public class RegisterActivity extends AppCompatActivity implements LocationManagerInterface, PermissionManagerInterface {
    /**
     * Last fragment created for R.id.content by goToPage, onCodeSent, loginResult or the
     * permission result; being static it outlives a recreate() of this activity.
     */
    public static Fragment fragment;
    /**
     * Request code passed by requestGPSpermission; onRequestPermissionsResult only acts on this
     * value and ignores others in its switch.
     */
    private static final int ALL_PERMISSIONS_RESULT = 1011;
    private SmartLocationManager mLocationManager;
    /**
     * Makes locationFetched send getCity at most once per activity instance; it is never reset
     * here, and a recreate() starts a new instance with false again.
     */
    private boolean cityRequested = false;
    /**
     * Filled once in onCreate with the wanted permissions that were not granted at that moment,
     * and not recomputed afterwards; the result handler rechecks each entry with hasPermission
     * instead of trusting this list.
     */
    private ArrayList<String> permissionsToRequest;
    /**
     * Cleared and refilled on each ALL_PERMISSIONS_RESULT callback, so it only reflects the latest
     * answer.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();
    private FirebaseAuth mAuth;
    /**
     * Static and assigned from AppController.getApi() in onCreate; locationFetched fetches it
     * again if it is still null when a fix arrives.
     */
    private static taxiAPI taxiAPI;
    /**
     * Most recent fix passed to locationFetched.
     */
    private Location location;

    /**
     * Read from mAuth in onStart; null means no Firebase user is signed in, and the onStart token
     * and re-registration work is then skipped.
     */
    FirebaseUser currentUser = null;
    /**
     * Working copy of the stored SMS code; loginResult writes it back to StringSaver on success,
     * so whichever path last loaded it decides what gets saved.
     */
    private String smsValue = "";

    /**
     * For a signed-in Firebase user this can start two requests side by side: a direct login with
     * the stored code and a token refresh followed by re-registration. Both can end in
     * loginResult, which is why that callback checks isFinishing. onStart runs after onCreate, so
     * mAuth and taxiAPI are already set here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Remembers the locale in effect now; onRestart compares the stored language against it to
        // decide whether to rebuild the screen.
        mCurrentLocale = getResources().getConfiguration().locale;
        currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            Log.e(StaticValues.logTag, "uid:" + currentUser.getUid() + " phone: " + currentUser.getPhoneNumber());

            smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
            // && binds tighter than ||, so this reads (code stored and mode user) or (code stored
            // and mode driver with a saved driverId). For example, mode "taxi" with a stored code
            // but no driverId skips the login.
            if (!smsValue.equals("") && isUser() || (!smsValue.equals("") && isDriver() && existDriverId())) {
                taxiAPI.login("password", currentUser.getPhoneNumber(), smsValue).enqueue(loginResult);
            }

            // Passing true forces Firebase to refresh the ID token instead of returning a cached
            // one, so the backend receives a current token.
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        Log.e(StaticValues.logTag, "onStart getIdToken onComplete");
                        String token = task.getResult().getToken();
                        String name = StringSaver.getVal(getApplicationContext(), StaticValues.uName);
                        // A driver is only re-registered when both a driverId and a car colour are
                        // stored; a driver missing either, or a mode that is neither driver nor
                        // user, sends nothing from here.
                        if (isDriver() && existDriverId() && !StringSaver.getVal(getApplicationContext(), StaticValues.driverColor).equals("")) {
                            RegisterModel model = new RegisterModel(name, currentUser.getPhoneNumber(),
                                    StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), isDriver(),
                                    StringSaver.getVal(getApplicationContext(), StaticValues.regGosNumber),
                                    StringSaver.getVal(getApplicationContext(), StaticValues.regMark),
                                    StringSaver.getVal(getApplicationContext(), StaticValues.driverColor),
                                    token, smsValue);
                            // regResult saves any ids the backend returns and then starts the
                            // login.
                            taxiAPI.RegisterWithToken(model).enqueue(regResult);
                        } else if (isUser()) {
                            RegisterModel model = new RegisterModel(name, currentUser.getPhoneNumber(),
                                    StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), false, "", "", "",
                                    token, smsValue);
                            taxiAPI.RegisterWithToken(model).enqueue(regResult);
                        }
                    } else {
                        Log.e(StaticValues.logTag, "error getIdToken: " + task.getException().getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Locale captured in onStart and compared in onRestart.
     */
    private Locale mCurrentLocale;

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the stored language was changed while this activity was stopped, recreate() runs
        // onCreate again, whose setLocale applies the new language to the resources.
        Locale locale = getLocale(this);
        if (!locale.equals(mCurrentLocale)) {
            mCurrentLocale = locale;
            recreate();
        }
    }

    /**
     * Builds a Locale holding only the stored language code, with no country or variant part.
     */
    public static Locale getLocale(Context context) {
        String value = StringSaver.getVal(context, StaticValues.lang);
        return new Locale(value);
    }

    /**
     * Sets both the JVM default locale and the base context's resource configuration, so later
     * getString calls resolve strings in the stored language rather than the device language.
     */
    private void setLocale() {
        Locale locale = new Locale(StringSaver.getVal(this, StaticValues.lang));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Reapplies the stored language after a configuration change so the device's own configuration
     * does not replace the chosen language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLocale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView; Android throws if it is
        // requested after content has been set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTheme(R.style.LightTheme);
        setLocale();
        // Has to be set before the login call below, because loginResult and the other callbacks
        // all use this static reference.
        taxiAPI = AppController.getApi();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Keeps only the location permissions that are not yet granted, which is what
        // requestGPSpermission will ask for.
        permissionsToRequest = permissionsToRequest(permissions);
        // The manager receives this activity, which implements both LocationManagerInterface and
        // PermissionManagerInterface.
        mLocationManager = new SmartLocationManager(getApplicationContext(), 1, RegisterActivity.this, 0, LocationRequest.PRIORITY_HIGH_ACCURACY, 20000, 1000);
        mAuth = FirebaseAuth.getInstance();
        // Sets the language Firebase uses for the verification SMS it sends.
        mAuth.setLanguageCode("ru");


        // A device with a saved user or driver id tries to log in straight away with the stored
        // phone and code; loginResult then opens StartActivity or falls back to a registration
        // screen. Without an id the setup screens decide what to show.
        if (existUserId() || existDriverId()) {
            smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
            taxiAPI.login("password", StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber), smsValue).enqueue(loginResult);
        } else {
            goToPage();
        }

    }

    /**
     * The checks run in a fixed order: language first, then city combined with GPS state, then a
     * user without an id. For example, with a language stored, no city and permissionGPS "false",
     * SelectCityFragment is shown. Any state with a city that is not a user missing a userId,
     * drivers included, ends in the final SelectLangFragment branch.
     */
    private void goToPage() {
        if (!existSelectedLang()) {
            fragment = new SelectLangFragment();
        } else if (!existSelectedCity() && isPermissionEnabled()){
            fragment = new RegisterUserFragment();
        } else if (!existSelectedCity() && isPermissionDisabled()) {
            fragment = new SelectCityFragment();
        } else if (!existSelectedCity()) {
            // permissionGPS is neither "true" nor "false", meaning the question was never
            // answered, so the permission screen comes first.
            fragment = new AcceptPermissionFragment();
        } else if (isUser() && !existUserId()) {
            fragment = new RegisterUserFragment();
        } else {
            fragment = new SelectLangFragment();
        }

        // commitAllowingStateLoss lets the replace go through even after onSaveInstanceState, at
        // the cost that the change can be lost if the activity state is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * Below API 23 permissions are granted at install time, and an empty list means nothing is
     * left to ask for; the answer arrives in onRequestPermissionsResult with
     * ALL_PERMISSIONS_RESULT.
     */
    public void requestGPSpermission() {
        // If we're on Marshmallow or newer, show a permission request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        }
    }

    /**
     * Set in onCodeSent and passed back by resendVerificationCode so Firebase treats the new
     * request as a resend of the same verification.
     */
    public static PhoneAuthProvider.ForceResendingToken mResendToken;

    /**
     * Uses the default PhoneAuthProvider instance and the token onCodeSent last stored; results
     * arrive through the same mCallbacks as the first attempt, so a new onCodeSent replaces
     * mVerificationId.
     */
    public void resendVerificationCode(String phone) {
        Log.e(StaticValues.logTag, "resend phone: " + phone);
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phone,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks,
                mResendToken
        );
    }

    /**
     * First verification attempt, bound to mAuth; the 60 second value is how long Firebase waits
     * for SMS auto-retrieval, and passing this activity ties the callbacks to its lifecycle.
     */
    public void verifyPhone(String phone) {
        Log.e(StaticValues.logTag, "phone: " + phone);
        PhoneAuthProvider.getInstance(mAuth).verifyPhoneNumber(
                phone,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks);
    }

    /**
     * Not cancelable, so only the Close button dismisses it; used for the SMS quota message in
     * onVerificationFailed.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Static so it is still available when VerifyCode runs; VerifyCode needs it, so it must be
     * called after onCodeSent has stored an id.
     */
    public static String mVerificationId;
    /**
     * Handles the three outcomes of verifyPhoneNumber: automatic completion, failure, and the code
     * having been sent.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        // Called on instant verification or SMS auto-retrieval. It stores the code, fills the code
        // field when the confirm screen is showing, swaps the button for the progress bar and
        // signs in without waiting for input.
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.e(StaticValues.logTag, "onVerificationCompleted:" + credential);
            // Stored before signing in because the token callback and the later login both read
            // the code back from StringSaver.
            StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, credential.getSmsCode());

            EditText smsCodeTxt = findViewById(R.id.smsCode);
            // findViewById returns null when the confirm views are not in the current layout, and
            // instant verification can carry no SMS code; either way the UI update is skipped but
            // the sign-in below still runs.
            if (smsCodeTxt != null && credential != null && credential.getSmsCode() != null) {
                smsCodeTxt.setText(credential.getSmsCode());
                Button button = findViewById(R.id.nextBtn);
                ProgressBar pBar = findViewById(R.id.pBar);
                button.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);
            }

            signInWithPhoneAuthCredential(credential);

        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.e(StaticValues.logTag, "onVerificationFailed: " + e.getMessage());
            Toast.makeText(getApplicationContext(), getString(R.string.error) + "  " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            Button button = findViewById(R.id.enterBtn);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                ProgressBar pBar = findViewById(R.id.pBar);
                pBar.setVisibility(View.GONE);
            }
            // Invalid phone or request errors are only logged beyond the toast shown above.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                Log.e(StaticValues.logTag, "onVerificationFailed: Invalid request");
            } else if (e instanceof FirebaseTooManyRequestsException) {
                Log.e(StaticValues.logTag, "onVerificationFailed: sms quota bitti");
                showAlert(getString(R.string.alert_sms_limit_title), getString(R.string.alert_sms_limit_body));
            }
            Log.e(StaticValues.logTag, "onVerificationFailed: ...");
        }

        // Keeps the verification id and resend token for VerifyCode and resendVerificationCode,
        // then shows the confirm screen under the tag "Confirm" and adds it to the back stack as
        // "confirm".
        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            Log.e(StaticValues.logTag, "onCodeSent:" + verificationId);

            mVerificationId = verificationId;
            mResendToken = token;
            fragment = new ConfirmFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "Confirm").addToBackStack("confirm").commitAllowingStateLoss();
        }
    };

    /**
     * Manual entry path: builds a credential from mVerificationId and the typed code, signs in,
     * refreshes the ID token and registers with the backend, passing the result to regResult. On
     * sign-in failure the Firebase message is shown as a toast.
     */
    public void VerifyCode(String verCode) {
        final PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, verCode);

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(getApplicationContext(), "Success!!!", Toast.LENGTH_LONG).show();
                            final FirebaseUser user = task.getResult().getUser();
                            Log.e(StaticValues.logTag, "uid:" + user.getUid());
                            user.getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();

                                                smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                                                String name = StringSaver.getVal(getApplicationContext(), StaticValues.uName);
                                                Log.e(StaticValues.logTag, "name: " + name + " phone: " + user.getPhoneNumber());

                                                // Here only the mode is checked, without the
                                                // driverId test used in onStart; every non-driver
                                                // mode, including an unset one, registers as a user
                                                // with empty car fields.
                                                if (isDriver()) {
                                                    RegisterModel model = new RegisterModel(name, user.getPhoneNumber(),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), isDriver(),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.regGosNumber),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.regMark),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.driverColor),
                                                            idToken, smsValue);
                                                    taxiAPI.RegisterWithToken(model).enqueue(regResult);
                                                } else {
                                                    RegisterModel model = new RegisterModel(name, user.getPhoneNumber(),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), false, "", "", "",
                                                            idToken, smsValue);
                                                    taxiAPI.RegisterWithToken(model).enqueue(regResult);
                                                }
                                            } else {
                                                Log.e(StaticValues.logTag, "error getIdToken: " + task.getException().getLocalizedMessage());
                                            }
                                        }
                                    });

                        } else {
                            Toast.makeText(getApplicationContext(), task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Automatic path used by onVerificationCompleted; it performs the same sign-in, token refresh
     * and registration as VerifyCode, but its listener is tied to this activity, so it is removed
     * when the activity stops.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.e(StaticValues.logTag, "signInWithCredential: Success");
                            final FirebaseUser user = task.getResult().getUser();
                            Log.e(StaticValues.logTag, "uid:" + user.getUid());
                            user.getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();

                                                smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                                                String name = StringSaver.getVal(getApplicationContext(), StaticValues.uName);

                                                Log.e(StaticValues.logTag, "name: " + name);

                                                // Same split as VerifyCode: driver mode sends the
                                                // stored plate, make and colour, and any other mode
                                                // sends empty car fields with driver set to false.
                                                if (isDriver()) {
                                                    Log.e(StaticValues.logTag, "is Driver");
                                                    RegisterModel model = new RegisterModel(name, user.getPhoneNumber(),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), isDriver(),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.regGosNumber),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.regMark),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.driverColor),
                                                            idToken, smsValue);
                                                    taxiAPI.RegisterWithToken(model).enqueue(regResult);
                                                } else {
                                                    Log.e(StaticValues.logTag, "is User");
                                                    RegisterModel model = new RegisterModel(name, user.getPhoneNumber(),
                                                            StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), false, "", "", "",
                                                            idToken, smsValue);
                                                    taxiAPI.RegisterWithToken(model).enqueue(regResult);
                                                }

                                            } else {
                                                Log.e(StaticValues.logTag, "error getIdToken: " + task.getException().getLocalizedMessage());
                                            }
                                        }
                                    });
                        } else {
                            // Failures are only logged; no message is shown and the screen does
                            // not change.
                            Log.e(StaticValues.logTag, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {

                            }
                        }
                    }
                });
    }

    /**
     * Handles the backend registration reply. On a successful response with a body it saves each
     * returned id only when it is non-empty, so an empty field never erases a saved id, and then
     * logs in. A successful response with no body does nothing, and other responses show a toast.
     */
    Callback<UserReturnData> regResult = new Callback<UserReturnData>() {
        @Override
        public void onResponse(Call<UserReturnData> call, Response<UserReturnData> response) {
            Log.e(StaticValues.logTag, "register with token, code: " + response.code() + " response: " + response.body());
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    UserReturnData data = response.body();
                    Log.e(StaticValues.logTag, "response userId: " + data.getUserId() + " driverId: " + data.getDriverId() + " error: " + data.getErrorMessage());

                    if (data.getDriverId() != null && !data.getDriverId().equals("")) {
                        StringSaver.setVal(getApplicationContext(), StaticValues.driverId, data.getDriverId());
                    }
                    if (data.getUserId() != null && !data.getUserId().equals("")) {
                        StringSaver.setVal(getApplicationContext(), StaticValues.userId, data.getUserId());
                    }

                    // The login uses the phone stored under phoneNumber, not the Firebase user's
                    // number, so that value has to be saved before registration finishes.
                    String phone = StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber);
                    smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                    taxiAPI.login("password", phone, smsValue).enqueue(loginResult);
                }
            } else {
                Toast.makeText(getApplicationContext(), "register " + getString(R.string.error) + " " + response.code(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(Call<UserReturnData> call, Throwable t) {
            Toast.makeText(getApplicationContext(), "register " + getString(R.string.error) + " " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Several paths can queue a login at the same time, for example onCreate and onStart on the
     * same launch. The first success opens StartActivity and finishes this activity, and later
     * replies are dropped by the isFinishing check.
     */
    Callback<AuthData> loginResult = new Callback<AuthData>() {
        @Override
        public void onResponse(Call<AuthData> call, Response<AuthData> response) {
            Log.e(StaticValues.logTag, "RegisterActivity login code: " + response.code() + " " + response.body());
            if (isFinishing()) {
                // An earlier login has already opened StartActivity.
                return;
            }
            if (response.isSuccessful()) {
                AuthData data = response.body();
                Log.e(StaticValues.logTag, "getApplicationContext(): " + getApplicationContext());

                // Persists the code loaded by the path that started this login, so the next
                // launch's onCreate can log in with it.
                StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, smsValue);
                // Saved already prefixed with the HTTP Bearer scheme, ready to be used as an
                // Authorization header value.
                StringSaver.setVal(getApplicationContext(), StaticValues.token, "Bearer " + data.getToken());
                startActivity(new Intent(getApplicationContext(), StartActivity.class));
                finish();
            } else {
                // A rejected login in user mode clears the stored token and code and returns to
                // registration; any other mode goes to mode selection.
                if (isUser()) {
                    StringSaver.setVal(getApplicationContext(), StaticValues.token, "");
                    StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, "");
                    fragment = new RegisterUserFragment();
                } else {
                    fragment = new SelectModeFragment();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public void onFailure(Call<AuthData> call, Throwable t) {
            // A network failure sends every mode back to registration, unlike a rejected login,
            // which sends non-users to mode selection.
            Toast.makeText(getApplicationContext(), "login " + getString(R.string.error) + " " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            fragment = new RegisterUserFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
        }
    };

    /**
     * Reply to the getCity request from locationFetched. An error text in the body is shown as a
     * toast. Otherwise the city id and name are saved, and the first visible fragment is replaced:
     * SelectCityFragment and AcceptPermissionFragment become RegisterUserFragment, and any other
     * visible fragment is passed to replace unchanged.
     */
    Callback<CityModel> getCityCallback = new Callback<CityModel>() {
        @Override
        public void onResponse(Call<CityModel> call, Response<CityModel> response) {
            Log.e(StaticValues.logTag, "cityResult: " + response.code() + " ?? " + response.body());
            if (response.isSuccessful()) {
                CityModel city = response.body();
                if (city != null && city.getError() != null) {
                    Toast.makeText(getApplicationContext(), city.getError(), Toast.LENGTH_SHORT).show();
                } else if (city != null) {
                    // Appending "" turns the id into a String, because StringSaver stores strings.
                    StringSaver.setVal(getApplicationContext(), StaticValues.cityFromId, city.getId() + "");
                    StringSaver.setVal(getApplicationContext(), StaticValues.fromCityName, city.getName());
                    Log.e(StaticValues.logTag, "cityName: " + city.getName());

                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null) {
                                if (f.isVisible()) {
                                    if (f instanceof SelectCityFragment) {
                                        f = new RegisterUserFragment();
                                    }else if (f instanceof AcceptPermissionFragment) {
                                        f = new RegisterUserFragment();
                                    }
                                    getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commitAllowingStateLoss();
                                    return;
                                }
                            }
                        }
                    }

                    // Reached only when no fragment is visible, so the automatic choice is
                    // reported by toast instead.
                    Toast.makeText(getApplicationContext(), getString(R.string.auto_selected_city) + city.getName(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFailure(Call<CityModel> call, Throwable t) {
            Log.e(StaticValues.logTag, "cityResult error: " + t.getLocalizedMessage());
        }
    };

    /**
     * Same flow as getCityCallback for a City body, without the error-text check. The stored name
     * joins the three language names with "/"; names "kz", "ru" and "en" would be stored as
     * "kz/ru/en".
     */
    Callback<City> cityResult = new Callback<City>() {
        @Override
        public void onResponse(Call<City> call, Response<City> response) {
            Log.e(StaticValues.logTag, "cityResult: " + response.code() + " ?? " + response.body());
            if (response.isSuccessful()) {
                City city = response.body();
                if (city != null) {
                    StringSaver.setVal(getApplicationContext(), StaticValues.cityFromId, city.getId() + "");
                    StringSaver.setVal(getApplicationContext(), StaticValues.fromCityName, city.getNameKz() + "/" + city.getNameRu() + "/" + city.getNameEn());

                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (fragments != null) {
                        for (Fragment f : fragments) {
                            if (f != null) {
                                if (f.isVisible()) {
                                    if (f instanceof SelectCityFragment) {
                                        f = new RegisterUserFragment();
                                    }else if (f instanceof AcceptPermissionFragment) {
                                        f = new RegisterUserFragment();
                                    }
                                    getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commitAllowingStateLoss();
                                    return;
                                }
                            }
                        }
                    }

                    // Shown only when no fragment is visible; the toast uses the Kazakh name
                    // alone.
                    Toast.makeText(getApplicationContext(), getString(R.string.auto_selected_city) + city.getNameKz(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFailure(Call<City> call, Throwable t) {
            Log.e(StaticValues.logTag, "checkPoint Error: " + t.getMessage());
        }
    };

    /**
     * Replaces the default back behaviour with a fixed route through the setup screens, keyed on
     * the first visible fragment: SelectCity goes to AcceptPermission, AcceptPermission to
     * SelectLang, RegisterUser to SelectCity, and Confirm or Instruction to RegisterUser. On
     * SelectLangFragment the default back handling runs first. When no fragment is visible, only
     * the default handling runs.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null) {
                    if (f.isVisible()) {
                        if (f instanceof SelectLangFragment) {
                            super.onBackPressed();
                        } else if (f instanceof SelectCityFragment) {
                            f = new AcceptPermissionFragment();
                        }else if (f instanceof AcceptPermissionFragment) {
                            f = new SelectLangFragment();
                        } else if (f instanceof RegisterUserFragment) {
                            f = new SelectCityFragment();
                        } else if (f instanceof ConfirmFragment) {
                            f = new RegisterUserFragment();
                        } else if (f instanceof InstructionFragment) {
                            f = new RegisterUserFragment();
                        }

                        getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commitAllowingStateLoss();
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }


    /**
     * An empty stored value counts as not chosen; the same rule applies to every exists* helper
     * below.
     */
    private boolean existSelectedLang() {
        String filled = StringSaver.getVal(RegisterActivity.this, StaticValues.lang);
        Log.e(StaticValues.logTag, "existSelectedLang: " + filled);
        return !filled.equals("");
    }


    private boolean existSelectedCity() {
        String filled = StringSaver.getVal(RegisterActivity.this, StaticValues.cityFromId);
        Log.e(StaticValues.logTag, "existSelectedCity: " + filled);
        return !filled.equals("");
    }

    /**
     * permissionGPS holds three states: "true" after a grant, "false" after a denial, and anything
     * else when the question was never answered, which goToPage treats as show
     * AcceptPermissionFragment.
     */
    private boolean isPermissionEnabled() {
        String filled = StringSaver.getVal(RegisterActivity.this, StaticValues.permissionGPS);
        Log.e(StaticValues.logTag, "isPermissionEnabled: " + filled);
        return filled.equals("true");
    }
    private boolean isPermissionDisabled() {
        String filled = StringSaver.getVal(RegisterActivity.this, StaticValues.permissionGPS);
        Log.e(StaticValues.logTag, "isPermissionEnabled: " + filled);
        return filled.equals("false");
    }

    /**
     * Driver mode is stored as "taxi" and user mode as "user"; any other value makes both isDriver
     * and isUser false.
     */
    private boolean isDriver() {
        String filled = StringSaver.getVal(RegisterActivity.this, StaticValues.mode);
        Log.e(StaticValues.logTag, "isDriver: " + filled);
        return filled.equals("taxi");
    }

    /**
     * regResult saves driverId when the backend returns one; onStart requires it before logging a
     * driver in.
     */
    private boolean existDriverId() {
        String id = StringSaver.getVal(RegisterActivity.this, StaticValues.driverId);
        Log.e(StaticValues.logTag, "existDriverId: " + id);
        return !id.equals("");
    }

    private boolean isUser() {
        String filled = StringSaver.getVal(RegisterActivity.this, StaticValues.mode);
        Log.e(StaticValues.logTag, "isUser: " + filled);
        return filled.equals("user");
    }

    /**
     * True when a non-empty value is stored under "userId"; onCreate uses it to decide on a direct
     * login, and goToPage uses it to keep a user without an id on registration.
     */
    private boolean existUserId() {
        String id = StringSaver.getVal(RegisterActivity.this, "userId");
        Log.e(StaticValues.logTag, "existUserId: " + id);
        return !id.equals("");
    }


// ----------------------------------------------------------------------------------------------
    //----------------------------- Permission and Location updates -----------------------------
// ----------------------------------------------------------------------------------------------

    @Override
    public void locationFetched(Location location, Location oldLocation, String source, String provider) {

        // Every fix is kept, but only the first non-null fix in this instance sends getCity; the
        // coordinates go as strings together with the stored language, and getCityCallback handles
        // the reply.
        this.location = location;

        if ((this.location != null)) {
            Log.e(StaticValues.logTag, "Lat: " + this.location.getLatitude() + " Lng : " + this.location.getLongitude());

            LocationModel model = new LocationModel(location.getLatitude() + "", location.getLongitude() + "", StringSaver.getVal(getApplicationContext(), StaticValues.lang));

            if (!cityRequested) {
                // The static reference is normally set in onCreate; this fetches it again when it
                // is still null.
                if (taxiAPI == null) {
                    taxiAPI = AppController.getApi();
                }
                Log.e(StaticValues.logTag, "AppController.getInstance()=" + AppController.getInstance());
                Log.e(StaticValues.logTag, "AppController.getApi()=" + AppController.getApi());
                taxiAPI.getCity(model).enqueue(getCityCallback);
                // Set after queueing the request, so a failed lookup is not retried by later fixes
                // within this instance.
                cityRequested = true;
            }
        }
    }

    @Override
    public void onLocationFetchingFailed(int errorCode, ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationNotEnabled(String source) {
        // Lets SmartLocationManager ask the user to turn on the location providers for the given
        // source.
        SmartLocationManager.buildAlertMessageTurnOnLocationProviders(RegisterActivity.this, source);
    }

    @Override
    public void onPermissionDenied(String permission) {
        // The dialog's positive action opens this app's system settings page, where the permission
        // can be granted by hand; no second listener is passed.
        SmartLocationManager.showLocationDeniedDialog(RegisterActivity.this, permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SmartLocationManager.startInstalledAppDetailsActivity(getApplicationContext());
                    }
                },
                null);
    }
    /**
     * Keeps the order of wantedPermissions and drops those already granted; an empty result makes
     * requestGPSpermission ask for nothing.
     */
    private ArrayList<String> permissionsToRequest(ArrayList<String> wantedPermissions) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wantedPermissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

    private boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so they are reported as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * Rechecks each requested permission with hasPermission instead of reading grantResults. When
     * any is still denied, "false" is stored; only if the system would show a rationale (a denial
     * without "don't ask again") does it move to SelectCityFragment and offer to ask again. When
     * all are granted, "true" is stored and recreate() lets onCreate route again, for example to
     * RegisterUserFragment when no city is saved yet.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        StringSaver.setVal(getApplicationContext(), StaticValues.permissionGPS, "false");
                        permissionsRejected.add(perms);
                    }
                }
                if (permissionsRejected.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            StringSaver.setVal(getApplicationContext(), StaticValues.permissionGPS, "false");
                            fragment = new SelectCityFragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();

                            new AlertDialog.Builder(RegisterActivity.this)
                                    .setMessage(R.string.enable_gps)
                                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestGPSpermission();
                                        }
                                    })
                                    .setNegativeButton(R.string.close, null)
                                    .create()
                                    .show();
                        }
                    }
                } else {
                    Log.e(StaticValues.logTag, "GPS permission result: true");
                    StringSaver.setVal(getApplicationContext(), StaticValues.permissionGPS, "true");
                    recreate();
                }
                break;
        }
    }
}
