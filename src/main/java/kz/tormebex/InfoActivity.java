/*
 * Shows a help page in a WebView inside a window sized to part of the display, with a progress
 * dialog until a page finishes loading. The page URL puts the saved language in the path and the
 * saved city id in the query. The WebView client sends WhatsApp share links and tel: links to
 * other apps and loads every other link in the same WebView. onDestroy dismisses the dialog if it
 * is still showing, so it does not outlive the window.
 */
package kz.tormebex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class InfoActivity extends AppCompatActivity {
    private WebView webview;
    private String currentLang = "kk";
    private String currentCityId = "4";

    private ProgressDialog progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The window takes 90% of the display width and 80% of its height. Example: a 1080x1920
        // display gives 972x1536; the casts truncate any fraction.
        getWindow().setLayout((int) (dm.widthPixels*0.9),(int)(dm.heightPixels*0.8));

        webview = findViewById(R.id.infoView);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The dialog stays up until the first page finishes loading or the activity is destroyed.
        progressBar = ProgressDialog.show(InfoActivity.this, getString(R.string.wait),
                getString(R.string.loading));

        currentLang = StringSaver.getVal(getApplicationContext(), StaticValues.lang);
        currentCityId = StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId);

        // Both values are read from StringSaver just before this, replacing the "kk" and "4"
        // defaults.
        webview.loadUrl("https://taxi-service.example//howuse/"+currentLang+"?CityId="+currentCityId);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Сообщите что страница загружена
                Log.e(StaticValues.logTag, "Загружено: " + url);
                // onPageFinished fires for every page, including links loaded later. The isShowing
                // check makes only the first call dismiss the dialog.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(StaticValues.logTag, url);
                // A WhatsApp share link is turned into an Intent and started only if an app
                // resolves it. Parse errors are logged and the tap is still consumed.
                if (url.startsWith("https://wa.me/?text=")) {
                    try {

                        Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);

                        PackageManager manager = getApplicationContext().getPackageManager();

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

                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse(url));
                    // The resolve check avoids starting ACTION_DIAL when no dialer app is
                    // installed.
                    if (phoneIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(phoneIntent);
                    }
                    return true;
                } else {
                    // Any other link stays inside this WebView, and returning true keeps the
                    // WebView from handling it a second time.
                    webview.loadUrl(url);

                    return true;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page may not have finished; the dialog goes with the window.
        if (progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }
}
