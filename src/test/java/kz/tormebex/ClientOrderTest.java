/*
 * Robolectric tests that drive a signed-in client's StartActivity through the taxi order flow:
 * creating an order, raising the price, cancelling, handling driver offers, following the ride and
 * rating it. Further tests check the city price rules, the people-count rule, the offer panel's
 * language and currency, and a single reload after a push. Each test acts only through the views
 * of the NewCustomFragment held in R.id.content. It then checks the result both on screen and on
 * the server, reading orders back through the shared taxiAPI or acting as a driver with that
 * driver's token. Backends holds the stored preferences (get/put), sends push messages (push) and
 * takes the conditions the tests wait on (until). The setup and teardown hooks call Backends
 * before and after every test.
 */
package kz.tormebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;



import kz.tormebex.models.Car;
import kz.tormebex.models.CustomPostData;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.NCustom;
import kz.tormebex.models.TariffPost;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.taxiAPI;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientOrderTest {

    /**
     * Runs after every test so that work still pending through Backends does not leak into the
     * next test.
     */
    @After
    public void settle() throws Exception {
        Backends.settle();
    }
    /**
     * One API client shared by all tests. It reads orders back with the client's stored token and
     * carries out driver actions with the token returned by driver().
     */
    private static final taxiAPI api = AppController.getApi();

    /**
     * Runs before every test, so push state from an earlier test cannot reach this one.
     */
    @Before
    public void freshProcess() throws Exception {
        Backends.freshBroadcasts();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void createAnOrder() throws Exception {
        StartActivity a = client("7040000001", "4").get();
        // The map page URL is built from the city id and the stored language, here city 4 and
        // "ru".
        assertEquals(StaticValues.httpURL + "startmap/4?lang=ru", shadowOf((WebView) view(a, R.id.mapView)).getLastLoadedUrl());
        assertEquals("400", text(a, R.id.priceBsh));
        RecyclerView links = (RecyclerView) view(a, R.id.linksView);
        // The links list fills after the screen appears, so the test waits for three rows before
        // reading view holders by adapter position.
        Backends.until(() -> links.getChildCount() == 3);
        assertEquals("Межгород", ((TextView) links.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
        assertEquals("Места", ((TextView) links.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.name)).getText().toString());

        type(a, R.id.fromPointBsh, "Абая 1");
        type(a, R.id.doorBsh, "2");
        type(a, R.id.toPointBsh, "Вокзал");
        type(a, R.id.commentBsh, "С ребёнком");
        // In city 4 one plus step adds 50, so 400 becomes 450.
        view(a, R.id.plusBsh).performClick();
        assertEquals("450", text(a, R.id.priceBsh));
        String id = callTaxi(a);

        // Once an order is placed, the address fields are locked and the call button is swapped
        // for the cancel button.
        assertFalse(view(a, R.id.fromPointBsh).isEnabled());
        assertFalse(view(a, R.id.toPointBsh).isEnabled());
        assertEquals(View.GONE, view(a, R.id.callTaxiBsh).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.cancelBsh).getVisibility());
        // The order is read back from the server with the client's token. The door typed as "2"
        // comes back as the Integer 2, and the price as the raised 450.
        NCustom held = api.getNewCustom(Backends.get(StaticValues.token), id).execute().body();
        assertEquals("Абая 1", held.getFromStreet());
        assertEquals(Integer.valueOf(2), held.getDoorNumber());
        assertEquals("С ребёнком", held.getComment());
        assertEquals(450, held.getPrice());
    }

    @Test
    public void raiseThePriceWhileWaiting() throws Exception {
        StartActivity a = client("7040000002", "4").get();
        String id = order(a);
        // Raising the price while an order is open does not send it. It only reveals the
        // change-price button.
        view(a, R.id.plusBsh).performClick();
        assertEquals(View.VISIBLE, view(a, R.id.changePriceBsh).getVisibility());
        view(a, R.id.changePriceBsh).performClick();
        // lastPriceBsh shows 450 only after the change has gone through, so the test waits for it
        // before checking the server.
        Backends.until(() -> "450".equals(text(a, R.id.lastPriceBsh)));
        assertEquals("450", text(a, R.id.priceBsh));
        assertEquals(View.GONE, view(a, R.id.changePriceBsh).getVisibility());
        assertEquals(450, api.getNewCustom(Backends.get(StaticValues.token), id).execute().body().getPrice());
    }

    @Test
    public void cancelWhileWaiting() throws Exception {
        StartActivity a = client("7040000003", "4").get();
        String id = order(a);
        // The current fragment is kept so the wait below can detect that the screen was replaced
        // by a new instance.
        NewCustomFragment waiting = screen(a);
        view(a, R.id.cancelBsh).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Вы действительно хотите отменить заказ?", dialogMessage(confirm));
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the confirmed cancel, a new order screen appears with the city's starting price of
        // 400.
        Backends.until(() -> screen(a) != waiting && screen(a) != null && "400".equals(text(a, R.id.priceBsh)));

        assertEquals("", Backends.get("customId"));
        assertEquals("", text(a, R.id.fromPointBsh));
        assertTrue(view(a, R.id.fromPointBsh).isEnabled());
        assertEquals(View.VISIBLE, view(a, R.id.callTaxiBsh).getVisibility());
        // The cancelled order no longer exists, so reading it back gives a null body.
        assertNull(api.getNewCustom(Backends.get(StaticValues.token), id).execute().body());
    }

    @Test
    public void aDriversOfferRejectedAndAnotherAccepted() throws Exception {
        ActivityController<StartActivity> c = client("7040000004", "4");
        StartActivity a = c.get();
        String id = order(a);
        // The activity is stopped while the driver offers and the push arrives. This checks that
        // the offer still shows after the client returns.
        c.pause().stop();
        offer(driver("7040000014", "Black", "Nexia", "777AAA02"), id, 400);
        Backends.push("offer", "Black Nexia, 400");
        c.restart().start().resume();
        Backends.until(() -> view(a, R.id.offerBg).getVisibility() == View.VISIBLE);
        // The driver's colour "Black" is shown translated into the client's language.
        assertEquals("Черный Nexia", text(a, R.id.drvNameOff));
        view(a, R.id.rejectOff).performClick();
        Backends.until(() -> view(a, R.id.offerBg).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(a, R.id.waitStatus).getVisibility());
        // Rejecting deletes the offer on the server, and the client goes back to waiting.
        assertNull(api.getOffer(Backends.get(StaticValues.token), id).execute().body());

        String driver = driver("7040000015", "White", "Camry", "123ABC02");
        offer(driver, id, 500);
        Backends.push("offer", "White Camry, 500");
        Backends.until(() -> view(a, R.id.offerBg).getVisibility() == View.VISIBLE);
        assertEquals("Белый Camry", text(a, R.id.drvNameOff));
        // The plate is shown with a "№ " prefix, and the price is shown with the currency sign
        // that city 4 uses.
        assertEquals("№ 123ABC02", text(a, R.id.gosNumberOff));
        assertEquals("500 ₸", text(a, R.id.newPrice));
        view(a, R.id.acceptOff).performClick();
        Backends.until(() -> view(a, R.id._status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(a, R.id.offerBg).getVisibility());
        assertEquals("Водитель принял ваш заказ", text(a, R.id.rideStatus));
        assertEquals("Белый Camry", text(a, R.id.carNameStatus));
        assertEquals("№ 123ABC02", text(a, R.id.carNumberStatus));
        // After acceptance the driver sees the same order as accepted.
        assertEquals(id, api.getAcceptedCustom(driver, id).execute().body().getId());
    }

    @Test
    public void theRideFollowsTheDriver() throws Exception {
        ActivityController<StartActivity> c = client("7040000006", "4");
        StartActivity a = c.get();
        String id = order(a);
        String driver = driver("7040000016", "Red", "Lada", "555BBB02");
        accepted(a, driver, id);

        // The driver marks arrival through the API. The push then makes the client's status text
        // change.
        api.arrived(driver, new CustomPostModel(id, "")).execute();
        Backends.push("custom arrived", id);
        Backends.until(() -> "Водитель прибыл и ожидает вас".equals(text(a, R.id.rideStatus)));

        // The permission is granted first, so the call button starts a direct ACTION_CALL to the
        // driver's phone with a +7 prefix: 7040000016 becomes tel:+77040000016.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        view(a, R.id.callStatus).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+77040000016", call.getDataString());
        // The write button opens WhatsApp with a jid of "7", the driver's phone, and
        // "@s.whatsapp.net".
        view(a, R.id.writeStatus).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getComponent().getPackageName());
        assertEquals("77040000016@s.whatsapp.net", chat.getStringExtra("jid"));

        api.cancelOffer(driver, new CustomPostModel(id, "")).execute();
        // The driver-cancel push carries the street and the order id, separated by a comma. On
        // receipt the stored customId is cleared and the cancel button is hidden.
        Backends.push("cancelled by driver", "Абая 1," + id);
        Backends.until(() -> "Водитель отменил заказ".equals(text(a, R.id.rideStatus)));
        assertEquals("", Backends.get("customId"));
        assertEquals(View.GONE, view(a, R.id.cancelBsh).getVisibility());
    }

    @Test
    public void ratingAtTheEnd() throws Exception {
        StartActivity a = client("7040000007", "4").get();
        accepted(a, driver("7040000017", "Blue", "Octavia", "100CCC02"), order(a));
        NewCustomFragment riding = screen(a);
        view(a, R.id.doneBsh).performClick();
        // Finishing the ride opens the rating panel before any new order screen appears.
        assertEquals(View.VISIBLE, view(a, R.id.estimateBg).getVisibility());
        view(a, R.id.dislikeEst).performClick();
        type(a, R.id.commentEst, "Опоздал");
        view(a, R.id.sendEst).performClick();
        Backends.until(() -> screen(a) != riding && screen(a) != null);
        // A dislike with a comment is sent, and the log shows the server answered 200 with true.
        assertTrue(logged("estimate code: 200 body: true"));
        assertEquals("", Backends.get("customId"));

        accepted(a, driver("7040000018", "Blue", "Octavia", "101CCC02"), order(a));
        NewCustomFragment riding2 = screen(a);
        view(a, R.id.doneBsh).performClick();
        // A like is sent without typing a comment. It still ends on a fresh form with the call
        // button shown.
        view(a, R.id.likeEst).performClick();
        Backends.until(() -> screen(a) != riding2 && screen(a) != null);
        assertEquals("", Backends.get("customId"));
        assertEquals(View.VISIBLE, view(a, R.id.callTaxiBsh).getVisibility());
    }

    @Test
    public void aCallThatFailsBeforeTheInitialDataCanBeSentAgain() throws Exception {
        StartActivity a = client("7040000008", "4").get();
        // The stored companyId is cleared and the backend is stopped, so the call cannot complete.
        Backends.put(StaticValues.companyId, "");
        type(a, R.id.fromPointBsh, "Абая 1");
        type(a, R.id.toPointBsh, "Вокзал");
        Backends.stop();
        try {
            view(a, R.id.callTaxiBsh).performClick();
            // The test waits for the call button to come back after the failure. The backend is
            // restarted in finally, so it is running again even if this wait fails.
            Backends.until(() -> view(a, R.id.callTaxiBsh).getVisibility() == View.VISIBLE);
        } finally {
            Backends.restart();
        }
        assertEquals(View.GONE, a.findViewById(R.id.loaderTb).getVisibility());
        // Backends.signedIn is run again for the same client before the retry. The retry must then
        // store an order.
        Backends.signedIn("7040000008", "Асель", "111111", "4", "user");
        callTaxi(a);
    }

    // ------------------------------------------------------------------ the rules

    @Test
    public void priceStepAndMinimumFollowTheCity() throws Exception {
        StartActivity a = client("7040000021", "24").get();
        // City 24 starts at 150 and steps by 10.
        assertEquals("150", text(a, R.id.priceBsh));
        view(a, R.id.plusBsh).performClick();
        assertEquals("160", text(a, R.id.priceBsh));
        type(a, R.id.priceBsh, "105");
        // From a typed 105, one minus step gives 100, not 95.
        view(a, R.id.minusBsh).performClick();
        assertEquals("100", text(a, R.id.priceBsh));

        StartActivity b = client("7040000022", "4").get();
        view(b, R.id.minusBsh).performClick();
        // City 4 steps by 50 with a floor of 300. A third minus press at 300 leaves the price at
        // 300.
        assertEquals("350", text(b, R.id.priceBsh));
        view(b, R.id.minusBsh).performClick();
        view(b, R.id.minusBsh).performClick();
        assertEquals("300", text(b, R.id.priceBsh));
        type(b, R.id.fromPointBsh, "Абая 1");
        type(b, R.id.toPointBsh, "Вокзал");
        // A typed price below the floor gets past the buttons. The call is then refused with a
        // dialog, and no order id is stored.
        type(b, R.id.priceBsh, "250");
        view(b, R.id.callTaxiBsh).performClick();
        assertEquals("Цена поездки не может быть ниже 300 ₸", dialogMessage(ShadowDialog.getLatestDialog()));
        assertEquals("", Backends.get("customId"));
    }

    @Test
    public void peopleCountIsRequiredWhereTheCommentHoldsIt() throws Exception {
        StartActivity a = client("7040000023", "5").get();
        // In city 5 the comment field asks for the number of people, and an empty comment blocks
        // the call.
        assertEquals("Количество человек", ((EditText) view(a, R.id.commentBsh)).getHint().toString());
        type(a, R.id.fromPointBsh, "Абая 1");
        type(a, R.id.toPointBsh, "Вокзал");
        view(a, R.id.callTaxiBsh).performClick();
        assertEquals("Укажите количество человек в комментарии", dialogMessage(ShadowDialog.getLatestDialog()));
        assertEquals("", Backends.get("customId"));
        type(a, R.id.commentBsh, "3");
        String id = callTaxi(a);
        // The people count is stored on the order as its plain comment.
        assertEquals("3", api.getNewCustom(Backends.get(StaticValues.token), id).execute().body().getComment());
    }

    @Test
    public void offerPanelShowsEachOfferInTheClientsLanguageAndCurrency() throws Exception {
        // The language is "kk" and the city is 24, so colours are shown in Kazakh and prices with
        // the ₽ sign.
        StartActivity a = client("7040000025", "24", "kk").get();
        String id = order(a);
        offer(driver("7040000026", "White", "Camry", "123ABC02"), id, 200);
        offer(driver("7040000027", "Teal", "Lada", "456DEF02"), id, 250);
        // Two offers are queued, but only one push is sent. Tapping the panel moves it on to the
        // next offer.
        Backends.push("offer", "White Camry, 200");
        Backends.until(() -> view(a, R.id.offerBg).getVisibility() == View.VISIBLE);
        assertEquals("Ақ Camry", text(a, R.id.drvNameOff));
        assertEquals("200 ₽", text(a, R.id.newPrice));
        view(a, R.id.offerBg).performClick();
        // A colour with no translation, such as "Teal", is shown as the driver sent it.
        Backends.until(() -> view(a, R.id.offerBg).getVisibility() == View.VISIBLE && text(a, R.id.drvNameOff).equals("Teal Lada"));
        assertEquals("№ 456DEF02", text(a, R.id.gosNumberOff));
        assertEquals("250 ₽", text(a, R.id.newPrice));
    }

    @Test
    public void pushAfterLeavingAndComingBackReloadsOnce() throws Exception {
        ActivityController<StartActivity> c = client("7040000024", "4");
        order(c.get());
        c.pause().stop();
        c.restart().start().resume();
        Backends.push("update page", Backends.get("customId"));
        Backends.until(() -> logged("getting driver by customId"));
        // Log lines starting with the reload message are counted. The count must be exactly 1
        // after the single "update page" push that follows leaving and coming back.
        long reloads = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("getting driver by customId")).count();
        assertEquals(1, reloads);
    }

    // ------------------------------------------------------------------ helpers

    /** A registered client's device in the city, started from the launcher, on its order screen. */
    private static ActivityController<StartActivity> client(String phone, String cityId) throws Exception {
        // Uses Russian as the client's language.
        return client(phone, cityId, "ru");
    }

    static ActivityController<StartActivity> client(String phone, String cityId, String lang) throws Exception {
        Backends.signedIn(phone, "Асель", "111111", cityId, "user");
        // The language is stored before the activity is built, because the screen reads it on
        // start (for example for the map URL).
        Backends.put(StaticValues.lang, lang);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        // Returns only when the order fragment has a view and the price field is filled.
        Backends.until(() -> screen(c.get()) != null && !text(c.get(), R.id.priceBsh).isEmpty());
        return c;
    }

    /** A driver's device: registered, with a selected car and a 12-hour tariff paid; its token. */
    static String driver(String phone, String color, String mark, String number) throws Exception {
        // Every driver is registered in city 4, whatever city the client is in.
        String token = Backends.register(phone, "Ерлан", "222222", "4");
        // The car returned by the server is the one passed to selectCar.
        Car car = api.addCar(token, new Car(null, color, mark, number, false, false, null)).execute().body();
        api.selectCar(token, car).execute();
        // The balance is set before tariff 1 is enabled.
        Backends.backend.setBalance(phone, 1000);
        api.enableTariff(token, new TariffPost(1)).execute();
        return token;
    }

    static String offer(String driver, String customId, int price) throws Exception {
        // The price is sent as a string, and city "4" is fixed. The server's offerId is returned.
        return api.newOffer(driver, new CustomPostData(customId, "4", null, price + "")).execute().body().getOfferId();
    }

    /** The driver offers, the client accepts it on the offer panel, and the status card shows. */
    private static void accepted(StartActivity a, String driver, String customId) throws Exception {
        // Every offer made through this helper is priced at 500.
        offer(driver, customId, 500);
        Backends.push("offer", "500");
        Backends.until(() -> view(a, R.id.offerBg).getVisibility() == View.VISIBLE);
        view(a, R.id.acceptOff).performClick();
        Backends.until(() -> view(a, R.id._status).getVisibility() == View.VISIBLE);
    }

    /** Fills the form (two people) and calls a taxi; the stored order id. */
    static String order(StartActivity a) {
        type(a, R.id.fromPointBsh, "Абая 1");
        type(a, R.id.toPointBsh, "Вокзал");
        // A comment of "2" also satisfies the people-count rule in cities that require it.
        type(a, R.id.commentBsh, "2");
        return callTaxi(a);
    }

    private static String callTaxi(StartActivity a) {
        view(a, R.id.callTaxiBsh).performClick();
        // Waits until an order id is stored and the destination field is locked, meaning the order
        // screen has switched to waiting.
        Backends.until(() -> !Backends.get("customId").isEmpty() && !view(a, R.id.toPointBsh).isEnabled());
        return Backends.get("customId");
    }

    static NewCustomFragment screen(StartActivity a) {
        // Returns null when the content slot holds another fragment or the view is not yet
        // created. Wait conditions rely on this null instead of an exception.
        Object f = a.getSupportFragmentManager().findFragmentById(R.id.content);
        return f instanceof NewCustomFragment && ((NewCustomFragment) f).getView() != null ? (NewCustomFragment) f : null;
    }

    static View view(StartActivity a, int id) {
        // Assumes screen(a) is not null. Calling it before the order screen exists throws a
        // NullPointerException.
        return screen(a).getView().findViewById(id);
    }

    private static String text(StartActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static void type(StartActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static String dialogMessage(Dialog d) {
        // Fails the test if the latest dialog is no longer showing, then reads the standard
        // message text view.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean logged(String start) {
        // True if any captured log message starts with the given text.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
    }
}
