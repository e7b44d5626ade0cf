/*
 * Shows a web city map for the saved city, user and language in a WebView, under a panel that
 * shows the current coordinates. onCreateView enables JavaScript and DOM storage and shows a
 * blocking progress dialog. It then loads the page and installs a WebViewClient. The client sends
 * WhatsApp share links and tel: links to other apps and loads every other link in the same
 * WebView. The close button slides the panel away and back, with isOpen tracking which way it goes
 * next.
 */
package kz.tormebex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import kz.tormebex.models.Category;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GeoAddPlaceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GeoAddPlaceFragment extends Fragment {

    private WebView mapView;
    private Button close;
    private RecyclerView categoriesView;

    private TextView location;

    /**
     * These defaults are overwritten in onCreateView with whatever StringSaver returns.
     */
    private String loadedCityId = "4";
    private String currentLang = "kk";
    private String currentUserId = "";

    private ProgressDialog progressBar;
    private ScrollView page;
    /**
     * True while the panel sits at its resting position. Each tap on the close button flips it.
     */
    private boolean isOpen = true;

    private static final String ARG_CAT_ID = "catId";
    private int mCatId;

    private List<Category> categoriesList = new ArrayList<>();

    public GeoAddPlaceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GeoAddPlaceFragment.
     */
    public static GeoAddPlaceFragment newInstance(int catId) {
        // Puts catId into the arguments Bundle so it survives re-creation of the fragment.
        // onCreate reads it back.
        GeoAddPlaceFragment fragment = new GeoAddPlaceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CAT_ID, catId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, for example when the empty constructor is used directly, mCatId
            // stays 0.
            mCatId = getArguments().getInt(ARG_CAT_ID);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_geo_add_place, container, false);

        mapView = view.findViewById(R.id.mapView);

        WebSettings settings = mapView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mapView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The dialog shows before the page starts loading and is dismissed in onPageFinished, or
        // with the view in onDestroyView.
        progressBar = ProgressDialog.show(getActivity(), getString(R.string.wait),
                getString(R.string.loading));

        loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        currentUserId = StringSaver.getVal(getActivity(), StaticValues.userId);
        currentLang = StringSaver.getVal(getActivity(), StaticValues.lang);

        // The saved user id, city id and language are joined into the query string as they are,
        // without URL encoding.
        mapView.loadUrl("https://citytaxi.example/citymap?userId=" + currentUserId + "&cityId=" + loadedCityId + "&lang=" + currentLang);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(StaticValues.logTag, url);
                // WhatsApp share links are parsed as intent URIs and started only if some activity
                // can resolve them. In every outcome of this branch the link is consumed and not
                // loaded in the WebView.
                if (url.startsWith("https://wa.me/?text=")) {
                    try {
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        // getActivity() is null after detach. The NullPointerException catch then
                        // logs and consumes the link.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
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
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call. Nothing happens if no dialer resolves.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else {
                    // Any other link is loaded into this same WebView. Returning true below stops
                    // the WebView's default handling, so navigation stays inside the app.
                    mapView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(StaticValues.logTag, "Загружено: " + url);
                try {

                    // onPageFinished fires for every finished load, including later navigations.
                    // The isShowing check makes repeat calls do nothing.
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();

                    }
                } catch (IllegalArgumentException e) {
                    Log.e(StaticValues.logTag, "NewCustomFragment 259 IllegalArgumentException: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(StaticValues.logTag, "NewCustomFragment 261 Exception: " + e.getMessage());
                }


            }

        });


        location = view.findViewById(R.id.loc);
        // Reads the coordinates from StaticValues once when the view is created. Later location
        // changes do not refresh this text.
        location.setText("Lat: " + StaticValues.current_lat + " Lng: " + StaticValues.current_lng);
        page = view.findViewById(R.id.page);


        close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isOpen) {
                    // Moves the panel down by its own height, which takes it out of its visible
                    // area. translationY 0 brings it back.
                    page.animate().translationY(page.getHeight());
                    isOpen = false;
                } else {
                    page.animate().translationY(0);
                    isOpen = true;
                }

            }
        });


        categoriesView = view.findViewById(R.id.categoriesView);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page may not have finished; the dialog goes with the view.
        if (progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }
}
