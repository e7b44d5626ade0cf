/*
 * Lets the user edit the profile in a window sized to part of the screen, showing the stored name
 * and phone number. In driver mode, which is decided by a stored mode value, it fetches the driver
 * record to fill in gosNumber and mark and shows a horizontal color list. Otherwise those views
 * are hidden. On submit, validate checks the form, then either the full driver record or only the
 * name is sent with the stored token. The callbacks write the saved name, and for drivers the
 * returned driverId, back through StringSaver, then close the screen.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.ColorsAdapter;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.DriverModel;
import kz.tormebex.models.UserModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChangeProfileActivity extends AppCompatActivity {

    /**
     * For drivers, gosNumber and mark are filled in by driverInfo and required by validate; for
     * other users they are hidden.
     */
    private EditText userName, gosNumber, mark;
    private TextView phoneNumber;
    private Button enterBtn;

    private RecyclerView colorsView;

    private static taxiAPI taxiAPI;
    private Retrofit retrofit;

    private ColorsAdapter colorsAdapter;
    private List<ColorModel> colorsList = new ArrayList<>();

    private ProgressBar pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.change));

        // Sizes the window to 90% of the display width and 70% of its height, so a 1080 by 1920
        // screen gives 972 by 1344 pixels. The int casts drop any fraction.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Window window = getWindow();
        window.setLayout((int) (width * .9), (int) (height * .7));

        userName = findViewById(R.id.userName);
        phoneNumber = findViewById(R.id.phoneNumber);

        gosNumber = findViewById(R.id.gosNumber);
        mark = findViewById(R.id.mark);
        enterBtn = findViewById(R.id.enterBtn);

        userName.setText(StringSaver.getVal(this, StaticValues.uName));
        phoneNumber.setText(StringSaver.getVal(this, StaticValues.phoneNumber));

        colorsList = StaticValues.getColorsList();
        colorsView = findViewById(R.id.colorsView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        colorsView.setLayoutManager(layoutManager);

        colorsAdapter = new ColorsAdapter(getApplicationContext(), colorsList);
        colorsView.setAdapter(colorsAdapter);

        // Builds its own Retrofit client for MainURL with Gson conversion, instead of taking one
        // from AppController as BgActivity does.
        retrofit = new Retrofit.Builder()
                .baseUrl(StaticValues.MainURL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ChangeProfileActivity.taxiAPI = retrofit.create(taxiAPI.class);

        if (isDriver()) {

            taxiAPI.getDriverInfo(StringSaver.getVal(getApplicationContext(), StaticValues.token)).enqueue(driverInfo);

        } else {

            mark.setVisibility(View.GONE);
            gosNumber.setVisibility(View.GONE);

            colorsView.setVisibility(View.GONE);

        }

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {

                    if (isDriver()) {

                        // cityFromId must be stored as a decimal integer, since parseInt throws
                        // NumberFormatException otherwise. The color is read from storage, not
                        // from the list view.
                        DriverModel driverModel = new DriverModel(userName.getText().toString(),
                                gosNumber.getText().toString(),
                                mark.getText().toString(),
                                StringSaver.getVal(getApplicationContext(), StaticValues.driverColor),
                                Integer.parseInt(StringSaver.getVal(getApplicationContext(), StaticValues.cityFromId)));

                        taxiAPI.saveDriverInfo(StringSaver.getVal(ChangeProfileActivity.this, StaticValues.token), driverModel)
                                .enqueue(savedDriver);

                    } else {

                        // Only the name comes from the form; the second constructor argument is
                        // sent as an empty string.
                        final UserModel user = new UserModel(userName.getText().toString(), "");
                        taxiAPI.changeMyName(StringSaver.getVal(ChangeProfileActivity.this, StaticValues.token), user).enqueue(saveResult);

                    }

                }
            }
        });

    }

    /**
     * A 2xx reply with a non-null body stores the new name, saves the body as driverId, and closes
     * the screen. Any other reply only logs and leaves the screen open, and a network failure
     * shows an error toast.
     */
    Callback<String> savedDriver = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, response.code() + " " + response.body());
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    StringSaver.setVal(getApplicationContext(), StaticValues.uName, userName.getText().toString());
                    StringSaver.setVal(getApplicationContext(), StaticValues.driverId, response.body());
                    finish();
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();

        }
    };


    /**
     * Fills the gosNumber and mark fields from the server. A failed or non-2xx fetch leaves them
     * empty for the user to type in.
     */
    Callback<DriverModel> driverInfo = new Callback<DriverModel>() {
        @Override
        public void onResponse(Call<DriverModel> call, Response<DriverModel> response) {
            Log.e(StaticValues.logTag, response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful()) {

                DriverModel model = response.body();
                gosNumber.setText(model.getGosNumber());
                mark.setText(model.getMark());

            }
        }

        @Override
        public void onFailure(Call<DriverModel> call, Throwable t) {

        }
    };

    /**
     * Saves the name and closes the screen only when the server returns true; false keeps the
     * screen open. A network failure also closes the screen, without storing the new name.
     */
    Callback<Boolean> saveResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, final Response<Boolean> response) {
            Log.e(StaticValues.logTag, "change name result: " + response.code() + " " + String.valueOf(response.body()));
            if (response.isSuccessful()) {
                if (response.body()) {

                    StringSaver.setVal(ChangeProfileActivity.this, StaticValues.uName, userName.getText().toString());
                    finish();

                }
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            finish();
        }
    };

    /**
     * Driver mode means the stored mode value is exactly "taxi". Any other value, including an
     * empty one, counts as a regular user.
     */
    private boolean isDriver() {

        Log.e(StaticValues.logTag, "isDriver: " + StringSaver.getVal(this, StaticValues.mode));
        return StringSaver.getVal(this, StaticValues.mode).equals("taxi");

    }

    /**
     * Stops at the first missing value and shows the incomplete_values toast. Drivers need a name,
     * gosNumber, mark and a stored driverColor; other users need only a name. Whitespace counts as
     * a value, because only the empty string is rejected.
     */
    public boolean validate() {

        if (isDriver()) {

            if (userName.getText().toString().equals("")) {
                Toast.makeText(this, R.string.incomplete_values, Toast.LENGTH_LONG).show();
                return false;
            }

            if (gosNumber.getText().toString().equals("") || mark.getText().toString().equals("") || StringSaver.getVal(getApplicationContext(), StaticValues.driverColor).equals("")) {
                Toast.makeText(this, R.string.incomplete_values, Toast.LENGTH_LONG).show();
                return false;
            }

        } else {
            if (userName.getText().toString().equals("")) {
                Toast.makeText(this, R.string.incomplete_values, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

}
