/*
 * Shows a loading dialog over an activity that the user cannot cancel, with an optional message.
 * startLoading builds and shows the dialog, setInfoText changes its message afterwards, and
 * stopLoading dismisses it. Each startLoading call inflates a new view and overwrites the stored
 * dialog, so stopLoading dismisses only the most recent one.
 */
package kz.tormebex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kz.tormebex.R;

public class LoadingAlert {

    private Activity activity;
    private AlertDialog dialog;
    private TextView loadingInfoText;
    private View dialogView;

    public LoadingAlert(Activity activity){
        this.activity = activity;
    }

    public void startLoading(String loadingInfo){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_layout, null);
        loadingInfoText = dialogView.findViewById(R.id.loadingInfoText);
        // An empty string keeps the default text from the layout.
        if(!loadingInfo.equals(""))
            loadingInfoText.setText(loadingInfo);

        builder.setView(dialogView);
        builder.setCancelable(false); //not dismiss dialog when user touch outside

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Has no effect until startLoading has inflated the view.
     */
    public void setInfoText(String infoText) {
        if(loadingInfoText != null) {
            loadingInfoText.setText(infoText);
        }
    }

    public void stopLoading(){
        // dismiss throws IllegalArgumentException when the dialog's window is already detached,
        // for example after the activity finished; the exception is caught and logged so a late
        // stopLoading call does not crash.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.e("logTag", "IllegalArgumentException: "+e.getLocalizedMessage());
        }
    }


}
