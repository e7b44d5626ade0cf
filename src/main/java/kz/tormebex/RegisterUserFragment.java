/*
 * Registration screen that collects a name and a masked ten-digit phone number, checks them, saves
 * both through StringSaver and passes the phone, prefixed with +7, to the hosting StartActivity's
 * verifyPhone. onCreateView wires up the form, the hosting activity's toolbar, and navigation to
 * SelectCityFragment or InstructionFragment. Each of these navigations replaces R.id.content and
 * adds to the back stack. The enter button hides itself and shows a progress bar. resultRegister
 * is the callback that restores them and, on a 36-character reply, stores the user id and moves on
 * to ConfirmFragment. actionResult saves an action id only when none is stored yet.
 */
package kz.tormebex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class RegisterUserFragment extends Fragment {
    private EditText userNameTxt, phoneNumberTxt, smsCodeTxt;

    /**
     * Mask taken back from the watcher installed on the phone field; toUnformattedString returns
     * only the digit slots, so a completely filled field yields ten digits.
     */
    private Mask inputMask;

    private taxiAPI taxiAPI;

    private Button enterBtn;

    private RelativeLayout toolbar;

    private ImageView logoTb;

    private TextView titleTb, plusSeven,dogovorLink,policyLink;

    private LinearLayout backTb;

    private ProgressBar pBar;

    /**
     * Static, so it is shared by every instance; each navigation listener here stores the fragment
     * it is about to show.
     */
    public static Fragment fragment;

    public RegisterUserFragment() {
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
        View view = inflater.inflate(R.layout.fragment_register_user, container, false);

        userNameTxt = view.findViewById(R.id.userName);
        phoneNumberTxt = view.findViewById(R.id.phoneNumber);
        // A terminated mask accepts nothing past its last slot, so the formatted text is at most
        // 15 characters, the length checkForm requires.
        FormatWatcher formatWatcher = new MaskFormatWatcher(
                MaskImpl.createTerminated(KZ_PHONE_NUMBER)
        );
        formatWatcher.installOn(phoneNumberTxt);
        inputMask = formatWatcher.getMask();
        smsCodeTxt = view.findViewById(R.id.smsCode);
        pBar = view.findViewById(R.id.pBar);

        // These views live in the hosting activity's layout, so the fragment must already be
        // attached; only the logo is null-checked, the others are used directly.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(LinearLayout.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.sending_code);

        logoTb = getActivity().findViewById(R.id.logoTb);
        if(logoTb!=null)logoTb.setVisibility(LinearLayout.GONE);

        backTb = getActivity().findViewById(R.id.backTb);
        backTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back replaces the content area with SelectCityFragment and pushes the change
                // under the back-stack name mode.
                fragment = new SelectCityFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("mode").commit();
            }
        });

        plusSeven = view.findViewById(R.id.plusSeven);
        // Marks the app as being in user mode every time this view is built.
        StringSaver.setVal(getActivity(),StaticValues.mode,"user");

        // Prefills from earlier saved values; the phone is saved as bare digits and the mask
        // watcher reformats it, for example 7012345678 appears as (701) 234-56-78.
        if(!StringSaver.getVal(getActivity(),StaticValues.uName).equals("")){
            userNameTxt.setText(StringSaver.getVal(getActivity(),StaticValues.uName));
        }
        if(!StringSaver.getVal(getActivity(),StaticValues.phoneNumber).equals("")){
            phoneNumberTxt.setText(StringSaver.getVal(getActivity(),StaticValues.phoneNumber));
        }

        enterBtn = view.findViewById(R.id.enterBtn);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved or sent unless every checkForm rule passes; a failing rule has
                // already shown its alert.
                if(checkForm()){
                    String uname = userNameTxt.getText().toString().trim();
                    StringSaver.setVal(getActivity(),StaticValues.uName,uname);
                    // Digits only, without the decoration slots, e.g. (701) 234-56-78 gives
                    // 7012345678, which is what gets saved and later prefilled.
                    String phoneNumber = inputMask.toUnformattedString();
                    Log.e(StaticValues.logTag,"tel toUnformattedString: "+phoneNumber);
                    StringSaver.setVal(getActivity(),StaticValues.phoneNumber,phoneNumber);
                    // Hides the button so it cannot be pressed twice while verification runs;
                    // resultRegister is the code here that shows it again.
                    enterBtn.setVisibility(Button.GONE);
                    pBar.setVisibility(ProgressBar.VISIBLE);
                    // The keyboard is hidden before verification starts. The cast that follows
                    // requires the host to be a StartActivity, otherwise it throws
                    // ClassCastException. The number passed is +7 followed by the ten digits, e.g.
                    // +77012345678.
                    StartActivity.hideKeyboardFrom(getActivity(),getView());
                    ((StartActivity)getActivity()).verifyPhone("+7"+inputMask.toUnformattedString());
                }
            }
        });

        dogovorLink = view.findViewById(R.id.dogovorLink);
        policyLink = view.findViewById(R.id.policyLink);

        // Both links open InstructionFragment in the content area, each under its own back-stack
        // name, so Back returns to this form.
        dogovorLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = InstructionFragment.newInstance(9);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("dogovor").commit();
            }
        });
        policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = InstructionFragment.newInstance(8);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("policy").commit();
            }
        });

        userNameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        taxiAPI = AppController.getApi();
        return view;
    }

    //Обратный вызов для акции
    Callback<String> actionResult = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // Keeps the first action id: a non-empty successful reply is stored only while the
            // fragment is attached and no ActionId has been saved yet.
            if(response.isSuccessful()&&response.body()!=null&&!response.body().equals("")) {
                if(getActivity()!= null && StringSaver.getVal(getActivity(),StaticValues.ActionId).equals(""))
                    StringSaver.setVal(getActivity(),StaticValues.ActionId,response.body());
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
        }
    };

    /**
     * Handles the registration reply; every outcome, including failure, ends by showing the enter
     * button again and hiding the progress bar.
     */
    Callback<String> resultRegister = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Log.e(StaticValues.logTag, response.code()+" "+response.body());
            // Success is recognised only by a body exactly 36 characters long; any other code or
            // body goes to the error dialog.
            if(response.isSuccessful() && response.body() != null && response.body().length() == 36) {
                String username = userNameTxt.getText().toString();
                StringSaver.setVal(getActivity(),StaticValues.uName,username);
                String phoneNumber = phoneNumberTxt.getText().toString();
                if (phoneNumber.length() > 10) phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                Log.e(StaticValues.logTag, "phoneNumber: "+phoneNumber);

                StringSaver.setVal(getActivity(), StaticValues.phoneNumber, phoneNumber);

                // The response body itself becomes the saved user id before the content switches
                // to ConfirmFragment under the back-stack name sms.
                StringSaver.setVal(getActivity(), StaticValues.userId, response.body());

                ConfirmFragment confirmFragment = new ConfirmFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, confirmFragment).addToBackStack("sms").commit();

            }else{
                // Same kind of dialog as showAlert, with fixed error texts; setCancelable(false)
                // means only the close button dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_info))
                        .setMessage(getString(R.string.error_info_text))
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
            enterBtn.setVisibility(Button.VISIBLE);
            pBar.setVisibility(ProgressBar.GONE);
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // A network failure only logs and restores the button, without any dialog.
            Log.e(StaticValues.logTag,"err: "+t.getMessage());
            enterBtn.setVisibility(Button.VISIBLE);
            pBar.setVisibility(ProgressBar.GONE);
        }
    };

    /**
     * Checks run in a fixed order and stop at the first failure. The name must contain a non-digit
     * and the phone mask must hold only digits. The name must not be blank, and the formatted
     * phone must be exactly 15 characters, which is a fully filled mask.
     */
    public boolean checkForm(){
        Log.e(StaticValues.logTag,"phoneNumberTxt.getText.length: "+phoneNumberTxt.getText().length());
        // An empty or blank name already fails here, because isChar returns false when there are
        // no characters at all.
        if(!isChar(userNameTxt)) {
            showAlert(getString(R.string.alert_not_letter_name_title), getString(R.string.alert_not_letter_name_body));
            return false;
        }else if(!isDigit(phoneNumberTxt)) {
            showAlert(getString(R.string.alert_not_digit_phone_title), getString(R.string.alert_not_digit_phone_body));
            return false;
        }else if(userNameTxt.getText().toString().trim().equals("")) {
            showAlert(getString(R.string.alert_empty_name_title), getString(R.string.alert_empty_name_body));
            return false;
        }else if(phoneNumberTxt.getText().length()!=15) {
            showAlert(getString(R.string.alert_not_valid_phone_title),getString(R.string.alert_not_valid_phone_body));
            return false;
        }
        return true;
    }

    /**
     * Shows a modal alert with the given texts and a single close button that cancels it.
     */
    private void showAlert(String title, String body){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(body)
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
     * Reads the mask's unformatted text rather than the passed field, and returns true when every
     * character is a digit, including when the text is empty.
     */
    public  boolean isDigit(EditText txt) {
        for (int i = 0; i < inputMask.toUnformattedString().length(); i++) {
            if (!Character.isDigit(inputMask.toUnformattedString().charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as the trimmed text contains one non-digit character; all-digit text
     * like 12345 and empty text return false.
     */
    public static boolean isChar(EditText txt) {
        String str = txt.getText().toString().trim();
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the trimmed value as a text/plain request body.
     */
    RequestBody getRequestBody(String param){
        return  RequestBody.create(MediaType.parse("text/plain"), new String(param.trim()));
    }

    // Phone mask "(###) ###-##-##"; fixed characters carry tag Slot.TAG_DECORATION
    public static final Slot[] KZ_PHONE_NUMBER = new Slot[] {
            PredefinedSlots.hardcodedSlot('(').withTags(Slot.TAG_DECORATION),
            PredefinedSlots.digit(), PredefinedSlots.digit(), PredefinedSlots.digit(),
            PredefinedSlots.hardcodedSlot(')').withTags(Slot.TAG_DECORATION),
            PredefinedSlots.hardcodedSlot(' ').withTags(Slot.TAG_DECORATION),
            PredefinedSlots.digit(), PredefinedSlots.digit(), PredefinedSlots.digit(),
            PredefinedSlots.hardcodedSlot('-').withTags(Slot.TAG_DECORATION),
            PredefinedSlots.digit(), PredefinedSlots.digit(),
            PredefinedSlots.hardcodedSlot('-').withTags(Slot.TAG_DECORATION),
            PredefinedSlots.digit(), PredefinedSlots.digit()
    };

}
