/*
 * Bottom sheet dialog fragment that inflates fragment_custom_bottom_sheet and adds no behavior of
 * its own beyond a log line after view state restore.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kz.tormebex.utils.StaticValues;

public class CustomBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment layout
        View view = inflater.inflate(R.layout.fragment_custom_bottom_sheet, container, false);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restoration itself is done entirely by the base class.
        super.onViewStateRestored(savedInstanceState);

        Log.e(StaticValues.logTag, "slide 0x");

    }
}
