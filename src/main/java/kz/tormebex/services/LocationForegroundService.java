/*
 * Runs as a foreground service that follows the device location and reports it to the taxi server
 * and a routing server. onStartCommand posts an ongoing notification, reads the token and driver
 * id from the starting intent, gets the API and starts a LocationHandler. That handler's listener
 * does all the work. Each fix refreshes the notification text. The first fix is sent at once;
 * later fixes are sent only after enough movement or time, and are also buffered as TrackingData
 * and posted in batches of ten. previousLocation and previousDate carry state between callbacks,
 * and onDestroy stops the updates.
 */
package kz.tormebex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.R;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.LocationModel;
import kz.tormebex.models.TrackingData;
import kz.tormebex.utils.LocationHandler;
import kz.tormebex.utils.OnLocationUpdateListener;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.routingAPI;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocationForegroundService extends Service {

    /**
     * Created in startLocationHandler; an existing handler is stopped before being replaced.
     */
    private LocationHandler handler;
    private Notification notification;
    /**
     * The same id is used by startForeground and updateNotification, so each update replaces the
     * ongoing notification instead of adding another.
     */
    private int NotificationId = 1;
    /**
     * Must match the channel created in createNotificationChannel, or the notification has no
     * channel on Android 8.0+.
     */
    private String ChannelId = "FG Location Channel";
    /**
     * Assigned in onStartCommand before the handler starts, so the listener always finds it set.
     */
    private static taxiAPI taxiAPI;
    /**
     * An empty token means fixes only update the notification and nothing is sent.
     */
    private String mToken = "";
    private String cityId = "";
    private String driverId = "";
    /**
     * Tracking points waiting to be posted to the routing server; flushed and cleared once it
     * holds ten.
     */
    List<TrackingData> list = new ArrayList<>();
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Time and position of the last fix received, whether or not it was sent. Both are null until
     * the first fix, which selects the immediate-send branch.
     */
    private Date previousDate;
    private Location previousLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(StaticValues.logTag, "LocationForegroundService: onCreate");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.e(StaticValues.logTag, "onDestroy: stop location updates..");
        stopLocationUpdates();
    }

    /**
     * Shared by both updateLocation calls; it only logs, so a failed update is not retried.
     */
    Callback<CityModel> locationCallback = new Callback<CityModel>() {
        @Override
        public void onResponse(Call<CityModel> call, Response<CityModel> response) {
            if (response.body() != null) {
                Log.e(StaticValues.logTag, "FG: Updated Location on Server: "+response.body().getName());
            }
        }

        @Override
        public void onFailure(Call<CityModel> call, Throwable t) {
            Log.e(StaticValues.logTag, "FG: UpdateLocation error: "+t.getLocalizedMessage());
        }
    };

    /**
     * Notification channels exist only from Android 8.0 (O); on older versions the builder ignores
     * the channel id.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    ChannelId,
                    "Location Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Shown before any fix arrives, so it carries placeholder coordinates.
     */
    private Notification createNotification() {
        return new NotificationCompat.Builder(this, ChannelId)
                .setContentTitle(getString(R.string.navigation_enabled))
                .setContentText(getString(R.string.navigation_sending_to_server) + "0.0 , 0.0")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.sooncar_app_logo)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(this, ChannelId)
                .setContentTitle(getString(R.string.navigation_enabled))
                .setContentText(getString(R.string.navigation_sending_to_server) + text)       //location info
                .setSmallIcon(R.drawable.sooncar_app_logo)
                .setOnlyAlertOnce(true)   // so when data is updated don't make sound and alert in android 8.0+
                .build();

        manager.notify(NotificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        notification = createNotification();
        startForeground(NotificationId, notification);
        mToken = intent.getStringExtra(StaticValues.token);
        driverId = intent.getStringExtra(StaticValues.driverId);
        taxiAPI = AppController.getApi();
        startLocationHandler();
        return START_REDELIVER_INTENT;
    }

    private void startLocationHandler() {
        // Stops the previous handler so two handlers never deliver fixes to this service at once.
        if (handler != null) stopLocationUpdates();
        handler = new LocationHandler(this, new OnLocationUpdateListener() {
            @Override
            public void onLocationChange(final Location location) {
                updateNotification(location.getLatitude() + " | " + location.getLongitude());


                // The fix time comes from the wall clock when the callback runs, not from the
                // Location itself.
                Date currentDate = Calendar.getInstance().getTime();
                float[] result = new float[1];
                Log.e(StaticValues.logTag, "onLocationChange");
                if(previousLocation != null)
                {
                    // distanceBetween writes the distance in meters into result[0].
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude(), result);
                    float distance = result[0];
                    // For example, a previous fix at 10:00:00 and this one at 10:02:30 give 150
                    // seconds.
                    int passedSeconds =(int) ((currentDate.getTime() - previousDate.getTime()) / 1000);
                    Log.e(StaticValues.logTag, "dist: "+distance+" sec: "+passedSeconds);
                    // Sends when the move is over 4 m but under 150 m, or when more than 120 s
                    // have passed. For example, 2 m after 30 s and 200 m after 30 s are skipped,
                    // but 200 m after 130 s is sent. Skipped fixes still become previousLocation,
                    // so distance is measured from the last fix, not from the last one sent.
                    if((distance > 4 && distance < 150 )|| passedSeconds > 120)
                    {
                        try {
                            if(!mToken.equals(""))
                            {
                                taxiAPI.updateLocation(mToken, new LocationModel(location.getLatitude()+"", location.getLongitude()+"", 0, "kk")).enqueue(locationCallback);
                                // Timestamp with a numeric zone offset such as +0600, in the
                                // device's default time zone.
                                String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(currentDate);
                                // Coordinates are stored longitude first, then latitude.
                                double[] coordinates = {location.getLongitude(), location.getLatitude()};
                                // getSpeed is in meters per second; it is rounded to the nearest
                                // whole value.
                                TrackingData track = new TrackingData (driverId, null, coordinates, date, Math.round(location.getSpeed()));
                                list.add(track);
                                // True when the tenth point is added, so each batch holds ten
                                // points.
                                if(list.size() > 9)
                                {
                                    // A fresh Retrofit client for the routing base URL is built
                                    // for every batch.
                                    Retrofit retrofit = new Retrofit.Builder()
                                            .baseUrl(StaticValues.routingURL)
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .build();
                                    routingAPI routing = retrofit.create(routingAPI.class);
                                    routing.Tracking(list).enqueue(new Callback<Void>() {
                                        @Override
                                        public void onResponse(Call<Void> call, Response<Void> response) {
                                            Log.e(StaticValues.logTag, "Tracks sent code: "+response.code());
                                        }

                                        @Override
                                        public void onFailure(Call<Void> call, Throwable t) {
                                            Log.e(StaticValues.logTag, "Tracks sent failure: "+t.getLocalizedMessage());
                                        }
                                    });
                                    // The buffer is emptied right after enqueueing, whatever the
                                    // outcome of the send, so each batch starts empty.
                                    list.clear();
                                }

                            }
                        }
                        catch (NullPointerException e)
                        {
                            Log.e(StaticValues.logTag, "location NullPointerException error: "+e.getLocalizedMessage());
                        }
                        catch (Exception e)
                        {
                            Log.e(StaticValues.logTag, "location Exception error: "+e.getLocalizedMessage());
                        }
                    }

                }
                else
                {
                    // First fix after the handler starts: sent at once when a token is present,
                    // with no distance or time check.
                    Log.e(StaticValues.logTag, "onLocationChange mToken set: "+(mToken != null && !mToken.equals("")));
                    if(!mToken.equals(""))
                    {
                        taxiAPI.updateLocation(mToken, new LocationModel(location.getLatitude()+"", location.getLongitude()+"", 0, "kk")).enqueue(locationCallback);
                        Log.e(StaticValues.logTag, "updateLocation from service: lat: "+location.getLatitude()+" lng: "+location.getLongitude());
                    }
                }
                // Runs for every fix, sent or skipped, and sets the reference for the next
                // comparison.
                previousDate = currentDate;
                previousLocation = location;
            }
            @Override
            public void onError(String s) {
            }
        }, true);

        // From here on, fixes reach the listener above.
        handler.startLocationUpdates();
    }

    /**
     * Called from onDestroy and before a handler is replaced.
     */
    private void stopLocationUpdates() {

        handler.stopLocationUpdate();
    }
}
