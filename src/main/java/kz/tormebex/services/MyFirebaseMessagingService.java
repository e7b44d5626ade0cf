/*
 * Turns Firebase Cloud Messaging traffic into in-app events and user notifications. onNewToken
 * stores each new registration token and, when an API client exists, sends it to the server.
 * onMessageReceived only logs notification payloads and passes data payloads to handleDataMessage.
 * handleDataMessage dispatches on the "title" field: most branches post a notification through
 * pushNew, which prepares notificationManager (and on API 26+ the channel built by initChannel)
 * before each notify. Most branches also broadcast the raw "body" locally under the action
 * "updateCustom". getDriverInfo formats the body of "custom accepted" messages, and playAudio
 * plays a sound when a new order arrives while the app is in the foreground.
 */
package kz.tormebex.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.BgActivity;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.UserToken;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Set on every pushNew call, by initChannel on API 26+ or directly below that, so it is never
     * null when notify runs.
     */
    private NotificationManager notificationManager;

    /**
     * Only logs the HTTP code and body of the device-id update; a failure is logged and not
     * retried.
     */
    Callback<Boolean> updateResult = new Callback<Boolean>(){
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag,"token updated: "+response.code() +" "+response.body());
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            Log.e(StaticValues.logTag,"updating error: "+t.getMessage());
        }
    };

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // The token is saved before the API check, so it is kept even when no API client exists
        // yet; the value read back at the next lines is this one.
        StringSaver.setVal(getApplicationContext(),StaticValues.fireBaseId,s);
        if(AppController.getApi()!=null){
            taxiAPI api = AppController.getApi();
            UserToken token = new UserToken(StringSaver.getVal(getApplicationContext(),StaticValues.fireBaseId));
            // The request is authorised with the value stored under "token", which is a separate
            // key from the Firebase id just saved.
            api.UpdateDeviceId(StringSaver.getVal(getApplicationContext(),"token"),token).enqueue(updateResult);
            Log.d(StaticValues.logTag,"onNewToken: "+s);
        }
    }

    public void initChannel(Context context) {
        // Notification channels exist only from API 26. On older versions this returns without
        // setting notificationManager, and pushNew fills it in itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/"+R.raw.ringtone);
        String id = getString(R.string.channel_id);
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Android keeps the importance and sound of a channel from its first creation. Later calls
        // with the same id only update its name and description, so changing these settings here
        // takes effect only for a channel that does not exist yet.
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mChannel.enableVibration(false);
        mChannel.setVibrationPattern(new long[]{100});
        notificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e(StaticValues.logTag, "Cloud Msg: " + remoteMessage.getFrom());
        // A message that carries a notification part is only logged here. Its data, if any, is
        // ignored, because data is handled only in the else branch.
        if (remoteMessage.getNotification()!=null){
            Log.e(StaticValues.logTag,"title: "+remoteMessage.getNotification().getTitle()+ " body: "+remoteMessage.getNotification().getBody());

        }else {
            if (remoteMessage.getData().size() > 0) {
                Log.e(StaticValues.logTag, "Data Payload: " + remoteMessage.getData());
                try {
                    // The data map is wrapped as JSON so handleDataMessage can read "title" and
                    // "body" with getString.
                    handleDataMessage(new JSONObject(remoteMessage.getData()));
                } catch (Exception e) {
                    Log.e(StaticValues.logTag, "Exception: " + e.getMessage());
                }
            }
        }
    }

    // this is only for DATA message
    private void handleDataMessage(JSONObject json) {
        try {
            String title = json.getString("title");
            String message = json.getString("body");

            // One broadcast intent is shared by the branches. Receivers get the raw body under
            // "message", whatever the title.
            Intent intent = new Intent("updateCustom");

            // Titles are matched exactly and case-sensitively. A title matching no branch produces
            // neither a notification nor a broadcast.
            if (title.equals("new custom")) {

                Log.e(StaticValues.logTag,"new custom");
                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNotification.putExtra("driver","new custom");

                // An empty stored value counts as enabled, so only an explicit value other than
                // "true" turns off the new-order alert.
                if(StringSaver.getVal(getApplicationContext(),"enabledCustomsPush").equals("") || StringSaver.getVal(getApplicationContext(),"enabledCustomsPush").equals("true"))
                {
                    // In the background a system notification is posted. In the foreground only a
                    // sound plays, and only when the stored customId is empty.
                    boolean isInBackground = AppController.isAppIsInBackground(getApplicationContext());
                    if (isInBackground) {
                        pushNew(getString(R.string.haveNewCustom),message, pushNotification,0);
                    }
                    else {
                        if(StringSaver.getVal(getApplicationContext(),"customId").equals("")){
                            playAudio();
                        }
                    }
                }

                // The broadcast is sent even when the alert is switched off, so open screens still
                // refresh.
                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


            } else if (title.equals("cancelled by client")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);

                // The body is expected as "text,id". For example, "Name,42" shows a notification
                // with "Name" only if the stored customId is "42". A body without a comma makes
                // details[1] throw; the general catch logs this, and no broadcast is sent.
                String[] details = message.split(",");
                pushNotification.putExtra("driver","new custom");

                if(StringSaver.getVal(getApplicationContext(),"customId").equals(details[1])){
                    pushNew(getString(R.string.canceledCustomStatus),details[0]+"  "+getString(R.string.canceledCustomStatusInfo), pushNotification,0);
                }

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("cancelled by driver")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);

                String[] details = message.split(",");

                // Same "text,id" format as the client cancellation, but the intent carries no
                // "driver" extra.
                if(StringSaver.getVal(getApplicationContext(),"customId").equals(details[1])){
                    pushNew(getString(R.string.canceledCustomStatus),details[0]+" "+getString(R.string.canceledCustomByDriver), pushNotification,0);
                }

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("cancel custom")) {
                Log.e(StaticValues.logTag,"customId(server):"+ message+" customId(client): "+StringSaver.getVal(getApplicationContext(),"customId"));
                // Here the whole body is the order id. The stored "mode" picks the text: "taxi"
                // shows a cancellation, and any other mode shows the re-created-order text.
                if(StringSaver.getVal(getApplicationContext(),"customId").equals(message)){
                    if(StringSaver.getVal(getApplicationContext(),"mode").equals("taxi")){

                        Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                        pushNew(getString(R.string.canceledCustomStatus), getString(R.string.canceledCustomStatusInfo), pushNotification,0);

                    }else {
                        Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                        pushNew(getString(R.string.recreatedCustomN),  getString(R.string.researchDriver), pushNotification , 0);
                    }
                }
                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("custom accepted")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);

                // The body is formatted by getDriverInfo, and the broadcast still carries the
                // unformatted body.
                String msg = getDriverInfo(message);
                pushNew(getString(R.string.acceptedDriver), msg, pushNotification , 0);

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("offer")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNew(getString(R.string.offer), message, pushNotification , 0);
                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("offer accepted")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNew(getString(R.string.offer_accepted), "["+message+"] "+ getString(R.string.offer_accepted_text), pushNotification , 0);
                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("offer rejected")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNew(getString(R.string.rejected), "["+message+"] "+getString(R.string.offer_rejected), pushNotification, 0);

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("intercity custom")) {

                Log.e(StaticValues.logTag,"intercity custom");
                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNotification.putExtra("type","intercity");
                pushNew(getString(R.string.newIntercityPot), message, pushNotification, 0);

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("truck custom")) {

                Log.e(StaticValues.logTag,"intercity custom");
                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNotification.putExtra("type","truck");
                pushNew(getString(R.string.newTruckPost), message, pushNotification, 0);

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("custom arrived")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNotification.putExtra("custom","arrived");
                pushNew(getString(R.string.taxiArrivedTitle),getString(R.string.arrivedDriver),pushNotification,0);

                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else if (title.equals("Pay")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNotification.putExtra("ball","ballPage");
                // Notification ids matter: every order-related branch uses 0, so each new one
                // replaces the last shown. Pay, news and push use 1, 2 and 3, so each keeps its
                // own slot.
                pushNew(getString(R.string.addedBalanceTitle), getString(R.string.addedBalanceMessage)+" "+message, pushNotification, 1);

            } else if (title.equals("news")) {

                Intent pushNotification = new Intent(getApplicationContext(), StartActivity.class);
                pushNotification.putExtra("news","newsPage");
                // For news the body is a link passed as an extra, and the notification text is
                // left empty.
                pushNotification.putExtra("link",message);
                pushNew(getString(R.string.newMessage), "", pushNotification, 2);

            } else if (title.equals("push")) {

                // Only this branch opens BgActivity instead of StartActivity.
                Intent pushNotification = new Intent(getApplicationContext(), BgActivity.class);
                pushNew(getString(R.string.newMessage), message, pushNotification, 3);

            }else if (title.equals("update page")) {
                // Only broadcasts; no notification is posted for this title.
                intent.putExtra("message", message);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Expects "colour!:-model!:-plate". For example, "Red!:-Camry!:-123" with lang "en" and a
     * colour list entry whose English name is "Red" gives "Red Camry" followed by the num string
     * and " 123". Parts after the third are ignored.
     */
    public String getDriverInfo(String line){
        List<ColorModel> colorsList = StaticValues.getColorsList();
        String lang = StringSaver.getVal(getApplicationContext(),StaticValues.lang);
        String []  parts = line.split("!:-");
        Log.e(StaticValues.logTag,"getDriverInfo parts: "+parts.length);
        // With fewer than three parts the body is returned unchanged.
        if (parts.length < 3){
            return line;
        }

        String driver = "";
        // The first part is matched against the English colour names only. The first match wins,
        // because of the break after the switch.
        for (ColorModel colorModel: colorsList){
            if (colorModel.getNameEn().equals(parts[0])){
                switch (lang){
                    case "en":
                        driver = colorModel.getNameEn() + " "+parts[1]+getString(R.string.num)+" "+parts[2];
                        break;
                    case "kk":
                        driver = colorModel.getNameKz() + " "+parts[1]+getString(R.string.num)+" "+parts[2];
                        break;
                    case "ru":
                        driver = colorModel.getNameRu() + " "+parts[1]+getString(R.string.num)+" "+parts[2];
                        break;
                    // An unset or unknown language falls back to the Kazakh name.
                    default:
                        driver = colorModel.getNameKz() + " "+parts[1]+getString(R.string.num)+" "+parts[2];
                        break;
                }
                break;
            }
        }

        // If no colour matched, the raw colour is used and the plate is joined with a comma
        // instead of the num string, e.g. "Red Camry, 123".
        if (driver.equals("")){
            driver = parts[0] + " "+ parts[1]+", "+parts[2];
        }

        return driver;
    }

    private int customNotificationId = 884;
    /**
     * Builds and posts one notification. On API 26+ the channel settings from initChannel decide
     * the sound and importance; below that, the sound and PRIORITY_HIGH set on the builder apply.
     */
    private void pushNew(String title,String message,Intent intent,int notificationId){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initChannel(getApplicationContext());
        } else {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // If the target activity is already in the task, CLEAR_TOP removes the activities above it
        // so that it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All notifications use request code 0. FLAG_ONE_SHOT lets the PendingIntent fire only
        // once; FLAG_UPDATE_CURRENT gives it this message's extras rather than an earlier one's;
        // from Android 12 it must also say whether it is mutable.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.ringtone);

        NotificationCompat.Builder customBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setSmallIcon(R.drawable.car120w)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.notify_app_logo))
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(resultPendingIntent);
        // Posting with an id that is already shown replaces that notification instead of adding a
        // new one.
        notificationManager.notify(notificationId, customBuilder.build());
    }

    private MediaPlayer mp = null;

    /**
     * Plays the bundled ringtone once through the ringtone service, without posting any
     * notification.
     */
    private void playAudio() {
        Uri uri = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.ringtone);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
        r.play();
    }
}
