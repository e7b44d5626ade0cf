/*
 * Checks whether the app holds location permission. From Android 10 (Q), background access is a
 * separate permission, ACCESS_BACKGROUND_LOCATION, so that is what the background check tests. On
 * older versions fine location also covers background use, so the check falls back to
 * ACCESS_FINE_LOCATION. The second method tests fine location on every version.
 */
package kz.tormebex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class BackgroundLocationPermissionChecker {
    public static boolean isBgLocationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.e(StaticValues.logTag, "ckeck isLocationPermissionGranted");
            return ContextCompat
                    .checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            return ContextCompat
                    .checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return ContextCompat
                .checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
    }
}
