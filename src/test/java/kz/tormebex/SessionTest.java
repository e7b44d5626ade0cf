/*
 * Robolectric tests of how StartActivity and BgActivity resume a stored session. Each test seeds a
 * signed-in user through Backends, builds the activity, then waits through Backends.until for the
 * expected fragment or stored value. The values are read back under StaticValues keys. The cases
 * are: the device token sent after start, renewal of a rejected or false-checked token, a city
 * choice kept against later location fixes, the restart block when the server does not answer, and
 * the no-internet screen giving way once the network returns.
 */
package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import kz.tormebex.utils.StaticValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void settle() throws Exception {
        Backends.settle();
    }

    @Test
    public void registeredClientStartsOnTheOrderScreenAndSendsItsDeviceToken() throws Exception {
        Backends.signedIn("7010000001", "Асель", "111111", "4", "user");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        // The stored device token starts empty, so the test waits until one is set before asking
        // which device the server pushes to.
        Backends.until(() -> !Backends.get(StaticValues.fireBaseId).isEmpty());
        Backends.settle();
        // The server pushes to the device it holds for the user.
        assertEquals(Backends.get(StaticValues.fireBaseId), Backends.pushOnATruckPost("7010000001", "7010000005")[0]);
    }

    @Test
    public void rejectedTokenIsRenewedWithTheStoredPhoneAndCode() throws Exception {
        Backends.signedIn("7010000002", "Ерлан", "222222", "4", "user");
        // Planting a token the server never issued forces a renewal; the assertions then need a
        // different value that the server's own checkToken accepts.
        Backends.put(StaticValues.token, "Bearer expired");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        String renewed = Backends.get(StaticValues.token);
        assertNotEquals("Bearer expired", renewed);
        // AppController.getApi() is the app's own API client, so the renewed token is checked
        // against the server rather than against what the app stored.
        assertTrue(AppController.getApi().checkToken(renewed).execute().isSuccessful());
        // A check that answers false renews it as well.
        Backends.put(StaticValues.token, "Bearer expired");
        // The callback is called directly with a null Call, so checkResult must handle the
        // response without touching the call.
        activity.checkResult.onResponse(null, Response.success(false));
        Backends.until(() -> !Backends.get(StaticValues.token).equals("Bearer expired"));
    }

    @Test
    public void laterLocationFixesKeepTheCityTheUserChose() throws Exception {
        Backends.signedIn("7010000006", "Нурлан", "666666", "4", "user");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        Backends.locationFix(50.2839, 57.1670);
        Backends.until(() -> Backends.get(StaticValues.cityFromId).equals("5"));
        Backends.settle();
        // The user's own choice, "4", is written over the "5" that the first fix set.
        Backends.put(StaticValues.cityFromId, "4");
        // Five seconds of main-looper time pass before the second fix, so any delayed main-thread
        // work between the two fixes has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backends.locationFix(50.2839, 57.1670);
        Backends.settle();
        // The same fix again must leave the chosen "4" in place rather than bring back "5".
        assertEquals("4", Backends.get(StaticValues.cityFromId));
    }

    @Test
    public void unansweredServerShowsTheRestartBlockAndRestartTriesAgainOverHttp() throws Exception {
        Backends.signedIn("7010000003", "Дана", "333333", "4", "user");
        // The server is stopped before the activity is built, so no request made at start-up gets
        // an answer.
        Backends.stop();
        StartActivity activity;
        try {
            activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            View restart = activity.findViewById(R.id.restartBlock);
            Backends.until(() -> restart.getVisibility() == View.VISIBLE);
        } finally {
            // restart() sits in finally so that a failed wait still brings the server back for the
            // rest of the run.
            Backends.restart();
        }
        // The user is registered again on the restarted server before the retry.
        Backends.register("7010000003", "Дана", "333333", "4");
        activity.findViewById(R.id.restartBtn).performClick();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        // After the retry through restartBtn, goHttp must read the string "true".
        assertEquals("true", Backends.get(StaticValues.goHttp));
    }

    @Test
    public void withoutNetworkTheNoInternetScreenWaitsUntilTheNetworkIsBack() throws Exception {
        Backends.signedIn("7010000004", "Айдар", "444444", "4", "user");
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back after the null one.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Backends.until(() -> shown(controller.get()) instanceof NoInternetFragment);

        shadowOf(cm).setActiveNetworkInfo(network);
        // After the network is restored, the test sends the CONNECTIVITY_ACTION broadcast itself
        // and expects NoInternetFragment to give way to NewCustomFragment.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backends.until(() -> shown(controller.get()) instanceof NewCustomFragment);
    }

    /** The screen the entry screen opens once the server's token check answers. */
    private static String openedOnTokenCheck(BgActivity entry, boolean valid) {
        // The token check's answer is fed in directly, then two seconds of main-looper time let
        // any delayed start of the next activity happen before it is read.
        entry.checkResult.onResponse(null, Response.success(valid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getNextStartedActivity gives the intent the entry screen started; if nothing was started
        // it is null and this line throws.
        return shadowOf(entry).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theEntryScreenOpensTheAppOnlyOnATrueTokenCheckAndIsLeftBehind() {
        // A false check on a fresh entry screen must open RegisterActivity.
        assertEquals(RegisterActivity.class.getName(), openedOnTokenCheck(Robolectric.buildActivity(BgActivity.class).setup().get(), false));
        BgActivity entry = Robolectric.buildActivity(BgActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), openedOnTokenCheck(entry, true));
        // A true check opens StartActivity and must also finish the entry screen.
        assertTrue(entry.isFinishing());
    }
}
