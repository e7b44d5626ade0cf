/*
 * Drives StartActivity under Robolectric through the places catalogue (categories, a category's
 * places, a place's details, the map and add-place pages) and through the order-history screen. It
 * checks texts, images, started intents and the addresses the screens' WebViews load. Each test
 * signs its own device in through start, which registers over the API, stores the returned ids and
 * the language, and waits for the first screen of the mode. Other parties come from otherDevice
 * and act only through the API. Orders are created, taken, cancelled, offered and rejected before
 * the history screen opens, so its list shows the server's state at that moment.
 */
package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import kz.tormebex.adapters.SearchAddressAdapter;
import kz.tormebex.models.CustomPostData;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.HistoryModel;
import kz.tormebex.models.NCustom;
import kz.tormebex.models.NominatimAddress;
import kz.tormebex.models.Offer;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.TariffPost;
import kz.tormebex.models.UserReturnData;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.taxiAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Issue 7: the places catalogue and the order history, from StartActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlacesHistoryTest {

    /**
     * Runs after every test, also after a failed one, so each test leaves Backends.settle to run
     * before the next.
     */
    @After
    public void settle() throws Exception {
        Backends.settle();
    }
    /**
     * Place id that the details test expects in its map page address, after the "orgmap/" path
     * segment.
     */
    private static final String DASTARKHAN = "6f1c2a9e-0b51-4c1e-9a01-000000000401";

    // ------------------------------------------------------------------ helpers

    private static taxiAPI api() {
        // Looked up on every call rather than kept in a field, so each helper uses whatever client
        // AppController holds at that moment.
        return AppController.getApi();
    }

    /** The signed-in device of the test (with the ids sign-up stores), started on its first screen. */
    private static StartActivity start(String phone, String name, String city, String mode, String lang) throws Exception {
        Backends.backend.url();
        // Stored before the activity is built, so the first screen it shows follows this mode, as
        // the wait at the end of this helper expects.
        Backends.signedIn(phone, name, "111111", city, mode);
        // Registers the same phone with the "+7" prefix and the same code, "111111". For example,
        // "7070000711" is sent as "+77070000711". The reply carries the ids that the next lines
        // store.
        UserReturnData ids = api().RegisterWithToken(new RegisterModel(name, "+7" + phone, city, false, null, null, null,
                "phone:+7" + phone + ":test", "111111")).execute().body();
        Backends.put(StaticValues.userId, ids.getUserId());
        // A driver id is stored only when the reply has one, so a client registration leaves the
        // key untouched.
        if (ids.getDriverId() != null) Backends.put(StaticValues.driverId, ids.getDriverId());
        Backends.put(StaticValues.lang, lang);
        // setup() takes the activity through creation to a resumed, visible state before the wait
        // below polls its screens.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Mode "taxi" waits for CustomsWithMapFragment and every other mode for NewCustomFragment.
        // The helper returns only once that screen is shown.
        Backends.until(() -> "taxi".equals(mode) ? shown(activity) instanceof CustomsWithMapFragment
                : shown(activity) instanceof NewCustomFragment);
        return activity;
    }

    /** Another device: registers (a driver with a car, and a day's tariff on a balance the test sets) and logs in. */
    private static String otherDevice(String phone, String name, boolean driver) throws Exception {
        Backends.backend.url();
        // Every other device registers in city "4" with code "222222". A driver gets plate, make
        // and colour, and a client gets nulls there.
        api().RegisterWithToken(new RegisterModel(name, "+7" + phone, "4", driver, driver ? "777ABC04" : null,
                driver ? "Toyota" : null, driver ? "White" : null, "phone:+7" + phone + ":test", "222222")).execute();
        // The token comes back prefixed with "Bearer ", the form the API calls below take as their
        // first argument.
        String token = "Bearer " + api().login("password", phone, "222222").execute().body().getToken();
        if (driver) {
            // The balance is set before tariff 2 is enabled. Only drivers get either.
            Backends.backend.setBalance(phone, 1000);
            api().enableTariff(token, new TariffPost(2)).execute();
        }
        return token;
    }

    /** The client's order in Khromtau; its id. */
    private static String order(String clientToken, String from, Integer door, String to, int price) throws Exception {
        // Both city arguments are 4, the city the devices register in. door may be null. In the
        // history test door 2 shows as ", подъезд 2". The body is the new order's id.
        return api().createNewCustom(clientToken, new NCustom(null, 4, from, door, 4, to, price, null, 1)).execute().body();
    }

    private static void take(String driverToken, String orderId) throws Exception {
        // Fails at the moment a driver cannot take the order, rather than later at a screen
        // assertion.
        assertNull(api().acceptOrder(driverToken, new CustomPostData(orderId, "4", null, null)).execute().body().getError());
    }

    /** The row of a list, scrolled into view: the one whose text view `id` shows `text`. */
    private static View row(RecyclerView list, int id, String text) {
        // Positions are visited in order. Each one is scrolled into view and the helper waits for
        // its holder, because the RecyclerView binds holders only for rows it lays out. With
        // duplicate texts the earliest row wins. With no match the AssertionError below ends the
        // test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Copied into an effectively final local so the lambda below can capture it.
            int position = i;
            list.scrollToPosition(position);
            Backends.until(() -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (text.equals(text(row, id))) return row;
        }
        throw new AssertionError("no row shows " + text);
    }

    private static RecyclerView list(StartActivity activity, int id, int count) {
        // The view is looked up again on every poll, because the shown screen may still be
        // replaced. It passes only when the adapter reports exactly count items, not at least
        // count.
        Backends.until(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter().getItemCount() == count;
        });
        return activity.findViewById(id);
    }

    private static String text(StartActivity activity, int id) {
        // Reads from the view of the currently shown fragment, so it throws if that fragment has
        // no view yet.
        return text(shown(activity).requireView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean visible(View parent, int id) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        return parent.findViewById(id).isShown();
    }

    private static Intent started(StartActivity activity, View button) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        button.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The page the WebView of the shown screen loads. */
    private static String loaded(StartActivity activity) {
        // The last URL that the shown screen's mapView WebView was asked to load.
        return shadowOf((WebView) shown(activity).requireView().findViewById(R.id.mapView)).getLastLoadedUrl();
    }

    /** The shown screen's page follows a link: the activity that starts, if any. */
    private static Intent follow(StartActivity activity, String url) {
        WebView page = shown(activity).requireView().findViewById(R.id.mapView);
        // Calls the page's WebViewClient the way the WebView would on a link and ignores its
        // return value. The result is the next activity started afterwards.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void openCategory(StartActivity activity, String name) {
        // Opens the catalogue from the drawer and clicks the category row with this name, once all
        // 4 categories are listed.
        activity.findViewById(R.id.geoPlacesMenuItem).performClick();
        row(list(activity, R.id.categoriesView, 4), R.id.name, name).performClick();
    }

    private static List<HistoryModel> history(String token, boolean driver) throws Exception {
        // Only the first page of history is fetched, enough for the one to four orders these tests
        // create.
        return (driver ? api().getHistoryByDriver(token, 1) : api().getHistoryByClient(token, 1)).execute().body();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void categoriesOpenFromTheLinksRowAndTheDrawerWithNamesCountsAndImages() throws Exception {
        StartActivity activity = start("7070000711", "Асель", "4", "user", "kk");
        // In Kazakh the links row has 3 entries, and "Мекеме" opens the catalogue.
        row(list(activity, R.id.linksView, 3), R.id.name, "Мекеме").performClick();
        Backends.until(() -> shown(activity) instanceof GeoCategoriesFragment);
        Fragment fromLinks = shown(activity);

        activity.findViewById(R.id.geoPlacesMenuItem).performClick();
        // The identity check ensures the drawer opened a new GeoCategoriesFragment rather than
        // passing on the one opened from the links row.
        Backends.until(() -> shown(activity) instanceof GeoCategoriesFragment && shown(activity) != fromLinks);
        RecyclerView list = list(activity, R.id.categoriesView, 4);
        // Pairs of category name and count label. Order does not matter, because row searches the
        // whole list.
        String[][] expected = {{"Дәмханалар", "2 мекеме"}, {"Дәріханалар", "1 мекеме"},
                {"Қонақүйлер", "1 мекеме"}, {"Жанармай бекеттері", "1 мекеме"}};
        for (String[] category : expected) {
            View row = row(list, R.id.name, category[0]);
            assertEquals(category[1], text(row, R.id.cat_count));
            ImageView image = row.findViewById(R.id.img);
            // The image counts as loaded once its drawable is a bitmap, whatever placeholder it
            // showed first.
            Backends.until(() -> image.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void aListCategoryShowsItsPlaces() throws Exception {
        StartActivity activity = start("7070000712", "Асель", "4", "user", "ru");
        openCategory(activity, "Кафе");
        Backends.until(() -> shown(activity) instanceof GeoPlacesFragment);
        RecyclerView places = list(activity, R.id.placesView, 2);
        for (String[] place : new String[][]{{"Дастархан", "ул. Абая, 12"}, {"Кофейня", "пр. Независимости, 3"}}) {
            View row = row(places, R.id.name, place[0]);
            assertEquals(place[1], text(row, R.id.address));
            ImageView image = row.findViewById(R.id.img);
            Backends.until(() -> image.getDrawable() instanceof BitmapDrawable);
        }
        // Opening the list category stores its id, here "1", in the preferences.
        assertEquals("1", Backends.get(StaticValues.categoryId));
    }

    @Test
    public void aPlaceShowsItsDetailsItsMapAndCallsItsPhones() throws Exception {
        StartActivity activity = start("7070000713", "Асель", "4", "user", "en");
        openCategory(activity, "Cafes");
        row(list(activity, R.id.placesView, 2), R.id.name, "Dastarkhan").performClick();
        Backends.until(() -> shown(activity) instanceof GeoPlaceFragment);
        assertEquals("Dastarkhan", text(activity, R.id.name));
        assertEquals("National cuisine", text(activity, R.id.desc));
        assertEquals("12 Abai St", text(activity, R.id.address));
        assertEquals("09:00-23:00", text(activity, R.id.work));
        // The map page address carries the place id and the chosen language, here "en".
        assertEquals("https://taxi-service.example/orgmap/" + DASTARKHAN + "?lang=en", loaded(activity));

        View phone1 = shown(activity).requireView().findViewById(R.id.phone1);
        View phone2 = shown(activity).requireView().findViewById(R.id.phone2);
        // without the call permission the button asks for it and calls no one
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(activity, phone1).getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granted at the application level, so the next click on the same button calls directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = started(activity, phone1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+77130000101", call.getDataString());
        // The second phone button dials its own number, checked without draining any earlier call
        // intent.
        assertEquals("tel:+77010000101", started(activity, phone2).getDataString());
    }

    @Test
    public void addingAPlaceOpensTheAddPlacePageAtTheCurrentCoordinates() throws Exception {
        // Granted before the activity starts, so the location fix below reaches the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity activity = start("7070000714", "Асель", "4", "user", "ru");
        String userId = Backends.get(StaticValues.userId);
        Backends.locationFix(50.2531, 58.435);
        // the fix goes to GetCity and UpdateLocation; both answer before the user moves on
        Backends.until(() -> ShadowLog.getLogsForTag(StaticValues.logTag).stream()
                .filter(l -> l.msg.startsWith("cityResult: 200")).count() == 2);

        openCategory(activity, "Кафе");
        Backends.until(() -> shown(activity) instanceof GeoPlacesFragment);
        activity.findViewById(R.id.addPlace).performClick();
        Backends.until(() -> shown(activity) instanceof GeoAddPlaceFragment);
        // The coordinates of the fix are shown as given: 50.2531 and 58.435 become "Lat: 50.2531
        // Lng: 58.435".
        assertEquals("Lat: 50.2531 Lng: 58.435", text(activity, R.id.loc));
        // The add-place page address takes the stored user id, the city id 4 and the language
        // "ru".
        assertEquals("https://citytaxi.example/citymap?userId=" + userId + "&cityId=4&lang=ru", loaded(activity));
    }

    @Test
    public void theClientsHistoryShowsTheOrderWithItsDriverAndCallsHim() throws Exception {
        // The driver is registered and given a tariff before the client's activity starts.
        String driver = otherDevice("7070000716", "Ерлан", true);
        StartActivity activity = start("7070000715", "Асель", "4", "user", "ru");
        String client = Backends.get(StaticValues.token);
        // Door 2 is why the pickup line below reads "ул. Абая, 12, подъезд 2".
        take(driver, order(client, "ул. Абая, 12", 2, "пр. Независимости, 3", 600));

        activity.findViewById(R.id.historyMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof MyHistoryFragment);
        assertEquals("История заказов", ((TextView) activity.findViewById(R.id.titleTb)).getText().toString());
        View row = row(list(activity, R.id.historyView, 1), R.id.toPoint, "пр. Независимости, 3");
        assertEquals("ул. Абая, 12, подъезд 2", text(row, R.id.fromPoint));
        assertEquals("600", text(row, R.id.price));
        // Compared with the date the server reports for the order, not with a fixed text, so the
        // test does not depend on the clock.
        assertEquals(history(client, false).get(0).getDateRu(), text(row, R.id.time));
        assertEquals("Ерлан", text(row, R.id.rideStatus));
        // In Russian the colour "White" is shown as "Белый" ahead of the make.
        assertEquals("Белый Toyota", text(row, R.id.driverName));
        assertEquals("Гос. номер: 777ABC04", text(row, R.id.driverNumber));
        assertEquals("Заказ выполнен", text(row, R.id.statusText));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = started(activity, row.findViewById(R.id.call));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The driver's registered phone, with its "+7" prefix, becomes the tel: URI.
        assertEquals("tel:+77070000716", call.getDataString());
        Intent whatsApp = started(activity, row.findViewById(R.id.whatsApp));
        // The messaging intent targets a conversation activity and carries the phone digits
        // without "+" as the jid.
        assertEquals("com.whatsapp.Conversation", whatsApp.getComponent().getClassName());
        assertEquals("77070000716@s.whatsapp.net", whatsApp.getStringExtra("jid"));
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void theLinksRowOffersPlacesOnlyWhereTheCityHasThem() throws Exception {
        // City "1". Per the comment below, its initial data offers no places.
        StartActivity activity = start("7070000717", "Асель", "1", "user", "ru");
        // GetInitialData answers Almaty, which has no places: intercity and truck only
        Backends.until(() -> ShadowLog.getLogsForTag(StaticValues.logTag).stream()
                .anyMatch(l -> l.msg.startsWith("initial data result: 200")));
        // Exactly two links: the places entry is absent, not merely hidden.
        RecyclerView links = list(activity, R.id.linksView, 2);
        row(links, R.id.name, "Межгород");
        row(links, R.id.name, "Груз");
    }

    @Test
    public void aMapCategoryOpensItsMapPageInsteadOfTheList() throws Exception {
        StartActivity activity = start("7070000718", "Асель", "4", "user", "ru");
        openCategory(activity, "Заправки");
        Backends.until(() -> shown(activity) instanceof GeoMapFragment);
        // The map category's id, 4, is stored just as a list category's id is.
        assertEquals("4", Backends.get(StaticValues.categoryId));
        assertEquals("https://citytaxi.example/orgsmap/4?CityId=4&lang=ru", loaded(activity));
        // on a device without a dialer a phone link opens nothing, and the app stays up
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(follow(activity, "tel:+77130000101"));
    }

    @Test
    public void aRecycledSearchRowShowsItsOwnResult() {
        Gson gson = new Gson();
        List<NominatimAddress> found = Arrays.asList(
                gson.fromJson("{display_name: 'Magnum, Khromtau', address: {shop: 'Magnum'}}", NominatimAddress.class),
                gson.fromJson("{display_name: '5, Khromtau', address: {house_number: '5'}}", NominatimAddress.class));
        // Built without any RecyclerView. Holders are created and bound by hand to control
        // recycling.
        SearchAddressAdapter adapter = new SearchAddressAdapter(RuntimeEnvironment.getApplication(), found);
        SearchAddressAdapter.Holder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding the same holder to position 0 and then 1 repeats what recycling does. The text
        // must come from the second bind and not keep the first one's.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("5, Khromtau", row.address.getText().toString());
    }

    @Test
    public void theClientsHistoryWordsEachStatusForTheClient() throws Exception {
        String driver = otherDevice("7070000720", "Ерлан", true);
        StartActivity activity = start("7070000719", "Асель", "4", "user", "ru");
        String client = Backends.get(StaticValues.token);
        // Three orders, in order: left open, cancelled by the client, and taken and then cancelled
        // by the driver.
        order(client, "Открытый", null, "Б", 500);
        api().cancelNewCustom(client, new CustomPostModel(order(client, "Отменённый", null, "Б", 500), "")).execute();
        String byDriver = order(client, "Брошенный", null, "Б", 500);
        take(driver, byDriver);
        api().cancelOffer(driver, new CustomPostModel(byDriver, "")).execute();

        activity.findViewById(R.id.historyMenuItem).performClick();
        RecyclerView list = list(activity, R.id.historyView, 3);
        // The indices used below assume newest first: index 0 is the order the driver dropped, and
        // index 1 is the one the client cancelled.
        List<HistoryModel> kept = history(client, false);
        View open = row(list, R.id.fromPoint, "Открытый");
        assertEquals("Заказ не принят", text(open, R.id.statusText));
        // An order nobody took shows neither the driver block nor the call block.
        assertTrue(!visible(open, R.id.driverBlock) && !visible(open, R.id.callBlock));
        assertEquals("Отменён вами (" + kept.get(1).getClosedDate() + ")",
                text(row(list, R.id.fromPoint, "Отменённый"), R.id.statusText));
        View dropped = row(list, R.id.fromPoint, "Брошенный");
        assertEquals("Отменён водителем (" + kept.get(0).getClosedDate() + ")", text(dropped, R.id.statusText));
        // An order the driver dropped still shows the driver and the way to call him.
        assertTrue(visible(dropped, R.id.driverBlock) && visible(dropped, R.id.callBlock));
    }

    @Test
    public void theDriversHistoryShowsTheClientAndWordsEachStatusForTheDriver() throws Exception {
        String client = otherDevice("7070000721", "Асель", false);
        String driver = otherDevice("7070000722", "Ерлан", true);
        // The driver signs in on the activity with the same phone registered just above, in taxi
        // mode, so the history is the driver's.
        StartActivity activity = start("7070000722", "Ерлан", "4", "taxi", "en");
        // Four orders, created in this order. Newest first, they sit at indices 3 (done), 2 (by
        // client), 1 (by driver) and 0 (refused) of kept.
        String done = order(client, "Done", null, "B", 500), byClient = order(client, "By client", null, "B", 500),
                byDriver = order(client, "By driver", null, "B", 500), refused = order(client, "Refused", null, "B", 500);
        take(driver, done);
        take(driver, byClient);
        api().cancelNewCustom(client, new CustomPostModel(byClient, "")).execute();
        take(driver, byDriver);
        api().cancelOffer(driver, new CustomPostModel(byDriver, "")).execute();
        // The driver offers 700 on the fourth order, and the client rejects that offer. That
        // explains the "Rejected" status and the price 700 below.
        String offer = api().newOffer(driver, new CustomPostData(refused, "4", null, "700")).execute().body().getOfferId();
        api().rejectOffer(client, new Offer(offer)).execute();

        activity.findViewById(R.id.historyMenuItem).performClick();
        RecyclerView list = list(activity, R.id.historyView, 4);
        List<HistoryModel> kept = history(driver, true);
        View doneRow = row(list, R.id.fromPoint, "Done");
        assertEquals("Order completed", text(doneRow, R.id.statusText));
        // The English date that the server reports for the completed order, its last entry newest
        // first.
        assertEquals(kept.get(3).getDateEn(), text(doneRow, R.id.time));
        assertEquals("Асель", text(doneRow, R.id.userName));
        // In the driver's history the client's name and the call block are shown, and the driver
        // block is not.
        assertTrue(visible(doneRow, R.id.callBlock) && !visible(doneRow, R.id.driverBlock));
        assertEquals("Cancelled by the passenger (" + kept.get(2).getClosedDate() + ")",
                text(row(list, R.id.fromPoint, "By client"), R.id.statusText));
        assertEquals("Cancelled by you (" + kept.get(1).getClosedDate() + ")",
                text(row(list, R.id.fromPoint, "By driver"), R.id.statusText));
        View refusedRow = row(list, R.id.fromPoint, "Refused");
        assertEquals("Rejected", text(refusedRow, R.id.statusText));
        assertEquals("700", text(refusedRow, R.id.price));
        // A rejected offer leaves the driver no way to call the client.
        assertTrue(!visible(refusedRow, R.id.callBlock));
    }
}
