/*
 * Runs a driver's order screen: a list of open orders sits beside a map page in a WebView, and a
 * bottom sheet shows the order the driver is working on. The driver can accept an order at its
 * price or send one of three price offers. The server reply then moves the screen to a waiting
 * state or to an accepted-order view with call, chat, navigation, arrived and done actions. State
 * is shared between these steps through public static ids, through the "customId" and "arrived"
 * values saved with StringSaver, and through a local "updateCustom" broadcast. That broadcast
 * triggers an offer-status poll, a reload of the accepted order, or a list refresh. Retrofit
 * callbacks stored as fields handle every server reply and update the views directly.
 */
package kz.tormebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.CustomsV2Adapter;
import kz.tormebex.adapters.TariffsV2Adapter;
import kz.tormebex.models.AcceptedResponse;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.CustomPostData;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.CustomsResult;
import kz.tormebex.models.NCustom;
import kz.tormebex.models.OfferResponse;
import kz.tormebex.models.Tariff;
import kz.tormebex.services.OneService;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both swipe-to-refresh layouts register this fragment as their listener, so a pull on the order
 * list or on the tariff list calls the same onRefresh and runs updateCustomsList.
 */
public class CustomsWithMapFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private WebView mapView;
    /**
     * View references are filled in onCreateView or toolbarActions. Some of them, such as the
     * toolbar items, timeTextSt and balanceTextSt, are looked up in the host activity's layout
     * rather than in this fragment's own view, so they are null if the activity layout lacks those
     * ids.
     */
    private ImageView shareTb, menuTb, logoTb, settingsTb, client, navigator, gis_navigator, location;
    private TextView titleTb, add_funds, timeTextSt, balanceTextSt, balanceValue, waitText;
    private TextView userNameBsh, orderTimeBsh, priceBsh, fromPointBsh, toPointBsh, commentBsh;
    private LinearLayout callBsh, waBsh, acceptBlockBsh, balanceBlock,
            closeBtn, mapBtn, contactsBsh, fromBlock, commentBlockBsh, priceBlockBsh, bottomSheet, cancelOfferBtn, tPattern;
    private RelativeLayout toolbar, offerBlockBsh, waitingBsh, acceptedStatus, infoBtn;
    private RecyclerView customsView, tariffsView;
    private SwipeRefreshLayout swipeLayout, tariffLayout;
    private Button cancelBtn, offerBsh1, offerBsh2, offerBsh3, acceptBsh, arrivedBsh, doneBsh, closeBtn2;
    private ProgressBar loaderTb, acceptLoadBsh, arrivedLoadBsh;
    private LinearLayout settingsView;
    private ImageView settingsImg;
    /**
     * Controls the bottom sheet that holds order details. onCreateView takes it from bottomSheet,
     * and customCallback expands or collapses it and sets its peek height.
     */
    BottomSheetBehavior<LinearLayout> behavior;
    /**
     * Static, so its value outlives any one fragment instance. It is cleared by the close buttons
     * and by updateCustomsList. While it is true, onResume and the broadcast receiver skip the
     * automatic list refresh.
     */
    public static boolean isOpenInfo;
    /**
     * Id of the order shown in the sheet. This class only reads it or sets it back to null, and
     * being public static it can be set from any class. The accept and offer buttons need it
     * non-null before they send anything.
     */
    public static String currentCustomIdBsh;
    /**
     * Set by offerResult when the server returns an offer id. While this id and currentCustomIdBsh
     * are both non-null, each "updateCustom" broadcast polls the offer status instead of reloading
     * the list.
     */
    public static String currentOfferIdBsh;
    /**
     * Assigned in onCreateView. onResume and the receiver use it, and the fragment lifecycle runs
     * onCreateView before onResume, so it is set by then.
     */
    private taxiAPI api;
    private TextView statusText, emptyPattern;
    /**
     * The starting values of this field and the next two are overwritten in onCreateView from
     * StringSaver before the map URL is built.
     */
    private String loadedCityId = "4";
    private String currentLang = "kk";
    private String currentUserId = "";
    private boolean customIsLoaded = false;
    private LinearLayout tbCity;
    /**
     * The adapters keep these same list objects, so the callbacks refill them in place with clear
     * and addAll. Assigning new lists would leave the adapters showing stale data.
     */
    private List<NCustom> customsList = new ArrayList<>();
    private List<Tariff> tariffsList = new ArrayList<>();
    private CustomsV2Adapter customsAdapter;
    private TariffsV2Adapter tariffsAdapter;
    /**
     * Latest order loaded by customCallback. The call, chat, navigation and cancel listeners read
     * this field when they are tapped, so a later load changes what they act on.
     */
    private NCustom currentCustom;
    /**
     * Created on the thread that builds the fragment. acceptOrderResult and arrivedResult replace
     * it before posting a delayed step.
     */
    private Handler handler = new Handler();
    /**
     * Set when the order list request fails. The next updateCustomsList call then reloads the map
     * page and clears the flag.
     */
    private boolean errorBrowser = false;
    /**
     * Counts accepted-order load failures. customCallback retries only while it equals 1, and
     * customsResultCallback resets it to 1 on every response.
     */
    private int customLoadNumber = 1;
    /**
     * Starts as the application context from onAttach and is cleared in onDetach. Several
     * callbacks swap it for the activity while one is attached, so it can hold either kind of
     * context.
     */
    private Context mContext;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    public CustomsWithMapFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the application context so callbacks that arrive later have a context that does not
     * hold the activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onResume() {
        // A new receiver is built on every resume and unregistered in onPause, so broadcasts only
        // reach a resumed fragment. Both the receiver and the code below it choose the same way. A
        // stored accepted order is reloaded, otherwise the list is refreshed unless the info sheet
        // is open. The receiver also checks first for a pending offer to poll.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(StaticValues.logTag, "new custom: " + isOpenInfo);
                if(intent.getAction().equals("updateCustom")){
                    // Both ids are present only after an offer was sent and the server returned
                    // its id. The poll's result goes to statusResult.
                    if(currentCustomIdBsh != null && currentOfferIdBsh != null) {

                        api.getOfferStatus(StringSaver.getVal(getActivity(), StaticValues.token), currentCustomIdBsh,
                                currentOfferIdBsh).enqueue(statusResult);
                    }else{
                        // A non-empty saved "customId" marks an accepted order in progress. The
                        // empty string is the cleared state written by done, cancel and the
                        // null-body branch of customCallback.
                        if (!StringSaver.getVal(getActivity(), "customId").equals("")){
                            api.getAcceptedCustom(StringSaver.getVal(getActivity(), StaticValues.token),
                                    StringSaver.getVal(getActivity(), "customId")).enqueue(customCallback);
                        }else if(!isOpenInfo) {
                            Log.e(StaticValues.logTag, "update page");
                            updateCustomsList();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("updateCustom");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mRegistrationBroadcastReceiver, filter);
        // Same decision as the receiver on resume, but without the offer poll, so a pending offer
        // is only checked again when a broadcast arrives.
        if (!StringSaver.getVal(getActivity(), "customId").equals("")){
            api.getAcceptedCustom(StringSaver.getVal(getActivity(), StaticValues.token),
                    StringSaver.getVal(getActivity(), "customId")).enqueue(customCallback);
        }else if(!isOpenInfo) {
            updateCustomsList();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Unregisters and nulls the field, so the same check in onDestroy finds nothing to
        // unregister a second time.
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mRegistrationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mRegistrationBroadcastReceiver);
            mRegistrationBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_customs_with_map, container, false);

        // Records under the mode key that the driver is in taxi mode, presumably for other screens
        // that read this value.
        StringSaver.setVal(getActivity(), StaticValues.mode, "taxi");
        // Must run after the activity has its layout, because it finds the toolbar views through
        // getActivity().
        toolbarActions();
        mapView = rootView.findViewById(R.id.mapView);

        // JavaScript has to be enabled for the evaluateJavascript calls below, such as centerToMe
        // and customPoints, to reach the map page. DOM storage is turned on for the page as well.
        WebSettings settings = mapView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mapView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        currentUserId = StringSaver.getVal(getActivity(), StaticValues.userId);
        currentLang = StringSaver.getVal(getActivity(), StaticValues.lang);
        Log.e(StaticValues.logTag, "userId: " + currentUserId);
        // The URL is built from the stored city and language. For example, city "4" and language
        // "kk" give httpURL + "dmap?cityId=4&lang=kk".
        mapView.loadUrl(StaticValues.httpURL+"dmap?cityId="+loadedCityId+"&lang="+currentLang);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Intercepts every navigation inside the map page. Chat links and phone links go to other
        // apps, and everything else is loaded in the same WebView.
        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(StaticValues.logTag, "url: " + url);
                // The link is parsed into an Intent and started only if some activity can resolve
                // it. Returning true in every branch keeps the WebView from loading the link
                // itself.
                if(url.startsWith("https://wa.me/?text=")){
                    try
                    {
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                            startActivity(intent);
                        return true;
                    }
                    catch (NullPointerException e1)
                    {
                        Log.e(StaticValues.logTag,e1.getMessage());
                        return true;
                    }  catch (URISyntaxException e1) {
                        Log.e(StaticValues.logTag,e1.getMessage());
                        return true;
                    }
                }else if(url.startsWith("tel:")){
                    // ACTION_DIAL only fills in the dialer with the number, so unlike the
                    // ACTION_CALL used later it needs no call permission.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Loads the URL here and returns true to mark it handled, which keeps any other
                // link inside this map WebView.
                mapView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.e(StaticValues.logTag, "Карта загружена");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors and HTTP errors are only logged. Reloading after a failure is driven
                // by errorBrowser in updateCustomsList instead.
                super.onReceivedError(view, request, error);
                Log.e(StaticValues.logTag, "WebView onReceivedError: " + error.toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.e(StaticValues.logTag, "WebView onReceivedHttpError: " + errorResponse.toString());
            }
        });

        add_funds = rootView.findViewById(R.id.add_funds);
        closeBtn = rootView.findViewById(R.id.closeBtn);
        mapBtn = rootView.findViewById(R.id.mapBtn);
        cancelBtn = rootView.findViewById(R.id.cancelBtn);
        customsView = rootView.findViewById(R.id.customsView);
        emptyPattern = rootView.findViewById(R.id.emptyPattern);

        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from requires the view's parent to be a CoordinatorLayout and throws
        // IllegalArgumentException otherwise.
        behavior = BottomSheetBehavior.from(bottomSheet);

        swipeLayout = rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        tariffLayout = rootView.findViewById(R.id.tariffLayout);
        balanceBlock = rootView.findViewById(R.id.balanceBlock);
        tariffLayout.setOnRefreshListener(this);
        //bottom sheet
        fromBlock = rootView.findViewById(R.id.fromBlock);
        fromPointBsh = rootView.findViewById(R.id.fromPointBsh);
        toPointBsh = rootView.findViewById(R.id.toPointBsh);
        commentBlockBsh = rootView.findViewById(R.id.commentBlockBsh);
        commentBsh = rootView.findViewById(R.id.commentBsh);
        priceBlockBsh = rootView.findViewById(R.id.priceBlockBsh);
        priceBsh = rootView.findViewById(R.id.priceBsh);

        userNameBsh = rootView.findViewById(R.id.userNameBsh);
        orderTimeBsh = rootView.findViewById(R.id.orderTimeBsh);
        contactsBsh = rootView.findViewById(R.id.contactsBsh);
        callBsh = rootView.findViewById(R.id.callBsh);
        waBsh = rootView.findViewById(R.id.waBsh);

        acceptBlockBsh = rootView.findViewById(R.id.acceptBlockBsh);
        acceptBsh = rootView.findViewById(R.id.acceptBsh);
        acceptLoadBsh = rootView.findViewById(R.id.acceptLoadBsh);
        offerBlockBsh = rootView.findViewById(R.id.offerBlockBsh);
        offerBsh1 = rootView.findViewById(R.id.offerBsh1);
        offerBsh2 = rootView.findViewById(R.id.offerBsh2);
        offerBsh3 = rootView.findViewById(R.id.offerBsh3);

        arrivedBsh = rootView.findViewById(R.id.arrivedBsh);
        doneBsh = rootView.findViewById(R.id.doneBsh);
        arrivedLoadBsh = rootView.findViewById(R.id.arrivedLoadBsh);

        acceptedStatus = rootView.findViewById(R.id.acceptedStatus);
        statusText = rootView.findViewById(R.id.statusLabel);
        closeBtn2 = rootView.findViewById(R.id.closeBtn2);
        waitingBsh = rootView.findViewById(R.id.waitingBsh);
        waitText = rootView.findViewById(R.id.waitText);
        cancelOfferBtn = rootView.findViewById(R.id.cancelOfferBsh);
        // Looked up in the activity rather than in rootView, because the subscription time text
        // belongs to the host layout.
        timeTextSt = getActivity().findViewById(R.id.timeTextSt);

        // Finishing a trip clears the saved accepted order and both static ids locally, then
        // returns to the list. No server call is made here.
        doneBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringSaver.setVal(getActivity(), "customId", "");
                currentCustomIdBsh = null;
                currentOfferIdBsh = null;
                mapBtn.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                updateCustomsList();
            }
        });
        // Replaces the activity's content container with the top-up screen and adds it to the back
        // stack. commitAllowingStateLoss avoids an exception if the activity state has already
        // been saved.
        add_funds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectSummFragment fragment = new SelectSummFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content, fragment);
                transaction.addToBackStack("add funds");
                transaction.commitAllowingStateLoss();
            }
        });

        // Must be set before onResume runs, because onResume and the broadcast receiver call api
        // at once.
        api = AppController.getApi();
        LinearLayoutManager customsLayoutManager = new LinearLayoutManager(getActivity());
        customsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        customsView.setLayoutManager(customsLayoutManager);

        // The adapter holds customsList itself, so later in-place updates followed by
        // notifyDataSetChanged are what refresh the rows.
        customsAdapter = new CustomsV2Adapter(getActivity(), customsList);
        customsView.setAdapter(customsAdapter);
        customsAdapter.notifyDataSetChanged();

        tPattern = rootView.findViewById(R.id.tPattern);
        tariffsView = rootView.findViewById(R.id.tariffsView);
        LinearLayoutManager tariffsLayoutManager = new LinearLayoutManager(getActivity());
        tariffsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        tariffsView.setLayoutManager(tariffsLayoutManager);

        tariffsAdapter = new TariffsV2Adapter(getActivity(), tariffsList);
        tariffsView.setAdapter(tariffsAdapter);
        balanceValue = rootView.findViewById(R.id.balanceValue);
        balanceTextSt = getActivity().findViewById(R.id.balanceTextSt);

        // Returns to the list view without fetching new data. It also clears the tag of the
        // activity's driverbackstagebtn view, which other code may read.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLayout.setVisibility(View.VISIBLE);
                closeBtn.setVisibility(View.GONE);
                mapBtn.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                isOpenInfo = false;
                View backstagebtn = getActivity().findViewById(R.id.driverbackstagebtn);
                backstagebtn.setTag("");
            }
        });
        // Same as closeBtn but also refreshes the list. customCallback shows this button when the
        // customer has cancelled the order.
        closeBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLayout.setVisibility(View.VISIBLE);
                closeBtn.setVisibility(View.GONE);
                mapBtn.setVisibility(View.GONE);
                bottomSheet.setVisibility(View.GONE);
                isOpenInfo = false;
                View backstagebtn = getActivity().findViewById(R.id.driverbackstagebtn);
                backstagebtn.setTag("");
                updateCustomsList();
            }
        });

        // Accepts at the order's price. It needs a non-empty order id and none of the blacklisted
        // apps installed. The offer value in the request is left empty, whereas the offer buttons
        // send their tag. The buttons are swapped for a loader right away, and acceptOrderResult
        // handles the reply.
        acceptBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentCustomIdBsh != null && !currentCustomIdBsh.equals("") && !checkBlacklist()) {
                    acceptBsh.setVisibility(View.GONE);
                    offerBlockBsh.setVisibility(View.GONE);
                    acceptLoadBsh.setVisibility(View.VISIBLE);

                    api.acceptOrder(StringSaver.getVal(getActivity(), StaticValues.token), new CustomPostData(currentCustomIdBsh,
                            StringSaver.getVal(getActivity(), StaticValues.cityFromId),
                                    StringSaver.getVal(getActivity(), StaticValues.paymentId), ""))
                            .enqueue(acceptOrderResult);
                }
            }
        });
        // The button's tag holds the offered amount and is used both in the request and in the
        // waiting text. For example, tag "500" shows offer + " 500" + unit1 + "..". The tag must
        // be set before the click, since toString on a null tag throws. The screen moves to
        // waiting before the server replies.
        offerBsh1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentCustomIdBsh != null && !checkBlacklist()) {
                    CustomPostData data = new CustomPostData(currentCustomIdBsh,
                            StringSaver.getVal(getActivity(), StaticValues.cityFromId),
                            StringSaver.getVal(getActivity(), StaticValues.paymentId),offerBsh1.getTag().toString());
                    api.newOffer(StringSaver.getVal(getActivity(), StaticValues.token), data).enqueue(offerResult);
                    offerBlockBsh.setVisibility(View.GONE);
                    acceptBlockBsh.setVisibility(View.GONE);
                    waitingBsh.setVisibility(View.VISIBLE);
                    waitText.setText(getResources().getString(R.string.offer)+" "+offerBsh1.getTag().toString()+getResources().getString(R.string.unit1)+"..");
                }
            }
        });
        // Same flow as offerBsh1, using this button's own tag as the offered amount.
        offerBsh2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentCustomIdBsh != null && !checkBlacklist()) {
                    CustomPostData data = new CustomPostData(currentCustomIdBsh,
                            StringSaver.getVal(getActivity(), StaticValues.cityFromId),
                            StringSaver.getVal(getActivity(), StaticValues.paymentId),offerBsh2.getTag().toString());
                    api.newOffer(StringSaver.getVal(getActivity(), StaticValues.token), data).enqueue(offerResult);
                    offerBlockBsh.setVisibility(View.GONE);
                    acceptBlockBsh.setVisibility(View.GONE);
                    waitingBsh.setVisibility(View.VISIBLE);
                    waitText.setText(getResources().getString(R.string.offer)+" "+offerBsh2.getTag().toString()+getResources().getString(R.string.unit1)+"..");
                }
            }
        });
        // Same flow as offerBsh1, using this button's own tag as the offered amount.
        offerBsh3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentCustomIdBsh != null && !checkBlacklist()) {
                    CustomPostData data = new CustomPostData(currentCustomIdBsh,
                            StringSaver.getVal(getActivity(), StaticValues.cityFromId),
                            StringSaver.getVal(getActivity(), StaticValues.paymentId),offerBsh3.getTag().toString());
                    api.newOffer(StringSaver.getVal(getActivity(), StaticValues.token), data).enqueue(offerResult);
                    offerBlockBsh.setVisibility(View.GONE);
                    acceptBlockBsh.setVisibility(View.GONE);
                    waitingBsh.setVisibility(View.VISIBLE);
                    waitText.setText(getResources().getString(R.string.offer)+" "+offerBsh3.getTag().toString()+getResources().getString(R.string.unit1)+"..");
                }
            }
        });

        bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        location = rootView.findViewById(R.id.location);
        client = rootView.findViewById(R.id.client);
        navigator = rootView.findViewById(R.id.navigator);
        gis_navigator = rootView.findViewById(R.id.gis_navigator);

        // Calls the page's centerToMe function. evaluateJavascript exists from KitKat, and older
        // versions fall back to a javascript: URL.
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mapView.evaluateJavascript("centerToMe()", null);
                }else{
                    mapView.loadUrl("javascript: centerToMe()");
                }
            }
        });
        // Calls the page's centerToClient function the same way the location button calls
        // centerToMe.
        client.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mapView.evaluateJavascript("centerToClient()", null);
                }else{
                    mapView.loadUrl("javascript: centerToClient()");
                }
            }
        });

        return rootView;
    }

    /**
     * Returns true when any package in the stored blacklist is installed. It shows one
     * non-cancelable dialog per installed package, so several conflicts give stacked dialogs. The
     * list is the comma-joined text saved by customsResultCallback. For example, "a,b," splits
     * into ["a","b"] because split drops trailing empty items, and an empty string splits into
     * [""], which the empty check skips. An IllegalStateException stops the check and yields
     * false.
     */
    private boolean checkBlacklist(){
        try {
            final Context context = getActivity();
            String[] blackList = StringSaver.getVal(context, StaticValues.blacklist).split(",");
            boolean conflict = false;
            for (final String app : blackList) {
                Log.e(StaticValues.logTag, "block app: " + app);
                if (!app.equals("")) {
                    if (TariffsV2Adapter.isAppInstalled(context, app)) {
                        Drawable appIcon;
                        PackageManager packageManager = context.getPackageManager();
                        ApplicationInfo appInfo = null;
                        try {
                            appInfo = packageManager.getApplicationInfo(app, 0);
                        } catch (final PackageManager.NameNotFoundException e) {
                        }
                        // Falls back to "???" as the name when the package info cannot be read.
                        final String title = (String) ((appInfo != null) ? packageManager.getApplicationLabel(appInfo) : "???");
                        try {
                            appIcon = packageManager.getApplicationIcon(app);
                        } catch (PackageManager.NameNotFoundException e) {
                            appIcon = null;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.conflict_app))
                                .setMessage(context.getString(R.string.conflict_app_msg) + " " + title +" "+ context.getString(R.string.conflict_app_msg2))
                                .setCancelable(false)
                                .setIcon(appIcon)
                                .setPositiveButton(context.getString(R.string.settings),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    // Opens the system details screen for the
                                                    // conflicting package. NEW_TASK is added because the
                                                    // intent is started from the context captured above.
                                                    // Any failure only shows a toast asking the driver
                                                    // to do it by hand.
                                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                            Uri.fromParts("package", app, null));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                } catch (Exception e) {
                                                    Toast.makeText(context, context.getResources().getString(R.string.error) + ", " + context.getResources().getString(R.string.try_with_hand), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                .setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                        // The loop keeps going after a match, so every installed listed package
                        // gets its own dialog.
                        conflict = true;
                    }
                }
            }
            if(conflict) return true;
        }catch (IllegalStateException err){

        }
        return false;
    }

    /**
     * Sets up the activity's shared toolbar for this screen. Its settings button fills the
     * settings panel with the driver's car and city and then asks for the current balance.
     */
    private void toolbarActions(){
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        menuTb = getActivity().findViewById(R.id.menuTb);
        menuTb.setVisibility(View.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setVisibility(View.GONE);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.VISIBLE);
        loaderTb = getActivity().findViewById(R.id.loaderTb);
        loaderTb.setVisibility(View.GONE);
        settingsTb = getActivity().findViewById(R.id.settingsTb);
        shareTb = getActivity().findViewById(R.id.shareTb);
        shareTb.setVisibility(View.GONE);
        settingsTb.setVisibility(View.VISIBLE);
        settingsView = getActivity().findViewById(R.id.settingsView);
        settingsTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    TextView carName = getActivity().findViewById(R.id.carName);
                    TextView carNumber = getActivity().findViewById(R.id.carNumber);

                    TextView cityNameSt = getActivity().findViewById(R.id.cityNameSt);
                    cityNameSt.setText(StringSaver.getVal(mContext, StaticValues.fromCityName));

                    // Finds the colour whose English name equals the stored registration colour
                    // and writes its localized name followed by the stored make. Language "kk" and
                    // any unknown language use the Kazakh name. For example, with "ru" the text is
                    // the Russian colour name, a space, and the make. If no colour matches,
                    // carName keeps its earlier text.
                    for (ColorModel cl : StaticValues.getColorsList()) {
                        if (cl.getNameEn().equals(StringSaver.getVal(mContext, StaticValues.regColor))) {
                            switch (StringSaver.getVal(mContext, StaticValues.lang)) {
                                case "kk":
                                    carName.setText(cl.getNameKz() + " " + StringSaver.getVal(getActivity(), StaticValues.regMark));
                                    break;
                                case "ru":
                                    carName.setText(cl.getNameRu() + " " + StringSaver.getVal(getActivity(), StaticValues.regMark));
                                    break;
                                case "en":
                                    carName.setText(cl.getNameEn() + " " + StringSaver.getVal(getActivity(), StaticValues.regMark));
                                    break;
                                default:
                                    carName.setText(cl.getNameKz() + " " + StringSaver.getVal(getActivity(), StaticValues.regMark));
                                    break;
                            }
                        }
                    }

                    carNumber.setText("№ " + StringSaver.getVal(getActivity(), StaticValues.regGosNumber));

                    settingsView.setVisibility(View.VISIBLE);

                    api.getBalance(StringSaver.getVal(mContext, StaticValues.token),
                            StringSaver.getVal(mContext, StaticValues.cityFromId)).enqueue(balanceResult);
                }
            }
        });
    }

    /**
     * On a successful reply with a body, the balance is saved as a string and shown with the
     * currency unit. For example, 1500 is saved as "1500" and shown as 1500 + unit_kz. The
     * activity replaces mContext while attached. Failures are ignored.
     */
    Callback<Integer> balanceResult = new Callback<Integer>() {
        @Override
        public void onResponse(@NonNull Call<Integer> call, @NonNull Response<Integer> response) {
            Log.e(StaticValues.logTag, "ball: " + response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful() && response.body() != null) {
                int bal = response.body();
                if(getActivity() != null){
                    mContext = getActivity();
                }
                StringSaver.setVal(mContext, StaticValues.balance, "" + bal);
                if (balanceTextSt != null) {
                    balanceTextSt.setText(bal + getString(R.string.unit_kz));
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<Integer> call, @NonNull Throwable t) {

        }
    };

    /**
     * Starts OneService only when isLocationServiceRunning reports false. From Android O
     * startForegroundService is used, which requires the service to call startForeground soon
     * after it starts.
     */
    private void startLocationService(){
        if(!isLocationServiceRunning()){
            Intent serviceIntent = new Intent(getActivity(), OneService.class);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getActivity().startForegroundService(serviceIntent);
            }
            else {
                getActivity().startService(serviceIntent);
            }
        }
    }

    /**
     * Walks the running services and returns true if any has the fixed class name written here.
     * Otherwise it returns false after logging.
     */
    private boolean isLocationServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.codingwithmitch.googledirectionstest.services.LocationService".equals(service.service.getClassName())) {
                Log.e(StaticValues.logTag, "isLocationServiceRunning: location service is already running.");
                return true;
            }
        }
        Log.e(StaticValues.logTag, "isLocationServiceRunning: location service is not running.");
        return false;
    }

    /**
     * A returned offer id is stored so the next "updateCustom" broadcast polls its status. The
     * cancel-offer button is then wired to withdraw the offer for the current order, and
     * cancelOfferResult handles that reply.
     */
    Callback<OfferResponse> offerResult = new Callback<OfferResponse>() {
        @Override
        public void onResponse(@NonNull Call<OfferResponse> call, @NonNull Response<OfferResponse> response) {
            Log.e(StaticValues.logTag, "New Offer Code: " + response.code()+" body: "+String.valueOf(response.body()));
            if(response.isSuccessful() && response.body() != null) {
                OfferResponse offerResponse = response.body();
                if(offerResponse.getOfferId() != null) {
                    Log.e(StaticValues.logTag, "offerId: "+offerResponse.getOfferId());
                    currentOfferIdBsh = offerResponse.getOfferId();
                    cancelOfferBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CustomPostModel data = new CustomPostModel(currentCustomIdBsh, "");
                            api.cancelOffer(StringSaver.getVal(getActivity(), StaticValues.token), data).enqueue(cancelOfferResult);
                        }
                    });
                }
                // An offer response can carry an offer id, an error, or both. Each known error
                // string maps to its own dialog, and any other text is shown as is, while the
                // fragment is attached.
                if(offerResponse.getError() != null && getActivity() != null) {
                    Log.e(StaticValues.logTag, offerResponse.getError());
                    if(offerResponse.getError().equals("Limit")){
                        // The limit from the response is put into the message. For example, a
                        // limit of 1000 gives max_limit_offer + " 1000" + unit_kz.
                        showAlert(getResources().getString(R.string.rejected),
                                getResources().getString(R.string.max_limit_offer)+" "+offerResponse.getLimit()+getResources().getString(R.string.unit_kz),false);
                    }else if(offerResponse.getError().equals("Few Money")){
                        showAlert(getResources().getString(R.string.few_money),
                                getResources().getString(R.string.few_money_custom_desc),false);
                    }else if(offerResponse.getError().equals("Custom is already taken")){
                        updateCustomsList();
                        Toast.makeText(getActivity(), getResources().getString(R.string.taken_custom), Toast.LENGTH_LONG).show();
                    }else if(offerResponse.getError().equals("Your Payment expired")){
                        showAlert(getResources().getString(R.string.tariff_expired),
                                getResources().getString(R.string.tariff_expired_desc),false);
                    }else if(offerResponse.getError().equals("Tariff not found")){
                        showAlert(getResources().getString(R.string.tariff_not_found),
                                getResources().getString(R.string.tariff_not_found_desc),false);
                    }else if(offerResponse.getError().equals("Your Payment not found")){
                        showAlert(getResources().getString(R.string.payment_not_found),
                                getResources().getString(R.string.payment_not_found_desc),false);
                    }else if(offerResponse.getError().equals("POST data is null")){
                        showAlert(getResources().getString(R.string.data_is_null),
                                getResources().getString(R.string.data_is_null_desc),false);
                    }else{
                        showAlert(getResources().getString(R.string.error), offerResponse.getError(), false);
                    }
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<OfferResponse> call, @NonNull Throwable t) {
            // Dialogs need an attached activity, so a network failure after detach shows nothing.
            if(getActivity() != null) {
                showAlert(getResources().getString(R.string.error), t.getLocalizedMessage(),false);
            }
        }
    };

    /**
     * Builds and shows a dialog on the current activity. With isMoney true, an extra button opens
     * InstructionFragment on the host StartActivity, which throws ClassCastException with any
     * other host. In both forms the close button refreshes the list, but dismissing with back does
     * not.
     */
    public void showAlert(String title, String message, boolean isMoney){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(isMoney) {
            builder.setTitle(title).setMessage(message)
                    .setNegativeButton(getActivity().getResources().getString(R.string.how_pay),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    InstructionFragment fragment = InstructionFragment.newInstance(11);
                                    ((StartActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.content, fragment).addToBackStack("payInfo").commit();
                                }
                            })
                    .setPositiveButton(getActivity().getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateCustomsList();
                            dialog.cancel();
                        }
                    });
        }else{
            builder.setTitle(title).setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(getActivity().getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateCustomsList();
                            dialog.cancel();
                        }
                    });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the "Accepted", "Rejected" and "not found" statuses act. Any other status leaves the
     * waiting view as it is until the next broadcast polls again. On "Accepted" the order id is
     * saved as the accepted order and the offer id is dropped before its details are loaded.
     */
    Callback<String> statusResult = new Callback<String>() {
        @Override
        public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
            Log.e(StaticValues.logTag, "statusResult: " + response.code()+" "+response.body());
            if(response.isSuccessful()){
                String status = response.body();
                if(status.equals("Accepted")){
                    StringSaver.setVal(getActivity(), "customId", currentCustomIdBsh);
                    currentOfferIdBsh = null;
                    waitingBsh.setVisibility(View.GONE);

                    api.getAcceptedCustom(StringSaver.getVal(getActivity(), StaticValues.token), currentCustomIdBsh).enqueue(customCallback);
                }else if(status.equals("Rejected")){
                    Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.offer_rejected), Toast.LENGTH_LONG).show();
                    currentOfferIdBsh = null;
                    updateCustomsList();
                }else if(status.equals("not found")){
                    Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.not_found_offer), Toast.LENGTH_LONG).show();
                    currentOfferIdBsh = null;
                    updateCustomsList();
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
            if(getActivity() != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Success and failure end the same way: the saved order and the offer id are cleared and the
     * list is refreshed, so the local state resets whatever the server did.
     */
    Callback<Void> cancelOfferResult = new Callback<Void>() {
        @Override
        public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
            Log.e(StaticValues.logTag, "cancelOfferResult: " + response.code() + " " + String.valueOf(response.body()));
            StringSaver.setVal(mContext, "customId", "");
            currentOfferIdBsh = null;
            updateCustomsList();
        }

        @Override
        public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
            currentOfferIdBsh = null;
            StringSaver.setVal(mContext, "customId", "");
            updateCustomsList();
        }
    };
    /**
     * If the reply says the balance changed, the new balance is saved and shown. A returned order
     * id is saved with "arrived" set to "false", and its details are loaded 2000 ms later. Error
     * strings map to dialogs as in offerResult, except that "Few Money" uses the payment-help form
     * and there is no "Limit" case.
     */
    Callback<AcceptedResponse> acceptOrderResult = new Callback<AcceptedResponse>() {
        @Override
        public void onResponse(@NonNull Call<AcceptedResponse> call, @NonNull Response<AcceptedResponse> response) {
            Log.e(StaticValues.logTag, "Accept Order Code: " + response.code()+" body: "+String.valueOf(response.body()));
            if(response.isSuccessful() && (response != null)) {
                AcceptedResponse acceptedResponse = response.body();
                if(acceptedResponse.isBalanceChanged()){
                    StringSaver.setVal(getActivity(), StaticValues.balance, ""+acceptedResponse.getBalance());
                    balanceTextSt.setText(acceptedResponse.getBalance()+getResources().getString(R.string.unit_kz));
                }
                Log.e(StaticValues.logTag, "customId: "+acceptedResponse.getCustomId()+" "+acceptedResponse.getError());
                if(acceptedResponse.getCustomId() != null){
                    StringSaver.setVal(getActivity(), "customId", acceptedResponse.getCustomId());
                    StringSaver.setVal(getActivity(), "arrived", "false");
                    // Retrofit on Android delivers callbacks on the main thread, so this Handler
                    // posts the delayed load back onto the main thread.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if(getActivity() != null) {
                                api.getAcceptedCustom(StringSaver.getVal(getActivity(), StaticValues.token),
                                        StringSaver.getVal(getActivity(), "customId")).enqueue(customCallback);
                            }
                        }
                    }, 2000);
                }
                if(acceptedResponse.getError() != null) {
                    Log.e(StaticValues.logTag, acceptedResponse.getError());
                    if(acceptedResponse.getError().equals("Few Money")){
                        showAlert(getActivity().getResources().getString(R.string.few_money),
                                getActivity().getResources().getString(R.string.few_money_custom_desc),true);
                    }else if(acceptedResponse.getError().equals("Custom is already taken")){
                        updateCustomsList();
                        Toast.makeText(getActivity(), getResources().getString(R.string.taken_custom), Toast.LENGTH_LONG).show();
                    }else if(acceptedResponse.getError().equals("Your Payment expired")){
                        showAlert(getActivity().getResources().getString(R.string.tariff_expired),
                                getActivity().getResources().getString(R.string.tariff_expired_desc),false);
                    }else if(acceptedResponse.getError().equals("Tariff not found")){
                        showAlert(getActivity().getResources().getString(R.string.tariff_not_found),
                                getActivity().getResources().getString(R.string.tariff_not_found_desc),false);
                    }else if(acceptedResponse.getError().equals("Your Payment not found")){
                        showAlert(getActivity().getResources().getString(R.string.payment_not_found),
                                getActivity().getResources().getString(R.string.payment_not_found_desc),false);
                    }else if(acceptedResponse.getError().equals("POST data is null")){
                        showAlert(getActivity().getResources().getString(R.string.data_is_null),
                                getActivity().getResources().getString(R.string.data_is_null_desc),false);
                    }else{
                        showAlert(getActivity().getResources().getString(R.string.error), acceptedResponse.getError(), false);
                    }
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<AcceptedResponse> call, @NonNull Throwable t) {
            updateCustomsList();
            if(getActivity() != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * A successful reply with a body turns the sheet into the accepted-order view, wires its
     * buttons and draws the order on the map. A successful reply with no body is treated as the
     * customer having cancelled. A failure retries the load once.
     */
    Callback<NCustom> customCallback = new Callback<NCustom>() {
        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onResponse(@NonNull Call<NCustom> call, @NonNull Response<NCustom> response) {
            Log.e(StaticValues.logTag, "customCallback: " + response.code()+" "+String.valueOf(response.body()));
            if(response.isSuccessful() && (response.body() != null)) {
                // Uses the activity when attached and otherwise the global application context, so
                // the resource lookups below have a context.
                if(getActivity() != null){
                    mContext = getActivity();
                }else{
                    mContext = AppController.getGlobalContext();
                }
                acceptBlockBsh.setVisibility(View.GONE);
                acceptedStatus.setVisibility(View.VISIBLE);
                statusText.setText(mContext.getResources().getString(R.string.order_accepted));
                closeBtn2.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);

                closeBtn.setVisibility(View.GONE);
                currentCustom = response.body();
                Log.e(StaticValues.logTag, "custom: "+String.valueOf(currentCustom)+" from: "+currentCustom.getFromStreet());
                Log.e(StaticValues.logTag, "Lat: "+currentCustom.getLat()+" lng: "+currentCustom.getLng());
                location.setVisibility(View.VISIBLE);
                client.setVisibility(View.VISIBLE);

                // The two navigation buttons are shown and wired only when the order has a
                // latitude. Otherwise they keep the visibility they had.
                if(currentCustom.getLat() != null){
                    navigator.setVisibility(View.VISIBLE);
                    navigator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e(StaticValues.logTag, "Lat: "+currentCustom.getLat()+" lng: "+currentCustom.getLng());
                            Log.e(StaticValues.logTag, "start navigator");

                            // Targets one navigation app by package and action, and starts it only
                            // if queryIntentActivities finds a handler, which avoids
                            // ActivityNotFoundException. The destination goes in the lat_to and
                            // lon_to extras.
                            String serviceName = "ru.yandex.yandexnavi";
                            String action = "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP";
                            Intent naviIntent = new Intent(action);
                            naviIntent.setPackage(serviceName);
                            PackageManager packageManager = getActivity().getPackageManager();
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(naviIntent, 0);
                            boolean isIntentSafe = activities != null && activities.size() != 0;
                            if(isIntentSafe) {
                                naviIntent.putExtra("lat_to", currentCustom.getLat());
                                naviIntent.putExtra("lon_to", currentCustom.getLng());
                                startActivity(naviIntent);
                            }else{
                                Toast.makeText(getActivity(), "Установите навигатор", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    gis_navigator.setVisibility(View.VISIBLE);
                    gis_navigator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This app's route URI takes the longitude first and then the
                            // latitude.
                            Uri gmmIntentUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/"
                                    + currentCustom.getLng() + "," + currentCustom.getLat());
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                            String serviceName = "ru.dublgis.dgismobile";
                            mapIntent.setPackage(serviceName);
                            // As with the other navigator, the intent is started only if an
                            // installed activity can handle it. Otherwise a toast asks for a
                            // navigator app.
                            PackageManager packageManager = getActivity().getPackageManager();
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
                            boolean isIntentSafe = activities != null && activities.size() != 0;

                            if(isIntentSafe) {
                                startActivity(mapIntent);
                            }else{
                                Toast.makeText(getActivity(), "Установите навигатор", Toast.LENGTH_SHORT).show();;
                            }
                        }
                    });
                }

                // The door number is added when present. For example, street "Abay 10" with door
                // "3" becomes "Abay 10, " + door + " 3".
                String fromPoint = currentCustom.getFromStreet();
                if(currentCustom.getDoorNumber() != null){
                    fromPoint = fromPoint+", "+mContext.getResources().getText(R.string.door)+" "+currentCustom.getDoorNumber();
                }

                fromPointBsh.setText(fromPoint);
                toPointBsh.setText(currentCustom.getToStreet());
                // The comment block is shown only for a non-null, non-empty comment, and its text
                // is cleared otherwise so old text does not remain.
                if(currentCustom.getComment() != null && !currentCustom.getComment().equals("")){
                    commentBlockBsh.setVisibility(View.VISIBLE);
                    commentBsh.setText(""+ currentCustom.getComment());
                }else{
                    commentBlockBsh.setVisibility(View.GONE);
                    commentBsh.setText("");
                }
                priceBsh.setText(""+ currentCustom.getPrice());

                priceBlockBsh.setVisibility(View.VISIBLE);

                // Hides both list panels so the map and the sheet take the screen while an order
                // is active.
                swipeLayout.setVisibility(View.GONE);
                tariffLayout.setVisibility(View.GONE);
                String userId = StringSaver.getVal(mContext, StaticValues.userId);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // Asks the map page to draw the points for this user and order. The language
                    // argument is fixed to "ru" rather than currentLang.
                    mapView.evaluateJavascript("customPoints('"+userId+"','"+currentCustom.getId()+"', '"+"ru"+"')", null);
                }else{
                    mapView.loadUrl("javascript: customPoints('"+userId+"', '"+currentCustom.getId()+"', '"+"ru"+"')");
                }

                bottomSheet.setVisibility(View.VISIBLE);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                userNameBsh.setText(currentCustom.getUserName());
                orderTimeBsh.setText(currentCustom.getDateKz());
                callBsh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From Android M the CALL_PHONE permission is checked at runtime. Without
                        // it, permission is requested with code 888 and no call is made. The
                        // driver has to tap again once it is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                mContext.checkSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 888);
                        }else {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            Log.e(StaticValues.logTag, "call: "+currentCustom.getPhoneNumber());
                            intent.setData(Uri.parse("tel:" + currentCustom.getPhoneNumber()));
                            startActivity(intent);
                        }
                    }
                });
                waBsh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(StaticValues.logTag, "waNumber: "+currentCustom.getWaNumber());
                        whatsAppCall(currentCustom.getWaNumber());
                    }
                });
                // Hides the button behind a loader and reports arrival for the saved order. The
                // token is read with the literal key "token". arrivedResult decides what shows
                // next.
                arrivedBsh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mContext != null && currentCustom != null) {
                            arrivedBsh.setVisibility(View.GONE);
                            arrivedLoadBsh.setVisibility(View.VISIBLE);
                            CustomPostModel data = new CustomPostModel(StringSaver.getVal(mContext,
                                    "customId"), "");
                            api.arrived(StringSaver.getVal(mContext, "token"), data).enqueue(arrivedResult);
                        }
                    }
                });
                contactsBsh.setVisibility(View.VISIBLE);
                // The saved "arrived" flag chooses between the arrived and done buttons.
                // arrivedResult sets it to "true" on success, acceptOrderResult sets "false", and
                // updateCustomsList clears it.
                if(StringSaver.getVal(mContext, "arrived").equals("true")) {
                    arrivedBsh.setVisibility(View.GONE);
                    doneBsh.setVisibility(View.VISIBLE);
                }else{
                    arrivedBsh.setVisibility(View.VISIBLE);
                    doneBsh.setVisibility(View.GONE);
                }


                // Asks for confirmation, then cancels through the same endpoint used to withdraw
                // an offer. The saved order is cleared at once, and cancelOfferResult refreshes
                // the list when the server answers.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mContext != null) {
                            // The activity is captured once, so the dialog's button uses this
                            // activity even if getActivity() changes later.
                            Activity activity = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getResources().getString(R.string.cancelCustom))
                                    .setMessage(getResources().getString(R.string.do_u_wanna_cancel))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (currentCustom.getId() != null) {
                                                        CustomPostModel data = new CustomPostModel(currentCustom.getId(), "");
                                                        api.cancelOffer(StringSaver.getVal(activity, StaticValues.token), data).enqueue(cancelOfferResult);

                                                    }
                                                    StringSaver.setVal(activity, "customId", "");
                                                }
                                            })
                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });

                mapBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the same navigator intent as the navigator button when
                        // coordinates exist, and shows a toast when no handler is installed.
                        if(currentCustom.getLat() != null) {
                            String serviceName = "ru.yandex.yandexnavi";
                            String action = "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP";
                            Intent naviIntent = new Intent(action);
                            naviIntent.setPackage(serviceName);
                            PackageManager packageManager = getActivity().getPackageManager();
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(naviIntent, 0);
                            boolean isIntentSafe = activities != null && activities.size() != 0;
                            if(isIntentSafe) {
                                naviIntent.putExtra("lat_to", currentCustom.getLat());
                                naviIntent.putExtra("lon_to", currentCustom.getLng());
                                startActivity(naviIntent);
                            }else{
                                Toast.makeText(getActivity(), "Установите навигатор", Toast.LENGTH_SHORT).show();;
                            }
                        }
                    }
                });
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);


                // The peek height is set from the pickup block's measured height plus 40. For
                // example, a block of 120 px gives a peek of 160. The listener removes itself
                // after the first layout pass, and each successful load adds a new one.
                fromBlock.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                Log.e(StaticValues.logTag, "height: "+fromBlock.getHeight());
                                behavior.setPeekHeight(fromBlock.getHeight()+40);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    fromBlock.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    fromBlock.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        });

            }else if(response.isSuccessful() && (response.body() == null)) {
                // A successful empty reply means the order is gone. The saved id is cleared, the
                // cancelled status is shown with the close-and-refresh button, and the pickup text
                // gets a strike-through.
                StringSaver.setVal(mContext, "customId", "");
                statusText.setText(mContext.getResources().getString(R.string.canceledByUser));
                closeBtn2.setVisibility(View.VISIBLE);
                closeBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                // The strike-through flag is OR-ed into the existing paint flags, so the other
                // flags are kept.
                fromPointBsh.setPaintFlags(fromPointBsh.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onFailure(@NonNull Call<NCustom> call, @NonNull Throwable t) {
            // Retry once while an accepted order is still stored
            if(customLoadNumber == 1 && !StringSaver.getVal(mContext, "customId").equals("")){
                api.getAcceptedCustom(StringSaver.getVal(mContext, StaticValues.token),
                        StringSaver.getVal(mContext, "customId")).enqueue(customCallback);
            }
            // For example, the first failure at 1 retries and moves to 2, and a second failure at
            // 2 does not retry and moves to 3. Only the next order-list response sets the count
            // back to 1.
            customLoadNumber++;
        }
    };
    Callback<Boolean> arrivedResult = new Callback<Boolean>(){
        @Override
        public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
            Log.e(StaticValues.logTag, "arrivedResult: " + response.code()+" "+String.valueOf(response.body()));
            // The result is acted on only while a context is available. Otherwise the loader keeps
            // showing. An error status brings the arrived button back with the error toast.
            if(response.isSuccessful() && (mContext != null)) {
                arrivedLoadBsh.setVisibility(View.GONE);
                StringSaver.setVal(mContext,"arrived", "true");
                // On success the done button appears after a delay of 1000 ms, and the saved
                // "true" makes later loads show done instead of arrived.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        doneBsh.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }else if(mContext != null) {
                arrivedBsh.setVisibility(View.VISIBLE);
                arrivedLoadBsh.setVisibility(View.GONE);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
            // A network failure hides the loader and shows the done button, without saving the
            // arrived flag.
            doneBsh.setVisibility(View.VISIBLE);
            arrivedLoadBsh.setVisibility(View.GONE);
        }
    };

    @Override
    public void onRefresh() {
        // Both swipe layouts land here, so a pull on either one refreshes the same order request.
        updateCustomsList();
    }

    /**
     * Puts the screen back in list mode, clears the arrived flag and asks for the orders of the
     * stored city. A non-numeric city id makes parseInt throw, and the catch then only stops both
     * refresh spinners. After an earlier list failure it also reloads the map page for the stored
     * city and language.
     */
    public void updateCustomsList(){
        try {
            isOpenInfo = false;
            bottomSheet.setVisibility(View.GONE);
            waitingBsh.setVisibility(View.GONE);
            loaderTb.setVisibility(View.GONE);

            location.setVisibility(View.GONE);
            client.setVisibility(View.GONE);
            navigator.setVisibility(View.GONE);
            gis_navigator.setVisibility(View.GONE);

            swipeLayout.setVisibility(View.VISIBLE);
            StringSaver.setVal(mContext, "arrived", "");
            // No request is sent without a context or a stored city. For example, city "4" leads
            // to getCustoms(token, 3, paymentId, 4).
            if(mContext != null && !StringSaver.getVal(mContext, StaticValues.cityFromId).equals("")) {
                int cityId = Integer.parseInt(StringSaver.getVal(mContext, StaticValues.cityFromId));
                String paymentId = StringSaver.getVal(mContext, StaticValues.paymentId);
                Log.e(StaticValues.logTag, "getCustomsV2 payId:" + paymentId + " cityId: " + cityId + " Lng:" + StaticValues.current_lng);
                api.getCustoms(StringSaver.getVal(mContext, StaticValues.token), 3,
                        paymentId, cityId).enqueue(customsResultCallback);
            }
            if(errorBrowser){
                mapView.loadUrl("http://maps-host.example/dmap?cityId="+ loadedCityId+"&lang="+currentLang);
                errorBrowser = false;
            }
        }catch(Exception err){
            Log.e(StaticValues.logTag, "updateCustomsList err: " + err.getLocalizedMessage());
            swipeLayout.setRefreshing(false);
            tariffLayout.setRefreshing(false);
        }
    }

    /**
     * Only one branch of the reply is acted on, in this order: deprecated, then error, then
     * disabled, then the order list. The deprecated and error branches only log. Every response
     * stops both spinners and resets the retry counter.
     */
    Callback<CustomsResult> customsResultCallback = new Callback<CustomsResult>() {
        @Override
        public void onResponse(@NonNull Call<CustomsResult> call, @NonNull Response<CustomsResult> response) {
            Log.e(StaticValues.logTag, "getCustoms code: " + response.code() + " body: " + String.valueOf(response.body()));
            swipeLayout.setRefreshing(false);
            tariffLayout.setRefreshing(false);
            customLoadNumber = 1;
            if (response.isSuccessful()) {
                CustomsResult customsResult = response.body();
                Log.e(StaticValues.logTag, "disabled: " + customsResult.getDisabled());
                if (customsResult.getDeprecated()) {
                    Log.e(StaticValues.logTag, "deprecated: " + customsResult.getDeprecated());
                }else if(customsResult.getError() != null){
                    Log.e(StaticValues.logTag, "error: "+customsResult.getError());
                }else if (customsResult.getDisabled()) {
                    tPattern.setVisibility(View.VISIBLE);
                    tariffLayout.setVisibility(View.VISIBLE);
                    balanceBlock.setVisibility(View.VISIBLE);
                    swipeLayout.setVisibility(View.GONE);
                    List<String> blacklist = customsResult.getBlacklist();
                    Log.e(StaticValues.logTag, "blacklist: " + blacklist);
                    String result = "";
                    for (String s : blacklist) {
                        result += s + ",";
                    }
                    StringSaver.setVal(mContext, StaticValues.blacklist, result);
                    if (customsResult.getTariffs() != null) {
                        tariffsView.setVisibility(View.VISIBLE);
                        tariffsList.clear();
                        tariffsList.addAll(customsResult.getTariffs());
                        tariffsAdapter.notifyDataSetChanged();

                        Log.e(StaticValues.logTag, "Balance: " + customsResult.getBalance());
                        balanceValue.setVisibility(View.VISIBLE);
                        if (mContext != null) {
                            balanceValue.setText(customsResult.getBalance() + getResources().getString(R.string.unit_kz));
                            balanceTextSt.setText(customsResult.getBalance() + getResources().getString(R.string.unit_kz));
                        }
                    }
                    if (getContext() != null) {
                        // Time left is shown as zero minutes while orders are disabled.
                        timeTextSt.setText("0 " + getResources().getString(R.string.min));
                    }
                }else if (customsResult.getCustoms() != null) {
                    swipeLayout.setVisibility(View.VISIBLE);
                    tariffLayout.setVisibility(View.GONE);
                    // An empty order list shows the empty placeholder. A non-empty list replaces
                    // the adapter's data in place.
                    if (response.body().getCustoms().size() > 0) {
                        emptyPattern.setVisibility(View.GONE);
                        customsView.setVisibility(View.VISIBLE);
                        customsList.clear();
                        customsList.addAll(response.body().getCustoms());
                        customsAdapter.notifyDataSetChanged();
                    } else {
                        customsView.setVisibility(View.GONE);
                        emptyPattern.setVisibility(View.VISIBLE);
                    }

                    try {
                        // Saves the returned payment id so the next getCustoms request sends it.
                        if (mContext != null && customsResult.getPaymentId() != null) {
                            StringSaver.setVal(mContext, StaticValues.paymentId, customsResult.getPaymentId());
                        }
                        // The expiration is expected as hours and minutes joined by a dash. For
                        // example, "5-30" shows "5 " + hour + " 30 " + min. Any text without a
                        // dash throws, and the catch only logs it.
                        String timeText = customsResult.getExpiration();
                        String[] timeArray = timeText.split("-");
                        timeTextSt.setText(timeArray[0] + " " + getResources().getString(R.string.hour) + " " + timeArray[1] + " " + getResources().getString(R.string.min));
                    }catch (Exception err){
                        Log.e(StaticValues.logTag, "Error on set expiration text: "+err.getLocalizedMessage());
                    }
                }
            } else {
                swipeLayout.setRefreshing(false);
                tariffLayout.setRefreshing(false);
                Log.e(StaticValues.logTag, "error code: " + response.code());
                if(mContext != null) {
                    Toast.makeText(mContext, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<CustomsResult> call, @NonNull Throwable t) {
            swipeLayout.setRefreshing(false);
            tariffLayout.setRefreshing(false);
            // Marks the failure so the next updateCustomsList call reloads the map page too.
            errorBrowser = true;
            if(mContext != null) {
                Toast.makeText(mContext, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            Log.e(StaticValues.logTag, "failure on update list: " + t.getLocalizedMessage());
        }
    };

    /**
     * Plays a sound from this app's resources, addressed by an android.resource URI built from the
     * package name and a fixed numeric resource id.
     */
    private void playAudio() {
        String packageName = getActivity().getPackageName();
        Uri ringURI = Uri.parse("android.resource://"+ packageName + "/2131689472");
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringURI);
        ringtone.play();
    }

    private void whatsAppCall(String number){
        try {
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", number + "@s.whatsapp.net");
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent sendIntent = new Intent("android.intent.action.MAIN");
                sendIntent.setComponent(new ComponentName("com.whatsapp.w4b", "com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", number + "@s.whatsapp.net");
                startActivity(sendIntent);
            }catch (ActivityNotFoundException err){
                Toast.makeText(mContext, getResources().getString(R.string.whatsapp_not_installed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
