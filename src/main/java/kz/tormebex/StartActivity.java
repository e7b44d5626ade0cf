/*
 * Runs the app's single host screen. Every page is a fragment swapped into the content container,
 * and startup decides which one. onCreate applies the stored night mode and language and wires the
 * drawer and settings panel. It then does one of three things: checks the saved token with the
 * server through checkResult, starts registration through goToRegPage, or shows an offline page. A
 * valid token unlocks the drawer and opens the driver or passenger screen; otherwise a password
 * login with the stored phone and SMS code, or Firebase phone verification followed by server
 * registration and login, stores a new bearer token. Location fixes from SmartLocationManager
 * resolve the city once, are uploaded and move the map in a WebView, with state shared through
 * StringSaver keys, StaticValues fields and the static fragment and taxiAPI fields.
 */
package kz.tormebex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kz.tormebex.models.AddressModel;
import kz.tormebex.models.AuthData;
import kz.tormebex.models.City;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.LocationModel;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.UserModel;
import kz.tormebex.models.UserReturnData;
import kz.tormebex.models.UserToken;
import kz.tormebex.utils.LocaleHelper;
import kz.tormebex.utils.LocationManagerInterface;
import kz.tormebex.utils.PermissionManagerInterface;
import kz.tormebex.utils.RealPathUtil;
import kz.tormebex.utils.SmartLocationManager;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Implements the drawer item listener only to decline selection, and receives location fixes,
 * disabled-provider notices and permission denials from SmartLocationManager through the two
 * interfaces.
 */
public class StartActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LocationManagerInterface,
        PermissionManagerInterface {

    /**
     * Drawer view; menuActions reads every custom entry from its first header view, so this must
     * be assigned before menuActions runs.
     */
    NavigationView navigationView;

    /**
     * Static flag read before any JavaScript call is pushed into the mapView WebView, in
     * getCityCallback and locationFetched; nothing in this class assigns it.
     */
    public static boolean WebViewIsOpen;
    private static Menu menu;

    /**
     * Created in onCreate; verifyPhone, signInWithPhoneAuthCredential and VerifyCode sign in
     * through it, while resendVerificationCode goes through the default PhoneAuthProvider instance
     * instead.
     */
    private FirebaseAuth mAuth;
    /**
     * Retrofit service shared by all instances because it is static. onCreate takes it from
     * AppController, the restart button swaps in a freshly built one, and locationFetched refills
     * it if it is null. The field has the same name as its interface, so taxiAPI.class below names
     * the type, not this field.
     */
    private static taxiAPI taxiAPI;
    /**
     * Set in onCodeSent and paired with the typed code in VerifyCode to build the phone
     * credential.
     */
    private String mVerificationId;
    /**
     * Handed back to verifyPhoneNumber by resendVerificationCode so Firebase sends a new code for
     * the same number.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    

    private ImageView menuTb, shareTb;
    private ProgressBar loaderTb;
    private RelativeLayout toolbar;
    /**
     * progressLine, startError and restartBlock form the startup status area; the checkResult
     * error paths hide the progress line and show the other two with the error text.
     */
    private LinearLayout progressLine, startError;

    private TextView startErrorTxt;
    private Button restartBtn;
    private LinearLayout restartBlock;

    private DrawerLayout drawer;

    private LinearLayout settingsMenu, cityNameMenu;
    /**
     * Each of the five drawer sections has a clickable container, a background, a marker image and
     * a label; hideHoverItems resets all five and each click handler then highlights its own.
     */
    private RelativeLayout incityMenuItem, intercityMenuItem, truckMenuItem, geoPlacesMenuItem, historyMenuItem;
    private LinearLayout incityMenuItemBg, intercityMenuItemBg, truckMenuItemBg, geoPlacesMenuItemBg, historyMenuItemBg;
    private ImageView incityMenuItemImg, intercityMenuItemImg, truckMenuItemImg, geoPlacesMenuItemImg, historyMenuItemImg;
    private TextView incityMenuItemText, intercityMenuItemText, truckMenuItemText, cityNameMenuText, geoPlacesMenuItemText, historyMenuItemText;
    private RelativeLayout shareMenuItem;

    private LinearLayout balanceSt;
    private ImageView balanceUpdateSt;
    private TextView timeTextSt, balanceTextSt, cityNameSt;
    /**
     * Push-topic switches: the in-city choice is only stored on the device, while the intercity
     * and truck choices are sent to the server and stored after it answers.
     */
    private Switch incitySwSt, intercitySwSt, truckSwSt;

    /**
     * Holds whichever fragment was last created for the content container; public and static, so
     * every instance and any other class see the same reference, and every navigation path in this
     * class overwrites it.
     */
    public static Fragment fragment;
    private LinearLayout settingsView;
    private LinearLayout carLine;

    private int SELECT_PICTURE = 28;

    /**
     * Last fix received in locationFetched.
     */
    private Location location;
    private final Handler handler = new Handler();

    /**
     * Its label switches between to_driver_mode and to_user_mode to match the stored mode key;
     * goToCurrentPage sets it at startup and its own click handler flips it.
     */
    private Button driverModeMenu;


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(StaticValues.logTag, "onResume");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }

    /**
     * Resource locale captured in each onStart; onRestart compares the stored language against it
     * to decide whether to recreate the activity.
     */
    private Locale mCurrentLocale;
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(StaticValues.logTag, "onStart");
        mCurrentLocale = getResources().getConfiguration().locale;
        // Restarts location fetching each time the activity becomes visible, pairing with the
        // pause in onPause and the abort in onStop; mLocationManager is built at the end of
        // onCreate, which completes before the first onStart.
        mLocationManager.startGoogleLocationFetching();
    }

    /**
     * Request code passed with the Play services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Startup order matters. First comes the theme mode, then the layout and locale, then the
     * views and listeners. After that comes the network and token decision, and last the
     * permission list and the location manager that onStart needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Three cases from the stored nightMode value: "true" forces dark, "false" forces light,
        // and anything else, including a key never set, follows the system. It runs before
        // super.onCreate so the activity is created with the chosen mode already in effect.
        if (StringSaver.getVal(getApplicationContext(), StaticValues.nightMode).equals("true")) {
            Log.e(StaticValues.logTag, "night: true");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (StringSaver.getVal(getApplicationContext(), StaticValues.nightMode).equals("false")) {
            Log.e(StaticValues.logTag, "night: false");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            Log.e(StaticValues.logTag, "night: system");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        // Reapplies the stored language to the base context's resources after the layout is set;
        // attachBaseContext has already handed the same language to LocaleHelper.
        StartActivity.this.setLocale(getApplicationContext());

        settingsView = findViewById(R.id.settingsView);
        carLine = findViewById(R.id.carLine);
        // Opens car selection from the settings panel; the panel is hidden first and the
        // transaction goes on the back stack as select_car, so Back pops to the screen underneath.
        carLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingsView.setVisibility(View.GONE);
                fragment = new SelectCarFragment();
                // commitAllowingStateLoss, used for every transaction in this class, does not
                // throw when the activity state is already saved. That matters for transactions
                // started from network callbacks; the cost is that such a transaction can be lost
                // if the activity is restored.
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "car").addToBackStack("select_car").commitAllowingStateLoss();
            }
        });


        toolbar = findViewById(R.id.toolbar);

        drawer = findViewById(R.id.drawer_layout);
        // The toggle gets no toolbar, so the menuTb image opens the drawer by hand in menuActions.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, null, R.string.open, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The drawer starts locked closed; only a successful token check in checkResult unlocks
        // it, so during registration it cannot be swiped open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navigationView = findViewById(R.id.nav_view);

        progressLine = findViewById(R.id.progressLine);
        startError = findViewById(R.id.startError);
        startErrorTxt = findViewById(R.id.startErrorTxt);
        restartBlock = findViewById(R.id.restartBlock);
        restartBtn = findViewById(R.id.restartBtn);
        // Retry after a startup failure: hides the error actions, shows the progress line and runs
        // the token check again through checkResult.
        restartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                restartBlock.setVisibility(View.GONE);
                progressLine.setVisibility(View.VISIBLE);

                // Builds a new Retrofit client on StaticValues.httpURL with Gson conversion and
                // replaces the shared service, so every later call in this class goes through this
                // new instance.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(StaticValues.httpURL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                taxiAPI = retrofit.create(taxiAPI.class);
                taxiAPI.checkToken(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(checkResult);
                // The error paths in checkResult write "" or "vru" to this same goHttp key; here
                // it becomes "true" once a new check has been sent.
                StringSaver.setVal(getApplicationContext(), StaticValues.goHttp, "true");
            }
        });

       // Must run after navigationView is assigned above, since it reads every header view, and
       // before any click can reach hideHoverItems, which uses the fields it fills.
       menuActions();


        try {
            // Sets the language Firebase uses for the messages it sends; any exception during
            // setup is caught and ignored.
            mAuth = FirebaseAuth.getInstance();
            mAuth.setLanguageCode("ru");
        } catch (Exception e) {
        }

        balanceSt = findViewById(R.id.balanceSt);
        balanceUpdateSt = findViewById(R.id.balanceUpdateSt);
        timeTextSt = findViewById(R.id.timeTextSt);
        balanceTextSt = findViewById(R.id.balanceTextSt);
        cityNameSt = findViewById(R.id.cityNameSt);
        incitySwSt = findViewById(R.id.incitySwSt);
        intercitySwSt = findViewById(R.id.intercitySwSt);
        truckSwSt = findViewById(R.id.truckSwSt);


        // Replaces whatever service an earlier instance left in the static field with the
        // application's shared one.
        taxiAPI = AppController.getApi();
        // Tapping the settings panel itself hides it.
        settingsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingsView.setVisibility(View.GONE);
            }
        });

        // Refreshes the balance for the stored city with the bearer token; balanceResult stores
        // the number and updates the label.
        balanceUpdateSt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                taxiAPI.getBalance(StringSaver.getVal(getApplicationContext(), StaticValues.token), StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId)).enqueue(balanceResult);
            }
        });

        balanceTextSt.setText(StringSaver.getVal(getApplicationContext(), StaticValues.balance) + getString(R.string.unit_kz));

        // Initial switch states come from stored flags. The in-city switch is on when its flag is
        // empty or "true", so a new install starts with it on. The listeners are attached only
        // after these setChecked calls, so restoring the state neither writes flags nor calls the
        // server.
        if (StringSaver.getVal(StartActivity.this, "enabledCustomsPush").equals("") || StringSaver.getVal(StartActivity.this, "enabledCustomsPush").equals("true"))
            incitySwSt.setChecked(true);

        if (StringSaver.getVal(StartActivity.this, "intercityPushEnabled").equals("true"))
            intercitySwSt.setChecked(true);

        if (StringSaver.getVal(StartActivity.this, "truckPushEnabled").equals("true"))
            truckSwSt.setChecked(true);

        // The in-city preference is kept on the device only, as "true" or "false".
        incitySwSt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    StringSaver.setVal(getApplicationContext(), "enabledCustomsPush", "true");
                else
                    StringSaver.setVal(getApplicationContext(), "enabledCustomsPush", "false");
            }
        });

        // The stored intercity flag changes only in intercityEnableResult or
        // intercityDisableResult after a 2xx reply. On failure the switch stays moved while the
        // flag keeps its old value, and the next launch shows the flag.
        intercitySwSt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    taxiAPI.enableIntercityPush(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(intercityEnableResult);
                else
                    taxiAPI.disableIntercityPush(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(intercityDisableResult);
            }
        });

        // Same flow as the intercity switch, with truckPushEnabled updated by the truck callbacks.
        truckSwSt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    taxiAPI.enableTruckPush(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(truckEnableResult);
                else
                    taxiAPI.disableTruckPush(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(truckDisableResult);
            }
        });


        // Three startup paths: online with a saved token asks the server to check it, online
        // without one enters the registration flow, and offline shows NoInternetFragment in the
        // content area.
        if (isNetworkAvailable(StartActivity.this)) {
            if (tokenExist()) { // token check
                taxiAPI.checkToken(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(checkResult);
            } else {
                goToRegPage();
            }
        } else {
            fragment = new NoInternetFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
        }



        permissions.add(ACCESS_FINE_LOCATION);
        permissions.add(ACCESS_COARSE_LOCATION);
        // Keeps only the location permissions not yet granted; this list is taken once here and
        // reused by requestGPSpermission and onRequestPermissionsResult until the activity is
        // recreated.
        permissionsToRequest = permissionsToRequest(permissions);

        // Built last in onCreate because onStart, which follows, starts fetching through it; this
        // activity receives its results as the LocationManagerInterface.
        mLocationManager = new SmartLocationManager(getApplicationContext(),
                1,
                this,
                0,
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                (15 * 1000), 3000);
    }


    /**
     * Chooses the first registration screen from stored keys, checked in order, and no language at
     * all starts at SelectLangFragment. With a language but no city, permissionGPS "true" gives
     * RegisterUserFragment, "false" gives SelectCityFragment, and any other value gives
     * AcceptPermissionFragment. With a city saved, mode "user" gives RegisterUserFragment and any
     * other mode falls back to SelectLangFragment.
     */
    private void goToRegPage() {
        if (!existSelectedLang()) {
            fragment = new SelectLangFragment();
        } else if (!existSelectedCity() && isPermissionEnabled()) {
            fragment = new RegisterUserFragment();
        } else if (!existSelectedCity() && isPermissionDisabled()) {
            fragment = new SelectCityFragment();
        } else if (!existSelectedCity()) {
            fragment = new AcceptPermissionFragment();
        } else if (isUser())
            fragment = new RegisterUserFragment();
        else
            fragment = new SelectLangFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }



    /**
     * Asks only on API 23 and above, where permissions are granted at run time, and only for the
     * entries still missing at onCreate; the answer arrives in onRequestPermissionsResult under
     * ALL_PERMISSIONS_RESULT.
     */
    public void requestGPSpermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsToRequest.size() > 0) {

                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        ALL_PERMISSIONS_RESULT);

            }
        }
    }

    /**
     * A language counts as chosen once the lang key is non-empty.
     */
    private boolean existSelectedLang() {
        Log.e(StaticValues.logTag, "existSelectedLang: " + StringSaver.getVal(StartActivity.this, StaticValues.lang));
        return !StringSaver.getVal(StartActivity.this, StaticValues.lang).equals("");
    }

    /**
     * A city counts as chosen once cityFromId is non-empty.
     */
    private boolean existSelectedCity() {
        Log.e(StaticValues.logTag, "existSelectedCity: " + StringSaver.getVal(StartActivity.this, StaticValues.cityFromId));
        return !StringSaver.getVal(StartActivity.this, StaticValues.cityFromId).equals("");
    }

    /**
     * This and isPermissionDisabled are not opposites: while permissionGPS holds neither "true"
     * nor "false", both return false, which goToRegPage treats as a third state leading to
     * AcceptPermissionFragment.
     */
    private boolean isPermissionEnabled() {
        Log.e(StaticValues.logTag, "isPermissionEnabled: " + StringSaver.getVal(StartActivity.this, StaticValues.permissionGPS));
        return StringSaver.getVal(StartActivity.this, StaticValues.permissionGPS).equals("true");
    }

    private boolean isPermissionDisabled() {
        Log.e(StaticValues.logTag, "isPermissionEnabled: " + StringSaver.getVal(StartActivity.this, StaticValues.permissionGPS));
        return StringSaver.getVal(StartActivity.this, StaticValues.permissionGPS).equals("false");
    }


    /**
     * Only checks that a token string is stored; whether the server still accepts it is decided by
     * checkToken.
     */
    private boolean tokenExist() {
        return !StringSaver.getVal(getApplicationContext(), StaticValues.token).equals("");
    }

    /**
     * Looks up every custom drawer entry in the first header view of navigationView and wires its
     * click; each entry that changes screens clears the highlight, closes the drawer and replaces
     * the content.
     */
    private void menuActions() {
        menuTb = findViewById(R.id.menuTb);
        shareTb = findViewById(R.id.shareTb);
        loaderTb = findViewById(R.id.loaderTb);
        menuTb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        navigationView.setNavigationItemSelectedListener(this);
        // The header shows the stored user name whenever StringSaver returns one.
        TextView nameMenu = navigationView.getHeaderView(0).findViewById(R.id.nameMenu);
        if (StringSaver.getVal(StartActivity.this, StaticValues.uName) != null)
            nameMenu.setText(StringSaver.getVal(StartActivity.this, StaticValues.uName));

        cityNameMenuText = navigationView.getHeaderView(0).findViewById(R.id.cityNameMenuText);
        if (StringSaver.getVal(this, StaticValues.fromCityName) != null)
            cityNameMenuText.setText(StringSaver.getVal(this, StaticValues.fromCityName));

        settingsMenu = navigationView.getHeaderView(0).findViewById(R.id.settingsMenu);
        // Settings opens on the back stack as settings, so Back returns to the previous screen; no
        // drawer section stays highlighted afterwards.
        settingsMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                fragment = new SettingsFragment();
                drawer.closeDrawer(Gravity.LEFT);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("settings").commitAllowingStateLoss();
            }
        });

        cityNameMenu = navigationView.getHeaderView(0).findViewById(R.id.cityNameMenu);
        // City selection goes on the back stack under the tag cities; getCityCallback may later
        // replace it automatically once a location fix resolves a city.
        cityNameMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                drawer.closeDrawer(Gravity.LEFT);
                fragment = new SelectCityFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "cities").addToBackStack("city").commitAllowingStateLoss();
            }
        });



        incityMenuItem = navigationView.getHeaderView(0).findViewById(R.id.incityMenuItem);
        incityMenuItemBg = navigationView.getHeaderView(0).findViewById(R.id.incityMenuItemBg);
        incityMenuItemText = navigationView.getHeaderView(0).findViewById(R.id.incityMenuItemText);
        incityMenuItemImg = navigationView.getHeaderView(0).findViewById(R.id.incityMenuItemImg);

        // The in-city section is marked before any click, so the drawer first opens with it
        // highlighted.
        incityMenuItemBg.setBackgroundResource(R.drawable.v0_selected_menu_item_bg);
        incityMenuItemImg.setVisibility(View.VISIBLE);
        incityMenuItemText.setTextColor(getResources().getColor(R.color.white));

        incityMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                incityMenuItemBg.setBackgroundResource(R.drawable.v0_selected_menu_item_bg);
                incityMenuItemImg.setVisibility(View.VISIBLE);
                incityMenuItemText.setTextColor(getResources().getColor(R.color.white));

                drawer.closeDrawer(Gravity.LEFT);
                // The in-city screen depends on mode: "taxi" opens the map screen, any other value
                // opens the order screen. This replacement is not added to the back stack.
                if (StringSaver.getVal(getApplicationContext(), StaticValues.mode).equals("taxi"))
                    fragment = new CustomsWithMapFragment();
                else
                    fragment = new NewCustomFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "incity").commitAllowingStateLoss();
            }
        });

        intercityMenuItem = navigationView.getHeaderView(0).findViewById(R.id.intercityMenuItem);
        intercityMenuItemBg = navigationView.getHeaderView(0).findViewById(R.id.intercityMenuItemBg);
        intercityMenuItemText = navigationView.getHeaderView(0).findViewById(R.id.intercityMenuItemText);
        intercityMenuItemImg = navigationView.getHeaderView(0).findViewById(R.id.intercityMenuItemImg);
        // Intercity opens with a back stack entry named intercity, so Back pops to the screen
        // before it.
        intercityMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                intercityMenuItemBg.setBackgroundResource(R.drawable.v0_selected_menu_item_bg);
                intercityMenuItemImg.setVisibility(View.VISIBLE);
                intercityMenuItemText.setTextColor(getResources().getColor(R.color.white));

                drawer.closeDrawer(Gravity.LEFT);
                fragment = new IntercityTabsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "intercity").addToBackStack("intercity").commitAllowingStateLoss();
            }
        });

        truckMenuItem = navigationView.getHeaderView(0).findViewById(R.id.truckMenuItem);
        truckMenuItemBg = navigationView.getHeaderView(0).findViewById(R.id.truckMenuItemBg);
        truckMenuItemText = navigationView.getHeaderView(0).findViewById(R.id.truckMenuItemText);
        truckMenuItemImg = navigationView.getHeaderView(0).findViewById(R.id.truckMenuItemImg);
        // Truck replaces the content without a back stack entry, unlike intercity, history and
        // places.
        truckMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                truckMenuItemBg.setBackgroundResource(R.drawable.v0_selected_menu_item_bg);
                truckMenuItemImg.setVisibility(View.VISIBLE);
                truckMenuItemText.setTextColor(getResources().getColor(R.color.white));

                drawer.closeDrawer(Gravity.LEFT);
                fragment = new TruckFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "truck").commitAllowingStateLoss();
            }
        });

        historyMenuItem = navigationView.getHeaderView(0).findViewById(R.id.historyMenuItem);
        historyMenuItemBg = navigationView.getHeaderView(0).findViewById(R.id.historyMenuItemBg);
        historyMenuItemText = navigationView.getHeaderView(0).findViewById(R.id.historyMenuItemText);
        historyMenuItemImg = navigationView.getHeaderView(0).findViewById(R.id.historyMenuItemImg);
        historyMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                historyMenuItemBg.setBackgroundResource(R.drawable.v0_selected_menu_item_bg);
                historyMenuItemImg.setVisibility(View.VISIBLE);
                historyMenuItemText.setTextColor(getResources().getColor(R.color.white));

                drawer.closeDrawer(Gravity.LEFT);
                fragment = new MyHistoryFragment();
                // Uses the same truck tag as the truck and places sections, with its own back
                // stack name history.
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "truck").addToBackStack("history").commitAllowingStateLoss();
            }
        });

        geoPlacesMenuItem = navigationView.getHeaderView(0).findViewById(R.id.geoPlacesMenuItem);
        geoPlacesMenuItemBg = navigationView.getHeaderView(0).findViewById(R.id.geoPlacesMenuItemBg);
        geoPlacesMenuItemText = navigationView.getHeaderView(0).findViewById(R.id.geoPlacesMenuItemText);
        geoPlacesMenuItemImg = navigationView.getHeaderView(0).findViewById(R.id.geoPlacesMenuItemImg);
        geoPlacesMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                geoPlacesMenuItemBg.setBackgroundResource(R.drawable.v0_selected_menu_item_bg);
                geoPlacesMenuItemImg.setVisibility(View.VISIBLE);
                geoPlacesMenuItemText.setTextColor(getResources().getColor(R.color.white));

                drawer.closeDrawer(Gravity.LEFT);
                fragment = new GeoCategoriesFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "truck").addToBackStack("mesta").commitAllowingStateLoss();
            }
        });

        // Shares a fixed invitation text through any app that accepts plain text; the Kazakh
        // version is chosen when lang is "kk" and the Russian one otherwise. Throwable is caught
        // so a missing share target only logs instead of crashing.
        shareMenuItem = navigationView.getHeaderView(0).findViewById(R.id.shareMenuItem);
        shareMenuItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                drawer.closeDrawer(Gravity.LEFT);
                try {
                    String text = StaticValues.whatsAppTextRu;
                    if (StringSaver.getVal(getApplicationContext(), StaticValues.lang).equals("kk"))
                        text = StaticValues.whatsAppTextKz;

                    Intent waIntent = new Intent();
                    waIntent.setAction(Intent.ACTION_SEND);
                    waIntent.putExtra(Intent.EXTRA_TEXT, text);
                    waIntent.setType("text/plain");
                    startActivity(waIntent);
                } catch (Throwable e) {
                    Log.e(StaticValues.logTag, "Share Throwable Msg: " + e.getMessage());
                }
            }
        });

        // Toolbar share button with the same behaviour as the drawer share entry.
        shareTb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                drawer.closeDrawer(Gravity.LEFT);
                try {
                    String text = StaticValues.whatsAppTextRu;
                    if (StringSaver.getVal(getApplicationContext(), StaticValues.lang).equals("kk"))
                        text = StaticValues.whatsAppTextKz;

                    Intent waIntent = new Intent();
                    waIntent.setAction(Intent.ACTION_SEND);
                    waIntent.putExtra(Intent.EXTRA_TEXT, text);
                    waIntent.setType("text/plain");
                    startActivity(waIntent);
                } catch (Throwable e) {
                    Log.e(StaticValues.logTag, "Share Throwable Msg: " + e.getMessage());
                }
            }
        });

        driverModeMenu = findViewById(R.id.driverModeMenu);
        // Switches between passenger and driver. Example: mode "taxi" becomes "user" and the order
        // screen opens. From any other mode with no driverId stored, SelectCarFragment opens on
        // the back stack and the mode stays unchanged; with a driverId, mode becomes "taxi" and
        // the map screen opens.
        driverModeMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideHoverItems();
                drawer.closeDrawer(Gravity.LEFT);

                if (StringSaver.getVal(getApplicationContext(), StaticValues.mode).equals("taxi")) {
                    // to user mode
                    driverModeMenu.setText(R.string.to_driver_mode);
                    StringSaver.setVal(getApplicationContext(), StaticValues.mode, "user");

                    fragment = new NewCustomFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "client").commitAllowingStateLoss();


                } else {

                    // to driver mode
                    if (StringSaver.getVal(getApplicationContext(), StaticValues.driverId).equals("")) {
                        // to driver register page

                        fragment = new SelectCarFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "DriverRegister").addToBackStack("reg").commitAllowingStateLoss();
                    } else {

                        driverModeMenu.setText(R.string.to_user_mode);
                        StringSaver.setVal(getApplicationContext(), StaticValues.mode, "taxi");

                        fragment = new CustomsWithMapFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "MainFragment").commitAllowingStateLoss();
                    }
                }
            }
        });

    }

    /**
     * Clears the highlight from all five drawer sections by restoring a transparent background,
     * hiding the marker and resetting the text colour; callers that open a section then mark their
     * own.
     */
    private void hideHoverItems() {
        incityMenuItemBg.setBackgroundResource(R.color.transparent);
        incityMenuItemImg.setVisibility(View.GONE);
        incityMenuItemText.setTextColor(getResources().getColor(R.color.menu_item_text_color));

        intercityMenuItemBg.setBackgroundResource(R.color.transparent);
        intercityMenuItemImg.setVisibility(View.GONE);
        intercityMenuItemText.setTextColor(getResources().getColor(R.color.menu_item_text_color));

        truckMenuItemBg.setBackgroundResource(R.color.transparent);
        truckMenuItemImg.setVisibility(View.GONE);
        truckMenuItemText.setTextColor(getResources().getColor(R.color.menu_item_text_color));


        historyMenuItemBg.setBackgroundResource(R.color.transparent);
        historyMenuItemImg.setVisibility(View.GONE);
        historyMenuItemText.setTextColor(getResources().getColor(R.color.menu_item_text_color));


        geoPlacesMenuItemBg.setBackgroundResource(R.color.transparent);
        geoPlacesMenuItemImg.setVisibility(View.GONE);
        geoPlacesMenuItemText.setTextColor(getResources().getColor(R.color.menu_item_text_color));

    }

    /**
     * Send firebaseId to server
     */
    private void updateFireBaseId() {
        // Fetches the Firebase instance ID token asynchronously, saves it under fireBaseId and
        // sends it to the server with the bearer token; on failure it only logs and sends nothing.
        // It runs after a successful token check and after each successful login.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.e(StaticValues.logTag, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                StringSaver.setVal(getApplicationContext(), StaticValues.fireBaseId, token);

                // update on server
                UserToken ut = new UserToken(token);
                // The request carries whatever token is stored at the moment the Firebase task
                // completes; updateResult only logs the outcome.
                taxiAPI.UpdateDeviceId(StringSaver.getVal(getApplicationContext(), StaticValues.token), ut).enqueue(updateResult);
                Log.e(StaticValues.logTag, "FireBaseId sent to server");
            }
        });
    }

    /**
     * Picks the main screen for a signed-in user. A stored customId wins over any intent extras,
     * so a driver with an open order and type "truck" still lands on the map. Otherwise the launch
     * intent's type extra "intercity" or "truck" selects that section, and for passengers a news
     * extra of "newsPage" is checked before those.
     */
    private void goToCurrentPage () {
        Log.e(StaticValues.logTag, "go to current page");
        if (isDriver()) {
            Log.e(StaticValues.logTag, "it is driver");

            Intent intent = getIntent();
            if (existCustomId())
                fragment = new CustomsWithMapFragment();
            else if (intent != null && intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("intercity")) {
                fragment = new IntercityTabsFragment();
            } else if (intent != null && intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("truck")) {
                fragment = new TruckFragment();
            } else
                fragment = new CustomsWithMapFragment();

            // Also sets the mode button label to offer the opposite mode.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "MainFragment").commitAllowingStateLoss();
            driverModeMenu.setText(R.string.to_user_mode);
        } else {
            Log.e(StaticValues.logTag, "it is user");
            Intent intent = getIntent();
            if (existCustomId())
                fragment = new NewCustomFragment();
            else if (intent != null && intent.getStringExtra("news") != null && intent.getStringExtra("news").equals("newsPage"))
                fragment = InstructionFragment.newInstance(4);
            else if (intent != null && intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("intercity")) {
                fragment = new IntercityTabsFragment();
            } else if (intent != null && intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("truck")) {
                fragment = new TruckFragment();
            } else
                fragment = new NewCustomFragment();

            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "TagFragment").commitAllowingStateLoss();
            driverModeMenu.setText(R.string.to_driver_mode);
        }
    }

    /**
     * Driver mode means the stored mode key is exactly "taxi".
     */
    private boolean isDriver() {
        Log.e(StaticValues.logTag, "isDriver: " + StringSaver.getVal(StartActivity.this, StaticValues.mode));
        return StringSaver.getVal(StartActivity.this, StaticValues.mode).equals("taxi");
    }

    /**
     * Handles the startup token check. A 2xx reply with body true unlocks the drawer, registers
     * the push token and opens the main screen. Any other reply, including a null body or false,
     * tries to get a new token by logging in with the stored phone and SMS code through
     * loginStart.
     */
    Callback<Boolean> checkResult = new Callback<Boolean>() {

        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "checkResult: " + response.code() + " " + String.valueOf(response.body()));
            try {
                // Boolean.TRUE.equals tolerates a null body, which then falls to the login branch
                // instead of throwing.
                if (response.isSuccessful() && Boolean.TRUE.equals(response.body())) {
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    // Skips routing when no application context is available.
                    if (getApplicationContext() == null)
                        return;

                    updateFireBaseId();
                    goToCurrentPage();

                } else {
                    // repair token
                    String tel = StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber);
                    String dcode = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                    Log.e(StaticValues.logTag, "tel: " + tel);
                    // The stored SMS code acts as the password here; the sign-up callbacks store
                    // it under smsCode before the first login.
                    taxiAPI.login("password", tel, dcode).enqueue(loginStart);
                }
            } catch (IllegalStateException e) {
                // Any exception while handling the reply shows its message in the startup error
                // area with the restart button and clears goHttp.
                startErrorTxt.setText(e.getMessage());
                progressLine.setVisibility(View.GONE);
                startError.setVisibility(View.VISIBLE);
                restartBlock.setVisibility(View.VISIBLE);
                Log.e(StaticValues.logTag, "IllegalStateException:" + e.getMessage());
                StringSaver.setVal(getApplicationContext(), StaticValues.goHttp, "");

            } catch (Exception ee) {
                startErrorTxt.setText(ee.getMessage());
                progressLine.setVisibility(View.GONE);
                startError.setVisibility(View.VISIBLE);
                restartBlock.setVisibility(View.VISIBLE);
                Log.e(StaticValues.logTag, "Error41: " + ee.getLocalizedMessage());
                StringSaver.setVal(getApplicationContext(), StaticValues.goHttp, "");
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            try {
                // One automatic retry per activity instance: the first failure sets firstQuery and
                // sends the check again, and the second shows the error area with the restart
                // button. firstQuery is not reset here, so from then on each failure, including
                // one after a restart press, goes straight to the error area.
                if (!firstQuery) {
                    firstQuery = true;
                    // check again
                    taxiAPI.checkToken(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(checkResult);
                } else {
                    startErrorTxt.setText(t.getMessage());
                    progressLine.setVisibility(View.GONE);
                    startError.setVisibility(View.VISIBLE);
                    restartBlock.setVisibility(View.VISIBLE);
                }
                Log.e(StaticValues.logTag, "CheckToken ERROR:" + t.getMessage());
                // goHttp becomes "vru" on every failed check, and a toast shows the failure
                // message each time.
                StringSaver.setVal(getApplicationContext(), StaticValues.goHttp, "vru");
                Toast.makeText(getApplicationContext(), "Error message: " + t.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Throwable ex) {
                startErrorTxt.setText(ex.getMessage());
                progressLine.setVisibility(View.GONE);
                startError.setVisibility(View.VISIBLE);
                restartBlock.setVisibility(View.VISIBLE);
                StringSaver.setVal(getApplicationContext(), StaticValues.goHttp, "");
                Log.e(StaticValues.logTag, "checkResult.onFailure 2 error: " + ex.getMessage());
            }
        }
    };

    /**
     * Set on the first failed token check; read in onFailure of checkResult.
     */
    boolean firstQuery = false;


    /**
     * Stores intercityPushEnabled as "true" only on a 2xx reply; other replies change nothing and
     * show nothing, and a network failure shows a connection error.
     */
    Callback<Boolean> intercityEnableResult = new Callback<Boolean>() {

        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if (response.isSuccessful()) {
                StringSaver.setVal(getApplicationContext(), "intercityPushEnabled", "true");
                Toast.makeText(getApplicationContext(), getString(R.string.enabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Mirror of intercityEnableResult, writing "false" on success.
     */
    Callback<Boolean> intercityDisableResult = new Callback<Boolean>() {

        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if (response.isSuccessful()) {
                StringSaver.setVal(getApplicationContext(), "intercityPushEnabled", "false");
                Toast.makeText(getApplicationContext(), getString(R.string.disabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Same pattern as the intercity callbacks, for the truck flag.
     */
    Callback<Boolean> truckEnableResult = new Callback<Boolean>() {

        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if (response.isSuccessful()) {
                StringSaver.setVal(getApplicationContext(), "truckPushEnabled", "true");
                Toast.makeText(getApplicationContext(), getString(R.string.enabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    Callback<Boolean> truckDisableResult = new Callback<Boolean>() {

        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            if (response.isSuccessful()) {
                StringSaver.setVal(getApplicationContext(), "truckPushEnabled", "false");
                Toast.makeText(getApplicationContext(), getString(R.string.disabled), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Stores the balance as text and shows it with the currency unit; a body of 1500 becomes
     * "1500" in storage and 1500 followed by unit_kz on screen. Failures are ignored, so the old
     * value stays.
     */
    Callback<Integer> balanceResult = new Callback<Integer>() {

        @Override
        public void onResponse(Call<Integer> call, Response<Integer> response) {
            Log.e(StaticValues.logTag, "ball: " + response.code() + " " + String.valueOf(response.body()));
            // The null check comes before unboxing, since unboxing a null Integer would throw.
            if (response.isSuccessful() && response.body() != null) {
                int ball = response.body();
                StringSaver.setVal(getApplicationContext(), StaticValues.balance, "" + ball);
                if (balanceTextSt != null) {
                    balanceTextSt.setText(ball + getString(R.string.unit_kz));
                }
            }
        }

        @Override
        public void onFailure(Call<Integer> call, Throwable t) { }
    };


    Callback<Boolean> updateResult = new Callback<Boolean>() {

        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "FireBaseId updated: " + response.code() + " " + String.valueOf(response.body()));
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Log.e(StaticValues.logTag, "updating error: " + t.getMessage());
        }
    };

    /**
     * Reverse-geocoding callback used by getAddress; it strips the street words from the returned
     * address and logs the result without storing it.
     */
    Callback<AddressModel> addressResult = new Callback<AddressModel>() {

        @Override
        public void onResponse(Call<AddressModel> call, Response<AddressModel> response) {
            Log.e(StaticValues.logTag, "code: " + response.code() + " resp: " + String.valueOf(response.body()));
            if (response.isSuccessful() && response.body() != null) {
                final AddressModel address = response.body();
                String full_address = address.getAddress();
                Log.e(StaticValues.logTag, "get full address: " + full_address);
                // The word with a trailing space is removed first so the space goes with it; the
                // second replace catches the word where no space follows, such as at the end of
                // the address.
                full_address = full_address.replace("көшесі ", "");
                full_address = full_address.replace("көшесі", "");
                full_address = full_address.replace("улица ", "");
                Log.e(StaticValues.logTag, "replaced address: " + full_address.trim());
            }
        }

        @Override
        public void onFailure(Call<AddressModel> call, Throwable t) {
            Log.e(StaticValues.logTag, "address error: " + t.getMessage());
        }
    };

    /**
     * Makes sure getCity is sent only for the first location fix of this activity instance; it is
     * set before the request, so a failed lookup is not retried.
     */
    private boolean cityRequested = false;

    /**
     * Applies the city resolved from the first location fix. A server error string is shown as a
     * toast. Otherwise the map is moved if the city changed, the id and name are stored, the
     * drawer label is updated, and a visible city or permission screen is replaced by the next
     * step.
     */
    Callback<CityModel> getCityCallback = new Callback<CityModel>() {
        @Override
        public void onResponse(Call<CityModel> call, Response<CityModel> response) {
            Log.e(StaticValues.logTag, "cityResult: " + response.code() + " ?? " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                CityModel city = response.body();

                if (city != null && city.getError() != null){
                    Toast.makeText(getApplicationContext(), city.getError(), Toast.LENGTH_SHORT).show();

                }else if (city != null) {
                    // Change city on the map, if it is different
                    if (!StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId).equals("" + city.getId())) {
                        // Only an open map is told to switch, and only when the new id differs
                        // from the stored one; this comparison has to run before cityFromId is
                        // overwritten below.
                        WebView webview = findViewById(R.id.mapView);
                        if (webview != null && WebViewIsOpen) {
                            // evaluateJavascript exists from API 19; older versions run the same
                            // call through a javascript: URL.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webview.evaluateJavascript("setCurrentCity(" + city.getId() + ")", null);
                            } else {
                                webview.loadUrl("javascript: setCurrentCity(" + city.getId() + ")");
                            }
                        }
                    }

                    StringSaver.setVal(getApplicationContext(), StaticValues.cityFromId, city.getId() + "");
                    StringSaver.setVal(getApplicationContext(), StaticValues.fromCityName, city.getName());
                    cityNameMenuText.setText(StringSaver.getVal(getApplicationContext(), StaticValues.fromCityName));
                    Log.e(StaticValues.logTag, "cityName: " + city.getName());

                    // The first visible fragment decides. SelectCityFragment gives way to the main
                    // screen or registration with a toast naming the city, and
                    // AcceptPermissionFragment gives way to RegisterUserFragment. Any other
                    // visible fragment is passed to replace unchanged.
                    List<Fragment> registerFragments = getSupportFragmentManager().getFragments();
                    if (registerFragments != null) {
                        for (Fragment fragment : registerFragments) {
                            if (fragment != null && fragment.isVisible()) {
                                if (fragment instanceof SelectCityFragment) {
                                    // With a token and mode "taxi" the map screen opens, with a
                                    // token in any other mode the order screen, and without a
                                    // token RegisterUserFragment.
                                    if (tokenExist() && isDriver())
                                        fragment = new CustomsWithMapFragment();
                                    else if (tokenExist())
                                        fragment = new NewCustomFragment();
                                    else
                                        fragment = new RegisterUserFragment();
                                    Toast.makeText(getApplicationContext(), getString(R.string.auto_selected_city) + " " + city.getName(), Toast.LENGTH_LONG).show();
                                } else if (fragment instanceof AcceptPermissionFragment)
                                    fragment = new RegisterUserFragment();

                                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
                                break;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<CityModel> call, Throwable t) {
            Log.e(StaticValues.logTag, "cityResult error: " + t.getLocalizedMessage());
        }
    };


    /**
     * Stores a city returned by the server, tells the server the user's new city and refreshes the
     * balance for that city id.
     */
    Callback<City> cityResult = new Callback<City>() {
        @Override
        public void onResponse(Call<City> call, Response<City> response) {
            Log.e(StaticValues.logTag, "cityResult: " + response.code() + " ?? " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                City city = response.body();
                Log.e(StaticValues.logTag, "city load result: " + (city != null ? city.getNameKz() : null));

                if (city != null) {
                    StringSaver.setVal(getApplicationContext(), StaticValues.cityFromId, city.getId() + "");
                    // The display name joins three languages with slashes; for names A, B and C
                    // the stored value is "A/B/C".
                    StringSaver.setVal(getApplicationContext(), StaticValues.fromCityName, city.getNameKz() + "/" + city.getNameRu() + "/" + city.getNameEn());

                    // Update user's city on server
                    String token = StringSaver.getVal(getApplicationContext(), StaticValues.token);
                    // The city id is read back from storage right after being written, so it
                    // equals city.getId() as text.
                    UserModel city_id = new UserModel("", StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId));
                    taxiAPI.changeMyCity(token, city_id).enqueue(updateCityResult);
                    taxiAPI.getBalance(token, city.getId() + "").enqueue(balanceResult);
                }
            }
        }

        @Override
        public void onFailure(Call<City> call, Throwable t) { }
    };


    /**
     * Only logs the reply to a location upload.
     */
    Callback<CityModel> updateLocationResult = new Callback<CityModel>() {
        @Override
        public void onResponse(Call<CityModel> call, Response<CityModel> response) {
            Log.e(StaticValues.logTag, "cityResult: " + response.code() + " ?? " + String.valueOf(response.body()));
        }

        @Override
        public void onFailure(Call<CityModel> call, Throwable t) { }
    };


    /**
     * Only logs the reply to a city change.
     */
    Callback<Boolean> updateCityResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "updateCityResult: " + response.code() + " | " + String.valueOf(response.body()));
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) { }
    };


    /**
     * Firebase phone verification callbacks registered by verifyPhone and resendVerificationCode.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.e(StaticValues.logTag, "onVerificationCompleted:" + credential);

            // When Firebase verifies without an SMS code in the credential, a random six-digit
            // code is made instead, because the stored smsCode later serves as the login password.
            // Example: nextInt returns 4217, and %06d formats it as "004217"; results range from
            // 000000 to 999999.
            String sms = credential.getSmsCode();
            if (credential.getSmsCode() == null)
                sms = String.format("%06d", new SecureRandom().nextInt(1000000));
            StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, sms);

            // If the confirm screen's field is present, it gets the credential's own code (empty
            // when a random one was made above). The next button is hidden and the toolbar loader
            // shown while sign-in runs.
            EditText smsCode = findViewById(R.id.smsCode);
            if (smsCode != null && credential != null && sms != null) {
                smsCode.setText(credential.getSmsCode());

                findViewById(R.id.nextBtn).setVisibility(View.INVISIBLE);
                loaderTb.setVisibility(View.VISIBLE);
            }

            signInWithPhoneAuthCredential(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.e(StaticValues.logTag, "onVerificationFailed: " + e.getMessage());

            // Restores the enter button and hides its progress bar when the phone entry screen is
            // showing.
            Button enterBtn = findViewById(R.id.enterBtn);
            if (enterBtn != null) {
                enterBtn.setVisibility(View.VISIBLE);
                ProgressBar pBar = findViewById(R.id.pBar);
                pBar.setVisibility(View.GONE);
            }

            // Only a quota failure triggers server registration without a Firebase token; an
            // invalid-request failure is just logged. Either way the confirm screen opens next.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                Log.e(StaticValues.logTag, "onVerificationFailed: Invalid request");
            } else if (e instanceof FirebaseTooManyRequestsException) {
                Log.e(StaticValues.logTag, "onVerificationFailed: sms quota bitti");

                String city_id = StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId);
                // The stored phone number has no country prefix, so "+7" is put in front before
                // registering.
                String phone = "+7" + StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber);

                RegisterModel model = new RegisterModel(StringSaver.getVal(getApplicationContext(), StaticValues.uName), phone, city_id, false, null, null, null, null, null);
                taxiAPI.RegisterV2(model).enqueue(regResult);
            }

            fragment = new ConfirmFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "Confirm").addToBackStack("confirm").commitAllowingStateLoss();
        }

        // Keeps the verification id and resend token for VerifyCode and resendVerificationCode,
        // then opens the confirm screen on the back stack.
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
     * After registration, saves a non-empty user id, then logs in with the stored phone and SMS
     * code through loginResult; an empty stored code skips the login and nothing else happens.
     */
    Callback<UserReturnData> regResult = new Callback<UserReturnData>() {

        @Override
        public void onResponse(Call<UserReturnData> call, Response<UserReturnData> response) {
            Log.e(StaticValues.logTag, "register with token, code: " + response.code() + " response: " + String.valueOf(response.body()));

            if (response.isSuccessful() && response.body() != null) {
                // Save userId
                UserReturnData res = response.body();
                if (res.getUserId() != null && !res.getUserId().equals(""))
                    StringSaver.setVal(getApplicationContext(), StaticValues.userId, res.getUserId());

                String dPhone = StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber);
                // smsValue is the field shared with both login callbacks, which write it back to
                // storage on success.
                smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                Log.e(StaticValues.logTag, "sms code loaded");

                // Login user
                if (!smsValue.equals("")) {
                    taxiAPI.login("password", dPhone, smsValue).enqueue(loginResult);
                }
            }
        }

        @Override
        public void onFailure(Call<UserReturnData> call, Throwable t) {
            Log.e(StaticValues.logTag, "Error RegisterWithToken: " + t.getLocalizedMessage());
        }
    };

    /**
     * Login used when the startup token check fails. Success stores the new token with the "Bearer
     * " prefix, refreshes the header name, registers the push token and opens the order screen;
     * the drawer stays locked because only checkResult unlocks it. Any non-2xx reply clears the
     * stored code and sends the user to registration.
     */
    Callback<AuthData> loginStart = new Callback<AuthData>() {
        @Override
        public void onResponse(Call<AuthData> call, Response<AuthData> response) {
            Log.e(StaticValues.logTag, "_ StartActivity login code: " + response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                AuthData data = response.body();
                Log.e(StaticValues.logTag, "token result true, getApplicationContext(): " + getApplicationContext());

                // smsValue stays empty at startup unless a sign-up flow set it, and in that case
                // this write is skipped.
                if (!smsValue.equals(""))
                    StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, smsValue);
                // Every later request that carries StaticValues.token sends this prefixed string
                // as it is.
                StringSaver.setVal(getApplicationContext(), StaticValues.token, "Bearer " + data.getToken());

                NavigationView navigationView = findViewById(R.id.nav_view);
                View headerView = navigationView.getHeaderView(0);
                TextView nameMenu = headerView.findViewById(R.id.nameMenu);
                if (StringSaver.getVal(getApplicationContext(), StaticValues.uName) != null)
                    nameMenu.setText(StringSaver.getVal(getApplicationContext(), StaticValues.uName));

                updateFireBaseId();

                fragment = new NewCustomFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();

            } else {
                // With the code cleared, a later startup whose token is rejected sends an empty
                // code to login.
                StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, "");

                // go to register page
                fragment = new RegisterUserFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public void onFailure(Call<AuthData> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error) + " " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Code copied from storage before registration and written back after a successful login.
     */
    private String smsValue = "";

    /**
     * Login at the end of sign-up. Success behaves like loginStart; a non-2xx reply shows
     * incomplete_values_text, clears the stored code and re-shows the next button so the user can
     * try again.
     */
    Callback<AuthData> loginResult = new Callback<AuthData>() {
        @Override
        public void onResponse(Call<AuthData> call, Response<AuthData> response) {
            Log.e(StaticValues.logTag, "_ StartActivity login code: " + response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                AuthData data = response.body();
                Log.e(StaticValues.logTag, "token result true, getApplicationContext(): " + getApplicationContext());

                if (!smsValue.equals(""))
                    StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, smsValue);
                StringSaver.setVal(getApplicationContext(), StaticValues.token, "Bearer " + data.getToken());

                NavigationView navigationView = findViewById(R.id.nav_view);
                View headerView = navigationView.getHeaderView(0);
                TextView nameMenu = headerView.findViewById(R.id.nameMenu);
                if (StringSaver.getVal(getApplicationContext(), StaticValues.uName) != null)
                    nameMenu.setText(StringSaver.getVal(getApplicationContext(), StaticValues.uName));

                updateFireBaseId();

                fragment = new NewCustomFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.incomplete_values_text), Toast.LENGTH_LONG).show();
                StringSaver.setVal(getApplicationContext(), StaticValues.smsCode, "");

                Button nextBtn = findViewById(R.id.nextBtn);
                ProgressBar pBar = findViewById(R.id.pBar);
                if (nextBtn != null && pBar != null) {
                    nextBtn.setVisibility(View.VISIBLE);
                    pBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Call<AuthData> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error) + " " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem builds the
     * resolution dialog, anything else closes the activity, and both of those return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
            } else {
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Recreates the activity when the stored language no longer matches the locale captured in
     * onStart. Example: onStart saw "ru" and the user then picked "kk" in settings, so on return
     * Locale("kk") differs and the screen is rebuilt. Locale.equals also compares country, so a
     * captured locale with a country set differs from a bare language too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Locale currentLocale = getLocale(this);
        if (!currentLocale.equals(mCurrentLocale)) {
            mCurrentLocale = currentLocale;
            recreate();
        }
    }

    /**
     * Builds a language-only Locale from the stored language code.
     */
    public static Locale getLocale(Context context) {
        String language = StringSaver.getVal(context, StaticValues.lang);
        return new Locale(language);
    }

    /**
     * Sets the JVM default locale and pushes a configuration holding only that locale into the
     * base context's resources; the other fields of the new Configuration keep their defaults.
     */
    private void setLocale(Context context) {
        String language = StringSaver.getVal(context, StaticValues.lang);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        if (this.getBaseContext() != null) {
            this.getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    /**
     * Reapplies the stored language before the framework handles the change, so a system
     * configuration change does not replace the app's chosen language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setLocale(getApplicationContext());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Custom Back handling driven by the first visible fragment; the default Back behaviour is
     * never called. Registration screens step backwards: SelectCityFragment goes to the main
     * screen or AcceptPermissionFragment, AcceptPermissionFragment to SelectLangFragment,
     * RegisterUserFragment to AcceptPermissionFragment, and ConfirmFragment to
     * RegisterUserFragment. SelectLangFragment asks whether to close. If no fragment is visible,
     * Back does nothing.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> registerFragments = getSupportFragmentManager().getFragments();
        if (registerFragments != null) {
            for (Fragment fragment : registerFragments) {
                if (fragment != null && fragment.isVisible()) {

                    if (fragment instanceof SelectLangFragment) {
                        closingAlert();
                    } else if (fragment instanceof SelectCityFragment) {
                        if (tokenExist() && isDriver())
                            fragment = new CustomsWithMapFragment();
                        else if (tokenExist())
                            fragment = new NewCustomFragment();
                        else
                            fragment = new AcceptPermissionFragment();
                    } else if (fragment instanceof AcceptPermissionFragment)
                        fragment = new SelectLangFragment();
                    else if (fragment instanceof RegisterUserFragment)
                        fragment = new AcceptPermissionFragment();
                    else if (fragment instanceof ConfirmFragment)
                        fragment = new RegisterUserFragment();
                    else {
                        // For all other screens, in order: an open settings panel is hidden, then
                        // an open order panel on the map screen is closed, then the back stack is
                        // popped, and only with an empty stack does the closing dialog appear; the
                        // break skips the replace below.
                        View driverbackstagebtn = findViewById(R.id.driverbackstagebtn);
                        Log.e(StaticValues.logTag, "getBackStackEntryCount: " + getSupportFragmentManager().getBackStackEntryCount());
                        if (settingsView.getVisibility() == View.VISIBLE)
                            settingsView.setVisibility(View.GONE);
                        else if (driverbackstagebtn != null && CustomsWithMapFragment.isOpenInfo) {

                            // Returns the map screen to its list by showing the swipe list and
                            // hiding the close button and bottom sheet, then clears the flag so
                            // the next Back moves on.
                            SwipeRefreshLayout swipeD = findViewById(R.id.swipeLayout);
                            swipeD.setVisibility(View.VISIBLE);

                            LinearLayout closeBtn = findViewById(R.id.closeBtn);
                            closeBtn.setVisibility(View.GONE);
                            LinearLayout bottom_sheet = findViewById(R.id.bottom_sheet);
                            bottom_sheet.setVisibility(View.GONE);

                            CustomsWithMapFragment.isOpenInfo = false;
                        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            Log.e(StaticValues.logTag, "finish on back1..");
                            getSupportFragmentManager().popBackStack();
                        } else {
                            Log.e(StaticValues.logTag, "finish on back..");
                            closingAlert();
                        }
                        break;
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
                    return;
                }
            }
        }


    }

    /**
     * The drawer's standard menu is not used for navigation; returning false leaves any tapped
     * item unselected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }


    /**
     * Asks before leaving: yes finishes the activity, while no or tapping outside only dismisses
     * the dialog.
     */
    private void closingAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle(R.string.closing)
                .setMessage(R.string.closing_info)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
        return;
    }

    /**
     * Hands the stored language to LocaleHelper before the base context is attached.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleHelper.onAttach(newBase, StringSaver.getVal(newBase, StaticValues.lang));
        super.attachBaseContext(newBase);
    }


    /**
     * Counts the device as online whenever an active network entry exists; its connected state is
     * not checked.
     */
    private boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return true;
        }
        return false;
    }

    private boolean existDriverId() {
        Log.e(StaticValues.logTag, "driverId: " + StringSaver.getVal(this, StaticValues.driverId));
        return !StringSaver.getVal(StartActivity.this, StaticValues.driverId).equals("");
    }

    /**
     * An open order is marked by a non-empty customId value; goToCurrentPage gives it priority
     * over launch extras.
     */
    private boolean existCustomId() {
        return !StringSaver.getVal(StartActivity.this, "customId").equals("");
    }

    /**
     * Chooses the RealPathUtil helper by API level: below 11, 11 to 18, and 19 or later.
     */
    public String getRealPath(Uri uri) {
        String real_path;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            real_path = RealPathUtil.getRealPathFromURI_BelowAPI11(StartActivity.this, uri);


            // SDK >= 11 && SDK < 19
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            real_path = RealPathUtil.getRealPathFromURI_API11to18(StartActivity.this, uri);


            // SDK >= 19 (Android 4.4)
        else
            real_path = RealPathUtil.getRealPathFromURI_API19(StartActivity.this, uri);

        return real_path;
    }

    /**
     * Pauses fetching while the activity is partly hidden; onStart restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mLocationManager.pauseLocationFetching();

    }

    /**
     * Stops fetching fully once the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (null != mLocationManager) {
            mLocationManager.abortLocationFetching();
        }

    }


    // get place name from lat and lng
    private void getAddress() {
        // Reverse-geocodes the last fix stored in StaticValues through the public OpenStreetMap
        // Nominatim service, in the stored language; nothing is sent until locationFetched has
        // stored a latitude.
        String language = StringSaver.getVal(getApplicationContext(), StaticValues.lang);
        String latitude = StaticValues.current_lat;
        String longitude = StaticValues.current_lng;
        Log.e(StaticValues.logTag, "lat: " + latitude + " lng: " + longitude);

        if (StaticValues.current_lat != null) {
            String url = "https://nominatim.openstreetmap.org/reverse?format=json&accept-language=" + language + "&lon=" + longitude + "&lat=" + latitude;
            taxiAPI.getAddress(url).enqueue(addressResult);
        }
    }

    /**
     * Static so other classes can hide the keyboard; the view must be attached to a window, since
     * its window token is used.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A passenger means mode exactly "user"; a mode holding neither value makes both isUser and
     * isDriver false.
     */
    private boolean isUser() {
        Log.e(StaticValues.logTag, "isUser: " + StringSaver.getVal(StartActivity.this, StaticValues.mode));
        return StringSaver.getVal(StartActivity.this, StaticValues.mode).equals("user");
    }

    /**
     * Opens a chat with the given number in the messaging app, trying its standard package first
     * and then its business package; the number goes into the jid extra with the service suffix.
     * If neither is installed a toast says so.
     */
    public void whatsAppCall(String phone) {
        try {
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", phone + "@s.whatsapp.net"); //phone number without "+" prefix
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent sendIntent = new Intent("android.intent.action.MAIN");
                sendIntent.setComponent(new ComponentName("com.whatsapp.w4b", "com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", phone + "@s.whatsapp.net"); //phone number without "+" prefix
                startActivity(sendIntent);
            } catch (ActivityNotFoundException e2) {
                // WhatsApp Business not installed
                Toast.makeText(getApplicationContext(), getString(R.string.whatsapp_not_installed), Toast.LENGTH_LONG).show();
            }
        }
    }


    // <editor-fold desc="location permission">

    private SmartLocationManager mLocationManager;
    /**
     * Location permissions the app wants, filled in onCreate.
     */
    private ArrayList<String> permissions = new ArrayList<>();
    private ArrayList<String> permissionsToRequest;
    /**
     * Cleared and refilled on each permission result.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    /**
     * Request code tying requestGPSpermission to its result.
     */
    private final static int ALL_PERMISSIONS_RESULT = 1011;


    /**
     * Handles each fix: stores it, publishes its coordinates as strings in StaticValues, resolves
     * the city on the first fix, uploads the position when a token exists, and moves the user
     * marker on the open map.
     */
    @Override
    public void locationFetched(Location location, Location lastLocation, String lastKnownProviderCurrent, String lastKnownProviderOld) {
        this.location = location;
        Log.e(StaticValues.logTag, "location: " + this.location);
        if (this.location != null) {
            StaticValues.current_lat = this.location.getLatitude() + "";
            StaticValues.current_lng = this.location.getLongitude() + "";

            // The same data goes to getCity and updateLocation, with the stored language for place
            // names.
            LocationModel data = new LocationModel(location.getLatitude() + "", location.getLongitude() + "", StringSaver.getVal(getApplicationContext(), StaticValues.lang));

            if (!cityRequested) {
                Log.e(StaticValues.logTag, "get city information");
                // Falls back to the shared service if the static field is still empty.
                if (taxiAPI == null)
                    taxiAPI = AppController.getApi();
                cityRequested = true;
                taxiAPI.getCity(data).enqueue(getCityCallback);

            }

            // Without a token nothing is uploaded, so fixes before registration feed only the city
            // lookup and the map.
            if (tokenExist())
                taxiAPI.updateLocation(StringSaver.getVal(getApplicationContext(), StaticValues.token), data).enqueue(updateLocationResult);

            // update map location
            WebView webview = findViewById(R.id.mapView);
            Log.e(StaticValues.logTag, "mapView: " + webview);
            // setMyPoint receives latitude first, then longitude.
            if (WebViewIsOpen && webview != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webview.evaluateJavascript("setMyPoint(" + this.location.getLatitude() + ", " + this.location.getLongitude() + ")", null);
                } else {
                    webview.loadUrl("javascript: setMyPoint(" + this.location.getLatitude() + ", " + this.location.getLongitude() + ")");
                }
            }
        }
    }

    @Override
    public void onLocationFetchingFailed(int errorCode, ConnectionResult connectionResult) {

    }

    /**
     * Delegates to SmartLocationManager's prompt for turning on the named location source.
     */
    @Override
    public void onLocationNotEnabled(String source) {
        SmartLocationManager.buildAlertMessageTurnOnLocationProviders(this, source);
    }

    /**
     * Shows the denial dialog; its positive action closes it and opens this app's system settings
     * page so the permission can be granted there.
     */
    @Override
    public void onPermissionDenied(String permission) {
        SmartLocationManager.showLocationDeniedDialog(this, permission, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            SmartLocationManager.startInstalledAppDetailsActivity(this);
        }, null);
    }

    /**
     * Filters the wanted list down to permissions not yet granted; with fine location granted and
     * coarse not, the result holds only coarse.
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

    /**
     * Before API 23 permissions are granted at install, so every check passes there.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }


    /**
     * Rechecks each requested permission directly instead of reading grantResults, so a partial
     * grant still counts as a rejection for the missing one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case ALL_PERMISSIONS_RESULT:
                permissionsRejected.clear();
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        StringSaver.setVal(getApplicationContext(), StaticValues.permissionGPS, "false");
                        permissionsRejected.add(perms);
                    }
                }

                // With a rejection, when a rationale may be shown for the first missing
                // permission, the user gets the manual city picker plus a dialog that can ask
                // again; when shouldShowRequestPermissionRationale returns false, only the stored
                // "false" remains.
                if (permissionsRejected.size() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            StringSaver.setVal(getApplicationContext(), StaticValues.permissionGPS, "false");
                            fragment = new SelectCityFragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();

                            new AlertDialog.Builder(StartActivity.this).setMessage(R.string.enable_gps)
                                    .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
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
                    // All granted: the flag becomes "true" and recreate runs onCreate again with
                    // the new flag and a fresh permission list.
                    StringSaver.setVal(getApplicationContext(), StaticValues.permissionGPS, "true");
                    recreate();
                }
                break;
        }
    }

    /**
     * Asks for one permission with a caller-chosen request code through ActivityCompat; only
     * ALL_PERMISSIONS_RESULT is handled in onRequestPermissionsResult.
     */
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(StartActivity.this,
                new String[]{permission},
                requestCode);
    }

    // </editor-fold>


    public void verifyPhone(String phoneNum) {
        Log.e(StaticValues.logTag, "phone: " + phoneNum);
        // The one number written here skips Firebase and opens the confirm screen directly; any
        // other number starts verification with a 60-second timeout, its callbacks tied to this
        // activity.
        if (phoneNum.equals("+77000000000")) {
            fragment = new ConfirmFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "Confirm").addToBackStack("confirm").commitAllowingStateLoss();
        } else {
            PhoneAuthProvider provider = PhoneAuthProvider.getInstance(mAuth);
            provider.verifyPhoneNumber(
                    phoneNum,        // Phone number to verify
                    60,                 // Timeout duration
                    TimeUnit.SECONDS,   // Unit of timeout
                    this,               // Activity (for callback binding)
                    mCallbacks);        // OnVerificationStateChangedCallbacks
        }
    }

    /**
     * After automatic verification, a successful Firebase sign-in fetches a forced-fresh ID token
     * and registers with it through regResult. A failed sign-in registers without a token, as in
     * the quota case, and opens the confirm screen.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.e(StaticValues.logTag, "signInWithCredential: Success");
                            FirebaseUser user = task.getResult().getUser();

                            Log.e(StaticValues.logTag, "uid:" + user.getUid());

                            user.getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();

                                                smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                                                String name = StringSaver.getVal(getApplicationContext(), StaticValues.uName);
                                                Log.e(StaticValues.logTag, "name: " + name);
                                                // Registers as a passenger with no car details,
                                                // unlike VerifyCode, which sends the driver flag and
                                                // car fields.
                                                RegisterModel model = new RegisterModel(name, user.getPhoneNumber(), StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), false, null, null, null, idToken, smsValue);
                                                taxiAPI.RegisterWithToken(model).enqueue(regResult);

                                            } else {
                                                Log.e(StaticValues.logTag, "error getIdToken: " + task.getException().getLocalizedMessage());
                                            }
                                        }
                                    });
                        } else {

                            // Sign in failed: register without a token and show the confirm page
                            Log.e(StaticValues.logTag, "signInWithPhoneAuthCredential: failure", task.getException());

                            String city_id = StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId);
                            String phone = "+7" + StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber);

                            RegisterModel model = new RegisterModel(StringSaver.getVal(getApplicationContext(), StaticValues.uName), phone, city_id, false, null, null, null, null, null);
                            taxiAPI.RegisterV2(model).enqueue(regResult);

                            fragment = new ConfirmFragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, "Confirm").addToBackStack("confirm").commitAllowingStateLoss();
                        }
                    }
                });
    }

    /**
     * Blocking message dialog with only a close button; tapping outside does not dismiss it.
     */
    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Manual code entry: builds the credential from mVerificationId and the typed code, signs in,
     * then fetches a fresh ID token and registers with driver and car details through regResult.
     * The registration sends the stored smsCode, not the code typed here.
     */
    public void VerifyCode(final String smsCode) {
        try {
            final PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, smsCode);

            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(getApplicationContext(), "Success!!!", Toast.LENGTH_LONG).show();
                                FirebaseUser user = task.getResult().getUser();

                                Log.e(StaticValues.logTag, "uid:" + user.getUid());

                                user.getIdToken(true)
                                        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                                if (task.isSuccessful()) {
                                                    String idToken = task.getResult().getToken();
                                                    Log.e(StaticValues.logTag, "token received");

                                                    smsValue = StringSaver.getVal(getApplicationContext(), StaticValues.smsCode);
                                                    String name = StringSaver.getVal(getApplicationContext(), StaticValues.uName);
                                                    Log.e(StaticValues.logTag, "name: " + name + " phone: " + user.getPhoneNumber());
                                                    RegisterModel model = new RegisterModel(name, user.getPhoneNumber(), StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId), isDriver(), StringSaver.getVal(getApplicationContext(), StaticValues.regGosNumber), StringSaver.getVal(getApplicationContext(), StaticValues.regMark), StringSaver.getVal(getApplicationContext(), StaticValues.driverColor), idToken, smsValue);
                                                    taxiAPI.RegisterWithToken(model).enqueue(regResult);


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
        } catch (IllegalArgumentException ille) {
            // When the credential cannot be built, it logs in by password with the stored phone
            // and SMS code instead; any other exception is ignored.
            StartActivity.taxiAPI.login("password", StringSaver.getVal(getApplicationContext(), StaticValues.phoneNumber), StringSaver.getVal(getApplicationContext(), StaticValues.smsCode)).enqueue(loginResult);
        } catch (Exception e) {
        }
    }

    /**
     * Requests a new code for the number through the default PhoneAuthProvider, passing the resend
     * token from onCodeSent so Firebase sends again; results return to mCallbacks.
     */
    public void resendVerificationCode(String phoneNum) {
        Log.e(StaticValues.logTag, "resend phone: " + phoneNum);
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNum,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                mResendToken);             // ForceResendingToken from callbacks
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


}
