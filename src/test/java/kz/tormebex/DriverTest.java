/*
 * Exercises the driver's work in StartActivity: cars and driver mode, the order list and order
 * sheet, tariffs, counter-offers, the accepted-order view, the side panel and top-up. Accounts,
 * cars, tariffs and client orders are set up over the app's own taxiAPI against the backend kept
 * by Backends, and pushes go out through Backends.push. Only then is the activity started and
 * driven by clicks. Static state on CustomsWithMapFragment and StaticValues, and broadcast
 * receivers, are reset before each test, and the activity is closed after it. Most checks poll
 * with Backends.until, while frames and advance run the main looper so lists lay out and timed
 * steps fire.
 */
package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.lang.reflect.Field;
import java.time.Duration;

import kz.tormebex.models.Car;
import kz.tormebex.models.CustomPostData;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.NCustom;
import kz.tormebex.models.Offer;
import kz.tormebex.models.TariffPost;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.taxiAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The driver's jobs (issue 5) from StartActivity against the backend stand-in; clients act through
 * the stand-in's endpoints with the app's own taxiAPI, and pushes reach MyFirebaseMessagingService.
 * Each test keeps to its own city, as orders of a city show to all its drivers.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {

    /**
     * Kept so that close can shut the activity after the test. It stays null in tests that never
     * start one.
     */
    private ActivityController<StartActivity> started;

    /**
     * Returns only once a fragment of the given type is shown, so each test begins from a known
     * screen.
     */
    private StartActivity start(Class<? extends Fragment> first) {
        started = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = started.get();
        Backends.until(() -> first.isInstance(shown(a)));
        return a;
    }

    /** Runs the looper over a few frames so that lists lay out their rows. */
    private static void frames() {
        // Five steps of 20 ms give 100 ms of main-looper time per call.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The laid-out row at position i of the list. */
    private static View row(StartActivity a, int listId, int i) {
        RecyclerView list = a.findViewById(listId);
        // Scrolling brings an off-screen row into layout. Its holder stays null until the row is
        // bound, so the loop repeats until it appears.
        Backends.until(() -> {
            list.scrollToPosition(i);
            frames();
            return list.findViewHolderForAdapterPosition(i) != null;
        });
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The row of the shown list whose start reads from (orders of other tests may share the city). */
    private static View order(StartActivity a, String from) {
        // The one-element array lets the polling lambda hand out the row it found, since a lambda
        // can only capture effectively final locals.
        View[] found = new View[1];
        Backends.until(() -> (found[0] = orderRow(a, from)) != null);
        return found[0];
    }

    /** Waits for the list to show again without the order that starts at from. */
    private static void noOrder(StartActivity a, String from) {
        // The list must be visible and the sheet closed, so an order merely hidden behind the
        // sheet is not taken as gone.
        Backends.until(() -> visible(a, R.id.swipeLayout) && !visible(a, R.id.bottom_sheet) && orderRow(a, from) == null);
    }

    private static View orderRow(StartActivity a, String from) {
        frames();
        RecyclerView list = a.findViewById(R.id.customsView);
        // Yields null while the list is hidden or the sheet is up, so callers keep waiting instead
        // of matching rows they cannot see. Only laid-out children are searched. The match is by
        // prefix because the row may add the door after the address, as in "Абая 10, подъезд 3".
        for (int i = 0; list.isShown() && !visible(a, R.id.bottom_sheet) && i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.fromPoint).startsWith(from))
                return list.getChildAt(i);
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog, so the dialog meant must be the one most recently
     * shown.
     */
    private static void press(int which) {
        dialog().getButton(which).performClick();
    }

    /** As in a fresh process: no receivers left registered by the screens of other tests. */
    @Before
    public void freshProcess() throws Exception {
        // Clears the sheet flag and the ids held in CustomsWithMapFragment's static fields, and
        // the coordinates that order() sets, so nothing carries over from an earlier test.
        Backends.freshBroadcasts();
        CustomsWithMapFragment.isOpenInfo = false;
        CustomsWithMapFragment.currentCustomIdBsh = null;
        CustomsWithMapFragment.currentOfferIdBsh = null;
        StaticValues.current_lat = "";
        StaticValues.current_lng = "";
    }

    @After
    public void close() throws Exception {
        // Settling before close lets queued calls finish while the activity still exists.
        Backends.settle();
        if (started != null)
            started.close();
    }

    private static taxiAPI api() {
        return AppController.getApi();
    }

    /** A signed-in driver's device in the city with a car chosen; tariffId > 0 is enabled on that balance. */
    private static String driver(String phone, int city, int balance, int tariffId) throws Exception {
        // The car is added, then selected, and the selected car's id becomes driverId. Its color,
        // mark and number are stored as they would be after choosing it on screen. The balance is
        // set before the tariff is enabled, and a tariffId of 0 or less leaves no tariff.
        Backends.signedIn(phone, "Данияр", "111111", "" + city, "taxi");
        String token = Backends.get(StaticValues.token);
        Car car = api().addCar(token, new Car(null, "White", "Lada Granta", "777KZA04", false, false, null)).execute().body();
        Backends.put(StaticValues.driverId, api().selectCar(token, new Car(car.getId(), null, null, null, true, false, null)).execute().body().getId());
        Backends.put(StaticValues.regColor, "White");
        Backends.put(StaticValues.regMark, "Lada Granta");
        Backends.put(StaticValues.regGosNumber, "777KZA04");
        Backends.backend.setBalance(phone, balance);
        if (tariffId > 0)
            Backends.put(StaticValues.paymentId, api().enableTariff(token, new TariffPost(tariffId)).execute().body().getPaymentId());
        return token;
    }

    /** The client's device (registered as phone) orders from where it stands (51.7298, 75.3266): its token and the order's id. */
    private static String[] order(String phone, int city, String from, Integer door, String to, int price, String comment) throws Exception {
        String token = Backends.register(phone, "Айгуль", "222222", "" + city);
        // The coordinates are set before createNewCustom, so the order's start point is this fixed
        // spot. The test that checks distance relies on it.
        StaticValues.current_lat = "51.7298";
        StaticValues.current_lng = "75.3266";
        String id = api().createNewCustom(token, new NCustom(null, city, from, door, city, to, price, comment, 0)).execute().body();
        return new String[]{token, id};
    }

    /**
     * Pull to refresh: the gesture ends in the layout's refresh listener once its spinner animation
     * has run, which the host does not draw, so the listener is called as the animation's end does.
     */
    private static void refresh(StartActivity a, int id) throws Exception {
        // Reaches the layout's private mListener by reflection, so this depends on that field name
        // in the swiperefreshlayout library.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(id))).onRefresh();
    }

    private static String shownText(StartActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visible(StartActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The IOException is rethrown as an AssertionError so callers, lambdas included, need no
     * throws clause. A null result means the client has no offer now, which takingAnOrder checks
     * after a cancel.
     */
    private static Offer offerOf(String[] client) {
        try {
            return api().getOffer(client[0], client[1]).execute().body();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the order's row, which opens the order sheet. */
    private static void open(StartActivity a, String from) {
        // The sheet is expected right after the click, with no wait.
        order(a, from).findViewById(R.id.list_item).performClick();
        assertTrue(visible(a, R.id.bottom_sheet));
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void carsAndDriverMode() throws Exception {
        // Starts in client mode with no car, so the mode item must lead to car selection.
        Backends.signedIn("7050000101", "Ерлан", "510101", "4", "user");
        StartActivity a = start(NewCustomFragment.class);
        a.findViewById(R.id.menuTb).performClick();
        a.findViewById(R.id.driverModeMenu).performClick();
        Backends.until(() -> shown(a) instanceof SelectCarFragment);

        a.findViewById(R.id.addCarBtn).performClick();
        Backends.until(() -> shown(a) instanceof AddCarFragment);
        // Saving an empty form is refused with a toast and no server call.
        a.findViewById(R.id.saveBtn).performClick();
        assertEquals("validation error", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.mark)).setText("Toyota Camry");
        ((EditText) a.findViewById(R.id.gosNumber)).setText("123ABC04");
        ((Spinner) a.findViewById(R.id.colorsList)).setSelection(1);
        a.findViewById(R.id.saveBtn).performClick();
        Backends.until(() -> shown(a) instanceof SelectCarFragment);
        View car = row(a, R.id.carsView, 0);
        assertEquals("Черный Toyota Camry", text(car, R.id.name));
        assertEquals("№ 123ABC04", text(car, R.id.gosNumber));

        car.findViewById(R.id.carItem).performClick();
        Backends.until(() -> shown(a) instanceof CustomsWithMapFragment);
        assertEquals("Black", Backends.get(StaticValues.regColor));
        assertEquals("taxi", Backends.get(StaticValues.mode));
        assertTrue(!Backends.get(StaticValues.driverId).isEmpty());
        assertEquals("Черный Toyota Camry", shownText(a, R.id.carName));

        a.findViewById(R.id.settingsTb).performClick();
        a.findViewById(R.id.carLine).performClick();
        Backends.until(() -> shown(a) instanceof SelectCarFragment);
        row(a, R.id.carsView, 0).findViewById(R.id.delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Pausing, stopping, settling and resuming makes the list load again after the delete. The
        // list is then checked as empty both on screen and from the server.
        started.pause().stop();
        Backends.settle();
        started.start().resume();
        Backends.until(() -> {
            frames();
            return shown(a) instanceof SelectCarFragment && ((RecyclerView) a.findViewById(R.id.carsView)).getChildCount() == 0;
        });
        assertTrue(api().getCars(Backends.get(StaticValues.token)).execute().body().getCars().isEmpty());
    }

    @Test
    public void carAnswersReachTheTappedRowAndNotALeftScreen() throws Exception {
        // driver() adds a Lada Granta first, so the Nexia lands at row 1 of the list, ahead of the
        // eight Camrys.
        String token = driver("7050001301", 12, 0, 0);
        Car gone = api().addCar(token, new Car(null, "White", "Nexia", "100KZA04", false, false, null)).execute().body();
        for (int i = 0; i < 8; i++)
            api().addCar(token, new Car(null, "Black", "Camry " + i, "20" + i + "KZA04", false, false, null)).execute();
        StartActivity a = start(CustomsWithMapFragment.class);
        a.findViewById(R.id.settingsTb).performClick();
        a.findViewById(R.id.carLine).performClick();
        Backends.until(() -> shown(a) instanceof SelectCarFragment);
        View nexia = row(a, R.id.carsView, 1);
        // The Nexia is deleted on the server before its row is tapped, so selecting it fails. The
        // row must come back with its delete button and without the spinner.
        api().deleteCar(token, gone).execute();
        nexia.performClick();
        Backends.settle();
        View refused = row(a, R.id.carsView, 1);
        assertEquals(View.VISIBLE, refused.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, refused.findViewById(R.id.loading).getVisibility());

        a.findViewById(R.id.addCarBtn).performClick();
        Backends.until(() -> shown(a) instanceof AddCarFragment);
        ((EditText) a.findViewById(R.id.mark)).setText("Audi A6");
        ((EditText) a.findViewById(R.id.gosNumber)).setText("300KZA04");
        // Save is tapped and the screen left at once, so the answer arrives after AddCarFragment
        // is gone. The count is 1 Lada + 1 Nexia + 8 Camry − 1 Nexia + 1 Audi = 10.
        a.findViewById(R.id.saveBtn).performClick();
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        Backends.settle();
        assertEquals(10, api().getCars(token).execute().body().getCars().size());

        // With the Nexia gone, row 1 is "Camry 0". Scrolling right after the tap checks that the
        // answer lands on the tapped car even when the rows have moved.
        row(a, R.id.carsView, 1).performClick();
        ((RecyclerView) a.findViewById(R.id.carsView)).scrollBy(0, 10000);
        Backends.until(() -> shown(a) instanceof CustomsWithMapFragment);
        assertEquals("Camry 0", Backends.get(StaticValues.regMark));
        assertEquals("Черный Camry 0", shownText(a, R.id.carName));
    }

    @Test
    public void orderList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The driver stands 0.0069° of latitude north of the order's start (51.7367 against
        // 51.7298). At about 111 km per degree, that is the 767 m the row shows.
        Backends.locationFix(51.7367, 75.3266);
        driver("7050000201", 20, 1000, 2);
        order("7050000202", 20, "Абая 10", 3, "Ленина 5", 700, "Двое с багажом");
        StartActivity a = start(CustomsWithMapFragment.class);
        View r = order(a, "Абая 10");
        assertEquals("Абая 10, подъезд 3", text(r, R.id.fromPoint));
        assertEquals("Ленина 5", text(r, R.id.toPoint));
        assertEquals("700 ₸", text(r, R.id.price));
        assertEquals("Двое с багажом", text(r, R.id.comment));
        assertEquals("767 м", text(r, R.id.distance));
        // The map page is loaded with the driver's city 20 and language ru.
        assertEquals(StaticValues.httpURL + "dmap?cityId=20&lang=ru",
                shadowOf((WebView) a.findViewById(R.id.mapView)).getLastLoadedUrl());

        // An order made after start appears once a push announces it. The next one appears only
        // after a pull to refresh.
        order("7050000203", 20, "Сатпаева 1", null, "Вокзал", 500, null);
        Backends.push("new custom", "Сатпаева 1 - Вокзал, 500");
        order(a, "Сатпаева 1");
        order("7050000204", 20, "Мира 7", null, "Рынок", 450, null);
        refresh(a, R.id.swipeLayout);
        assertEquals("450 ₸", text(order(a, "Мира 7"), R.id.price));
    }

    @Test
    public void tariffs() throws Exception {
        driver("7050000301", 21, 0, 0);
        order("7050000302", 21, "Абая 1", null, "Ленина 2", 600, null);
        StartActivity a = start(CustomsWithMapFragment.class);
        // Row 1 of the tariff list is the day tariff at 500 ₸, tried first with a zero balance.
        View day = row(a, R.id.tariffsView, 1);
        assertEquals("Сутки", text(day, R.id.name));
        assertEquals("500 ₸", text(day, R.id.price));
        assertEquals("0 ₸", shownText(a, R.id.balanceValue));
        day.findViewById(R.id.enableBtn).performClick();
        AlertDialog confirm = dialog();
        assertEquals("Вы хотите подключить этот тариф?", message(confirm));
        press(DialogInterface.BUTTON_POSITIVE);
        Backends.until(() -> dialog() != confirm);
        // With 0 ₸ the server refuses. The refusal dialog's negative button opens the payment info
        // page for the driver's city 21.
        assertEquals("Для подключения тарифа на балансе должно быть не менее 500 ₸", message(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        Backends.until(() -> shown(a) instanceof InstructionFragment);
        assertEquals(StaticValues.httpURL + "payInfo/ru?CityId=21",
                shadowOf((WebView) a.findViewById(R.id.instructionView)).getLastLoadedUrl());

        a.onBackPressed();
        Backends.until(() -> shown(a) instanceof CustomsWithMapFragment);
        // With 800 ₸ enabling succeeds and leaves 800 − 500 = 300. The city's order is then
        // awaited in the list.
        Backends.backend.setBalance("7050000301", 800);
        row(a, R.id.tariffsView, 1).findViewById(R.id.enableBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Backends.until(() -> !Backends.get(StaticValues.paymentId).isEmpty());
        assertEquals("300", Backends.get(StaticValues.balance));
        order(a, "Абая 1");
    }

    @Test
    public void takingAnOrder() throws Exception {
        driver("7050000401", 22, 1000, 2);
        String[] client = order("7050000402", 22, "Абая 10", 2, "Ленина 5", 700, null);
        StartActivity a = start(CustomsWithMapFragment.class);
        open(a, "Абая 10");
        assertEquals("Абая 10, подъезд 2", shownText(a, R.id.fromPointBsh));
        assertEquals("Айгуль", shownText(a, R.id.userNameBsh));
        assertEquals("Принять за 700 ₸", shownText(a, R.id.acceptBsh));
        // For a 700 ₸ order the three counter-offer buttons read 800, 900 and 1000 ₸.
        assertEquals("800 ₸ 900 ₸ 1000 ₸", offers(a));

        a.findViewById(R.id.offerBsh1).performClick();
        assertEquals("Предложение 800 ₸..", shownText(a, R.id.waitText));
        // The offer is made once currentOfferIdBsh is set. Cancelling brings back the list, and
        // the client then has no offer.
        Backends.until(() -> CustomsWithMapFragment.currentOfferIdBsh != null);
        assertEquals(800, offerOf(client).getPrice());
        a.findViewById(R.id.cancelOfferBsh).performClick();
        order(a, "Абая 10");
        assertEquals(null, offerOf(client));

        open(a, "Абая 10");
        a.findViewById(R.id.offerBsh2).performClick();
        Backends.until(() -> CustomsWithMapFragment.currentOfferIdBsh != null);
        // The client rejects over the API and a push tells the driver, who gets the rejection
        // toast back on the list.
        assertTrue(api().rejectOffer(client[0], offerOf(client)).execute().body());
        Backends.push("offer rejected", "Абая 10");
        order(a, "Абая 10");
        assertEquals("Пассажир отклонил ваше предложение", ShadowToast.getTextOfLatestToast());

        open(a, "Абая 10");
        a.findViewById(R.id.acceptBsh).performClick();
        // Acceptance is awaited through the stored customId. advance then runs the 2 s that pass
        // before the accepted status is shown.
        Backends.until(() -> client[1].equals(Backends.get("customId")));
        advance(2000);
        Backends.until(() -> visible(a, R.id.acceptedStatus));
        assertEquals("Заказ принят", shownText(a, R.id.statusLabel));
        assertTrue(offerOf(client).isAccepted());
    }

    @Test
    public void acceptedOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Registers handlers for the two navigator intents so the package manager resolves them
        // and the app can start them.
        for (Intent handled : new Intent[]{new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/75.3266,51.7298")).setPackage("ru.dublgis.dgismobile")}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = handled.getPackage();
            info.activityInfo.name = "Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, info);
        }
        driver("7050000501", 23, 1000, 2);
        String[] client = order("7050000502", 23, "Абая 10", 2, "Ленина 5", 700, "Ребёнок");
        StartActivity a = start(CustomsWithMapFragment.class);
        open(a, "Абая 10");
        a.findViewById(R.id.acceptBsh).performClick();
        Backends.until(() -> client[1].equals(Backends.get("customId")));
        advance(2000);
        Backends.until(() -> visible(a, R.id.contactsBsh));
        assertEquals("Айгуль", shownText(a, R.id.userNameBsh));
        assertEquals("Абая 10, подъезд 2", shownText(a, R.id.fromPointBsh));
        assertEquals("Ленина 5", shownText(a, R.id.toPointBsh));
        assertEquals("Ребёнок", shownText(a, R.id.commentBsh));
        assertEquals("700", shownText(a, R.id.priceBsh));

        a.findViewById(R.id.callBsh).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call number is "+7" followed by the client's phone, and WhatsApp gets the same
        // digits as a jid.
        assertEquals("tel:+77050000502", call.getDataString());
        a.findViewById(R.id.waBsh).performClick();
        assertEquals("77050000502@s.whatsapp.net", shadowOf(a).getNextStartedActivity().getStringExtra("jid"));
        a.findViewById(R.id.navigator).performClick();
        // Both navigators get the order's fixed start point. 2GIS takes it as longitude,latitude
        // in its URI.
        assertEquals("51.7298", shadowOf(a).getNextStartedActivity().getStringExtra("lat_to"));
        a.findViewById(R.id.gis_navigator).performClick();
        assertEquals("dgis://2gis.ru/routeSearch/rsType/car/to/75.3266,51.7298", shadowOf(a).getNextStartedActivity().getDataString());

        String token = Backends.get(StaticValues.token);
        // With a bad token, arrival fails with the "Ошибка" toast and the button comes back. The
        // real token is then restored and arrival goes through.
        Backends.put(StaticValues.token, "Bearer expired");
        a.findViewById(R.id.arrivedBsh).performClick();
        Backends.until(() -> visible(a, R.id.arrivedBsh) && !visible(a, R.id.arrivedLoadBsh));
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        Backends.put(StaticValues.token, token);
        a.findViewById(R.id.arrivedBsh).performClick();
        Backends.until(() -> "true".equals(Backends.get("arrived")));
        assertTrue(!offerOf(client).getArrivedTime().isEmpty());
        // The done button is checked after one more second of looper time. Tapping it clears
        // customId at once and drops the order from the list.
        advance(1000);
        assertTrue(visible(a, R.id.doneBsh));
        a.findViewById(R.id.doneBsh).performClick();
        assertEquals("", Backends.get("customId"));
        noOrder(a, "Абая 10");

        String[] second = order("7050000503", 23, "Мира 7", null, "Рынок", 450, null);
        refresh(a, R.id.swipeLayout);
        open(a, "Мира 7");
        // The first offer step on a 450 ₸ order is 550 ₸. Once the client accepts and the push
        // arrives, 550 is the price shown.
        a.findViewById(R.id.offerBsh1).performClick();
        Backends.until(() -> CustomsWithMapFragment.currentOfferIdBsh != null);
        assertTrue(api().acceptOffer(second[0], offerOf(second)).execute().body());
        Backends.push("offer accepted", "Мира 7");
        Backends.until(() -> visible(a, R.id.acceptedStatus));
        assertEquals("550", shownText(a, R.id.priceBsh));
        // Cancelling needs the confirmation. The order is then marked cancelled on the server and
        // leaves the list.
        a.findViewById(R.id.cancelBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Backends.until(() -> offerOf(second).isCancelled());
        noOrder(a, "Мира 7");
    }

    @Test
    public void sidePanel() throws Exception {
        String token = driver("7050000601", 19, 1000, 2);
        Backends.put(StaticValues.fromCityName, "Талдыкорган");
        StartActivity a = start(CustomsWithMapFragment.class);
        a.findViewById(R.id.settingsTb).performClick();
        assertTrue(visible(a, R.id.settingsView));
        assertEquals("Белый Lada Granta", shownText(a, R.id.carName));
        assertEquals("№ 777KZA04", shownText(a, R.id.carNumber));
        assertEquals("Талдыкорган", shownText(a, R.id.cityNameSt));
        // driver() enabled tariff 2 on 1000 ₸, so 500 ₸ is left, and the remaining time reads just
        // under a full day.
        Backends.until(() -> shownText(a, R.id.balanceTextSt).equals("500 ₸") && !shownText(a, R.id.timeTextSt).isEmpty());
        assertEquals("23 ч 59 мин", shownText(a, R.id.timeTextSt));

        // The server balance is changed behind the app, and the update button must fetch and store
        // the new 1200.
        Backends.backend.setBalance("7050000601", 1200);
        a.findViewById(R.id.balanceUpdateSt).performClick();
        Backends.until(() -> shownText(a, R.id.balanceTextSt).equals("1200 ₸"));
        assertEquals("1200", Backends.get(StaticValues.balance));

        // Each push switch is checked both in the stored flag and on the server. The truck switch
        // is turned on and off again to see the "Отключено" toast.
        a.findViewById(R.id.intercitySwSt).performClick();
        Backends.until(() -> "true".equals(Backends.get(StaticValues.intercityPushEnabled)));
        assertEquals("Включено", ShadowToast.getTextOfLatestToast());
        assertTrue(api().getIntercityDrivers(token, 19, 1, "ru").execute().body().getPushStatus());
        a.findViewById(R.id.truckSwSt).performClick();
        Backends.until(() -> "true".equals(Backends.get(StaticValues.truckPushEnabled)));
        a.findViewById(R.id.truckSwSt).performClick();
        Backends.until(() -> "false".equals(Backends.get(StaticValues.truckPushEnabled)));
        assertEquals("Отключено", ShadowToast.getTextOfLatestToast());
        assertEquals(false, api().getTruckPushStatus(token).execute().body());
        // The in-city flag is read right after the click with no wait, so it is stored at once.
        a.findViewById(R.id.incitySwSt).performClick();
        assertEquals("false", Backends.get(StaticValues.incityPushEnabled));
    }

    @Test
    public void topUp() throws Exception {
        String token = driver("7050000701", 18, 0, 0);
        StartActivity a = start(CustomsWithMapFragment.class);
        Backends.until(() -> visible(a, R.id.add_funds));
        a.findViewById(R.id.add_funds).performClick();
        Backends.until(() -> shown(a) instanceof SelectSummFragment);
        ((EditText) a.findViewById(R.id.amount)).setText("500");
        a.findViewById(R.id.payBtn).performClick();
        WebView page = a.findViewById(R.id.openLink);
        Backends.until(() -> page.getVisibility() == View.VISIBLE);
        // Paying opens the payment page under httpURL "pay/" and hides the form. The balance stays
        // 0 because nothing was paid.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(StaticValues.httpURL + "pay/"));
        assertTrue(!visible(a, R.id.form));
        assertEquals(Integer.valueOf(0), api().getBalance(token, "18").execute().body());

        // The page's "gototariff:back" link is handed to the WebView client directly, and it must
        // return to the order screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "gototariff:back");
        Backends.until(() -> shown(a) instanceof CustomsWithMapFragment);
    }

    @Test
    public void counterOfferStepsFollowCityAndPrice() throws Exception {
        driver("7050000801", 17, 1000, 2);
        order("7050000802", 17, "Абая 3", null, "Вокзал", 380, null);
        order("7050000803", 17, "Абая 4", null, "Вокзал", 2100, null);
        order("7050000804", 24, "Орская 1", null, "Орская 2", 137, "2");
        StartActivity a = start(CustomsWithMapFragment.class);
        open(a, "Абая 3");
        // Steps follow the price: 380 ₸ gets 400/450/500 and 2100 ₸ gets 2300/2500/2700.
        assertEquals("400 ₸ 450 ₸ 500 ₸", offers(a));
        a.findViewById(R.id.closeBtn).performClick();
        open(a, "Абая 4");
        assertEquals("2300 ₸ 2500 ₸ 2700 ₸", offers(a));
        a.findViewById(R.id.closeBtn).performClick();

        // Switching the stored city to 24 and refreshing shows that city's order in ₽, with steps
        // of 140/150/160 on a 137 ₽ price.
        Backends.put(StaticValues.cityFromId, "24");
        refresh(a, R.id.swipeLayout);
        assertEquals("137 ₽", text(order(a, "Орская 1"), R.id.price));
        open(a, "Орская 1");
        assertEquals("Принять за 137 ₽", shownText(a, R.id.acceptBsh));
        assertEquals("140 ₽ 150 ₽ 160 ₽", offers(a));
    }

    private static String offers(StartActivity a) {
        return shownText(a, R.id.offerBsh1) + " " + shownText(a, R.id.offerBsh2) + " " + shownText(a, R.id.offerBsh3);
    }

    @Test
    public void perOrderTariffNeedsItsPriceOnTheBalanceForEveryOrder() throws Exception {
        driver("7050000901", 16, 50, 0);
        order("7050000902", 16, "Абая 5", null, "Вокзал", 500, null);
        StartActivity a = start(CustomsWithMapFragment.class);
        // Row 3 of the tariff list is enabled with 50 ₸ on the balance, and the stored balance
        // stays 50.
        row(a, R.id.tariffsView, 3).findViewById(R.id.enableBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Backends.until(() -> !Backends.get(StaticValues.paymentId).isEmpty());
        assertEquals("50", Backends.get(StaticValues.balance));

        // At 40 ₸, below what the tariff needs, both a counter-offer and an accept are refused
        // with a dialog.
        Backends.backend.setBalance("7050000901", 40);
        open(a, "Абая 5");
        a.findViewById(R.id.offerBsh1).performClick();
        Backends.until(() -> dialog().isShowing());
        assertEquals("На балансе недостаточно средств, чтобы принять заказ. Пополните баланс.", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        open(a, "Абая 5");
        a.findViewById(R.id.acceptBsh).performClick();
        Backends.until(() -> dialog().isShowing() && dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        press(DialogInterface.BUTTON_NEGATIVE);
        Backends.until(() -> shown(a) instanceof InstructionFragment);

        a.onBackPressed();
        // At 50 ₸ the accept goes through and takes the whole 50, leaving 0 both stored and in the
        // side panel.
        Backends.backend.setBalance("7050000901", 50);
        open(a, "Абая 5");
        a.findViewById(R.id.acceptBsh).performClick();
        Backends.until(() -> "0".equals(Backends.get(StaticValues.balance)));
        assertEquals("0 ₸", shownText(a, R.id.balanceTextSt));
    }

    @Test
    public void clientsCanAcceptOnlyTheOffersThatTheDriversBalanceCovers() throws Exception {
        String token = driver("7050000951", 16, 50, 4);
        String[] first = order("7050000952", 16, "Абая 11", null, "Вокзал", 500, null);
        String[] second = order("7050000953", 16, "Абая 12", null, "Вокзал", 500, null);
        // Tariff 4 on a 50 ₸ balance covers one acceptance. The first client's accept takes the
        // 50, so the second is refused and the balance ends at 0.
        api().newOffer(token, new CustomPostData(first[1], "16", null, "550")).execute();
        api().newOffer(token, new CustomPostData(second[1], "16", null, "550")).execute();
        assertTrue(api().acceptOffer(first[0], offerOf(first)).execute().body());
        assertFalse(api().acceptOffer(second[0], offerOf(second)).execute().body());
        assertEquals(0, (int) api().getBalance(token, "16").execute().body());
    }

    @Test
    public void acceptAndOfferErrorAnswers() throws Exception {
        driver("7050001001", 15, 1000, 2);
        String[] cancelled = order("7050001002", 15, "Абая 7", null, "Вокзал", 500, null);
        order("7050001003", 15, "Абая 8", null, "Вокзал", 2500, null);
        StartActivity a = start(CustomsWithMapFragment.class);
        open(a, "Абая 7");
        // The client cancels while the sheet is open. Accepting then removes the order and shows
        // the "already taken" toast.
        assertTrue(api().cancelNewCustom(cancelled[0], new CustomPostModel(cancelled[1], "")).execute().body());
        a.findViewById(R.id.acceptBsh).performClick();
        noOrder(a, "Абая 7");
        assertEquals("Заказ уже принят другим водителем", ShadowToast.getTextOfLatestToast());

        open(a, "Абая 8");
        // The third step on a 2500 ₸ order is refused with the 3000 ₸ ceiling.
        a.findViewById(R.id.offerBsh3).performClick();
        Backends.until(() -> dialog() != null && dialog().isShowing());
        assertEquals("Максимальная сумма предложения: 3000 ₸", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        open(a, "Абая 8");
        // With the backend down, an offer is tapped and the screen left at once. The app must
        // still reach TruckFragment. The finally block brings the backend back for later tests.
        Backends.stop();
        try {
            a.findViewById(R.id.offerBsh1).performClick();
            a.findViewById(R.id.menuTb).performClick();
            a.findViewById(R.id.truckMenuItem).performClick();
            a.getSupportFragmentManager().executePendingTransactions();
            Backends.settle();
            assertTrue(shown(a) instanceof TruckFragment);
        } finally {
            Backends.restart();
        }
    }

    @Test
    public void blacklistedAppBlocksTariffsAndOrders() throws Exception {
        String token = driver("7050001101", 14, 1000, 0);
        order("7050001102", 14, "Абая 9", null, "Вокзал", 500, null);
        PackageInfo app = new PackageInfo();
        app.packageName = "sinet.startup.inDriver";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "inDriver";
        // Installing this package makes both enabling a tariff and accepting an order show the
        // blocking dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        StartActivity a = start(CustomsWithMapFragment.class);
        row(a, R.id.tariffsView, 0).findViewById(R.id.enableBtn).performClick();
        assertEquals("Приложение inDriver мешает работе Tormebex. Удалите или отключите его в настройках.", message(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);

        // The tariff is enabled over the API instead, and the tariff list refreshed. Accepting is
        // still blocked and the accept button stays.
        Backends.put(StaticValues.paymentId, api().enableTariff(token, new TariffPost(2)).execute().body().getPaymentId());
        refresh(a, R.id.tariffLayout);
        open(a, "Абая 9");
        a.findViewById(R.id.acceptBsh).performClick();
        assertEquals("Приложение inDriver мешает работе Tormebex. Удалите или отключите его в настройках.", message(dialog()));
        assertTrue(visible(a, R.id.acceptBsh));
    }

    @Test
    public void topUpTakesOneHundredToTenThousand() throws Exception {
        driver("7050001201", 13, 0, 0);
        StartActivity a = start(CustomsWithMapFragment.class);
        Backends.until(() -> visible(a, R.id.add_funds));
        a.findViewById(R.id.add_funds).performClick();
        Backends.until(() -> shown(a) instanceof SelectSummFragment);
        WebView page = a.findViewById(R.id.openLink);
        // 99, 10001 and a non-number are each refused: the form stays and no page is loaded. 10000
        // then goes through, so the upper bound is inclusive.
        for (String refused : new String[]{"99", "10001", "1a"}) {
            ((EditText) a.findViewById(R.id.amount)).setText(refused);
            a.findViewById(R.id.payBtn).performClick();
            advance(500);
            assertTrue(visible(a, R.id.form));
            assertEquals(null, shadowOf(page).getLastLoadedUrl());
        }
        ((EditText) a.findViewById(R.id.amount)).setText("10000");
        a.findViewById(R.id.payBtn).performClick();
        Backends.until(() -> page.getVisibility() == View.VISIBLE);
    }
}
