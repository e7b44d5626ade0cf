/*
 * Runs a single screen where a user composes a ride order, sends it to the server and follows it
 * through driver offers, acceptance, cancellation and rating. A map page runs in a WebView and is
 * driven by JavaScript calls. The order form sits in a bottom sheet. The active order is marked by
 * the "customId" value kept in StringSaver: creating an order stores it, and every resume and
 * "updateCustom" broadcast re-fetches the order while it is non-empty. Retrofit callbacks chain
 * the flow: customResult leads to customInfoResult, which can lead to offerResult, whose offer
 * card then sends accept or reject requests. Most terminal outcomes clear "customId" and replace
 * this fragment with a fresh instance in R.id.content.
 */
package kz.tormebex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import kz.tormebex.adapters.LinksAdapter;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.InitialData;
import kz.tormebex.models.LinkModel;
import kz.tormebex.models.NCustom;
import kz.tormebex.models.Offer;
import kz.tormebex.models.RatingModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * View references and order state live in fields. Each Retrofit callback is a single field object,
 * not one built per request, so every request of a given kind reports into the same handler and
 * updates the same views of this instance.
 */
public class NewCustomFragment extends Fragment {
    private RelativeLayout pointsInfo, priceLine;
    private View dottedLine;

    private LinearLayout customFormBsh;
    private EditText fromPointBsh, toPointBsh, priceBsh, commentBsh, doorBsh;
    private ImageView rotationIconBsh, plusBsh, minusBsh, unitImg;
    private TextView lastPriceBsh;
    private LinearLayout lastPriceLine, commentLine;

    /**
     * Starts empty and is replaced in onCreateView by StaticValues.getLinksList(). After that,
     * dataCallback clears and refills this same list object and notifies the adapter, instead of
     * assigning a new list.
     */
    private List<LinkModel> linksList = new ArrayList<>();
    private RecyclerView linksView;
    private LinksAdapter linksAdapter;

    private RelativeLayout _status, status_info;
    private LinearLayout statusBg, waitStatus;
    private TextView rideStatus, carNameStatus, carNumberStatus, timerTxt;
    private TextView status_from, status_to, status_comment, status_price;
    private ImageView callStatus, writeStatus;

    private Button callTaxiBsh, changePriceBsh, acceptOff, doneBsh, cancelBtn;
    private RelativeLayout backBtn, nextBtn;
    private LinearLayout cancelBsh, offerBg;
    private TextView drvNameOff, gosNumberOff, priceOff, rejectOff;
    private ProgressBar loaderTb, pBar, changeLoad;
    private LinearLayout estimateBg, estimateModal, likeEst, dislikeEst;
    private EditText commentEst;
    private Button sendEst;

    private RelativeLayout estimateView, est_back;
    private TextView est_driver_name;
    private RatingBar est_rate;
    private EditText est_comment;
    private Button est_exit;

    private WebView mapView;

    private boolean startedTime = false;
    /**
     * minVal is the lowest price the plus and minus buttons will produce. It stays 0 until
     * dataCallback copies the server's minimum price into it. defaultVal is not written in this
     * class.
     */
    private int minVal, defaultVal;
    private final Handler handler = new Handler();
    /**
     * Cancelled in onDestroy. A cancelled java.util.Timer cannot take new tasks, so a new fragment
     * instance is needed to time again.
     */
    private Timer timer = new Timer();

    private taxiAPI taxiAPI;
    /**
     * Replaced by a new Handler on each accepted-offer response. removeCallbacksAndMessages(null)
     * on it drops a pending route request when the order is cancelled or a new pending offer is
     * shown.
     */
    private Handler pointsHandler = new Handler();

    /**
     * These defaults are overwritten from stored values in onCreateView. loadedCityId then records
     * which city the map page was last loaded for, and onResume compares it with the stored city.
     */
    private String loadedCityId = "4", currentLang = "kk", currentUserId = "";
    /**
     * customIsAccepted becomes true once an accepted offer has been rendered in offerResult.
     */
    private boolean customIsLoaded = false, customIsAccepted = false;
    /**
     * currentCustom holds the last order body from the server. currentCustomId comes from storage
     * or the creation reply and is passed to the page's getCustomPoints. currentDriverId comes
     * from the latest offer and is sent with a rating.
     */
    private NCustom currentCustom;
    private String currentCustomId, currentDriverId;

    private RelativeLayout toolbar;
    private ImageView menuTb, logoTb, settingsTb, shareTb;
    private TextView titleTb, statusInfoText;

    /**
     * Set in onAttach and nulled in onDetach. Callbacks that use it for StringSaver or Toast after
     * the fragment has detached receive null.
     */
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the application context rather than the activity, so this field does not hold on
        // to the activity itself.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * Kept as a field so onPause can unregister exactly the instance that onResume registered. A
     * new one is built on every resume.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds and registers a receiver for the local "updateCustom" broadcast, and
        // onPause unregisters it. It reloads the order only while a stored "customId" exists; an
        // empty id means there is no active order.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("updateCustom")) {
                    if (!StringSaver.getVal(context, "customId").equals("")) {
                        Log.e(StaticValues.logTag, "getting driver by customId: " + StringSaver.getVal(context, "customId"));
                        // A reload goes through customInfoResult, the same path as the first load.
                        // That path re-renders the form and fetches an offer when the order has
                        // any.
                        taxiAPI.getNewCustom(StringSaver.getVal(context, StaticValues.token), StringSaver.getVal(context, "customId")).enqueue(customInfoResult);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("updateCustom");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, intentFilter);

        Log.e(StaticValues.logTag, "_offer onResume");
        // A non-empty stored id means an order is already in progress. The form is refilled from
        // the server instead of starting blank.
        if (!StringSaver.getVal(mContext, "customId").equals("")) {
            currentCustomId = StringSaver.getVal(getActivity(), "customId");
            // taxiAPI is normally assigned in onCreateView. It is fetched here only if it is still
            // null at this point.
            if (taxiAPI == null)
                taxiAPI = AppController.getApi();
            taxiAPI.getNewCustom(StringSaver.getVal(mContext, StaticValues.token), StringSaver.getVal(mContext, "customId")).enqueue(customInfoResult);
        }
        // The map is reloaded only when the stored departure city differs from the one last
        // loaded. Right after onCreateView both values are equal (for example "4" and "4"), so the
        // first resume does not load the page twice.
        if (!loadedCityId.equals(StringSaver.getVal(getActivity(), StaticValues.cityFromId))) {
            loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
            mapView.loadUrl(StaticValues.httpURL + "startmap/" + loadedCityId + "?lang=" + currentLang);
        }
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no "updateCustom" broadcast reaches this receiver
        // while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the Timer thread when the fragment is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    private LinearLayout tbCity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_custom, container, false);

        WebSettings webSettings;

        mapView = view.findViewById(R.id.mapView);
        webSettings = mapView.getSettings();
        // JavaScript must be enabled for the setMyPoint and getCustomPoints calls this fragment
        // makes into the page. DOM storage is enabled for the page itself.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mapView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        currentUserId = StringSaver.getVal(getActivity(), StaticValues.userId);
        currentLang = StringSaver.getVal(getActivity(), StaticValues.lang);
        // The URL is built from httpURL, "startmap/", the city id and the language. With city "4"
        // and language "kk" it ends in "startmap/4?lang=kk".
        mapView.loadUrl(StaticValues.httpURL + "startmap/" + loadedCityId + "?lang=" + currentLang);
        // Программная отрисовка web view
        mapView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(StaticValues.logTag, "Загружено: " + url);
                // StartActivity.WebViewIsOpen is set on every finished page. The delayed
                // getCustomPoints call in offerResult checks it, so the route is requested only
                // after some page has loaded.
                StartActivity.WebViewIsOpen = true;
                // evaluateJavascript exists from KitKat. Older versions run the same call as a
                // "javascript:" URL. The user's position comes from StaticValues when the page
                // finishes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    mapView.evaluateJavascript("setMyPoint(" + StaticValues.current_lat + ", " + StaticValues.current_lng + ")", null);
                else {
                    mapView.loadUrl("javascript: setMyPoint(" + StaticValues.current_lat + ", " + StaticValues.current_lng + ")");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(StaticValues.logTag, "WebView onReceivedError: " + error.toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.e(StaticValues.logTag, "WebView onReceivedHttpError: " + errorResponse.toString());
            }

            // Returning true cancels every navigation the page itself starts, such as a link tap,
            // so the WebView stays on the map page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // These views belong to the activity's shared toolbar. This fragment shows the menu, logo
        // and share icons and hides the title, settings icon and loader each time its view is
        // built.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        menuTb = getActivity().findViewById(R.id.menuTb);
        menuTb.setVisibility(View.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setVisibility(View.GONE);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.VISIBLE);
        settingsTb = getActivity().findViewById(R.id.settingsTb);
        settingsTb.setVisibility(View.GONE);
        shareTb = getActivity().findViewById(R.id.shareTb);
        shareTb.setVisibility(View.VISIBLE);
        loaderTb = getActivity().findViewById(R.id.loaderTb);
        loaderTb.setVisibility(View.GONE);

        final View activityRootView = view;

        // Runs on every layout pass of the fragment's view and infers keyboard visibility from the
        // window's visible frame.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);

                // The hidden height is the root height minus the visible bottom. With a root of
                // 2000 px and a visible bottom of 1200, the difference is 800, which exceeds 0.15
                // × 2000 = 300, so the keyboard counts as open.
                int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                Log.e(StaticValues.logTag, "keypadHeight = " + heightDiff);

                // more than 15% of the screen height is taken as an open keyboard
                if (heightDiff > 0.15 * activityRootView.getRootView().getHeight()) {
                    // The flag makes onKeyboardVisibilityChanged fire only on a change between
                    // open and closed, not on every layout pass.
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                        onKeyboardVisibilityChanged(true);
                    }
                } else {
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                        onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });

        //bottom sheet
        customFormBsh = view.findViewById(R.id.bottom_sheet);
        rotationIconBsh = view.findViewById(R.id.rotationIconBsh);
        // The sheet always starts expanded when the view is built.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(customFormBsh);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Log.e(StaticValues.logTag, "val val : " + newState);
                // Dragging turns the arrow to 180 degrees and collapsing turns it back to 0.
                // Reaching the expanded state is not handled here; the tap handler below sets the
                // 180-degree rotation itself.
                if (BottomSheetBehavior.STATE_DRAGGING == newState) {
                    rotationIconBsh.animate().rotation(180).start();

                } else if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    rotationIconBsh.animate().rotation(0).start();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        rotationIconBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles the sheet. Any state other than expanded, including while
                // dragging, counts as closed and expands it.
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    rotationIconBsh.animate().rotation(180).start();
                }

            }
        });
        pointsInfo = view.findViewById(R.id.pointsInfo);
        dottedLine = view.findViewById(R.id.dotted_line);
        // getHeightOfView measures without constraints, so this logs the wrap-content height
        // rather than the height after layout.
        Log.e(StaticValues.logTag, "Layout height: " + getHeightOfView(pointsInfo));
        fromPointBsh = view.findViewById(R.id.fromPointBsh);
        fromPointBsh.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Set layout parms.
                Log.e(StaticValues.logTag, "Layout height(Edittext): " + getHeightOfView(pointsInfo));
                // The dotted line tracks the origin field's pixel height. A field 120 px tall
                // gives 126 px. Any field 80 px or shorter gives a fixed 52 px.
                dottedLine.getLayoutParams().height = (fromPointBsh.getHeight() > 80) ? fromPointBsh.getHeight() + 6 : 52;
                // Changing the layout params alone is not applied until a new layout is requested.
                dottedLine.requestLayout();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        doorBsh = view.findViewById(R.id.doorBsh);
        toPointBsh = view.findViewById(R.id.toPointBsh);
        commentBsh = view.findViewById(R.id.commentBsh);
        priceBsh = view.findViewById(R.id.priceBsh);
        plusBsh = view.findViewById(R.id.plusBsh);
        minusBsh = view.findViewById(R.id.minusBsh);
        lastPriceLine = view.findViewById(R.id.lastPriceLine);
        unitImg = view.findViewById(R.id.unit_img);
        lastPriceBsh = view.findViewById(R.id.lastPriceBsh);
        priceLine = view.findViewById(R.id.priceLine);
        commentLine = view.findViewById(R.id.commentLine);
        // Hides the route block when the comment field gains focus while the keyboard is already
        // open. onKeyboardVisibilityChanged covers the case where the keyboard opens after the
        // focus change.
        commentBsh.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (isKeyboardShowing) {
                        pointsInfo.setVisibility(View.GONE);
                        dottedLine.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Same rule as the comment field: focusing the price while the keyboard is up frees space
        // by hiding the route block.
        priceBsh.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (isKeyboardShowing) {
                        pointsInfo.setVisibility(View.GONE);
                        dottedLine.setVisibility(View.GONE);
                    }
                }
            }
        });

        //links
        linksList = StaticValues.getLinksList();
        linksView = view.findViewById(R.id.linksView);
        // The third argument, reverseLayout true, lays the horizontal list out from the end.
        LinearLayoutManager rLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
        linksView.setLayoutManager(rLayoutManager);
        linksAdapter = new LinksAdapter(getActivity(), linksList);
        linksView.setAdapter(linksAdapter);

        //statusInfo
        _status = view.findViewById(R.id._status);
        statusBg = view.findViewById(R.id.statusBg);
        rideStatus = view.findViewById(R.id.rideStatus);
        carNameStatus = view.findViewById(R.id.carNameStatus);
        carNumberStatus = view.findViewById(R.id.carNumberStatus);
        callStatus = view.findViewById(R.id.callStatus);
        writeStatus = view.findViewById(R.id.writeStatus);
        timerTxt = view.findViewById(R.id.timer);
        waitStatus = view.findViewById(R.id.waitStatus);
        callTaxiBsh = view.findViewById(R.id.callTaxiBsh);
        changePriceBsh = view.findViewById(R.id.changePriceBsh);
        changeLoad = view.findViewById(R.id.changeLoad);
        cancelBsh = view.findViewById(R.id.cancelBsh);
        pBar = view.findViewById(R.id.pBar);

        // Lowers the price by 10 for city "24" and by 50 otherwise, then raises the result to
        // minVal if it fell below. With price 280, minVal 250 and city "4", 280 − 50 = 230 becomes
        // 250. Text that does not parse as an integer throws, and the catch leaves the field
        // unchanged.
        minusBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = Integer.parseInt(priceBsh.getText().toString());
                    Log.e(StaticValues.logTag, "load city: " + loadedCityId);
                    if (loadedCityId.equals("24"))
                        val -= 10;
                    else
                        val -= 50;
                    if (val < minVal) val = minVal;
                    priceBsh.setText(val + "");
                    // With an active order and a known sent price, the field cannot go below that
                    // price. With last price 300, a result of 300 or less is reset to 300 and the
                    // change button is hidden again.
                    if (!StringSaver.getVal(getActivity(), "customId").equals("") && !lastPriceBsh.getText().toString().equals("")) {
                        if (Integer.parseInt(lastPriceBsh.getText().toString()) >= val) {
                            priceBsh.setText(Integer.parseInt(lastPriceBsh.getText().toString()) + "");
                            changePriceBsh.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // Uses the same step and floor as minus. With an active order whose sent price is known,
        // any raise shows the button that sends the new price.
        plusBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int val = Integer.parseInt(priceBsh.getText().toString());
                    Log.e(StaticValues.logTag, "load city: +" + loadedCityId);
                    if (loadedCityId.equals("24"))
                        val += 10;
                    else
                        val += 50;
                    if (val < minVal) val = minVal;
                    priceBsh.setText(val + "");
                    if (!StringSaver.getVal(getActivity(), "customId").equals("") && !lastPriceBsh.getText().toString().equals("")) {
                        // Visibility is all that changes here. The new price is sent only when
                        // changePriceBsh is tapped.
                        changePriceBsh.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Cities "5" and "24" use a quantity hint for the comment. isValidCustom requires a
        // comment for the same two cities.
        if (loadedCityId.equals("5") || loadedCityId.equals("24"))
            commentBsh.setHint(R.string.quantity_comment);

        callTaxiBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCustom();
            }
        });
        cancelBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelMessage();
            }
        });
        // Each time the view is built, the mode is stored as "user" and any stored destination
        // city and its name are cleared.
        StringSaver.setVal(getActivity(), StaticValues.mode, "user");
        StringSaver.setVal(getActivity(), StaticValues.cityToId, "");
        StringSaver.setVal(getActivity(), StaticValues.toCityName, "");
        taxiAPI = AppController.getApi();

        // Sends the current price text with the stored order id. changedPriceResult hides the
        // loader and, on a true reply, copies the price into lastPriceBsh.
        changePriceBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(StaticValues.logTag, "customId: " + StringSaver.getVal(getActivity(), "customId") + " price: " + priceBsh.getText().toString());
                changeLoad.setVisibility(View.VISIBLE);
                changePriceBsh.setVisibility(View.GONE);
                CustomPostModel customPostModel = new CustomPostModel(StringSaver.getVal(getActivity(), "customId"), priceBsh.getText().toString());
                taxiAPI.changePrice(StringSaver.getVal(getActivity(), StaticValues.token), customPostModel).enqueue(changedPriceResult);
            }
        });

        // Loads the city's initial data. dataCallback fills the links, the minimum and default
        // prices and the company id that createCustom sends.
        taxiAPI.getInitialData(StringSaver.getVal(getActivity(), StaticValues.token), StringSaver.getVal(getActivity(), StaticValues.cityFromId)).enqueue(dataCallback);
        offerBg = view.findViewById(R.id.offerBg);
        drvNameOff = view.findViewById(R.id.drvNameOff);
        gosNumberOff = view.findViewById(R.id.gosNumberOff);
        priceOff = view.findViewById(R.id.newPrice);
        rejectOff = view.findViewById(R.id.rejectOff);
        acceptOff = view.findViewById(R.id.acceptOff);
        // Tapping the dimmed background around the offer card rejects the current offer, just like
        // the reject button.
        offerBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offerBg.setVisibility(View.GONE);
                customFormBsh.setVisibility(View.VISIBLE);
                taxiAPI.rejectOffer(StringSaver.getVal(getActivity(), StaticValues.token), new Offer(currentOfferId)).enqueue(rejectResult);
            }
        });
        // Sends the offer shown last (currentOfferId). acceptResult then re-fetches the order so
        // the accepted state is rendered.
        acceptOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customFormBsh.setVisibility(View.VISIBLE);
                acceptOff.setVisibility(View.GONE);
                taxiAPI.acceptOffer(StringSaver.getVal(getActivity(), StaticValues.token), new Offer(currentOfferId)).enqueue(acceptResult);
            }
        });
        // rejectResult re-fetches the order after a successful reject, which can bring up the next
        // offer.
        rejectOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customFormBsh.setVisibility(View.VISIBLE);
                rejectOff.setVisibility(View.GONE);
                taxiAPI.rejectOffer(StringSaver.getVal(getActivity(), StaticValues.token), new Offer(currentOfferId)).enqueue(rejectResult);
            }
        });

        doneBsh = view.findViewById(R.id.doneBsh);
        // The finish button only opens the rating panel. The order id stays stored until a rating
        // choice is made.
        doneBsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estimateBg.setVisibility(View.VISIBLE);
                customFormBsh.setVisibility(View.GONE);
            }
        });

        //estimate modal
        estimateBg = view.findViewById(R.id.estimateBg);
        estimateModal = view.findViewById(R.id.estimateModal);
        likeEst = view.findViewById(R.id.likeEst);
        dislikeEst = view.findViewById(R.id.dislikeEst);
        commentEst = view.findViewById(R.id.commentEst);
        sendEst = view.findViewById(R.id.sendEst);
        // "Like" sends no rating. It clears the stored order and starts over with a fresh
        // fragment.
        likeEst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringSaver.setVal(getActivity(), "customId", "");
                NewCustomFragment mFragment = new NewCustomFragment();
                getActivity().getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.content, mFragment)
                        .commitAllowingStateLoss();
            }
        });

        // "Dislike" reveals the comment box and send button in place of the two choices.
        dislikeEst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeEst.setVisibility(View.GONE);
                dislikeEst.setVisibility(View.GONE);
                commentEst.setVisibility(View.VISIBLE);
                sendEst.setVisibility(View.VISIBLE);
            }
        });
        // The rating is sent with value 0, the typed comment, the stored order id and the last
        // offer's driver id. estimateResult resets the screen whatever the reply.
        sendEst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loaderTb.setVisibility(View.VISIBLE);
                sendEst.setVisibility(View.GONE);
                RatingModel ratingModel = new RatingModel(0, commentEst.getText().toString(), StringSaver.getVal(getActivity(), "customId"), currentDriverId);
                taxiAPI.estimate(StringSaver.getVal(getActivity(), StaticValues.token), ratingModel).enqueue(estimateResult);
            }
        });

        return view;
    }

    /**
     * Written only by the global-layout listener in onCreateView. The focus listeners read it.
     */
    boolean isKeyboardShowing = false;

    /**
     * Hides the route block when the keyboard opens while the comment or price field has focus. In
     * every other case, including the keyboard closing, the block is shown again.
     */
    void onKeyboardVisibilityChanged(boolean opened) {
        if (opened && commentBsh.hasFocus()) {
            pointsInfo.setVisibility(View.GONE);
            dottedLine.setVisibility(View.GONE);
        } else if (opened && priceBsh.hasFocus()) {
            pointsInfo.setVisibility(View.GONE);
            dottedLine.setVisibility(View.GONE);
        } else {
            pointsInfo.setVisibility(View.VISIBLE);
            dottedLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs for both axes, so the result is the height the view
     * wants, not its current on-screen height.
     */
    private int getHeightOfView(View view) {
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    /**
     * Checks run in this order: origin, destination, price, minimum price, then the comment for
     * certain cities. The first failure shows a dialog, focuses the field and returns false, so
     * only one problem is reported at a time.
     */
    private boolean isValidCustom() {
        int minPrice;
        getWidth();
        if (fromPointBsh.getText().toString().equals("")) {
            showMessage(getString(R.string.incomplete_values), getString(R.string.enter_from_point));
            fromPointBsh.requestFocus();
            return false;
        }
        if (toPointBsh.getText().toString().equals("")) {
            showMessage(getString(R.string.incomplete_values), getString(R.string.enter_to_point));
            toPointBsh.requestFocus();
            return false;
        }
        if (priceBsh.getText().toString().equals("")) {
            showMessage(getString(R.string.incomplete_values), getString(R.string.enter_price));
            priceBsh.requestFocus();
            return false;
        } else {
            String price = priceBsh.getText().toString();
            // The minimum comes from the stored minValue, or 100 when nothing is stored yet. With
            // a stored "200" and a price of "150", the check fails.
            minPrice = (StringSaver.getVal(getActivity(), StaticValues.minValue).equals("")) ? 100 : Integer.parseInt(StringSaver.getVal(getActivity(), StaticValues.minValue));
            if (Integer.parseInt(price) < minPrice) {
                // минимальная цена
                if (StringSaver.getVal(getActivity(), StaticValues.cityFromId).equals("24"))
                    showMessage(getString(R.string.minimal_price), getString(R.string.minimal_price_text) + " " + minVal + getString(R.string.unit_ru));
                else
                    showMessage(getString(R.string.minimal_price), getString(R.string.minimal_price_text) + " " + minVal + getString(R.string.unit_kz));
                priceBsh.requestFocus();
                return false;
            }
        }
        String comment = commentBsh.getText().toString();
        String cityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        // In cities "5" and "24" an empty comment blocks the order, matching the quantity hint set
        // in onCreateView.
        if ((cityId.equals("5") && comment.equals("")) || (cityId.equals("24") && comment.equals(""))) {
            showMessage(getString(R.string.incomplete_values), getString(R.string.enter_quantity_people));
            commentBsh.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Runs only after validation passes. It hides the links and call button, shows the toolbar
     * loader and enqueues the creation request. customResult either stores the new id or restores
     * the button.
     */
    public void createCustom() {
        if (isValidCustom()) {
            linksView.animate().translationY(-60).alpha(0);
            callTaxiBsh.setVisibility(View.GONE);
            loaderTb.setVisibility(View.VISIBLE);
            String cityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
            // An empty door field is sent as null rather than 0. "3" becomes 3.
            Integer doorNum = (!doorBsh.getText().toString().equals("")) ? Integer.valueOf(Integer.parseInt(doorBsh.getText().toString())) : null;
            String fromStreet = fromPointBsh.getText().toString();
            String toStreet = toPointBsh.getText().toString();
            String price = priceBsh.getText().toString();
            // An empty comment is sent as null.
            String comment = (!commentBsh.getText().toString().equals("")) ? commentBsh.getText().toString() : null;
            // companyId is the value dataCallback stored from the initial data, or 0 when nothing
            // has been stored yet.
            String storedCompanyId = StringSaver.getVal(getActivity(), StaticValues.companyId);
            // Falls back to 0 when the initial data has not stored a company id yet.
            int companyId = storedCompanyId.equals("") ? 0 : Integer.parseInt(storedCompanyId);

            // The stored departure city id is passed in both city positions of the order.
            NCustom customModel = new NCustom("",
                    Integer.parseInt(cityId),
                    fromStreet,
                    doorNum,
                    Integer.parseInt(cityId),
                    toStreet,
                    Integer.parseInt(price),
                    comment,
                    companyId);
            if (taxiAPI != null) {
                taxiAPI.createNewCustom(StringSaver.getVal(getActivity(), StaticValues.token), customModel).enqueue(customResult);
                // The keyboard is hidden only after the request has been enqueued.
                StartActivity.hideKeyboardFrom(getActivity(), getView());
            } else {
                // Without an API client, the call button comes back so the user can retry.
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                callTaxiBsh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set when a pending offer is shown in offerResult. The accept and reject requests send it,
     * and acceptResult stores it as "offerId".
     */
    private String currentOfferId = "";

    /**
     * On a successful non-empty body it stores "end" under ActionId. Failures are ignored.
     */
    Callback<String> actionResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (response.isSuccessful() && response.body() != null && !response.body().equals("")) {
                Log.e(StaticValues.logTag, "result act Id " + response.body());
                StringSaver.setVal(getActivity(), StaticValues.ActionId, "end");
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {

        }
    };

    /**
     * Rebuilds the links from the server: the intercity and truck entries always, and the places
     * entry only when the city has geobase. It then stores the minimum and default prices and the
     * company id.
     */
    Callback<InitialData> dataCallback = new Callback<InitialData>() {
        @Override
        public void onResponse(Call<InitialData> call, Response<InitialData> response) {
            Log.e(StaticValues.logTag, "initial data result: " + response.code() + " res: " + response.body());
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    List<LinkModel> newList = new ArrayList<>();
                    newList.add(new LinkModel("\u049a\u0430\u043b\u0430\u0493\u0430", "Межгород", "Intercity", R.drawable.intercity_w, response.body().getIntercity()));
                    newList.add(new LinkModel("Жүк", "Груз", "Truck", R.drawable.truck_w, response.body().getTruck()));
                    if (response.body().isGeobase())
                        newList.add(new LinkModel("Мекеме", "Места", "Places", R.drawable.geo_w, 0));
                    Log.e(StaticValues.logTag,
                            "CompanyId: " + response.body().getCompanyId() +
                                    " DeprecatedVersion: " + response.body().isDeprecatedVersion() +
                                    " AccountBlocked: " + response.body().isAccountBlocked());
                    linksList.clear();
                    linksList.addAll(newList);
                    linksAdapter.notifyDataSetChanged();

                    // minVal feeds the plus and minus floor. The stored minValue feeds
                    // isValidCustom. The price field is reset to the server's default price.
                    minVal = response.body().getMinPrice();
                    StringSaver.setVal(mContext, StaticValues.minValue, response.body().getMinPrice() + "");
                    StringSaver.setVal(mContext, StaticValues.defaultValue, response.body().getDefaultPrice() + "");
                    priceBsh.setText(response.body().getDefaultPrice() + "");
                    StringSaver.setVal(mContext, StaticValues.companyId, response.body().getCompanyId() + "");
                }
            }
        }

        @Override
        public void onFailure(Call<InitialData> call, Throwable t) {

        }
    };

    /**
     * On success it stores the body as the user id and loads the citymap page with that id, the
     * loaded city and the language as query parameters.
     */
    Callback<String> saveUserId = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, "save User Id Call Back code: " + response.code() + " body: " + response.body());
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    StringSaver.setVal(getActivity(), StaticValues.userId, response.body());
                    String userId = response.body();
                    mapView.loadUrl(StaticValues.httpURL + "citymap?userId=" + userId + "&cityId=" + loadedCityId + "&lang=" + currentLang);
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {

        }
    };

    /**
     * Every outcome of the cancel request, success or not, replaces this fragment with a fresh
     * one. A failure also shows an error toast. The stored order id was already cleared in
     * cancelMessage.
     */
    Callback<Boolean> cancelResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "cancelResult: " + response.code() + " " + response.body() + "");
            loaderTb.setVisibility(View.GONE);
            NewCustomFragment mFragment = new NewCustomFragment();
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.content, mFragment)
                        .commitAllowingStateLoss();
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Log.e(StaticValues.logTag, "cancelResult onFailure: " + t.getMessage());
            loaderTb.setVisibility(View.GONE);
            if (getActivity() != null) {
                NewCustomFragment mFragment = new NewCustomFragment();
                getActivity().getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.content, mFragment)
                        .commitAllowingStateLoss();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Renders a server order into the form. It locks the route fields, switches from the call
     * button to the waiting and cancel views, and copies the price into both the field and
     * lastPriceBsh so plus and minus compare against it. When the order has offers, it goes on to
     * offerResult.
     */
    Callback<NCustom> customInfoResult = new Callback<NCustom>() {
        @Override
        public void onResponse(Call<NCustom> call, Response<NCustom> response) {
            Log.e(StaticValues.logTag, "customResult 8: " + response.code() + " " + response.body() + "");
            try {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        Log.e(StaticValues.logTag, "custom ne null");
                        currentCustom = response.body();
                        // The toolbar loader stays visible here. offerResult hides it only when an
                        // offer body arrives.
                        loaderTb.setVisibility(View.VISIBLE);
                        String fromPoint = currentCustom.getFromStreet();
                        fromPointBsh.setText(fromPoint);
                        fromPointBsh.setEnabled(false);
                        if (currentCustom.getDoorNumber() != null)
                            doorBsh.setText(currentCustom.getDoorNumber() + "");
                        doorBsh.setEnabled(false);
                        toPointBsh.setText(currentCustom.getToStreet());
                        toPointBsh.setEnabled(false);

                        linksView.setVisibility(View.GONE);
                        waitStatus.setVisibility(View.VISIBLE);
                        callTaxiBsh.setVisibility(View.GONE);
                        cancelBsh.setVisibility(View.VISIBLE);
                        if (currentCustom.getComment() != null && !currentCustom.getComment().equals("")) {
                            commentLine.setVisibility(View.VISIBLE);
                            commentBsh.setText(currentCustom.getComment());
                            commentBsh.setEnabled(false);
                        } else
                            commentLine.setVisibility(View.GONE);

                        lastPriceBsh.setText(currentCustom.getPrice() + "");
                        priceBsh.setText(currentCustom.getPrice() + "");
                        // getOffers() is a count; only a positive value triggers the offer
                        // request.
                        if (currentCustom.getOffers() > 0) {
                            taxiAPI.getOffer(StringSaver.getVal(getActivity(), StaticValues.token), StringSaver.getVal(getActivity(), "customId")).enqueue(offerResult);
                        }
                    } else if (getActivity() != null) {
                        // A successful empty body means the server has no such order. The stored
                        // id is cleared and the screen restarts blank, so later resumes stop
                        // re-fetching it.
                        if (response.isSuccessful() && response.body() == null) {
                            StringSaver.setVal(getActivity(), "customId", "");
                            NewCustomFragment mFragment = new NewCustomFragment();
                            getActivity().getSupportFragmentManager().
                                    beginTransaction()
                                    .replace(R.id.content, mFragment)
                                    .commitAllowingStateLoss();
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException while rendering recreates the whole activity. Other
                // exceptions are only logged.
                getActivity().recreate();
            } catch (Exception e) {
                Log.e(StaticValues.logTag, "error: " + e.getMessage());
            }
        }

        @Override
        public void onFailure(Call<NCustom> call, Throwable t) {
            Log.e(StaticValues.logTag, "err: " + t.getMessage());
        }
    };

    /**
     * Handles three cases in order: cancelled by the driver, accepted, or still pending. A
     * successful empty body hides the status panel. The work is posted through runOnUiThread and
     * skipped when the fragment has no activity.
     */
    Callback<Offer> offerResult = new Callback<Offer>() {
        @Override
        public void onResponse(Call<Offer> call, final Response<Offer> response) {
            Log.e(StaticValues.logTag, "offerResult: " + response.code() + " " + response.body() + "");
            if (response.isSuccessful()) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response.body() == null) {
                                _status.setVisibility(View.GONE);
                            } else {
                                loaderTb.setVisibility(View.GONE);
                                Offer data = response.body();
                                // The driver id is taken from every offer body, so a later rating
                                // goes to the driver of the most recent offer.
                                currentDriverId = data.DriverId;
                                // Clearing the stored id stops resumes and broadcasts from
                                // reloading this order. The pending route request is dropped, and
                                // the car name is struck through.
                                if (data.isCancelled()) {
                                    // driver cancelled custom
                                    offerBg.setVisibility(View.GONE);
                                    if (pointsHandler != null) {
                                        pointsHandler.removeCallbacksAndMessages(null);
                                    }
                                    StringSaver.setVal(getActivity(), "customId", "");
                                    rideStatus.setText(getString(R.string.canceledCustomByDriver));
                                    waitStatus.setVisibility(View.GONE);
                                    carNameStatus.setPaintFlags(carNameStatus.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    statusBg.setBackgroundResource(R.drawable.driver_canceled_bg);
                                    changePriceBsh.setVisibility(View.GONE);
                                    cancelBsh.setVisibility(View.GONE);
                                } else if (data.isAccepted()) {
                                    offerBg.setVisibility(View.GONE);
                                    waitStatus.setVisibility(View.GONE);
                                    // Each accepted-offer response replaces pointsHandler with a new
                                    // Handler. After 4000 ms it asks the page for the route points
                                    // of currentCustomId, but only once a page has finished
                                    // loading (WebViewIsOpen) and the fragment is still attached.
                                    pointsHandler = new Handler();
                                    // The route request fires 4000 ms after the accepted offer is
                                    // shown.
                                    pointsHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (getActivity() != null) {
                                                Log.e(StaticValues.logTag, "getCustomPoints start");
                                                if (StartActivity.WebViewIsOpen && mapView != null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                                        mapView.evaluateJavascript("getCustomPoints('" + currentCustomId + "', '" + currentLang + "')", null);
                                                    else {
                                                        mapView.loadUrl("javascript: getCustomPoints('" + currentCustomId + "', '" + currentLang + "')");
                                                    }
                                                }
                                            }
                                        }
                                    }, 4000);

                                    // The sent price becomes read-only: the final price line
                                    // appears and the editable price line and change button are
                                    // hidden.
                                    lastPriceLine.setVisibility(View.VISIBLE);
                                    lastPriceBsh.setText(data.getPrice() + "");
                                    if (StringSaver.getVal(getActivity(), StaticValues.cityFromId).equals("24"))
                                        unitImg.setImageResource(R.drawable.v0_unit_rub);
                                    else
                                        unitImg.setImageResource(R.drawable.v0_tenge);
                                    priceLine.setVisibility(View.GONE);
                                    changePriceBsh.setVisibility(View.GONE);
                                    doneBsh.setVisibility(View.VISIBLE);
                                    // Clears the strike-through and background that a driver
                                    // cancellation may have set on these same views.
                                    carNameStatus.setPaintFlags(0);
                                    statusBg.setBackgroundResource(R.drawable.v0_car_item_bg);
                                    linksView.animate().translationY(-60).alpha(0);

                                    _status.setVisibility(View.VISIBLE);
                                    _status.animate().translationY(0).alpha(1);
                                    String carName = "";
                                    // Finds the colour whose English name equals the offer's
                                    // colour and uses its name in currentLang, with Kazakh for
                                    // unknown languages. The loop does not stop at a match, so the
                                    // last matching entry wins.
                                    List<ColorModel> list = StaticValues.getColorsList();
                                    for (ColorModel model : list) {
                                        if (model.getNameEn().equals(data.getColor())) {
                                            switch (currentLang){
                                                case "ru":
                                                    carName = model.getNameRu() + " " + data.getMark();
                                                    break;
                                                case "kk":
                                                    carName = model.getNameKz() + " " + data.getMark();
                                                    break;
                                                case "en":
                                                    carName = model.getNameEn() + " " + data.getMark();
                                                    break;
                                                default:
                                                    carName = model.getNameKz() + " " + data.getMark();
                                                    break;
                                            }
                                        }
                                    }
                                    // With no matching colour, the raw colour and the mark are
                                    // shown, for example colour "X" and mark "Y" give "X Y".
                                    if (carName.equals(""))
                                        carName = data.getColor() + " " + data.getMark();
                                    carNameStatus.setText(carName);
                                    carNumberStatus.setText("№ " + data.getGosNumber());
                                    priceBsh.setText(data.getPrice() + "");
                                    priceBsh.setEnabled(false);
                                    customIsAccepted = true;
                                    // The phone number, with "+" removed, is handed to
                                    // StartActivity.whatsAppCall.
                                    writeStatus.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ((StartActivity) getActivity()).whatsAppCall(getWhatsAppNumber(data.getPhoneNumber()));
                                        }
                                    });
                                    callStatus.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // From Android M, CALL_PHONE is a runtime permission.
                                            // When it is missing, this tap only requests it with
                                            // code 888 and places no call, so the user has to tap
                                            // again after granting it.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                    // Пользователь должен дать разрешение
                                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 888);
                                                } else {
                                                    // Разрешение уже есть
                                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                                    Log.e(StaticValues.logTag, "call: " + data.getPhoneNumber());
                                                    intent.setData(Uri.parse("tel:" + data.getPhoneNumber()));
                                                    startActivity(intent);
                                                }
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_CALL);
                                                Log.e(StaticValues.logTag, "call: " + data.getPhoneNumber());
                                                intent.setData(Uri.parse("tel:" + data.getPhoneNumber()));
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                    // A non-empty arrival time switches the status to the
                                    // driver-arrived background and text.
                                    if (!data.getArrivedTime().equals("")) {
                                        statusBg.setBackgroundResource(R.drawable.driver_arrived_bg);
                                        rideStatus.setText(getString(R.string.arrivedDriver));
                                    }
                                } else {
                                    // A pending offer cancels any scheduled route request,
                                    // remembers the offer id for the accept and reject buttons,
                                    // and shows the offer card instead of the form.
                                    pointsHandler.removeCallbacksAndMessages(null);
                                    currentOfferId = data.getId();
                                    offerBg.setVisibility(View.VISIBLE);
                                    customFormBsh.setVisibility(View.GONE);

                                    acceptOff.setVisibility(View.VISIBLE);
                                    rejectOff.setVisibility(View.VISIBLE);
                                    List<ColorModel> list = StaticValues.getColorsList();
                                    String carName = "";
                                    // This branch reads the language from storage each time. The
                                    // accepted branch uses currentLang, which is captured in
                                    // onCreateView.
                                    String lg = StringSaver.getVal(mContext, StaticValues.lang);
                                    for (ColorModel model : list) {
                                        if (model.getNameEn().equals(data.getColor())) {
                                            switch (lg) {
                                                case "ru":
                                                    carName = model.getNameRu() + " " + data.getMark();
                                                    break;
                                                case "kk":
                                                    carName = model.getNameKz() + " " + data.getMark();
                                                    break;
                                                case "en":
                                                    carName = model.getNameEn() + " " + data.getMark();
                                                    break;
                                                default:
                                                    carName = model.getNameKz() + " " + data.getMark();
                                                    break;
                                            }
                                        }
                                    }
                                    if (carName.equals(""))
                                        carName = data.getColor() + " " + data.getMark();
                                    drvNameOff.setText(carName);
                                    gosNumberOff.setText("№ " + data.getGosNumber());
                                    // City "24" uses the unit_ru string and every other city uses
                                    // unit_kz.
                                    if (StringSaver.getVal(getActivity(), StaticValues.cityFromId).equals("24"))
                                        priceOff.setText(data.getPrice() + getString(R.string.unit_ru));
                                    else
                                        priceOff.setText(data.getPrice() + getString(R.string.unit_kz));
                                }
                            }
                        }
                    });
            }

        }

        @Override
        public void onFailure(Call<Offer> call, Throwable t) {
        }
    };

    /**
     * Only a successful reply whose body is true counts as accepted. Then the offer id is stored
     * and the order re-fetched so offerResult can render the accepted state. Any other reply shows
     * the rejected toast. The offer card is hidden in every case.
     */
    Callback<Boolean> acceptResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "acceptResult: " + response.code() + " body: " + response.body());
            if (response.isSuccessful() && response.body() != null && response.body()) {
                StringSaver.setVal(mContext, "offerId", currentOfferId);
                taxiAPI.getNewCustom(StringSaver.getVal(mContext, StaticValues.token), StringSaver.getVal(mContext, "customId")).enqueue(customInfoResult);
            } else {
                Toast.makeText(mContext, getString(R.string.rejected), Toast.LENGTH_SHORT).show();
            }
            offerBg.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            offerBg.setVisibility(View.GONE);
            Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * A successful reject re-fetches the order, which may bring up another offer. The card is
     * hidden whatever the reply.
     */
    Callback<Boolean> rejectResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "rejectResult: " + response.code() + " " + response.body());
            if (response.isSuccessful()) {
                taxiAPI.getNewCustom(StringSaver.getVal(mContext, StaticValues.token), StringSaver.getVal(mContext, "customId")).enqueue(customInfoResult);
            }
            offerBg.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            offerBg.setVisibility(View.GONE);
            Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The loader is hidden on every outcome. Only a true body copies the sent price into
     * lastPriceBsh, which then becomes the new lower bound for the minus button.
     */
    Callback<Boolean> changedPriceResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "addedResult: " + response.code() + " " + response.body() + "");
            changeLoad.setVisibility(View.GONE);
            if (response.isSuccessful()) {
                if (response.body()) {
                    lastPriceBsh.setText(priceBsh.getText().toString());
                }
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            changeLoad.setVisibility(View.GONE);
        }
    };

    /**
     * A successful body of exactly 36 characters is stored as the order id, kept in
     * currentCustomId and used to fetch the order right away. A successful body of any other
     * length changes nothing here.
     */
    Callback<String> customResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, "custom result: " + response.code() + " ?? " + response.body());
            if (response.isSuccessful() && response.body() != null) {
                if (response.body().length() == 36) {
                    StringSaver.setVal(mContext, "customId", response.body());
                    currentCustomId = response.body();
                    cancelBsh.setVisibility(View.VISIBLE);
                    waitStatus.setVisibility(View.VISIBLE);
                    taxiAPI.getNewCustom(StringSaver.getVal(mContext, StaticValues.token), StringSaver.getVal(getActivity(), "customId")).enqueue(customInfoResult);
                }
            } else {
                // A failed or empty reply restores the links and call button, hides the loader and
                // shows an error toast, so the user can send again.
                Log.e(StaticValues.logTag, "createCustom data: " + response.code() + " " + response.body());
                linksView.animate().translationY(0).alpha(1);
                callTaxiBsh.setVisibility(View.VISIBLE);
                loaderTb.setVisibility(View.GONE);
                Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // A network failure restores the same views as an error reply, with a connection-error
            // toast instead.
            Log.e(StaticValues.logTag, "create custom error: " + t.getMessage());
            linksView.animate().translationY(0).alpha(1);
            callTaxiBsh.setVisibility(View.VISIBLE);
            loaderTb.setVisibility(View.GONE);
            Toast.makeText(mContext, getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Success and failure end the same way: the stored order is cleared and a fresh fragment
     * replaces this one, so a failed rating is not retried.
     */
    Callback<Boolean> estimateResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "estimate code: " + response.code() + " body: " + response.body());
            StringSaver.setVal(mContext, "customId", "");
            NewCustomFragment mFragment = new NewCustomFragment();
            getActivity().getSupportFragmentManager().
                    beginTransaction()
                    .replace(R.id.content, mFragment)
                    .commitAllowingStateLoss();
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Log.e(StaticValues.logTag, "estimate error: " + t.getMessage());
            StringSaver.setVal(mContext, "customId", "");
            NewCustomFragment mFragment = new NewCustomFragment();
            getActivity().getSupportFragmentManager().
                    beginTransaction()
                    .replace(R.id.content, mFragment)
                    .commitAllowingStateLoss();
        }
    };

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back. Only its close button
     * dismisses it.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for confirmation before cancelling. "Yes" sends the stored id with an empty price and
     * clears the stored id at once, without waiting for cancelResult, so broadcasts and resumes
     * stop reloading the order. "No" just closes the dialog.
     */
    public void cancelMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cancelCustom))
                .setMessage(getString(R.string.do_u_wanna_cancel))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (getActivity() != null) {
                                    Log.e(StaticValues.logTag, "send custom Id: " + StringSaver.getVal(getActivity(), "customId"));
                                    CustomPostModel customPostModel = new CustomPostModel(StringSaver.getVal(getActivity(), "customId"), "");
                                    taxiAPI.cancelNewCustom(StringSaver.getVal(getActivity(), StaticValues.token), customPostModel).enqueue(cancelResult);
                                    StringSaver.setVal(getActivity(), "customId", "");
                                    _status.animate().translationY(-140).alpha(0);
                                    linksView.animate().translationY(0).alpha(1);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stops the timer and any pending handler work, resets the countdown text to "03:00", shows
     * the status text in its place and clears startedTime.
     */
    private void closeTimer() {
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        timerTxt.setText("03:00");
        timerTxt.setVisibility(View.GONE);
        statusInfoText.setVisibility(View.VISIBLE);
        startedTime = false;
    }

    /**
     * Removes every "+" from the number, so "+123" becomes "123".
     */
    public String getWhatsAppNumber(String phoneNumber) {
        return phoneNumber.replace("+", "").toString();
    }

    private void whatsAppCall(String number) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", number + "@s.whatsapp.net"); //phone number without "+" prefix
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.whatsapp_not_installed), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the default display's width in pixels.
     */
    private int getWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
