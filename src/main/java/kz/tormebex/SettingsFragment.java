/*
 * Shows and edits user settings: the saved name and phone, the app language, the light, dark or
 * system theme, and links to two instruction pages. Each language or theme button writes its value
 * through StringSaver and then recreates the host activity, so the whole screen is rebuilt with
 * the new setting. The document links open InstructionFragment with a fixed number each. The
 * activity's shared toolbar is retitled and its logo hidden while this screen is shown.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class SettingsFragment extends Fragment {

    private TextView titleTb, versionName, dogovorLink, policyLink;
    private ImageView logoTb;
    private RelativeLayout toolbar;
    private Fragment fragment;
    Button kzStg, ruStg, enStg;
    Button lightStg, darkStg, systemStg;
    TextView nameStg, phoneStg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(StaticValues.logTag, "on resume settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        nameStg = view.findViewById(R.id.nameStg);
        phoneStg = view.findViewById(R.id.phoneStg);

        nameStg.setText(StringSaver.getVal(getActivity(), StaticValues.uName));
        // A terminated decoro mask stops accepting characters once its phone slots are filled. The
        // watcher is installed before setText, so the stored number is formatted as it is shown.
        MaskImpl mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER);
        MaskFormatWatcher maskFormatWatcher = new MaskFormatWatcher(mask);
        maskFormatWatcher.installOn(phoneStg);
        // The stored phone number is kept without a country prefix, so "+7" is put in front before
        // display.
        String phoneNum = "+7"+StringSaver.getVal(getActivity(), StaticValues.phoneNumber);
        phoneStg.setText(phoneNum);

        kzStg = view.findViewById(R.id.kzStg);
        ruStg = view.findViewById(R.id.ruStg);
        enStg = view.findViewById(R.id.enStg);

        // The three language buttons store the same codes as SelectLangFragment ("kk", "ru", "en")
        // and recreate the activity so the new value is read on rebuild.
        kzStg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringSaver.setVal(getActivity(), StaticValues.lang, "kk");
                getActivity().recreate();
            }
        });
        ruStg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringSaver.setVal(getActivity(), StaticValues.lang, "ru");
                getActivity().recreate();
            }
        });
        enStg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringSaver.setVal(getActivity(), StaticValues.lang, "en");
                getActivity().recreate();
            }
        });

        lightStg = view.findViewById(R.id.lightStg);
        darkStg = view.findViewById(R.id.darkStg);
        systemStg = view.findViewById(R.id.systemStg);
        lightStg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Night mode is kept as a string: "false" for light, "true" for dark, and the
                // system option stores an empty string. The screens that have dark variants read
                // myTheme ("light" / "dark").
                StringSaver.setVal(getActivity(), StaticValues.nightMode, "false");
                StringSaver.setVal(getActivity(), StaticValues.myTheme, StaticValues.lightVal);
                getActivity().recreate();
            }
        });
        darkStg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dark mode sets both keys together. The two keys must stay in step, since screens
                // that read myTheme would otherwise disagree with nightMode.
                StringSaver.setVal(getActivity(), StaticValues.nightMode, "true");
                StringSaver.setVal(getActivity(), StaticValues.myTheme, StaticValues.darkVal);
                getActivity().recreate();
            }
        });
        systemStg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // System mode clears both keys to empty strings instead of leaving their old
                // values.
                StringSaver.setVal(getActivity(), StaticValues.nightMode, "");
                StringSaver.setVal(getActivity(), StaticValues.myTheme, "");
                getActivity().recreate();
            }
        });

        versionName = view.findViewById(R.id.versionName);

        dogovorLink = view.findViewById(R.id.dogovorLink);

        policyLink = view.findViewById(R.id.policyLink);

        // A fixed string is appended to the localized version label.
        versionName.setText(getString(R.string.version) + " 4.992");

        // dogovorLink opens InstructionFragment.newInstance(9) and policyLink opens
        // newInstance(8). Only the first uses commitAllowingStateLoss, which does not throw if the
        // activity has already saved its state.
        dogovorLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = InstructionFragment.newInstance(9);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("dogovor").commitAllowingStateLoss();
            }
        });

        policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = InstructionFragment.newInstance(8);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("policy").commit();
            }
        });

        // The toolbar views are the activity's, so the title and logo set here stay as they are
        // until another screen changes them.
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.settings);
        titleTb.setVisibility(View.VISIBLE);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.GONE);

        return view;
    }
}
