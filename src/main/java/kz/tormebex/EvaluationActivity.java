/*
 * Dialog-sized screen with a rating bar and a send button. Pressing send reads the rating. A
 * rating above 4 opens the app's store page the first time, remembered through the firstRate value
 * in StringSaver. Every other case only shows a toast.
 */
package kz.tormebex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EvaluationActivity extends AppCompatActivity {

    private taxiAPI taxiAPI;

    private RatingBar ratingBar;

    private Button sendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes the window to 90% of screen width and 60% of height. On a 1080×1920 display this
        // gives 972×1152 pixels.
        getWindow().setLayout((int) ((dm.widthPixels)*0.9), (int) (dm.heightPixels*0.6));


        taxiAPI = AppController.getApi();

        ratingBar = findViewById(R.id.rating);

        sendBtn = findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                float rate = ratingBar.getRating();

                Log.e(StaticValues.logTag, "rate: " + rate);
                // The comparison is strictly greater than 4. A rating of 4.0 gets the plain toast,
                // while 4.5 or 5.0 goes on to the store check.
                if(rate > 4){
                    // An empty firstRate means the store has not yet been opened from here. It is
                    // set to "1" below, so later high ratings only get the toast.
                    if(StringSaver.getVal(getApplicationContext(), StaticValues.firstRate).equals("")) {
                        final String appPackageName = getPackageName();
                        try {
                            // Tries the market: scheme first. If no installed app handles it,
                            // ActivityNotFoundException falls back to the store's web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // Saved after either store intent is started, so the store is offered once
                        // per saved state.
                        StringSaver.setVal(getApplicationContext(), StaticValues.firstRate, "1");
                        Toast.makeText(getApplicationContext(), getString(R.string.writeReview), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.sent), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Closes the activity whether the call succeeds or fails.
     */
    Callback<Boolean> ratingResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {

            finish();
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            finish();
        }
    };
}
