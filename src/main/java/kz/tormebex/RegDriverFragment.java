/*
 * Shows a driver sign-up form inside the host activity's content area. The form takes a name, a
 * ten-digit phone number, a car mark, a state number and a color picked from a horizontal list.
 * onCreateView sets up the host toolbar, the two document links, the color list and the submit
 * button, and prefills name and phone from values kept through StringSaver. On submit, checkForm
 * validates the fields in a fixed order, the trimmed values are saved back through StringSaver,
 * and the phone goes to StartActivity.verifyPhone with a +7 prefix. The stored driverColor key is
 * shared state: it is cleared when the view is built, and checkForm requires it to be non-empty
 * again.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.ColorsAdapter;
import kz.tormebex.models.ColorModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegDriverFragment extends Fragment {

    private taxiAPI taxiAPI;
    public CheckBox dogovorCheckBox;
    private TextView dogovorLink;
    private TextView policyLink;
    /**
     * Static, so it holds the last InstructionFragment opened by either link and is shared by
     * every instance of this class.
     */
    public static Fragment fragment;

    private EditText userNameTxt;
    private EditText phoneNumberTxt;
    private EditText gosNumber;
    private EditText mark;

    /**
     * Replaced in onCreateView by the list from StaticValues.getColorsList(); the empty list only
     * covers the time before the view exists.
     */
    private List<ColorModel> colorsList = new ArrayList<>();
    private RecyclerView colorsView;
    private ColorsAdapter colorsAdapter;
    private Button enterBtn;
    private ProgressBar pBar;
    private RelativeLayout toolbar;
    private TextView titleTb;
    private ImageView logoTb;


    /**
     * Keeps the first action id the server returns. The body is stored under ActionId only when
     * the response succeeded, the body is non-empty, the fragment is still attached (getActivity()
     * not null) and no ActionId is stored yet, so this callback never overwrites an existing id.
     * Failures are ignored.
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

    public RegDriverFragment() {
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
        View view = inflater.inflate(R.layout.fragment_reg_driver, container, false);

        // The toolbar views belong to the host activity rather than this layout, so they are
        // looked up through getActivity(); this needs the fragment attached and the activity
        // layout to contain these ids, or a NullPointerException follows.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.enable_gps_title);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.GONE);

        dogovorCheckBox = view.findViewById(R.id.dogovor);
        dogovorLink = view.findViewById(R.id.dogovorLink);
        policyLink = view.findViewById(R.id.policyLink);

        dogovorLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole content container with the InstructionFragment built for 9
                // and adds it to the back stack under "dogovor", so Back returns to this form.
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // was saved, though the change can then be lost on restore.
                fragment = InstructionFragment.newInstance(9);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment).addToBackStack("dogovor").commitAllowingStateLoss();

            }
        });
        policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the other link, but with the InstructionFragment built for 8 and the
                // back-stack name "policy".
                fragment = InstructionFragment.newInstance(8);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, fragment).addToBackStack("policy").commitAllowingStateLoss();
            }
        });


        userNameTxt = view.findViewById(R.id.userName);
        phoneNumberTxt = view.findViewById(R.id.phoneNumber);
        gosNumber = view.findViewById(R.id.gosNumber);
        mark = view.findViewById(R.id.mark);

        colorsList = StaticValues.getColorsList();
        colorsView = view.findViewById(R.id.colorsView);
        // A horizontal LinearLayoutManager lays the colors out as one scrolling row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorsView.setLayoutManager(linearLayoutManager);
        colorsAdapter = new ColorsAdapter(getActivity(), colorsList);
        colorsView.setAdapter(colorsAdapter);

        // Clearing the stored color each time the view is built forces a fresh choice: checkForm
        // rejects the form while driverColor is empty, so a color kept from an earlier visit does
        // not count.
        StringSaver.setVal(getActivity(), StaticValues.driverColor, "");

        // Prefills name and phone only when a non-empty value is stored, for example from an
        // earlier submit; otherwise the fields keep their layout text.
        if (!StringSaver.getVal(getActivity(), StaticValues.uName).equals("")) {
            userNameTxt.setText(StringSaver.getVal(getActivity(), StaticValues.uName));
        }

        if (!StringSaver.getVal(getActivity(), StaticValues.phoneNumber).equals("")) {
            phoneNumberTxt.setText(StringSaver.getVal(getActivity(), StaticValues.phoneNumber));
        }

        enterBtn = view.findViewById(R.id.enterBtn);
        pBar = view.findViewById(R.id.pBar);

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

                    // Hiding the button while verification runs stops a second tap from starting
                    // another verification.
                    enterBtn.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);

                    // The field holds only the ten national digits, so an input of 7011234567 is
                    // sent as +77011234567. The cast requires the host to be StartActivity,
                    // otherwise a ClassCastException is thrown.
                    String number = "+7" + phoneNumberTxt.getText().toString().trim();
                    ((StartActivity)getActivity()).verifyPhone(number);
                }
            }
        });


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
     * length is left to the caller. Character.isDigit also accepts non-ASCII digits such as
     * Arabic-Indic ones.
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
}
