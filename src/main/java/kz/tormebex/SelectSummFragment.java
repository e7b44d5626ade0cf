/*
 * Takes a top-up amount, asks the API for a payment link, and shows that page in an embedded
 * WebView. payBtn checks the amount and, if valid, calls GetPbLink with the saved token, the
 * amount and the language. resultLink then loads the returned link, hides the input form and shows
 * the loading bar. The WebViewClient hides the bar when a page finishes and keeps all navigation
 * inside the WebView. A link with the "gototariff:" scheme leaves the page and opens
 * CustomsWithMapFragment.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kz.tormebex.models.PbLink;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectSummFragment extends Fragment {

    private Button payBtn;
    private taxiAPI taxiAPI;
    private EditText amount;
    private WebView openLink;
    private RelativeLayout form;
    private ProgressBar loadBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_summ, container, false);

        amount = view.findViewById(R.id.amount);
        payBtn = view.findViewById(R.id.payBtn);

        taxiAPI = AppController.getApi();

        openLink = view.findViewById(R.id.openLink);
        form = view.findViewById(R.id.form);
        loadBar = view.findViewById(R.id.loadBar);

        // JavaScript and DOM storage are turned on for the payment page loaded into this WebView.
        WebSettings webSettings = openLink.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        openLink.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        openLink.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                Log.e(StaticValues.logTag, "tut: "+ urlNewString);

                if (urlNewString.startsWith("gototariff:")){
                    CustomsWithMapFragment cwmFragment = new CustomsWithMapFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, cwmFragment).addToBackStack("tariff").commitAllowingStateLoss();
                } else {
                    openLink.loadUrl(urlNewString);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    loadBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }

            }

        });

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored before any parsing. The keyboard is hidden through the
                // activity, or through the global context when the fragment is detached, and any
                // exception from that is swallowed.
                if (amount.getText() != null && !amount.getText().toString().equals("")) {
                    try {
                        if (getActivity() != null){
                            StartActivity.hideKeyboardFrom(getActivity(), getView());
                        }else {
                            StartActivity.hideKeyboardFrom(AppController.getGlobalContext(), getView());
                        }
                    } catch (Exception e) {
                    }

                    // parseInt accepts only an optional sign and digits within int range. Letters,
                    // or "99999999999", are dropped silently like the amounts out of range below.
                    int paySumm;
                    try {
                        paySumm = Integer.parseInt(amount.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Only whole amounts from 100 to 10000 inclusive are sent: "250" goes through,
                    // while "50" or "20000" return without a request or any message.
                    if (paySumm < 100 || paySumm > 10000) {
                        return;
                    }

                    taxiAPI.GetPbLink(StringSaver.getVal(getActivity(), StaticValues.token), paySumm, StringSaver.getVal(getActivity(), StaticValues.lang)).enqueue(resultLink);
                }
            }
        });

        return view;
    }

    /**
     * Only a successful response with a body switches to the WebView. An error code, a null body
     * or a failure leaves the amount form visible with no change.
     */
    Callback<PbLink> resultLink = new Callback<PbLink>() {
        @Override
        public void onResponse(Call<PbLink> call, Response<PbLink> response) {
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    // The page starts loading before the views are swapped; loadBar stays visible
                    // until onPageFinished hides it.
                    openLink.loadUrl(response.body().getLink());

                    openLink.setVisibility(View.VISIBLE);
                    loadBar.setVisibility(View.VISIBLE);
                    form.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Call<PbLink> call, Throwable t) {

        }
    };
}
