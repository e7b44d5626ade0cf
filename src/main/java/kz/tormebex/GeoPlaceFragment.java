/*
 * Shows one place's details: a map page in a WebView and a slide-away info panel with name,
 * description, address, hours and up to two call buttons. All content comes from the shared
 * StaticValues.st_place, so that object must be set before the view is built. The language saved
 * in StringSaver feeds both the page URL and the choice of Russian, English or Kazakh fields. The
 * WebView client sends WhatsApp share links and tel: links to other apps and keeps every other
 * link inside the same WebView. The phone buttons place a direct call, asking for CALL_PHONE first
 * on Android 6 and later.
 */
package kz.tormebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import java.net.URISyntaxException;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class GeoPlaceFragment extends Fragment {
    private static final String ARG_PLACE_ID = "placeId";

    private String mPlaceId;
    private WebView mapView;
    private RelativeLayout infoView, statusView;
    private TextView name, desc, work, dinner, weekend, address;
    private ImageView slide;
    /**
     * True while the panel is slid down so that only its header strip shows. It starts false, so
     * the first tap on the arrow collapses the panel.
     */
    private boolean closed;

    /**
     * These defaults are overwritten in onCreateView by the values saved in StringSaver, before
     * they are used.
     */
    private String loadedCityId = "4";
    private String currentLang = "kk";
    private String currentUserId = "";

    private Button phone1, phone2;

    private LinearLayout nameBlock, descBlock, workBlock, addressBlock, phoneBlock;

    public GeoPlaceFragment() {
    }

    /**
     * The id goes into the arguments bundle, so it is restored when the system recreates the
     * fragment. onCreate reads it back into mPlaceId.
     */
    public static GeoPlaceFragment newInstance(String placeId) {
        GeoPlaceFragment fragment = new GeoPlaceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLACE_ID, placeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPlaceId = getArguments().getString(ARG_PLACE_ID);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_geo_place, container, false);

        mapView = view.findViewById(R.id.mapView);
        WebSettings webSettings = mapView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mapView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The saved values are read before loadUrl, because currentLang is part of the page URL.
        // The same value later picks which language's fields fill the panel.
        loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        currentUserId = StringSaver.getVal(getActivity(), StaticValues.userId);
        currentLang = StringSaver.getVal(getActivity(), StaticValues.lang);
        // The page is addressed by the id of StaticValues.st_place, not by the fragment argument,
        // and the language goes in as a query parameter.
        mapView.loadUrl("https://taxi-service.example/orgmap/" + StaticValues.st_place.getId() + "?lang=" + currentLang);
        mapView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Сообщите что страница загружена
                Log.e(StaticValues.logTag, "Загружено: " + url);
            }

            // Every branch returns true, so the WebView never navigates on its own. Each link
            // passes through this method.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(StaticValues.logTag, url);
                // A WhatsApp share link is parsed into an Intent and started only if some app can
                // handle it. Otherwise the tap is consumed and nothing happens.
                if (url.startsWith("https://wa.me/?text=")) {
                    try {

                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);

                        // getActivity() returns null once the fragment is detached. The
                        // NullPointerException catch below covers that case, as well as a null
                        // exception message.
                        PackageManager manager = getActivity().getPackageManager();

                        if (intent.resolveActivity(manager) != null) {
                            startActivity(intent);
                        }
                        return true;
                    } catch (NullPointerException e) {
                        Log.e(StaticValues.logTag, e.getMessage());
                        return true;
                    } catch (URISyntaxException e) {
                        Log.e(StaticValues.logTag, e.getMessage());
                        return true;
                    }
                } else if (url.startsWith("tel:")) {

                    // ACTION_DIAL only opens the dialer with the number filled in and needs no
                    // permission, unlike the ACTION_CALL used by the phone buttons. This branch
                    // starts it without checking that a dialer exists.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse(url));
                    startActivity(phoneIntent);
                    return true;
                } else {
                    // Any other link is loaded explicitly into the same WebView, so browsing stays
                    // in the app.
                    mapView.loadUrl(url);

                    return true;
                }
            }
        });

        nameBlock = view.findViewById(R.id.nameBlock);
        name = view.findViewById(R.id.name);
        descBlock = view.findViewById(R.id.descBlock);
        desc = view.findViewById(R.id.desc);
        workBlock = view.findViewById(R.id.workBlock);
        work = view.findViewById(R.id.work);
        dinner = view.findViewById(R.id.dinner);
        weekend = view.findViewById(R.id.weekend);
        addressBlock = view.findViewById(R.id.addressBlock);
        address = view.findViewById(R.id.address);
        phoneBlock = view.findViewById(R.id.phoneBlock);
        phone1 = view.findViewById(R.id.phone1);
        phone2 = view.findViewById(R.id.phone2);
        infoView = view.findViewById(R.id.infoView);
        statusView = view.findViewById(R.id.status_info);
        nameBlock = view.findViewById(R.id.nameBlock);
        slide = view.findViewById(R.id.slide);

        slide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closed) {
                    // Expanding resets the translation to 0, which returns the panel to its
                    // laid-out position.
                    infoView.animate().translationY(0);
                    slide.setImageResource(R.drawable.bottom_arrow);
                    closed = false;
                } else {
                    // Collapsing moves the panel down by its own height minus the header (status
                    // bar plus name block plus 10 px), so the header stays visible. Example: panel
                    // 600, status 80, name 120 gives fromHeight 210 and a shift of 390 px. A
                    // hidden (GONE) name block measures 0 and adds nothing.
                    int currentHeight = infoView.getHeight();
                    int fromHeight = statusView.getHeight() + nameBlock.getHeight();
                    Log.e(StaticValues.logTag, "height: " + currentHeight + " " + fromHeight);
                    fromHeight += 10;
                    Log.e(StaticValues.logTag, "from height: " + fromHeight + " " + statusView.getHeight());
                    infoView.animate().translationY(currentHeight - fromHeight);
                    slide.setImageResource(R.drawable.top_arrow);
                    closed = true;
                }
            }
        });
        Log.e(StaticValues.logTag, "current language: " + currentLang);
        // "ru" and "en" pick their own fields, and any other value, including the "kk" default,
        // falls through to the Kz fields.
        if (currentLang.equals("ru")) {
            // Each block is made visible only when its field is non-null and non-empty. Otherwise
            // the block keeps the visibility set in the layout.
            if (StaticValues.st_place.getNameRu() != null && !StaticValues.st_place.getNameRu().equals("")) {
                name.setText(StaticValues.st_place.getNameRu());
                nameBlock.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getDescRu() != null && !StaticValues.st_place.getDescRu().equals("")) {
                desc.setText(StaticValues.st_place.getDescRu());
                descBlock.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getAddressRu() != null && !StaticValues.st_place.getAddressRu().equals("")) {
                address.setText(StaticValues.st_place.getAddressRu());
                addressBlock.setVisibility(View.VISIBLE);
            }
        } else if (currentLang.equals("en")) {
            if (StaticValues.st_place.getNameEn() != null && !StaticValues.st_place.getNameEn().equals("")) {
                name.setText(StaticValues.st_place.getNameEn());
                nameBlock.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getDescEn() != null && !StaticValues.st_place.getDescEn().equals("")) {
                desc.setText(StaticValues.st_place.getDescEn());
                descBlock.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getAddressEn() != null && !StaticValues.st_place.getAddressEn().equals("")) {
                address.setText(StaticValues.st_place.getAddressEn());
                addressBlock.setVisibility(View.VISIBLE);
            }
        } else {
            if (StaticValues.st_place.getNameKz() != null && !StaticValues.st_place.getNameKz().equals("")) {
                name.setText(StaticValues.st_place.getNameKz());
                nameBlock.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getDescKz() != null && !StaticValues.st_place.getDescKz().equals("")) {
                desc.setText(StaticValues.st_place.getDescKz());
                descBlock.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getAddressKz() != null && !StaticValues.st_place.getAddressKz().equals("")) {
                address.setText(StaticValues.st_place.getAddressKz());
                addressBlock.setVisibility(View.VISIBLE);
            }
        }

        // The hours block depends on working hours alone. Dinner and weekend lines are only
        // considered when working hours are present.
        if (StaticValues.st_place.getWorkingHours() != null && !StaticValues.st_place.getWorkingHours().equals("")) {
            workBlock.setVisibility(View.VISIBLE);
            work.setText(StaticValues.st_place.getWorkingHours());

            if (StaticValues.st_place.getDinnerTime() != null && !StaticValues.st_place.getDinnerTime().equals("")) {
                // The localized label from resources is prefixed to the raw dinner time, with a
                // space between them.
                dinner.setText(getString(R.string.geo_place_dinner) + " " + StaticValues.st_place.getDinnerTime());
                dinner.setVisibility(View.VISIBLE);
            }
            if (StaticValues.st_place.getWeekend() != null && !StaticValues.st_place.getWeekend().equals("")) {
                weekend.setText(getString(R.string.geo_place_weekend) + " " + StaticValues.st_place.getWeekend());
                weekend.setVisibility(View.VISIBLE);
            }
        }
        // The phone block is shown only when the first number exists. The second number is checked
        // inside this branch, so it can never appear without the first.
        if (StaticValues.st_place.getPhone1() != null && !StaticValues.st_place.getPhone1().equals("")) {
            phone1.setText(StaticValues.st_place.getPhone1());
            phoneBlock.setVisibility(View.VISIBLE);

            phone1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From API 23 (M), CALL_PHONE is a runtime permission. If it is not granted,
                    // this tap only asks for it, with request code 888, and starts no call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 888);
                        } else {
                            // если есть разрешение вызываем методы работы с номером
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            Log.e(StaticValues.logTag, "call: " + StaticValues.st_place.getPhone1());
                            // ACTION_CALL dials at once. The URI is "tel:" followed by the stored
                            // number exactly as saved.
                            callIntent.setData(Uri.parse("tel:" + StaticValues.st_place.getPhone1()));
                            startActivity(callIntent);
                        }
                    } else {
                        // на версиях ниже 23 разрешение не запрашивается
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        Log.e(StaticValues.logTag, "call: " + StaticValues.st_place.getPhone1());
                        callIntent.setData(Uri.parse("tel:" + StaticValues.st_place.getPhone1()));
                        startActivity(callIntent);
                    }
                }
            });

            if (StaticValues.st_place.getPhone2() != null && !StaticValues.st_place.getPhone2().equals("")) {
                phone2.setText(StaticValues.st_place.getPhone2());
                phone2.setVisibility(View.VISIBLE);
                // Same permission-then-call flow as phone1, using the second number.
                phone2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 888);
                            } else {
                                // если есть разрешение вызываем методы работы с номером
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                Log.e(StaticValues.logTag, "call: " + StaticValues.st_place.getPhone2());
                                callIntent.setData(Uri.parse("tel:" + StaticValues.st_place.getPhone2()));
                                startActivity(callIntent);
                            }
                        } else {
                            // на версиях ниже 23 разрешение не запрашивается
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            Log.e(StaticValues.logTag, "call: " + StaticValues.st_place.getPhone2());
                            callIntent.setData(Uri.parse("tel:" + StaticValues.st_place.getPhone2()));
                            startActivity(callIntent);
                        }
                    }
                });
            }
        }

        return view;
    }
}
