package kz.tormebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kz.tormebex.backend.Backend;
import kz.tormebex.models.AuthData;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.TruckCustom;
import kz.tormebex.services.MyFirebaseMessagingService;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The backend stand-in on the port the build gave the app, and what other devices do through it. */
final class Backends {
    static Backend backend = Backend.start(port());

    private static int port() {
        return URI.create(StaticValues.httpURL).getPort();
    }

    /** Stops the stand-in, as a server that doesn't answer; restart() brings up a fresh one. */
    static void stop() {
        backend.stop();
    }

    static void restart() {
        backend = Backend.start(port());
    }

    /** Registers a phone as the sign-in path does and returns the stored "Bearer" token. */
    static String register(String phone10, String name, String code, String cityId) throws Exception {
        RegisterModel model = new RegisterModel(name, "+7" + phone10, cityId, false, null, null, null,
                "phone:+7" + phone10 + ":test", code);
        AppController.getApi().RegisterWithToken(model).execute();
        AuthData auth = AppController.getApi().login("password", phone10, code).execute().body();
        return "Bearer " + auth.getToken();
    }

    /**
     * The signed-in user turns on truck pushes and another user (registered as otherPhone10) posts
     * in city 4: the server's last push to the user, as {device id, title, body}.
     */
    static String[] pushOnATruckPost(String phone10, String otherPhone10) throws Exception {
        AppController.getApi().enableTruckPush(get(StaticValues.token)).execute();
        String other = register(otherPhone10, "Бекзат", "222222", "4");
        AppController.getApi().createTruck(other, new TruckCustom(null, 4, "Рынок", "Актобе", 5000, "Диван")).execute();
        List<String[]> sent = backend.pushesTo(phone10);
        return sent.get(sent.size() - 1);
    }

    /** Stores what a registered client's device holds after sign-up. */
    static void signedIn(String phone10, String name, String code, String cityId, String mode) throws Exception {
        String token = register(phone10, name, code, cityId);
        put(StaticValues.lang, "ru");
        put(StaticValues.cityFromId, cityId);
        put(StaticValues.phoneNumber, phone10);
        put(StaticValues.smsCode, code);
        put(StaticValues.uName, name);
        put(StaticValues.mode, mode);
        put(StaticValues.token, token);
    }

    /**
     * LocalBroadcastManager keeps its instance, and with it the first test's application and
     * receivers, in a static field that Robolectric does not reset: each test starts as a fresh
     * process would.
     */
    static void freshBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A data push as the host hands it to the app's messaging service (whose ringtone the host can play). */
    static void push(String title, String body) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://kz.tormebex/" + R.raw.ringtone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** A GPS fix as the system hands it to the app's location listeners. */
    static void locationFix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    static void put(String key, String value) {
        StringSaver.setVal(RuntimeEnvironment.getApplication(), key, value);
    }

    static String get(String key) {
        return StringSaver.getVal(RuntimeEnvironment.getApplication(), key);
    }

    /**
     * Lets the screens of a test finish talking to the stand-in: the main looper runs until no
     * request has come or been answered for a while, so no late answer reaches the next test.
     */
    static void settle() throws InterruptedException {
        long last = -2;
        for (int quiet = 0, turns = 0; quiet < 3 && turns < 100; turns++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
            long now = backend.requestsAnswered();
            quiet = now >= 0 && now == last && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            last = now;
        }
    }

    /** The screen StartActivity shows in its content area. */
    static Fragment shown(StartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs the main looper (its clock 20 ms a turn) until the condition holds, while answers come from the stand-in. */
    static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.nanoTime() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
