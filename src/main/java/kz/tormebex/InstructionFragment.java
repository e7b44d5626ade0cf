/*
 * Hosts a WebView that shows one of several web pages, chosen by an integer selector. newInstance
 * stores the selector in the arguments bundle, onCreate copies it into param, and onCreateView
 * reads it to choose the page, so onCreate must run first. onCreateView sets up the WebView and
 * installs a client that sends special links to other apps or the clipboard and loads all other
 * links in the same view. Most page addresses are built from values that StringSaver has stored,
 * such as the language code. The selector also sets the title text, which lives in the host
 * activity's layout.
 */
package kz.tormebex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.net.URISyntaxException;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class InstructionFragment extends Fragment {
    /**
     * Key under which the page selector is kept in the arguments bundle, so the framework restores
     * it when it recreates the fragment.
     */
    private static final String ARG_PARAM = "param";

    /**
     * Page selector. It stays 0 when no arguments were given, which shows the case-0 page.
     */
    private int param = 0;

    private WebView webview;
    private ProgressDialog progressBar;

    /**
     * The framework recreates fragments through this no-argument constructor, so a selector can
     * only be passed through newInstance.
     */
    public InstructionFragment() {
    }

    /**
     * The selector goes into the arguments rather than a field, so it is still there after
     * recreation. onCreate copies it back into param.
     */
    public static InstructionFragment newInstance(int param) {
        InstructionFragment fragment = new InstructionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param = getArguments().getInt(ARG_PARAM);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instruction, container, false);
        webview = view.findViewById(R.id.instructionView);
        WebSettings webSettings = webview.getSettings();
        // JavaScript and DOM storage let the loaded pages run scripts and keep local storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Each branch returns true, so the WebView never handles a navigation itself. Ordinary
        // URLs are reloaded explicitly in this view instead of opening an external browser.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(StaticValues.logTag, url);
                if(url.startsWith("https://wa.me/")){
                    try {
                        // URI_INTENT_SCHEME turns the link into an intent. The resolveActivity
                        // check skips starting it when no installed app can handle it, and parse
                        // or null errors are only logged.
                        Intent sendIntent = Intent.parseUri( url.toString(), Intent.URI_INTENT_SCHEME );

                        // Verify that the intent will resolve to an activity
                        if ( sendIntent.resolveActivity(getActivity().getPackageManager()) != null ) {
                            startActivity(sendIntent);
                        }
                    }
                    catch (NullPointerException ex) {
                        Log.e(StaticValues.logTag, ex.getMessage());
                    } catch (URISyntaxException e) {
                        Log.e(StaticValues.logTag, e.getMessage());
                    }

                    return true;
                }
                else if(url.startsWith("copy:")){
                    // "copy:" has five characters, so substring(5) keeps only the text after the
                    // prefix. For example, "copy:12345" puts "12345" on the clipboard.
                    ClipboardManager clipboard = ContextCompat.getSystemService(getActivity(), ClipboardManager.class);
                    ClipData clip = ClipData.newPlainText("", url.substring(5).toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                    return true;
                }
                else if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                else
                    webview.loadUrl(url);

                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url){
                // Dismisses the progress dialog once a page has loaded. Any exception from the
                // dialog is swallowed, so a finished page never crashes the fragment.
                Log.e(StaticValues.logTag, "Загружено: " + url);
                try {
                    if (progressBar.isShowing())
                        progressBar.dismiss();
                }
                catch (Exception ex) {

                }
            }
        });

        // The title view comes from the host activity's layout, not this fragment's inflated view.
        TextView titleTv = getActivity().findViewById(R.id.titleTb);
        // Most cases append the stored language code to a path under StaticValues.httpURL. For
        // example, with lang "kk", case 2 loads httpURL + "payInfo/kk". Case 2 leaves the title
        // unchanged.
        switch (param) {
            case 0:
                // In case 0 the stored mode picks the page. "taxi" shows the driver page with the
                // instruction title, and any other value shows the user page with the project
                // title.
                if (StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi")) {
                    webview.loadUrl(StaticValues.httpURL + "driverInfo/" + StringSaver.getVal(getActivity(), StaticValues.lang));
                    titleTv.setText(getString(R.string.instruction));
                }
                else {
                    webview.loadUrl(StaticValues.httpURL + "userInfo/" + StringSaver.getVal(getActivity(), StaticValues.lang));
                    titleTv.setText(getString(R.string.aboutProject));
                }

                break;
            case 1:
                webview.loadUrl(StaticValues.httpURL + "driverInfo/" + StringSaver.getVal(getActivity(), StaticValues.lang));
                titleTv.setText(getString(R.string.instruction));
                break;
            case 2:
                webview.loadUrl(StaticValues.httpURL + "payInfo/" + StringSaver.getVal(getActivity(), StaticValues.lang));
                break;
            case 3:
                webview.loadUrl("https://yandex.kz/maps/?ll=58.435445%2C50.254481&z=14");
                titleTv.setText(getString(R.string.map));
                break;
            case 4:
                String langVal = StringSaver.getVal(getActivity(), StaticValues.lang);
                Log.e(StaticValues.logTag, "langVal: " + langVal);
                // The language only matters here when it is "kk". Every other value loads the base
                // news path.
                if (langVal.equals("kk")) {
                    webview.loadUrl(StaticValues.httpURL + "news/kk");
                }
                else
                    webview.loadUrl(StaticValues.httpURL + "news");
                titleTv.setText(getString(R.string.news));
                break;
            case 5:
                webview.loadUrl("https://taxi-service.example/trucking");
                titleTv.setText(getString(R.string.trucking));
                break;
            case 6:
                webview.loadUrl("https://taxi-service.example/limousine");
                titleTv.setText(getString(R.string.limousine));
                break;
            case 7:
                webview.loadUrl(StaticValues.httpURL + "dogovor_api/"+ StringSaver.getVal(getActivity(), StaticValues.lang));
                titleTv.setText(getString(R.string.dogovor));
                break;
            case 8:
                webview.loadUrl(StaticValues.httpURL + "policy_api/"+ StringSaver.getVal(getActivity(), StaticValues.lang));
                titleTv.setText(getString(R.string.policy));
                break;
            case 9:
                webview.loadUrl(StaticValues.httpURL + "dogovor_api/"+ StringSaver.getVal(getActivity(), StaticValues.lang));
                titleTv.setText(getString(R.string.dogovor));
                break;
            case 10:
                webview.loadUrl(StaticValues.httpURL + "policy_api/"+ StringSaver.getVal(getActivity(), StaticValues.lang));
                titleTv.setText(getString(R.string.policy));
                break;
            case 11:
                // Adds the stored city id as the CityId query parameter. For example, city "7" and
                // lang "ru" give httpURL + "payInfo/ru?CityId=7".
                String preCity = StringSaver.getVal(getActivity(), StaticValues.cityFromId);
                webview.loadUrl(StaticValues.httpURL + "payInfo/"
                        + StringSaver.getVal(getActivity(), StaticValues.lang) + "?CityId=" + preCity);
                titleTv.setText(getString(R.string.info));
                break;
            default:
                // Any selector outside 0 to 11 falls back to the user info page with the info
                // title.
                webview.loadUrl(StaticValues.httpURL + "userInfo/"+ StringSaver.getVal(getActivity(), StaticValues.lang));
                titleTv.setText(getString(R.string.info));
        }

        return view;
    }
}
