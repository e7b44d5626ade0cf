/*
 * Displays a web map page for one category in the saved city and language. newInstance stores the
 * category id in the arguments, and onCreate restores it into mCatId. onCreateView puts it into
 * the page path before loading. The WebViewClient sends WhatsApp share links and tel: links to
 * external apps and keeps all other navigation in this WebView. A progress dialog covers the first
 * load until onPageFinished or onDestroyView dismisses it.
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

import androidx.fragment.app.Fragment;

import java.net.URISyntaxException;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GeoMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GeoMapFragment extends Fragment {

    private WebView mapView;

    /**
     * These defaults are overwritten in onCreateView with the values saved in StringSaver.
     */
    private String loadedCityId = "4";
    private String currentLang = "kk";

    private ProgressDialog progressBar;

    private static final String ARG_CAT_ID = "catId";
    private int mCatId;

    public GeoMapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GeoMapFragment.
     */
    public static GeoMapFragment newInstance(int catId) {
        GeoMapFragment fragment = new GeoMapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CAT_ID, catId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mCatId stays 0, and the page path then carries 0 as the category.
            mCatId = getArguments().getInt(ARG_CAT_ID);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_geo_map, container, false);

        mapView = view.findViewById(R.id.mapView);

        WebSettings settings = mapView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mapView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Shown before loadUrl, so it already covers the first load.
        progressBar = ProgressDialog.show(getActivity(), getString(R.string.wait),
                getString(R.string.loading));

        loadedCityId = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
        currentLang = StringSaver.getVal(getActivity(), StaticValues.lang);

        // The category goes into the path and the city and language into the query. For example,
        // catId 7 with saved city "4" yields the path segment 7 and the query CityId=4.
        mapView.loadUrl("https://citytaxi.example/orgsmap/" + mCatId + "?CityId=" + loadedCityId + "&lang=" + currentLang);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mapView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(StaticValues.logTag, url);
                // Parsed as an intent URI and started only if it resolves. Parse errors and a
                // detached fragment are logged, and the link is still consumed.
                if (url.startsWith("https://wa.me/?text=")) {
                    try {
                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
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
                    // Opens the dialer with the number filled in instead of calling directly.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else {
                    // Reloads the link in this WebView. Returning true keeps the WebView from
                    // handling it a second time.
                    mapView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(StaticValues.logTag, "Загружено: " + url);
                try {

                    // Later navigations also end here. Once the dialog is gone, the isShowing
                    // check skips dismiss.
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

        Log.e(StaticValues.logTag, "catId: " + mCatId);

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
