/*
 * Runs a location service that requests high-accuracy fused location updates and, while the app is
 * in the background, uploads each latest fix to the server. onCreate prepares the location client
 * and the API client, and on API 26+ promotes the service to the foreground. Each onStartCommand
 * calls getLocation, which checks permission and then registers a single callback, replacing any
 * earlier one. The callback uploads the latitude, longitude and language, authorised by the stored
 * token, and switches the request intervals depending on whether the app is in the foreground.
 * onDestroy unregisters the callback.
 */
package kz.tormebex.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import kz.tormebex.AppController;
import kz.tormebex.R;
import kz.tormebex.models.LocationModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OneService extends Service {
    private static final String TAG = "LocationService";
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * The 6 s interval is the normal rate. 30 s is set once the app is found in the foreground.
     * FASTEST_INTERVAL lets updates arrive every 2 s when other clients request location more
     * often.
     */
    private static final long UPDATE_SHORT_INTERVAL = 6 * 1000;  /* 6 sec */
    private static final long UPDATE_LONG_INTERVAL = 30 * 1000;  /* 30 sec */
    private static final long FASTEST_INTERVAL = 2 * 1000; /* 2 sec */

    private taxiAPI taxiAPI;
    private LocationCallback locationCallback;
    /**
     * Only logs the result of each position upload; failed uploads are not retried.
     */
    Callback<Boolean> positionResult = new Callback<Boolean>(){
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag,"positionResult: "+response.code() +" ?? "+response.body());
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Log.e(StaticValues.logTag,"failed upload positions: "+t.getLocalizedMessage());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedLocationClient=LocationServices.getFusedLocationProviderClient(this);
        // The API client is read once here, and every upload from the callback uses this copy.
        taxiAPI = AppController.getApi();
        // On API 26+ the service must call startForeground soon after a foreground start, or the
        // system stops it. A minimal notification, with the small icon the system requires, is
        // posted under id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "My Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.car120w)
                    .setContentTitle("")
                    .setContentText("").build();

            // startForeground does not accept id 0. Below API 26 no notification is posted, and
            // the service runs as an ordinary started service.
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Without this call the callback would keep receiving fixes after the service is gone.
        if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: called.");
        getLocation();
        // If the process is killed, the system does not recreate the service; it runs again only
        // on a new start.
        return START_NOT_STICKY;
    }

    private void getLocation() {
        // ---------------------------------- LocationRequest ------------------------------------
        // Create the location request to start receiving updates
        LocationRequest mLocationRequestHighAccuracy = new LocationRequest();
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequestHighAccuracy.setInterval(UPDATE_SHORT_INTERVAL);
        mLocationRequestHighAccuracy.setFastestInterval(FASTEST_INTERVAL);
        // Fixes are delivered only after the device moves at least 10 metres, so a stationary
        // device may receive none, whatever the interval.
        mLocationRequestHighAccuracy.setSmallestDisplacement(10f);

        // The permission is checked before the request, because requestLocationUpdates throws a
        // SecurityException without it. Lacking it, the service stops itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(StaticValues.logTag, "getLocation: stopping the location service.");
            stopSelf();
            return;
        }
        Log.e(StaticValues.logTag, "getLocation: getting location information.");
        // Each call replaces the callback of the previous start. Results arrive on the calling
        // thread's looper, which here is the main thread.
        if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
        mFusedLocationClient.requestLocationUpdates(mLocationRequestHighAccuracy, locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        Log.e(StaticValues.logTag, "onLocationResult: location получен");
                        // In the background, each fix is uploaded and the short interval is set
                        // back on the request. In the foreground, nothing is uploaded and both
                        // intervals are set to 30 s.
                        boolean isInBackground = AppController.isAppIsInBackground(getApplicationContext());
                        if(isInBackground){
                            Location location = locationResult.getLastLocation();
                            mLocationRequestHighAccuracy.setInterval(UPDATE_SHORT_INTERVAL);
                            if (null != location) {
                                Log.e(StaticValues.logTag,"service lat: "+location.getLatitude() + " lng: " + location.getLongitude());
                                // Coordinates are sent as decimal strings together with the stored
                                // language, authorised by the stored token.
                                LocationModel loc = new LocationModel(location.getLatitude()+"",location.getLongitude()+"", StringSaver.getVal(getApplicationContext(),StaticValues.lang));
                                taxiAPI.updatePosition(StringSaver.getVal(getApplicationContext(),StaticValues.token),loc).enqueue(positionResult);
                            }
                        }
                        else {
                            Log.e(StaticValues.logTag,"app in first, service set long interval");
                            mLocationRequestHighAccuracy.setInterval(UPDATE_LONG_INTERVAL);
                            mLocationRequestHighAccuracy.setFastestInterval(UPDATE_LONG_INTERVAL);
                        }
                    }
                },
                Looper.myLooper());

    }
}
