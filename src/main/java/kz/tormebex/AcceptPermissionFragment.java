/*
 * Shows the location-permission screen inside the host activity's content container and wires its
 * three exits. The activity toolbar's back area goes to language selection, the enable button
 * hands off to the host activity's GPS permission request, and the skip button goes to city
 * selection. Each navigation replaces the content container and pushes a named back-stack entry,
 * so the system back button returns here.
 */
package kz.tormebex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AcceptPermissionFragment extends Fragment {

    /**
     * Static, so the last fragment navigated to from here is shared by every instance of this
     * class.
     */
    public static Fragment fragment;
    private Button enableBtn;
    private RelativeLayout toolbar;
    private TextView titleTb;
    private ImageView logoTb;
    private LinearLayout backTb;
    private TextView skipBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_accept_permission, container, false);

        // The toolbar, title, logo and back area are looked up in the activity, not in the
        // inflated view, so the host layout must contain these ids. For this screen the logo is
        // hidden and the title is switched.
        toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.enable_gps_title);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.GONE);
        backTb = getActivity().findViewById(R.id.backTb);
        // Setting the listener on the activity-owned back area replaces whatever listener an
        // earlier screen installed there.
        backTb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment = new SelectLangFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, fragment).addToBackStack("Lang")
                        .commit();
            }
        });

        enableBtn = view.findViewById(R.id.enableBtn);
        skipBtn = view.findViewById(R.id.skipBtn);
        // The click casts the host to StartActivity, so hosting this fragment in any other
        // activity throws ClassCastException when the button is pressed.
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StartActivity) getActivity()).requestGPSpermission();
            }
        });

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment = new SelectCityFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, fragment).addToBackStack("City")
                        .commit();
            }
        });

        return view;
    }
}
