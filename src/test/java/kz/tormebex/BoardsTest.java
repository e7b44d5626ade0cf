package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.Intercity;
import kz.tormebex.models.IntercityCustom;
import kz.tormebex.models.RegisterModel;
import kz.tormebex.models.TruckCustom;
import kz.tormebex.utils.StaticValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    @After
    public void settle() throws Exception {
        Backends.settle();
    }

    /** A client signed in in the city, on the order screen. */
    private static StartActivity start(String phone, String cityId) throws Exception {
        // The stored token and city must be in place before the activity is built, so that
        // StartActivity opens as a signed-in client.
        Backends.signedIn(phone, "Асель", "111111", cityId, "user");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        return activity;
    }

    /** Signs a phone up as a driver with a white car (the sign-up's "I'm a driver"); returns its driver id. */
    private static String driver(String phone, String cityId, String mark) throws Exception {
        Backends.backend.url(); // the stand-in starts with Backends
        // The plate is "777AB" plus the phone's last three digits ("7010006001" gives "777AB001");
        // the colour "White" is what the rows later show as "Белый". The sign-up code "222222" is
        // the one token() logs in with.
        return AppController.getApi().RegisterWithToken(new RegisterModel("Ерлан", "+7" + phone, cityId, true,
                "777AB" + phone.substring(7), mark, "White", "phone:+7" + phone + ":test", "222222")).execute().body().getDriverId();
    }

    private static String token(String phone) throws Exception {
        // Works only for phones signed up with code "222222", as driver() does; Backends.register
        // callers here use "333333" and keep the token register returns.
        return "Bearer " + AppController.getApi().login("password", phone, "222222").execute().body().getToken();
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.customsView);
    }

    /**
     * Null while the row at that position is not laid out yet, which is why callers wait for it
     * with Backends.until.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * does not contain it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The view of the intercity board's tab of that type. */
    private static View tab(StartActivity activity, Class<? extends Fragment> type) {
        // Only valid while the intercity board is shown; the cast fails on any other screen. The
        // first child fragment of the asked type wins.
        for (Fragment f : ((IntercityTabsFragment) shown(activity)).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the intercity board's passenger sheet, picks the list's first city for both ends and sets a price. */
    private static void passengerSheetWithCities(StartActivity activity) {
        // The number of seats is left for the caller to set;
        // intercityPostNeedsSeatsAndStopsAtThePostLimit relies on it being empty.
        activity.findViewById(R.id.intercityMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);
        tab(activity, ClientsTabFragment.class).findViewById(R.id.custom_bsh).performClick();
        RecyclerView cities = activity.findViewById(R.id.citiesView);
        for (int end : new int[]{R.id.fromPointBsh, R.id.toPointBsh}) {
            activity.findViewById(end).performClick();
            // The city picker fills from the server, so its first row exists only after an answer.
            Backends.until(() -> row(cities, 0) != null);
            row(cities, 0).performClick();
            // enter_address_bsh confirms the picked city for the end that was tapped; the same
            // picker serves both ends in turn.
            activity.findViewById(R.id.enter_address_bsh).performClick();
        }
        ((TextView) activity.findViewById(R.id.priceBsh)).setText("3000");
    }

    /** Answers the confirm dialog with Yes. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String alertMessage() {
        // Reads the latest dialog's message, so it only sees a dialog the preceding tap actually
        // opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** FindCities answers the city lists have taken in (their callbacks log each one). */
    private static int cityAnswers() {
        // Tests wait for exact counts of these log lines to know how many city searches the picker
        // has had answered.
        return logged("200 kz.tormebex.models.FindCitiesModel");
    }

    /** The app's log lines that start with start. */
    private static int logged(String start) {
        // Counts only lines under the app's tag whose text begins with start.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StaticValues.logTag))
            if (item.msg.startsWith(start)) n++;
        return n;
    }

    @Test
    public void intercityBoardListsDriversAndClientsAndReloadsOnPush() throws Exception {
        // The driver's post exists on the server before the client opens the board, so it shows up
        // in the first load.
        String driverId = driver("7010006001", "20", "Camry");
        AppController.getApi().createIntercity(token("7010006001"),
                new IntercityCustom(driverId, 20, "Вокзал", 2, null, 3, 5000, "кондиционер")).execute();
        StartActivity activity = start("7010006002", "20");

        RecyclerView links = activity.findViewById(R.id.linksView);
        // The links list comes from the server; its first entry, "Межгород", opens the intercity
        // board.
        Backends.until(() -> row(links, 0) != null && text(row(links, 0), R.id.name).equals("Межгород"));
        row(links, 0).findViewById(R.id.linkItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);

        RecyclerView drivers = list(tab(activity, DriversTabFragment.class));
        Backends.until(() -> row(drivers, 0) != null);
        View post = row(drivers, 0);
        // The car name joins colour and model; the origin joins the city name for id 20 with the
        // post's address, while a destination without an address shows the city alone.
        assertEquals("Белый Camry", text(post, R.id.carName));
        assertEquals("Экибастуз, Вокзал", text(post, R.id.fromPoint));
        assertEquals("Астана", text(post, R.id.toPoint));
        assertEquals("3", text(post, R.id.peoples));
        assertEquals("5000", text(post, R.id.price));
        assertEquals("кондиционер", text(post, R.id.comment));
        assertTrue(text(post, R.id.time).length() > 0);
        View clients = tab(activity, ClientsTabFragment.class);
        // No client posts in this city, so the clients tab shows its empty pattern.
        Backends.until(() -> clients.findViewById(R.id.emptyPattern).getVisibility() == View.VISIBLE);

        AppController.getApi().createIntercity(token("7010006001"),
                new IntercityCustom(driverId, 20, null, 1, "Абая 5", 2, 9000, "")).execute();
        // The push alone makes the drivers tab reload; nothing on screen is tapped.
        Backends.push("intercity custom", "Экибастуз - Алматы");
        Backends.until(() -> drivers.getAdapter().getItemCount() == 2);
        // The newer post is listed first, and a destination with an address shows as "city,
        // address".
        assertEquals("Алматы, Абая 5", text(row(drivers, 0), R.id.toPoint));
    }

    @Test
    public void intercityTabsReloadOnceAPushAndDropPostsThatAreGone() throws Exception {
        // Clears LocalBroadcastManager's instance so the push reaches this test's receivers and
        // not those of an earlier test's application.
        Backends.freshBroadcasts();
        String driverId = driver("7010006091", "17", "Lacetti");
        String driverPost = AppController.getApi().createIntercity(token("7010006091"),
                new IntercityCustom(driverId, 17, null, 1, null, 2, 5000, "")).execute().body();
        StartActivity activity = start("7010006092", "17");
        String clientPost = AppController.getApi().createIntercity(Backends.get(StaticValues.token),
                new IntercityCustom(null, 17, null, 1, null, 2, 4000, "")).execute().body();
        activity.findViewById(R.id.intercityMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);
        RecyclerView drivers = list(tab(activity, DriversTabFragment.class)), clients = list(tab(activity, ClientsTabFragment.class));
        Backends.until(() -> drivers.getAdapter().getItemCount() == 1 && clients.getAdapter().getItemCount() == 1);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Switching to the clients tab and back happens before the push, so the count of
        // drivers-tab loads below covers these switches too.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();

        AppController.getApi().deleteIntercity(token("7010006091"), new CustomPostModel(driverPost, "")).execute();
        AppController.getApi().deleteIntercity(Backends.get(StaticValues.token), new CustomPostModel(clientPost, "")).execute();
        Backends.push("intercity custom", "Кокшетау - Алматы");
        Backends.until(() -> drivers.getAdapter().getItemCount() == 0);
        Backends.settle();
        // Across the tab switches and the push, the drivers tab logs its load on resume exactly
        // once.
        assertEquals(1, logged("get intercity drivers resume"));
        // The clients tab reloads on a push only while it is the selected tab, so it is selected
        // first; its post is already deleted.
        tabs.getTabAt(1).select();
        Backends.push("intercity custom", "Кокшетау - Алматы");
        Backends.until(() -> clients.getAdapter().getItemCount() == 0);
    }

    @Test
    public void driverPostsAnIntercityRideWithCitiesFromThePicker() throws Exception {
        StartActivity activity = start("7010006011", "21");
        // Storing the driver id is what makes the sheet post as a driver with the car registered
        // by driver().
        Backends.put(StaticValues.driverId, driver("7010006011", "21", "Nexia"));
        activity.findViewById(R.id.intercityMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);
        View drivers = tab(activity, DriversTabFragment.class);
        drivers.findViewById(R.id.custom_bsh).performClick();
        View sheet = activity.findViewById(R.id.intercity_bsh);
        Backends.until(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED);

        RecyclerView cities = activity.findViewById(R.id.citiesView);
        TextView search = activity.findViewById(R.id.searchTxt);
        activity.findViewById(R.id.fromPointBsh).performClick();
        // Opening the picker yields two FindCities answers; each letter typed then adds one, so
        // the waits expect 3, 4 and 5.
        Backends.until(() -> cityAnswers() == 2);
        String[] typing = {"К", "Ка", "Кан"};
        for (int i = 0; i < typing.length; i++) {
            int answers = 3 + i;
            search.setText(typing[i]);
            Backends.until(() -> cityAnswers() == answers);
        }
        // "Кан" narrows the list to the single city "Кандыагаш".
        assertEquals(1, cities.getAdapter().getItemCount());
        assertEquals("Кандыагаш", text(row(cities, 0), R.id.name));
        row(cities, 0).performClick();
        ((TextView) activity.findViewById(R.id.address_bsh)).setText("Вокзал");
        activity.findViewById(R.id.enter_address_bsh).performClick();
        // The picked city and the typed address are joined as "city, address" on the sheet.
        assertEquals("Кандыагаш, Вокзал", text(activity.getWindow().getDecorView(), R.id.fromPointBsh));

        activity.findViewById(R.id.toPointBsh).performClick();
        // Reopening the picker for the other end brings two more answers, 7 in all.
        Backends.until(() -> cityAnswers() == 7);
        assertEquals(15, cities.getAdapter().getItemCount());
        // The first page holds 15 cities; scrolling to its last row makes the list load more.
        cities.scrollToPosition(14);
        Backends.until(() -> cities.getAdapter().getItemCount() > 15);
        int last = cities.getAdapter().getItemCount() - 1;
        cities.scrollToPosition(last);
        Backends.until(() -> row(cities, last) != null);
        row(cities, last).performClick();
        activity.findViewById(R.id.enter_address_bsh).performClick();
        // No address was typed for this end, so only the city name shows.
        assertEquals("Экибастуз", text(activity.getWindow().getDecorView(), R.id.toPointBsh));

        activity.findViewById(R.id.modeDriver).performClick();
        ((TextView) activity.findViewById(R.id.count)).setText("4");
        ((TextView) activity.findViewById(R.id.priceBsh)).setText("7000");
        ((TextView) activity.findViewById(R.id.commentBsh)).setText("утром");
        Fragment before = shown(activity);
        activity.findViewById(R.id.sendBsh).performClick();
        // Sending replaces the board with a new IntercityTabsFragment, so the test waits for a
        // fragment other than the one shown before.
        Backends.until(() -> shown(activity) != before && shown(activity) instanceof IntercityTabsFragment);
        RecyclerView list = list(tab(activity, DriversTabFragment.class));
        Backends.until(() -> row(list, 0) != null);
        View post = row(list, 0);
        assertEquals("Белый Nexia", text(post, R.id.carName));
        assertEquals("Кандыагаш, Вокзал", text(post, R.id.fromPoint));
        assertEquals("Экибастуз", text(post, R.id.toPoint));
        assertEquals("4", text(post, R.id.peoples));
        assertEquals("7000", text(post, R.id.price));
        assertEquals("утром", text(post, R.id.comment));
    }

    @Test
    public void ownIntercityPostDeletesOthersCallOrWhatsApp() throws Exception {
        String other = Backends.register("7010006021", "Болат", "333333", "22");
        AppController.getApi().createIntercity(other, new IntercityCustom(null, 22, null, 3, null, 1, 4000, "")).execute();
        StartActivity activity = start("7010006022", "22");
        // The other user's post is created first and goes to city 3; the user's own post goes to
        // city 5.
        AppController.getApi().createIntercity(Backends.get(StaticValues.token),
                new IntercityCustom(null, 22, null, 5, null, 2, 6000, "")).execute();
        activity.findViewById(R.id.intercityMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView list = list(tab(activity, ClientsTabFragment.class));
        // The own, newer post is row 0; the other user's is row 1.
        Backends.until(() -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);

        View others = row(list, 1);
        assertEquals("Шымкент", text(others, R.id.toPoint));
        assertEquals(View.GONE, others.findViewById(R.id.del).getVisibility());
        // Granted before the tap, so the call starts at once;
        // truckCallAsksForThePhonePermissionFirstThenCallsOrWhatsApps covers the ungranted case.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        others.findViewById(R.id.call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the poster's phone with "+7" in front; the WhatsApp jid below uses "7"
        // without the plus.
        assertEquals("tel:+77010006021", call.getDataString());
        others.findViewById(R.id.whatsApp).performClick();
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getComponent().getPackageName());
        assertEquals("77010006021@s.whatsapp.net", whatsApp.getStringExtra("jid"));

        View own = row(list, 0);
        // Own posts hide the call and WhatsApp block and show delete instead, the reverse of
        // others' posts.
        assertEquals(View.GONE, own.findViewById(R.id.callBlock).getVisibility());
        own.findViewById(R.id.del).performClick();
        // Deleting asks first, and only Yes sends the delete.
        confirm();
        Backends.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Шымкент", text(row(list, 0), R.id.toPoint));
        List<Intercity> left = AppController.getApi().getIntercityClients(Backends.get(StaticValues.token), 22, 1, "ru")
                .execute().body().getCustoms();
        assertEquals(1, left.size());
        // The post left on the server is the other user's, the one to city 3.
        assertEquals(3, left.get(0).getToCityId());
    }

    @Test
    public void intercityBellShowsTheStoredStatusAndToggles() throws Exception {
        StartActivity activity = start("7010006031", "23");
        activity.findViewById(R.id.intercityMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);
        View drivers = tab(activity, DriversTabFragment.class);
        // The empty pattern shows the board has finished loading, and with it the stored bell
        // status.
        Backends.until(() -> drivers.findViewById(R.id.emptyPattern).getVisibility() == View.VISIBLE);
        View bell = drivers.findViewById(R.id.pushBtn);
        // The bell's tag mirrors the stored status as "on" or "off".
        assertEquals("off", bell.getTag());
        bell.performClick();
        Backends.until(() -> "on".equals(bell.getTag()));
        assertEquals(activity.getString(R.string.enabled), ShadowToast.getTextOfLatestToast());
        // The server, not just the view, reports the bell as on.
        assertTrue(AppController.getApi().getIntercityDrivers(Backends.get(StaticValues.token), 23, 1, "ru")
                .execute().body().getPushStatus());
        bell.performClick();
        Backends.until(() -> "off".equals(bell.getTag()));
        assertEquals(false, AppController.getApi().getIntercityDrivers(Backends.get(StaticValues.token), 23, 1, "ru")
                .execute().body().getPushStatus());

        // Both tabs' answers that come after the board is closed are dropped.
        View clientsBell = tab(activity, ClientsTabFragment.class).findViewById(R.id.pushBtn);
        // The clients tab's bell is read only after its status has loaded.
        Backends.until(() -> "off".equals(clientsBell.getTag()));
        bell.performClick();
        clientsBell.performClick();
        // Both bells are tapped and the board is left before either reply arrives; settle then
        // delivers the replies to fragments that are gone, and the test passes if nothing throws.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        Backends.settle();
    }

    @Test
    public void truckBoardListsPostsTogglesTheBellAndPostsAndDeletes() throws Exception {
        String other = Backends.register("7010006041", "Болат", "333333", "19");
        // A post by another user, which shows the call block and no delete.
        AppController.getApi().createTruck(other, new TruckCustom(null, 19, "Рынок", "Алматы", 20000, "5 тонн")).execute();
        StartActivity activity = start("7010006042", "19");
        activity.findViewById(R.id.truckMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof TruckFragment);
        RecyclerView list = activity.findViewById(R.id.customsView);
        Backends.until(() -> row(list, 0) != null);
        assertEquals("Рынок", text(row(list, 0), R.id.fromPoint));
        assertEquals("Алматы", text(row(list, 0), R.id.toPoint));
        assertEquals("5 тонн", text(row(list, 0), R.id.comment));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.callBlock).getVisibility());
        View bell = activity.findViewById(R.id.pushBtn);
        // The truck board has a single bell, found directly on the activity.
        assertEquals("off", bell.getTag());
        bell.performClick();
        Backends.until(() -> "on".equals(bell.getTag()));
        assertTrue(AppController.getApi().getTruckPushStatus(Backends.get(StaticValues.token)).execute().body());

        activity.findViewById(R.id.custom_bsh).performClick();
        // Truck posts take typed places, with no city picker, once the sheet has expanded.
        Backends.until(() -> BottomSheetBehavior.from(activity.findViewById(R.id.intercity_bsh)).getState() == BottomSheetBehavior.STATE_EXPANDED);
        ((TextView) activity.findViewById(R.id.fromPointBsh)).setText("Склад 2");
        ((TextView) activity.findViewById(R.id.toPointBsh)).setText("Астана");
        ((TextView) activity.findViewById(R.id.priceBsh)).setText("30000");
        ((TextView) activity.findViewById(R.id.commentBsh)).setText("Газель");
        activity.findViewById(R.id.sendBsh).performClick();
        // The own post is added on top, making two rows.
        Backends.until(() -> list.getAdapter().getItemCount() == 2 && row(list, 0) != null);
        View own = row(list, 0);
        assertEquals("Склад 2", text(own, R.id.fromPoint));
        assertEquals("Газель", text(own, R.id.comment));
        assertEquals(View.VISIBLE, own.findViewById(R.id.del).getVisibility());
        own.findViewById(R.id.del).performClick();
        confirm();
        Backends.until(() -> list.getAdapter().getItemCount() == 1);
        // The server keeps only the other user's post after the delete.
        assertEquals(1, AppController.getApi().getTruck(Backends.get(StaticValues.token), 19).execute().body().size());
    }

    @Test
    public void truckReloadRebindsRowsAndEmptiesTheList() throws Exception {
        String other = Backends.register("7010006091", "Болат", "333333", "14");
        String first = AppController.getApi().createTruck(other, new TruckCustom(null, 14, "Рынок", "Алматы", 20000, "5 тонн")).execute().body();
        StartActivity activity = start("7010006092", "14");
        activity.findViewById(R.id.truckMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof TruckFragment);
        RecyclerView list = activity.findViewById(R.id.customsView);
        Backends.until(() -> row(list, 0) != null);
        String driverId = driver("7010006093", "14", "Camry");
        // The second post has a driver id, so its row gets the car block.
        String second = AppController.getApi().createTruck(token("7010006093"), new TruckCustom(driverId, 14, "Склад", "Актобе", 9000, "")).execute().body();
        Backends.push("truck custom", "Рынок - Актобе");
        // A push reloads the truck list without any tap.
        Backends.until(() -> list.getAdapter().getItemCount() == 2 && row(list, 0) != null);
        View post = row(list, 0);
        assertEquals(View.VISIBLE, post.findViewById(R.id.carBlock).getVisibility());
        assertEquals("Белый Camry", text(post, R.id.carName));
        // An empty comment hides the whole comment block.
        assertEquals(View.GONE, post.findViewById(R.id.commentBlock).getVisibility());

        AppController.getApi().deleteTruck(other, new CustomPostModel(first, "")).execute();
        AppController.getApi().deleteTruck(token("7010006093"), new CustomPostModel(second, "")).execute();
        Backends.push("truck custom", "Рынок - Актобе");
        // With both posts deleted, the next push's reload empties the list and shows the empty
        // pattern.
        Backends.until(() -> activity.findViewById(R.id.emptyPattern).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void boardsLeftBeforeTheirRepliesDoNotCrash() throws Exception {
        StartActivity activity = start("7010006101", "13");
        passengerSheetWithCities(activity);
        ((TextView) activity.findViewById(R.id.count)).setText("2");
        // The send is tapped and the board left at once, so the reply arrives after the sheet is
        // gone.
        activity.findViewById(R.id.sendBsh).performClick();
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        Backends.settle();
        // The client is back on the order screen and the post still reached the server.
        assertTrue(shown(activity) instanceof NewCustomFragment);
        assertTrue(AppController.getApi().getIntercityClients(Backends.get(StaticValues.token), 0, 1, "ru")
                .execute().body().getCustoms().get(0).isMyPost());

        // With the server stopped, the truck board's requests fail while the board is being left.
        Backends.stop();
        try {
            activity.findViewById(R.id.truckMenuItem).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            // The board is removed outright; the sleep then lets the failed requests return and
            // idle delivers them to a detached fragment.
            activity.getSupportFragmentManager().beginTransaction().remove(shown(activity)).commitNow();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restarts in finally so later tests have a server even if this part throws.
            Backends.restart();
        }
    }

    /** Shows the form in the content area, fills its fields (id, text pairs) and taps create. */
    private static View sendForm(StartActivity activity, Fragment form, Object... fields) {
        // commitNow puts the form in place synchronously, so its views exist before the fields are
        // filled.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, form).commitNow();
        // fields alternates view id and text, e.g. (R.id.from, "Склад", R.id.to, "Астана") sets
        // two fields at i = 0 and i = 2; an odd count throws.
        for (int i = 0; i < fields.length; i += 2)
            ((TextView) form.getView().findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        View create = form.getView().findViewById(R.id.createBtn);
        create.performClick();
        // The create button is returned so callers can wait for it to show again after a refusal.
        return create;
    }

    /** Taps the form's view and leaves the form before the server's reply. */
    private static void tapAndLeave(StartActivity activity, Fragment form, int id) throws InterruptedException {
        form.getView().findViewById(id).performClick();
        // Removed right after the tap, so the server's reply is handled with the form already
        // gone; settle makes sure it arrives.
        activity.getSupportFragmentManager().beginTransaction().remove(form).commitNow();
        Backends.settle();
    }

    @Test
    public void newPostFormsNeedTheOriginComeBackAfterARefusalAndMayBeLeft() throws Exception {
        StartActivity activity = start("7010006111", "12");
        Fragment truckForm = new NewTruckFragment();
        View truck = sendForm(activity, truckForm, R.id.from, "Склад", R.id.to, "Астана", R.id.comment, "Газель", R.id.price, "0");
        // Price "0" is refused, and the create button showing again is the sign the reply was
        // handled.
        Backends.until(() -> truck.getVisibility() == View.VISIBLE);
        ((TextView) truckForm.getView().findViewById(R.id.price)).setText("5000");
        tapAndLeave(activity, truckForm, R.id.createBtn);

        Backends.put(StaticValues.cityToId, "3");
        Backends.put(StaticValues.toCityName, "Шымкент");
        // An empty origin makes the intercity form stop before any request, with the incomplete
        // values dialog.
        Backends.put(StaticValues.cityFromId, "");
        Fragment intercityForm = new NewIntercityFragment();
        View intercity = sendForm(activity, intercityForm, R.id.peoples, "2", R.id.price, "0");
        assertEquals(activity.getString(R.string.incomplete_values_text), alertMessage());
        Backends.put(StaticValues.cityFromId, "12");
        intercity.performClick();
        // With the origin set, the price of 0 is refused as the truck form's was.
        Backends.until(() -> intercity.getVisibility() == View.VISIBLE);
        ((TextView) intercityForm.getView().findViewById(R.id.price)).setText("5000");
        tapAndLeave(activity, intercityForm, R.id.createBtn);

        Fragment board = new IntercityFragment();
        sendForm(activity, board, R.id.peoples, "2", R.id.price, "6000");
        // The board's create is tapped by sendForm; then its push button is tapped just before
        // leaving.
        tapAndLeave(activity, board, R.id.enable_push);
        // Three posts reach the server: the truck form's, the intercity form's and the board's;
        // the two with price 0 were refused.
        assertEquals(3, AppController.getApi().getTruck(Backends.get(StaticValues.token), 12).execute().body().size()
                + AppController.getApi().getIntercityClients(Backends.get(StaticValues.token), 12, 1, "ru").execute().body().getCustoms().size());
    }

    @Test
    public void truckCallAsksForThePhonePermissionFirstThenCallsOrWhatsApps() throws Exception {
        String other = Backends.register("7010006051", "Болат", "333333", "18");
        AppController.getApi().createTruck(other, new TruckCustom(null, 18, "Рынок", "Шымкент", 15000, "тент")).execute();
        StartActivity activity = start("7010006052", "18");
        RecyclerView links = activity.findViewById(R.id.linksView);
        // Row 1 of the links list, "Груз", opens the truck board.
        Backends.until(() -> row(links, 1) != null && text(row(links, 1), R.id.name).equals("Груз"));
        row(links, 1).performClick();
        Backends.until(() -> shown(activity) instanceof TruckFragment);
        RecyclerView list = activity.findViewById(R.id.customsView);
        Backends.until(() -> row(list, 0) != null);
        View others = row(list, 0);
        assertEquals(View.GONE, others.findViewById(R.id.del).getVisibility());

        others.findViewById(R.id.call).performClick();
        // Without CALL_PHONE the call button asks for the permission with request code 888, and no
        // call is started.
        assertEquals(888, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The permission request is the only activity started; no call intent follows it.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same tap starts the call.
        others.findViewById(R.id.call).performClick();
        assertEquals("tel:+77010006051", shadowOf(activity).getNextStartedActivity().getDataString());
        others.findViewById(R.id.whatsApp).performClick();
        assertEquals("77010006051@s.whatsapp.net", shadowOf(activity).getNextStartedActivity().getStringExtra("jid"));
    }

    @Test
    public void truckPostWithoutItsCommentIsNotSent() throws Exception {
        StartActivity activity = start("7010006061", "17");
        activity.findViewById(R.id.truckMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof TruckFragment);
        Backends.until(() -> activity.findViewById(R.id.emptyPattern).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.custom_bsh).performClick();
        ((TextView) activity.findViewById(R.id.fromPointBsh)).setText("Склад");
        ((TextView) activity.findViewById(R.id.toPointBsh)).setText("Астана");
        ((TextView) activity.findViewById(R.id.priceBsh)).setText("25000");
        activity.findViewById(R.id.sendBsh).performClick();
        // Without a comment the sheet stops with the truck parameters dialog before sending, and
        // the send button stays visible.
        assertEquals(activity.getString(R.string.enter_truck_parameters), alertMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendBsh).getVisibility());
        assertEquals(0, AppController.getApi().getTruck(Backends.get(StaticValues.token), 17).execute().body().size());
    }

    @Test
    public void intercityPostNeedsSeatsAndStopsAtThePostLimit() throws Exception {
        StartActivity activity = start("7010006071", "16");
        // Three posts already exist for the user, so the one sent below is refused by the server.
        for (int i = 0; i < 3; i++)
            AppController.getApi().createIntercity(Backends.get(StaticValues.token),
                    new IntercityCustom(null, 16, null, 1, null, 1, 3000, "")).execute();
        passengerSheetWithCities(activity);
        activity.findViewById(R.id.sendBsh).performClick();
        // No seat count set: refused on the device before any request.
        assertEquals(activity.getString(R.string.enter_quantity), alertMessage());

        ((TextView) activity.findViewById(R.id.count)).setText("2");
        activity.findViewById(R.id.sendBsh).performClick();
        // With seats set the server refuses the fourth post, and the app shows the delete-old-post
        // toast.
        Backends.until(() -> activity.getString(R.string.delete_old_post).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, AppController.getApi().getIntercityClients(Backends.get(StaticValues.token), 16, 1, "ru")
                .execute().body().getCustoms().size());
    }

    @Test
    public void bellsOpenOnWhenTheStoredStatusIsOnAndTurnOff() throws Exception {
        StartActivity activity = start("7010006081", "15");
        String token = Backends.get(StaticValues.token);
        // Both statuses are turned on through the API before either board opens, so each bell must
        // load "on" from the server.
        AppController.getApi().enableIntercityPush(token).execute();
        AppController.getApi().enableTruckPush(token).execute();

        activity.findViewById(R.id.intercityMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof IntercityTabsFragment);
        View bell = tab(activity, DriversTabFragment.class).findViewById(R.id.pushBtn);
        Backends.until(() -> "on".equals(bell.getTag()));
        // The bell's image is the "on" drawable as well as its tag.
        assertEquals(R.drawable.v0_push_on, shadowOf(((ImageView) bell.findViewById(R.id.pushImg)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.truckMenuItem).performClick();
        Backends.until(() -> shown(activity) instanceof TruckFragment);
        View truckBell = activity.findViewById(R.id.pushBtn);
        Backends.until(() -> "on".equals(truckBell.getTag()));
        truckBell.performClick();
        Backends.until(() -> "off".equals(truckBell.getTag()));
        // Tapping the truck bell turns the status off on the server too.
        assertEquals(false, AppController.getApi().getTruckPushStatus(token).execute().body());
    }
}
