/*
 * Checks how pushed messages are handled under Robolectric: device tokens, the notifications each
 * message type raises, the screens their intents open, and the "updateCustom" local broadcasts
 * that make open screens reload. Messages go in through Backends.push as a type and a payload. The
 * test then reads the newest notification from the shadow NotificationManager and the intent saved
 * in its content PendingIntent. Some tests build a real client order with ClientOrderTest and
 * replay what the server recorded as pushed. Others seed the preferences (order id, mode, in-city
 * switch) to steer how a message is worded or whether it is shown.
 */
package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kz.tormebex.services.MyFirebaseMessagingService;
import kz.tormebex.services.OneService;
import kz.tormebex.utils.StaticValues;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void settle() throws Exception {
        Backends.settle();
    }

    @Before
    public void freshProcess() throws Exception {
        // Runs before every test, before any receiver is registered or message pushed.
        Backends.freshBroadcasts();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The newest notification shown, or null. */
    private static Notification shownNotification() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last notification posted counts as the newest. The result is null when there is
        // none.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String title(Notification n) {
        // Throws if the notification has no title extra.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Intent opens(Notification n) {
        // The intent that tapping the notification would send, read through the PendingIntent's
        // shadow.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static void clearNotifications() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private static AtomicInteger countUpdates() {
        AtomicInteger updates = new AtomicInteger();
        // The receiver is never unregistered, so the counter keeps counting until the test ends
        // and starts from zero only when called.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("updateCustom"));
        return updates;
    }

    @Test
    public void aNewDeviceTokenIsStoredAndReachesTheServerForThatUser() throws Exception {
        Backends.signedIn("7050000001", "Алия", "111111", "4", "user");
        // onNewToken is called directly on a created service, as the messaging library would call
        // it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("device-7050000001");
        assertEquals("device-7050000001", Backends.get(StaticValues.fireBaseId));
        // A post in the user's city makes the server push to the device it holds for the user.
        String[] sent = Backends.pushOnATruckPost("7050000001", "7050000002");
        assertEquals("device-7050000001", sent[0]);
        assertEquals("truck custom", sent[1]);
    }

    @Test
    public void orderMessagesNotifyInTheChosenLanguageAndTheOpenScreenReloads() throws Exception {
        StartActivity a = ClientOrderTest.client("7050000003", "4", "kk").get();
        String customId = ClientOrderTest.order(a);
        String driver = ClientOrderTest.driver("7050000004", "White", "Camry", "123ABC02");
        ClientOrderTest.offer(driver, customId, 500);
        // Each entry recorded for the client holds the type at [1] and the payload at [2]. The
        // last one is the offer just made.
        List<String[]> sent = Backends.backend.pushesTo("7050000003");
        String[] offer = sent.get(sent.size() - 1);
        assertEquals("offer", offer[1]);
        Backends.push(offer[1], offer[2]);
        assertEquals(a.getString(R.string.offer), title(shownNotification()));
        // The Kazakh text shows the notification follows the language chosen at sign-up, "kk".
        assertEquals("Ұсыныс", title(shownNotification()));
        Backends.until(() -> ClientOrderTest.view(a, R.id.offerBg).getVisibility() == View.VISIBLE);

        AtomicInteger updates = countUpdates();
        // Each row holds a message type, its payload and the name of the string expected as the
        // title, or null where no notification must appear. For example, "custom accepted" joins
        // colour, make and plate with "!:-".
        String[][] messages = {
                {"offer accepted", "500", "offer_accepted"},
                {"offer rejected", "500", "rejected"},
                {"custom accepted", "White!:-Camry!:-123ABC02", "acceptedDriver"},
                {"custom arrived", customId, "taxiArrivedTitle"},
                {"cancel custom", customId, "recreatedCustomN"},
                {"cancelled by client", "Абая 1," + customId, "canceledCustomStatus"},
                {"cancelled by driver", "Абая 1," + customId, "canceledCustomStatus"},
                {"new custom", "Абая 1 - Вокзал, 500", null},
                {"update page", customId, null},
        };
        for (String[] m : messages) {
            clearNotifications();
            Backends.push(m[0], m[1]);
            if (m[2] == null)
                assertNull(m[0], shownNotification());
            else
                assertEquals(m[0], a.getString(a.getResources().getIdentifier(m[2], "string", a.getPackageName())), title(shownNotification()));
        }
        // All nine messages must broadcast "updateCustom", including the two that show nothing.
        Backends.until(() -> updates.get() == messages.length);
    }

    @Test
    public void anOrderMessageNotifiesOnlyForTheStoredOrderAndAsTheModeSays() throws Exception {
        Backends.signedIn("7050000005", "Сая", "111111", "4", "user");
        Backends.put("customId", "order-1");
        // The payload names a different order than the stored "order-1", so no notification
        // appears.
        Backends.push("cancelled by driver", "Абая 1,order-2");
        assertNull(shownNotification());
        Backends.push("cancel custom", "order-1");
        assertEquals(app().getString(R.string.recreatedCustomN), title(shownNotification()));

        // In taxi mode the same cancel message is worded as a cancelled order, with the info text
        // in its body.
        Backends.put(StaticValues.mode, "taxi");
        Backends.push("cancel custom", "order-1");
        assertEquals(app().getString(R.string.canceledCustomStatus), title(shownNotification()));
        assertTrue(shownNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(app().getString(R.string.canceledCustomStatusInfo)));

        // In the background a new order is shown, unless in-city pushes are off.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, new String[]{app().getPackageName()});
        // IMPORTANCE_CACHED makes the app's process appear to be in the background for the checks
        // that follow.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        clearNotifications();
        Backends.put(StaticValues.incityPushEnabled, "false");
        AtomicInteger updates = countUpdates();
        Backends.push("new custom", "Абая 1 - Вокзал, 500");
        assertNull(shownNotification());
        Backends.put(StaticValues.incityPushEnabled, "true");
        Backends.push("new custom", "Абая 1 - Вокзал, 500");
        assertEquals(app().getString(R.string.haveNewCustom), title(shownNotification()));
        // Both "new custom" messages broadcast, also the one whose notification the switch
        // suppressed.
        Backends.until(() -> updates.get() == 2);
    }

    @Test
    public void boardMessagesOpenTheirBoardAndAnOpenBoardReloads() throws Exception {
        Backends.signedIn("7050000006", "Айгерим", "111111", "4", "user");
        Backends.push("truck custom", "Хромтау - Актобе");
        // The activity is started with the notification's own intent, and that intent must lead to
        // TruckFragment.
        StartActivity truck = Robolectric.buildActivity(StartActivity.class, opens(shownNotification())).setup().get();
        Backends.until(() -> shown(truck) instanceof TruckFragment);

        Backends.push("intercity custom", "Хромтау - Актобе");
        assertEquals(app().getString(R.string.newIntercityPot), title(shownNotification()));
        StartActivity board = Robolectric.buildActivity(StartActivity.class, opens(shownNotification())).setup().get();
        Backends.until(() -> shown(board) instanceof IntercityTabsFragment);
        // Registered only after the board is open, so the single update counted comes from the
        // third message.
        AtomicInteger updates = countUpdates();
        Backends.push("intercity custom", "Хромтау - Актобе");
        Backends.until(() -> updates.get() == 1);
    }

    @Test
    public void theNewsMessageOpensTheNewsPage() throws Exception {
        Backends.signedIn("7050000007", "Данияр", "111111", "4", "user");
        Backends.push("news", "https://news.example/1");
        assertEquals(app().getString(R.string.newMessage), title(shownNotification()));
        StartActivity a = Robolectric.buildActivity(StartActivity.class, opens(shownNotification())).setup().get();
        Backends.until(() -> shown(a) instanceof InstructionFragment && shown(a).getView() != null);
        WebView page = a.findViewById(R.id.instructionView);
        // The page is the app's base address plus "news", not the link pushed in the payload.
        assertEquals(StaticValues.httpURL + "news", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void generalMessagesGoThroughTheTokenCheckAndPaymentsNotify() throws Exception {
        Backends.signedIn("7050000008", "Руслан", "111111", "4", "user");
        Backends.push("Pay", "1000");
        assertEquals(app().getString(R.string.addedBalanceTitle), title(shownNotification()));

        Backends.push("push", "Жаңалық");
        Intent general = opens(shownNotification());
        assertEquals(BgActivity.class.getName(), general.getComponent().getClassName());
        // A sticky broadcast is kept by the system, so a receiver registered later by BgActivity
        // still receives it.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BgActivity bg = Robolectric.buildActivity(BgActivity.class, general).setup().get();
        Backends.until(() -> {
            // peek leaves the intent in place, so the wait can poll it repeatedly.
            Intent next = shadowOf(bg).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(StartActivity.class.getName());
        });
    }

    @Test
    public void theLocationServiceGoesToTheForegroundWithTheIconTheSystemRequires() {
        OneService service = Robolectric.buildService(OneService.class).create().get();
        // The foreground notification the service posts must carry a small icon.
        assertTrue(shadowOf(service).getLastForegroundNotification().getSmallIcon() != null);
    }
}
