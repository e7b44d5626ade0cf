/*
 * Callback that receives a new device Location or an error string.
 */
package kz.tormebex.utils;

import android.location.Location;

public interface OnLocationUpdateListener {
    void onLocationChange(Location location);
    void onError(String val);
}
