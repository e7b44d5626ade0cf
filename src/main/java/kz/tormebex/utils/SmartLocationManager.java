/*
 * Wraps the platform LocationManager. startGoogleLocationFetching checks the location permission,
 * registers this listener with each present and enabled provider in an order set by priority, then
 * replays one cached fix. Each fix, live or cached, goes through onLocationChanged to the host's
 * locationFetched together with the fix before it. The fetching flag is shared by start and stop:
 * a second start does nothing until pause or abort clears it. The host gets callbacks only if it
 * implements LocationManagerInterface or PermissionManagerInterface; the static helpers show the
 * dialogs and settings screens a host can open in answer.
 */
package kz.tormebex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import kz.tormebex.R;

/**
 * Takes fixes from the platform's location service and hands each to its host's locationFetched.
 * It tells the host when no provider is on, and when the user has refused the location permission.
 */
public class SmartLocationManager implements LocationListener {

    private final Context context;
    private final Activity host;
    private final int priority;
    private final long interval;
    private final LocationManager locationManager;
    /**
     * The last fix handed to the host, passed back as the old one with the next fix; null before
     * the first fix and after abortLocationFetching.
     */
    private Location lastLocation;
    private String lastProvider;
    /**
     * True once at least one provider is registered, so a repeated start cannot register this
     * listener twice.
     */
    private boolean fetching = false;

    /**
     * @param fetchMode    and locationType are the callers' own choices; this manager has one way to fetch
     * @param priority     PRIORITY_HIGH_ACCURACY asks for GPS first, anything else for the network provider first
     * @param interval     the least time between two fixes, in milliseconds
     */
    public SmartLocationManager(Context context, int fetchMode, Activity host, int locationType,
                                int priority, long interval, long fastestInterval) {
        this.context = context;
        this.host = host;
        this.priority = priority;
        // The smaller of the two values is the minimum time between updates: interval 10000 and
        // fastestInterval 5000 give 5000 ms.
        this.interval = Math.min(interval, fastestInterval);
        // getSystemService can return null; start and stop both check for that before using it.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startGoogleLocationFetching() {
        // Nothing to do while already registered or without a location service.
        if (fetching || locationManager == null)
            return;
        if (!hasPermission()) {
            // Asking is the permission screen's part; the host hears of it once the user has refused.
            if ("false".equals(StringSaver.getVal(context, StaticValues.permissionGPS)) && host instanceof PermissionManagerInterface)
                ((PermissionManagerInterface) host).onPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION);
            // Without fine or coarse permission nothing is registered; the host hears of it only
            // when the stored permissionGPS value is exactly "false".
            return;
        }
        // High accuracy tries GPS first, anything else tries network first. The order decides
        // which cached fix is replayed and which provider is reported when none is on.
        String[] providers = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        try {
            // The loop does not stop at the first match, so both providers can end up registered,
            // and fixes from both reach onLocationChanged.
            for (String provider : providers) {
                // Providers the device does not have are skipped before their enabled state is
                // asked.
                if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                    // Minimum distance 0 limits fixes by time only; callbacks run on the main
                    // looper, so host code runs on the UI thread.
                    locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
                    fetching = true;
                }
            }
            // No provider registered: the host is told the preferred one, e.g. "gps" under high
            // accuracy, so it can ask the user to turn it on.
            if (!fetching) {
                if (host instanceof LocationManagerInterface)
                    ((LocationManagerInterface) host).onLocationNotEnabled(providers[0]);
                return;
            }
            // Replays the first cached fix in priority order, so the host has a location before
            // the first live update; providers without a cached fix are passed over.
            for (String provider : providers) {
                Location known = locationManager.getAllProviders().contains(provider) ? locationManager.getLastKnownLocation(provider) : null;
                if (known != null) {
                    onLocationChanged(known);
                    break;
                }
            }
        } catch (SecurityException e) {
            // A request refused with SecurityException leaves fetching false, so a later start
            // tries again.
            fetching = false;
        }
    }

    public void pauseLocationFetching() {
        stop();
    }

    /**
     * Unlike pause, this also forgets the last fix, so the next locationFetched gets null as the
     * old location and null as the old provider.
     */
    public void abortLocationFetching() {
        stop();
        lastLocation = null;
        lastProvider = null;
    }

    /**
     * removeUpdates takes this listener off every provider it was registered with; fetching is
     * cleared either way, so start can register again.
     */
    private void stop() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        fetching = false;
    }

    private boolean hasPermission() {
        // Either fine or coarse permission is enough to register.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The previous fix is read before it is overwritten. On the first fix the host gets (fix,
        // null, its provider, null).
        Location old = lastLocation;
        String oldProvider = lastProvider;
        lastLocation = location;
        lastProvider = location.getProvider();
        // The new fix's provider is passed as the source, and the previous fix's provider as the
        // last argument.
        if (host instanceof LocationManagerInterface)
            ((LocationManagerInterface) host).locationFetched(location, old, location.getProvider(), oldProvider);
    }

    /**
     * Status changes and providers being turned on or off are ignored; only fixes reach the host.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public static void buildAlertMessageTurnOnLocationProviders(final Activity activity, String source) {
        // Not cancelable, so the dialog can only be left through its two buttons: Enable opens the
        // system location settings, and Close only dismisses it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enable_gps_title)
                .setMessage(R.string.enable_gps)
                .setCancelable(false)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    public static void showLocationDeniedDialog(Activity activity, String permission,
                                                DialogInterface.OnClickListener onSettings,
                                                DialogInterface.OnClickListener onClose) {
        // This dialog is cancelable, and both buttons run whatever listeners the caller passes; a
        // null listener only dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enable_gps_title)
                .setMessage(R.string.enable_gps)
                .setPositiveButton(R.string.settings, onSettings)
                .setNegativeButton(R.string.close, onClose)
                .show();
    }

    public static void startInstalledAppDetailsActivity(Context context) {
        // A "package:" Uri with this app's name opens the app's system details page, where its
        // permissions can be changed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed because context need not be an Activity, and starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
