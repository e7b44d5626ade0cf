/*
 * Callbacks SmartLocationManager makes on its host: each fix with the one before it, no provider
 * enabled, and failures.
 */
package kz.tormebex.utils;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

/**
 * What SmartLocationManager tells its host about locations.
 */
public interface LocationManagerInterface {
    void locationFetched(Location location, Location oldLocation, String source, String provider);

    void onLocationFetchingFailed(int errorCode, ConnectionResult connectionResult);

    void onLocationNotEnabled(String source);
}
