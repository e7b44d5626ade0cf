/*
 * Shows one accepted order to the driver and lets the driver report arrival, cancel the order, or
 * close the screen. onCreateView reads the stored order id, token, city and language through
 * StringSaver. It then requests the order (handled by customCallback) and the balance
 * (balanceResult), loads the order map into a WebView and starts a one-second countdown. While
 * resumed, a local broadcast with action "updateCustom" makes it fetch the order again.
 * customCallback either fills the views or, when the response is unsuccessful or empty, switches
 * the screen into a cancelled state whose Canceled flag changes what the done button does. The
 * exits clear the stored "customId" and replace R.id.content with CustomsWithMapFragment.
 */
package kz.tormebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jetbrains.annotations.NotNull;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.NCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle methods, click listeners and Retrofit callbacks all share the view and state fields
 * below. The callbacks guard only against a detached fragment through getActivity() checks.
 */
public class AcceptCustomFragment extends Fragment {

    /**
     * Built without an explicit Looper, so it binds to the thread that constructs the fragment.
     * Timer ticks are posted through it so that timerTxt is changed on that thread and not on the
     * Timer's background thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Timer per fragment instance. Once cancelled, in customCallback, startTimer's countdown
     * or onDestroy, it rejects any further schedule with IllegalStateException.
     */
    private final Timer timer = new Timer();
    private taxiAPI api;
    private TextView from,to,comment,userName,price,timerTxt,statusInfo;
    private RelativeLayout customPage;
    private Button done,cancel,arrivedBtn,closeBtn;
    /**
     * The defaults of loadedCityId and currentLang are overwritten from StringSaver in
     * onCreateView before the map URL is built from them.
     */
    private String loadedCityId = "4";
    private String currentLang = "kk";
    /**
     * Filled from the stored user id in onCreateView and only written to the log.
     */
    private String currentUserId = "";
    /**
     * Stays null until the first successful customCallback and is replaced on every later refresh.
     * The arrival, cancel, call and message handlers read it at click time, so they act on the
     * latest fetched order.
     */
    private NCustom currentCustom;
    /**
     * Created in onResume and set back to null in onPause, so onDestroy's null check skips a
     * second unregister.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Set to true only after a successful arrival report.
     */
    private boolean closeAccess = false;
    /**
     * Set when the order lookup fails to return a body. It makes the done button leave at once
     * without the confirmation dialog.
     */
    private boolean Canceled = false;
    private WebView mapView;
    private ProgressDialog progressBar;
    private ImageView infoBtn;
    private LinearLayout commentBlock,callBtn,cancelBlock,mapBlock,closeBlock,callBlock,mapBtn,waBtn,doneBtnBlock;
    private RelativeLayout statusView;
    private ImageView slide;
    /**
     * Tracks whether the status panel is slid down; only the slide button toggles it.
     */
    private boolean closed = false;
    /**
     * Read once from storage in onCreateView and used for the map URL and the cancelOffer branch.
     * It is not updated when the stored "customId" is later cleared.
     */
    private String currentCustomId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        //получать обновленный статус заказа с сервера
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The IntentFilter already restricts delivery to this action; the check repeats
                // that restriction.
                if (intent.getAction().equals("updateCustom")) {
                    Log.e(StaticValues.logTag,"customId: "+StringSaver.getVal(context,"customId"));
                    // запросить статус заказа
                    AppController.getApi().getAcceptedCustom(StringSaver.getVal(getActivity(), StaticValues.token),StringSaver.getVal(getActivity(), "customId")).enqueue(customCallback);

                }
            }
        };
        IntentFilter  intentFilter = new IntentFilter("updateCustom");
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, intentFilter);
        super.onResume();
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // инфаляция макета
        View view = inflater.inflate(R.layout.fragment_accept_custom, container, false);
        // The same API instance serves every request and callback in this fragment.
        api = AppController.getApi();

        if(getActivity() != null){
            // получить статус заказа с сервера
            currentCustomId = StringSaver.getVal(getActivity(),"customId");
            Log.e(StaticValues.logTag,"customId: "+currentCustomId);
            api.getAcceptedCustom(StringSaver.getVal(getActivity(), StaticValues.token),currentCustomId).enqueue(customCallback);
        }

        // карта
        mapView = view.findViewById(R.id.mapView);
        WebSettings webSettings = mapView.getSettings();
        // The map page needs JavaScript and DOM storage to render inside the WebView.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mapView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Shown before the page starts loading and dismissed in onPageFinished.
        progressBar = ProgressDialog.show(getActivity(), getString(R.string.wait),getString(R.string.loading));

        // кнопка информации о карте
        infoBtn = view.findViewById(R.id.infoBtn);

        // City and language must be read before loadUrl below, because both go into the query
        // string.
        loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        currentUserId = StringSaver.getVal(getActivity(), StaticValues.userId);
        currentLang = StringSaver.getVal(getActivity(), StaticValues.lang);
        statusView = view.findViewById(R.id.customView);
        slide = view.findViewById(R.id.slide);
        Log.e(StaticValues.logTag,"userId: "+currentUserId);
        // The URL is built from the order id, city and language. For example, id 57, city 4 and
        // language kk give the path OrderMap/57?cityId=4&lang=kk.
        mapView.loadUrl("https://orders.example/OrderMap/"+currentCustomId+"?cityId="+loadedCityId+"&lang="+currentLang);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        mapView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e(StaticValues.logTag,url);

                if(url.startsWith("https://wa.me/?text=")){
                    try {
                        // With URI_INTENT_SCHEME, a URL that does not use the "intent:" scheme
                        // parses into an ACTION_VIEW intent whose data is the URL itself.
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        // If no installed app can handle the link, it is silently dropped while
                        // still being reported as handled.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                        {
                            startActivity(intent);
                        }
                        return true;
                    }
                    catch (NullPointerException e) {
                        Log.e(StaticValues.logTag,e.getMessage());
                        return true;
                    }
                    catch (URISyntaxException e) {
                        Log.e(StaticValues.logTag,e.getMessage());
                        return true;
                    }
                }
                if(url.startsWith("tel:")) {
                    // ACTION_DIAL only pre-fills the dialer, so it needs no CALL_PHONE permission,
                    // unlike callBtn.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse(url));
                    startActivity(dialIntent);
                    return true;
                }
                mapView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(StaticValues.logTag,"Загружено: " + url);
                try {
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }
                catch (IllegalArgumentException e){
                    Log.e(StaticValues.logTag,"NewCustomFragment 259 IllegalArgumentException: "+e.getMessage());
                } catch (Exception e) {
                    Log.e(StaticValues.logTag,"NewCustomFragment 261 Exception: "+e.getMessage());
                }
            }
        });

        // поля или компоненты
        from = view.findViewById(R.id.from);
        to = view.findViewById(R.id.to);
        commentBlock = view.findViewById(R.id.commentBlock);
        comment = view.findViewById(R.id.comment);
        userName = view.findViewById(R.id.userName);
        price = view.findViewById(R.id.price);
        timerTxt = view.findViewById(R.id.timer);
        statusInfo = view.findViewById(R.id.status_info_text);
        customPage = view.findViewById(R.id.customPage);
        callBtn = view.findViewById(R.id.callBtn);
        waBtn = view.findViewById(R.id.waBtn);
        done = view.findViewById(R.id.done);
        cancel = view.findViewById(R.id.cancel);

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.map_info_desc))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Slides the status panel down so that only its top part stays visible, or slides it back
        // up.
        slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(closed){
                    statusView.animate().translationY(0);
                    slide.setImageResource(R.drawable.bottom_arrow);
                    closed = false;
                }
                else {
                    // Translation is the panel height minus the "from" field height plus 80, in
                    // pixels. For example, height 600 and from 120 give 200, so the panel moves
                    // down 400 and leaves 200 visible.
                    int height = statusView.getHeight();
                    int from_height = from.getHeight();
                    Log.e(StaticValues.logTag,"height: "+height + " "+ from_height);
                    from_height += 80;
                    Log.e(StaticValues.logTag,"from height: "+from_height + " "+ statusInfo.getHeight());
                    statusView.animate().translationY(height - from_height);
                    slide.setImageResource(R.drawable.top_arrow);
                    closed = true;
                }
            }
        });

        // сообщить о прибытии
        arrivedBtn = view.findViewById(R.id.arrivedBtn);
        // Picks the endpoint from the order's distance value. A value of -1 or more calls arrived;
        // exactly -2 calls arrivedDriver. Anything below -2, or no loaded order, sends nothing.
        arrivedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null && currentCustom != null && currentCustom.getDistance() >= -1){
                    // The body carries the stored id and an empty second field. The token here is
                    // read with the literal key "token", not StaticValues.token.
                    CustomPostModel customPost = new CustomPostModel(StringSaver.getVal(getActivity(), "customId"),"");
                    api.arrived(StringSaver.getVal(getActivity(), "token"),customPost).enqueue(arrivedResult);
                }
                else if(getActivity() != null && currentCustom != null && currentCustom.getDistance() == -2){
                    CustomPostModel customPost = new CustomPostModel(StringSaver.getVal(getActivity(), "customId"),"");
                    api.arrivedDriver(StringSaver.getVal(getActivity(), "token"),customPost).enqueue(arrivedResult);
                }
            }
        });

        // закрыть завершенный заказ
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null && !Canceled){

                    final FragmentActivity activity = getActivity();
                    AlertDialog.Builder builder;
                    // The "myTheme" setting picks the dark dialog style only when it equals
                    // "dark".
                    if(StringSaver.getVal(getActivity(),"myTheme").equals("dark")) {
                        builder = new AlertDialog.Builder(getActivity(),R.style.DarkDialogStyle);
                    }
                    else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle(getString(R.string.doneCustom))
                            .setMessage(getString(R.string.done_custom_desc))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Dialog clicks already arrive on the UI thread, so
                                            // runOnUiThread runs this body immediately.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Clearing the id first means any later lookup that
                                                    // reads the stored id no longer targets this order.
                                                    StringSaver.setVal(getActivity(), "customId", "");
                                                    CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
                                                    getActivity().getSupportFragmentManager()
                                                            .beginTransaction()
                                                            .replace(R.id.content, customsFragment)
                                                            .commit();
                                                }
                                            });

                                        }
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    StringSaver.setVal(getActivity(), "customId", "");
                    CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content, customsFragment)
                            .commit();
                }
            }
        });

        // отменить заказ
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null){

                    // Captured once so the dialog callback keeps using this activity reference.
                    final Activity activity = getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.cancelCustom))
                            .setMessage(getString(R.string.do_u_wanna_cancel))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if(currentCustom != null && currentCustom.getDistance() == -2){
                                                CustomPostModel customPost = new CustomPostModel(StringSaver.getVal(activity, "customId"),"");
                                                api.cancelCustomByDriver(StringSaver.getVal(activity, StaticValues.token), customPost).enqueue(cancelResult);

                                            }
                                            else if(currentCustomId != null && !currentCustomId.equals("")){
                                                CustomPostModel customPost = new CustomPostModel(currentCustomId,"");
                                                api.cancelOffer(StringSaver.getVal(activity, StaticValues.token), customPost).enqueue(cancelOfferResult);
                                            }
                                            // Runs right after enqueuing, before any response, so
                                            // the stored id is cleared even if the cancel request
                                            // later fails.
                                            StringSaver.setVal(activity, "customId", "");
                                        }
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // запросить баланс
        api.getBalance(StringSaver.getVal(getActivity(), StaticValues.token), StringSaver.getVal(getActivity(), StaticValues.cityFromId)).enqueue(balanceResult);
        // Started on every onCreateView call against the single timer field.
        startTimer();
        return view;
    }

    // запустить таймер
    public void startTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // обновление текста таймера в главном потоке
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // текущее значение таймера в формате мм:сс
                            String time = timerTxt.getText().toString();
                            Integer minutes = Integer.parseInt(time.split(":")[0]);
                            Integer seconds = Integer.parseInt(time.split(":")[1]);
                            // Stops once both parts reach zero; a negative part also stops it.
                            if(minutes <= 0 && seconds <= 0){
                                timer.cancel();
                            }
                            else {
                                // On a seconds underflow, one minute is borrowed: "03:00" becomes
                                // "02:59".
                                if(seconds > 0){
                                    seconds -= 1;
                                }
                                else {
                                    minutes -= 1;
                                    seconds = 59;
                                }
                                String result = "";
                                // Pads single digits with a zero. Minute 9 gives "09" and second 5
                                // gives ":05"; values of 100 or more keep all their digits.
                                if(String.valueOf(minutes).length() < 2){
                                    result = "0"+minutes.toString();
                                }
                                else {
                                    result = minutes.toString();
                                }
                                if(String.valueOf(seconds).length() < 2){
                                    result += ":0"+seconds;
                                }
                                else {
                                    result += ":"+seconds;
                                }
                                timerTxt.setText(result);
                                // The status text is swapped for the visible countdown only when
                                // the new text is exactly "05:51". A countdown that starts below
                                // that value never shows the timer here.
                                if(result.equals("05:51")){
                                    statusInfo.setVisibility(View.GONE);
                                    timerTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            // Text without a colon or with non-numeric parts lands here. The tick
                            // is only logged, and the next tick tries the same text again.
                            Log.e(StaticValues.logTag,"Error: " + e.getMessage());
                        }
                    }
                });
            }
        };
        // First run with no delay, then one second apart. Timer.schedule uses fixed-delay timing,
        // so ticks may drift under load.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * On success with a body, the balance is saved as a string and the activity's R.id.balance
     * view is updated if that layout has one. Failures are ignored.
     */
    Callback<Integer> balanceResult = new Callback<Integer>() {
        @Override
        public void onResponse(@NotNull Call<Integer> call, @NotNull Response<Integer> response) {
            Log.e(StaticValues.logTag,"ball: "+response.code()+" "+ response.body());
            if(getActivity() != null && response.isSuccessful() && response.body() != null){
                // The body is unboxed only after the null check above.
                int ball = response.body();
                StringSaver.setVal(getActivity(), StaticValues.balance, ""+ball);
                Log.e(StaticValues.logTag,"balance saved");
                TextView balancetxt = getActivity().findViewById(R.id.balance);
                if(balancetxt != null){
                    balancetxt.setText(""+ball);
                }
            }
        }

        @Override
        public void onFailure(@NotNull Call<Integer> call, @NotNull Throwable t) {

        }
    };

    /**
     * The screen closes whatever status code cancelOffer returns, if it is still attached.
     */
    Callback<Void> cancelOfferResult = new Callback<Void>() {
        @Override
        public void onResponse(@NotNull Call<Void> call, @NotNull Response<Void> response) {
            Log.e(StaticValues.logTag,"cancelOfferResult: "+response.code()+" "+ response.body());
            if(getActivity() == null) return;
            StringSaver.setVal(getActivity(), "customId", "");
            CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
            // commitAllowingStateLoss does not throw when the response arrives after the activity
            // has saved its state.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, customsFragment)
                    .commitAllowingStateLoss();
        }

        @Override
        public void onFailure(@NotNull Call<Void> call, @NotNull Throwable t) {
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StringSaver.setVal(getActivity(), "customId", "");
                        CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.content, customsFragment)
                                .commitAllowingStateLoss();
                    }
                });
            }
        }
    };

    Callback<Boolean> cancelResult = new Callback<Boolean>() {
        @Override
        public void onResponse(@NotNull Call<Boolean> call, @NotNull Response<Boolean> response) {
            Log.e(StaticValues.logTag,"cancelResult: "+response.code()+" "+ response.body());
            // The screen is left only for a successful response whose body is true. The stored id
            // was already cleared in the dialog, and any other outcome keeps this screen.
            if(getActivity() != null && response.isSuccessful() && response.body()){
                CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, customsFragment)
                        .commitAllowingStateLoss();
            }
        }

        @Override
        public void onFailure(@NotNull Call<Boolean> call, @NotNull Throwable t) {
            Log.e(StaticValues.logTag," "+t.getMessage());
            if(getActivity() != null){
                Toast.makeText(getActivity(), getString(R.string.error),Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Success is judged by the HTTP status alone; the Boolean body is only logged.
     */
    Callback<Boolean> arrivedResult = new Callback<Boolean>() {
        @Override
        public void onResponse(@NotNull Call<Boolean> call, @NotNull Response<Boolean> response) {
            Log.e(StaticValues.logTag,"arrivedResult: "+response.code()+" "+ response.body());
            if(response.isSuccessful() && getActivity() != null){

                // A second builder replaces this one when the dark theme is set.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if(StringSaver.getVal(getActivity(),"myTheme").equals("dark")) {
                    builder = new AlertDialog.Builder(getActivity(),R.style.DarkDialogStyle);
                }
                builder.setTitle(getString(R.string.sent))
                        .setMessage(getString(R.string.sentMsg))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) { }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                // cancel is removed from the layout, while arrivedBtn becomes INVISIBLE and keeps
                // its space.
                cancel.setVisibility(View.GONE);
                arrivedBtn.setVisibility(View.INVISIBLE);
                closeAccess = true;
            }
        }

        @Override
        public void onFailure(@NotNull Call<Boolean> call, @NotNull Throwable t) {
            if(getActivity() != null){
                Toast.makeText(getActivity(), getString(R.string.error),Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Handles both the first load and every broadcast refresh, and does its work inside
     * runOnUiThread. A successful response with a body fills the views; anything else turns the
     * screen into the cancelled state.
     */
    Callback<NCustom> customCallback = new Callback<NCustom>() {
        @Override
        public void onResponse(@NotNull Call<NCustom> call, @NotNull Response<NCustom> response) {
            Log.e(StaticValues.logTag,"customCallback: "+response.code()+" "+ response.body());
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(response.isSuccessful() && response.body() != null){
                            currentCustom = response.body();
                            String from_text = currentCustom.getFromStreet();
                            // The door number is appended only when it is present. For example,
                            // street "Abay 10" and door 3 give "Abay 10, <door label> 3".
                            if(currentCustom.getDoorNumber() != null) {
                                from_text += ", " + getActivity().getResources().getText(R.string.door) + " " + currentCustom.getDoorNumber();
                            }
                            from.setText(from_text);
                            to.setText(currentCustom.getToStreet());
                            // The comment block is hidden for both a null comment and an empty
                            // one.
                            if(currentCustom.getComment() != null && !currentCustom.getComment().equals("")) {
                                commentBlock.setVisibility(View.VISIBLE);
                                comment.setText("" + currentCustom.getComment());
                            }
                            else {
                                commentBlock.setVisibility(View.GONE);
                                comment.setText("");
                            }
                            Log.e(StaticValues.logTag, "dis:"+currentCustom.getDistance() + " lat:"+currentCustom.getLat()+" "+currentCustom.getLng());
                            price.setText(""+currentCustom.getPrice());
                            userName.setText(currentCustom.getUserName()+" ("+currentCustom.getPhoneNumber()+")");
                            // The listeners are re-attached on each refresh. They read the
                            // currentCustom field at click time, so they use the newest order.
                            callBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // On API 23 and above without CALL_PHONE, this tap only asks
                                    // for the permission with code 888; the driver has to tap
                                    // again to place the call.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},888);
                                    }
                                    else {
                                        // ACTION_CALL places the call directly, which is why the
                                        // permission check above is needed.
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        Log.e(StaticValues.logTag,"call: "+currentCustom.getPhoneNumber());
                                        callIntent.setData(Uri.parse("tel:"+ currentCustom.getPhoneNumber()));
                                        startActivity(callIntent);
                                    }
                                }
                            });
                            waBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Log.e(StaticValues.logTag,"waNumber: "+currentCustom.getWaNumber());
                                    whatsAppCall(currentCustom.getWaNumber());
                                }
                            });
                        }
                        else {

                            //если не результат вернулось значить отменилось
                            StringSaver.setVal(getActivity(), "customId", "");
                            statusInfo.setText(getString(R.string.canceledCustomStatusInfo));
                            // OR-ing with the current flags keeps any paint flags already set on
                            // the view.
                            from.setPaintFlags(from.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            userName.setPaintFlags(userName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            callBtn.setVisibility(View.GONE);
                            arrivedBtn.setVisibility(View.INVISIBLE);
                            customPage.setBackgroundResource(R.drawable.canceled_custom_bg);
                            waBtn.setVisibility(View.GONE);
                            cancel.setVisibility(View.GONE);
                            done.setText(getString(R.string.close));
                            Canceled = true;
                            timer.cancel();
                            statusView.animate().translationY(0);
                            slide.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(@NotNull Call<NCustom> call, @NotNull Throwable t) { }
    };

    /**
     * Opens a conversation activity directly, first in the package com.whatsapp and then in
     * com.whatsapp.w4b, and shows a toast if neither can be started.
     */
    private void whatsAppCall(String phoneNumber) {
        try {
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent sendIntent = new Intent("android.intent.action.MAIN");
                sendIntent.setComponent(new ComponentName("com.whatsapp.w4b", "com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
                startActivity(sendIntent);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(getActivity(), getString(R.string.whatsapp_not_installed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Converts meters to kilometers with one decimal in the default locale. For example, 2340
     * gives "2.3", or "2,3" where a comma is the decimal separator.
     */
    public String getKM(int m){
        double km = ((double)m)/1000;
        return String.format("%.1f", km);
    }

    @Override
    public void onPause() {

        // отписаться от обновлений статуса заказа
        if(mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Covers a receiver still registered at destruction. After a normal onPause the reference
        // is already null. The countdown stops with the screen.
        if(mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        // Cancelling an already-cancelled Timer has no effect. Ticks already posted to the handler
        // can still run once after this.
        timer.cancel();
        super.onDestroy();
    }
}
