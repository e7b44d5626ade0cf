/*
 * Asks whether the app is used as a passenger or as a driver. The choice is saved as mode "user"
 * or "taxi", and the matching registration fragment replaces the content. SelectCityFragment reads
 * the same mode value later to route a signed-in user, and SelectLangFragment resets it to "user".
 * The back arrow in the activity's shared toolbar returns to city selection.
 */
package kz.tormebex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class SelectModeFragment extends Fragment {

    private Button userMode, taxiMode;
    private Fragment fragment;
    private Boolean userModeBit = true;
    private RelativeLayout toolbar;
    private TextView titleTb;
    private LinearLayout backTb;
    private Button nextBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_mode, container, false);

        // The toolbar lives in the host activity, so it is made visible and retitled here, and its
        // back listener replaces any listener set by the previous screen.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.selectMode);
        backTb = getActivity().findViewById(R.id.backTb);
        // Back opens a new SelectCityFragment under the back stack name "city" instead of popping
        // the stack.
        backTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new SelectCityFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("city").commit();
            }
        });
        userMode = view.findViewById(R.id.userMode);
        userMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is saved before the transaction, so the registration screen and later
                // screens read "user". Both mode buttons use the back stack name "reg".
                StringSaver.setVal(getActivity(), StaticValues.mode, "user");
                fragment = new RegisterUserFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("reg").commit();
            }
        });
        taxiMode = view.findViewById(R.id.taxiMode);
        taxiMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Driver mode saves "taxi", which later sends a signed-in user from city selection
                // to CustomsWithMapFragment.
                StringSaver.setVal(getActivity(), StaticValues.mode, "taxi");
                fragment = new RegisterDriverFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).addToBackStack("reg").commit();
            }
        });

        return view;
    }
}
