/*
 * Lets the user pick the app language with three buttons. Each button saves its code ("kk", "ru"
 * or "en") under StaticValues.lang and then recreates the host activity, so the activity and its
 * fragments are rebuilt after the value is stored.
 */
package kz.tormebex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

public class SelectLangFragment extends Fragment {

    private Button kzBtn, ruBtn, enBtn;
    private RelativeLayout toolbar;
    public static Fragment fragment;
    private taxiAPI taxiAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_lang, container, false);

        kzBtn = view.findViewById(R.id.kk);
        ruBtn = view.findViewById(R.id.ru);
        enBtn = view.findViewById(R.id.en);

        // Each time this view is created the mode is reset to "user". SelectCityFragment later
        // reads this value to choose between the taxi and user screens.
        StringSaver.setVal(getActivity(), StaticValues.mode, "user");

        // The language code is written before recreate() so the rebuilt activity can read it.
        kzBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringSaver.setVal(getActivity(), StaticValues.lang, "kk");
                goNextPage();
            }
        });

        ruBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringSaver.setVal(getActivity(), StaticValues.lang, "ru");
                goNextPage();
            }
        });

        enBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringSaver.setVal(getActivity(), StaticValues.lang, "en");
                goNextPage();
            }
        });

        return view;
    }

    /**
     * This fragment does not choose the next screen itself; it only rebuilds the activity.
     */
    private void goNextPage(){
        getActivity().recreate();
    }
}
