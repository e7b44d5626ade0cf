/*
 * Shows the taxi driver registration form and reports the visit to the server. onCreateView binds
 * the fields, the color row and the two document links, and stores the mode as "taxi". It also
 * clears the stored color, prefills name, phone, car mark and state number from StringSaver, and
 * enqueues a "Register User" action whose reply may set the stored ActionId. Submitting runs
 * checkForm, saves the trimmed values, sets the mode again and passes the +7-prefixed phone to
 * StartActivity.verifyPhone. The driverColor key links the color list to validation, because it
 * must be non-empty when checkForm runs.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.ColorsAdapter;
import kz.tormebex.models.ActionModel;
import kz.tormebex.models.ColorModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterDriverFragment extends Fragment {

    /**
     * Assigned from AppController.getApi() near the end of onCreateView and used there to send the
     * action report.
     */
    private taxiAPI taxiAPI;
    public CheckBox dogovorCheckBox;
    private TextView dogovorLink;
    private TextView policyLink;
    /**
     * Static, so it holds the last InstructionFragment opened by either link and is shared by
     * every instance of this class.
     */
    public static Fragment fragment;
    private TextView toolTitle;

    private EditText userNameTxt;
    private EditText phoneNumberTxt;
    private TextView plusSeven;
    private EditText gosNumber;
    private EditText mark;
    private Button selectPhoto;

    private List<ColorModel> colorsList = new ArrayList<>();
    private RecyclerView colorsView;
    private ColorsAdapter colorsAdapter;
    private Button enterBtn;
    private ProgressBar pBar;

    private ImageView carImage;

    private int SELECT_PICTURE = 28;


    /**
     * Keeps the first action id the server returns. The body is stored under ActionId only when
     * the response succeeded, the body is non-empty, the fragment is still attached and no
     * ActionId is stored yet, so a later reply never replaces an existing id. Failures are
     * ignored.
     */
    Callback<String> actionResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if(response.isSuccessful() && response.body() != null) {
                if(!response.body().equals("") && getActivity() != null) {
                    // success!
                    if(StringSaver.getVal(getActivity(), StaticValues.ActionId).equals("")) {
                        StringSaver.setVal(getActivity(), StaticValues.ActionId, response.body());
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {

        }
    };

    public RegisterDriverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_driver, container, false);

        dogovorCheckBox = view.findViewById(R.id.dogovor);
        dogovorLink = view.findViewById(R.id.dogovorLink);
        policyLink = view.findViewById(R.id.policyLink);
        plusSeven = view.findViewById(R.id.plusSeven);

        userNameTxt = view.findViewById(R.id.userName);
        phoneNumberTxt = view.findViewById(R.id.phoneNumber);
        gosNumber = view.findViewById(R.id.gosNumber);
        mark = view.findViewById(R.id.mark);

        colorsList = StaticValues.getColorsList();
        colorsView = view.findViewById(R.id.colorsView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorsView.setLayoutManager(linearLayoutManager);
        colorsAdapter = new ColorsAdapter(getActivity(), colorsList);
        colorsView.setAdapter(colorsAdapter);

        enterBtn = view.findViewById(R.id.enterBtn);
        pBar = view.findViewById(R.id.pBar);

        dogovorLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content container with the InstructionFragment built for 9 under
                // the back-stack name "dogovor", so Back returns here. commitAllowingStateLoss
                // avoids an exception when the activity state was already saved.
                fragment = InstructionFragment.newInstance(9);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment).addToBackStack("dogovor").commitAllowingStateLoss();

            }
        });
        policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the other link, with the InstructionFragment built for 8 and the
                // back-stack name "policy".
                fragment = InstructionFragment.newInstance(8);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment).addToBackStack("policy").commitAllowingStateLoss();
            }
        });



        // The mode is stored as soon as the form is shown and again on submit, so it is "taxi"
        // whether or not the user finishes the form.
        StringSaver.setVal(getActivity(), StaticValues.mode, "taxi");

        // Clearing the stored color forces a fresh pick, because checkForm rejects the form while
        // driverColor is empty.
        StringSaver.setVal(getActivity(), StaticValues.driverColor, "");

        // Prefill runs in order: name, phone, mark, state number, each only from a non-empty
        // stored value. The userId block further down may replace the name and phone set here.
        if (!StringSaver.getVal(getActivity(), StaticValues.uName).equals("")) {
            userNameTxt.setText(StringSaver.getVal(getActivity(), StaticValues.uName));
        }

        if (!StringSaver.getVal(getActivity(), StaticValues.phoneNumber).equals("")) {
            phoneNumberTxt.setText(StringSaver.getVal(getActivity(), StaticValues.phoneNumber));
        }

        if (!StringSaver.getVal(getActivity(), StaticValues.regMark).equals("")) {
            mark.setText(StringSaver.getVal(getActivity(), StaticValues.regMark));
        }

        if (!StringSaver.getVal(getActivity(), StaticValues.regGosNumber).equals("")) {
            gosNumber.setText(StringSaver.getVal(getActivity(), StaticValues.regGosNumber));
        }

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are saved only after every check passes; a failing check has already
                // shown its own alert.
                if (checkForm()) {
                    String name = userNameTxt.getText().toString().trim();
                    StringSaver.setVal(getActivity(),StaticValues.uName, name);

                    String phone = phoneNumberTxt.getText().toString().trim();
                    StringSaver.setVal(getActivity(),StaticValues.phoneNumber, phone);

                    StringSaver.setVal(getActivity(), StaticValues.regMark, mark.getText().toString().trim());
                    StringSaver.setVal(getActivity(), StaticValues.regGosNumber, gosNumber.getText().toString().trim());

                    // Stored again so the mode is "taxi" at the moment verification starts.
                    StringSaver.setVal(getActivity(), StaticValues.mode, "taxi");

                    // Hiding the button during verification stops a second tap from starting
                    // another one.
                    enterBtn.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);

                    // The field holds the ten national digits, so 7011234567 becomes +77011234567.
                    // The cast requires the host to be StartActivity, otherwise a
                    // ClassCastException is thrown.
                    String number = "+7" + phoneNumberTxt.getText().toString().trim();
                    ((StartActivity)getActivity()).verifyPhone(number);
                }
            }
        });


        // When a user id is stored, the name is taken from the "userName" key instead of uName,
        // replacing the text set above, and the phone is set again from phoneNumber. Each null
        // test runs before equals, so a missing value does not throw there.
        if ((StringSaver.getVal(getActivity(), "userId")) != null && !StringSaver.getVal(getActivity(), "userId").equals("")) {
            if ((StringSaver.getVal(getActivity(), "userName")) != null && !StringSaver.getVal(getActivity(), "userName").equals("")) {
                userNameTxt.setText(StringSaver.getVal(getActivity(), "userName"));

            }
            if ((StringSaver.getVal(getActivity(), StaticValues.phoneNumber)) != null && !StringSaver.getVal(getActivity(), StaticValues.phoneNumber).equals("")) {
                phoneNumberTxt.setText(StringSaver.getVal(getActivity(), StaticValues.phoneNumber));
            }
        }


        // Reports this screen to the server asynchronously, with identity set to whatever ActionId
        // is stored at this moment. The view is returned without waiting; actionResult saves the
        // id from the reply only if none is stored by then.
        taxiAPI = AppController.getApi();
        String identity = StringSaver.getVal(getActivity(), StaticValues.ActionId);
        ActionModel actionModel = new ActionModel("Register User", identity);
        Call<String> actionCall = taxiAPI.SetAction(actionModel);
        actionCall.enqueue(actionResult);

        return view;
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its alert and returning
     * false. Example: a name of "123" fails the first check because isChar finds no non-digit. A
     * phone of "70112345" passes isDigit but fails the length check, since it has 8 digits.
     */
    public boolean checkForm() {
        if (!isChar(userNameTxt)) {
            showAlert(getString(R.string.alert_not_letter_name_title),getString(R.string.alert_not_letter_name_body));
            return false;
        }
        if (!isDigit(phoneNumberTxt)) {
            showAlert(getString(R.string.alert_not_digit_phone_title),getString(R.string.alert_not_digit_phone_body));
            return false;
        }
        if (userNameTxt.getText().toString().trim().equals("")) {
            showAlert(getString(R.string.alert_empty_name_title),getString(R.string.alert_empty_name_body));
            return false;
        }

        if (phoneNumberTxt.getText().toString().trim().length() != 10) {
            showAlert(getString(R.string.alert_not_valid_phone_title),getString(R.string.alert_not_valid_phone_body));
            return false;
        }

        if (mark.getText().toString().trim().equals("")) {
            showAlert(getString(R.string.alert_not_empty_mark_title),getString(R.string.alert_not_empty_mark_body));
            return false;
        }

        if (gosNumber.getText().toString().trim().equals("")) {
            showAlert(getString(R.string.alert_not_empty_gosnumber_title),getString(R.string.alert_not_empty_gosnumber_body));
            return false;
        }

        // Reads the stored color rather than a view, so this passes only if a non-empty
        // driverColor value has been saved since onCreateView cleared it.
        if (StringSaver.getVal(getActivity(), StaticValues.driverColor).equals("")) {
            showAlert(getString(R.string.alert_not_empty_color_title),getString(R.string.alert_not_empty_color_body));
            return false;
        }


        return true;
    }

    /**
     * Builds a modal alert that Back and outside taps cannot dismiss; only the close button closes
     * it.
     */
    private void showAlert(String title, String mes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(mes)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True when every character of the trimmed text is a digit, so an empty field returns true and
     * length is left to the caller. Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isDigit(EditText editTxt) {
        String value = editTxt.getText().toString().trim();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!Character.isDigit(ch))
                return false;
        }
        return true;
    }

    /**
     * True as soon as one character is not a digit, so "A1" and "12b" pass while "123" and an
     * empty field return false. Letters are not required, so "@@" also passes.
     */
    public static boolean isChar(EditText editTxt) {
        String value = editTxt.getText().toString().trim();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!Character.isDigit(ch))
                return true;
        }
        return false;
    }

    /**
     * Wraps the trimmed value in a request body with media type text/plain. A null value throws
     * NullPointerException at trim().
     */
    RequestBody getRequestBody(String stringValue)
    {
        return RequestBody.create(MediaType.parse("text/plain"), new String(stringValue.trim()));
    }

    /**
     * On API 23 and later, READ_EXTERNAL_STORAGE is checked at runtime. If it is missing, the
     * activity is asked to request it with request code 1 and the method returns false at once.
     * The user's answer arrives later in the activity's onRequestPermissionsResult, so the caller
     * must try again after that. On older versions the permission is granted at install time, so
     * the method returns true.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(StaticValues.logTag,"Permission is granted");
                return true;
            }
            else {
                Log.v(StaticValues.logTag,"Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {  //permission is automatically granted on sdk<23 upon installation
            Log.v(StaticValues.logTag,"Permission is granted");
            return true;
        }
    }

}
