/*
 * Drives StartActivity under Robolectric with a signed-in user and checks the side drawer. Each
 * menu item should bring up its screen, the share item should start a send intent, and the mode
 * item should move between client and driver. The settings screen should show the user and switch
 * theme and language. signedInStart stores the sign-in through Backends before the activity is
 * built. open then works the drawer the way a user would and hands back the fragment once it is
 * resumed. settle runs after every test so backend work still pending cannot spill into the next
 * one.
 */
package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    /**
     * Lets calls queued by the screens finish before the next test starts with its own account.
     */
    @After
    public void settle() throws Exception {
        Backends.settle();
    }

    /**
     * The sign-in is stored before setup, and the method returns only once NewCustomFragment is
     * shown, so every caller starts from the client's first screen. Each test passes its own phone
     * so the accounts stay apart.
     */
    private static ActivityController<StartActivity> signedInStart(String phone) throws Exception {
        Backends.signedIn(phone, "Нурлан", "555555", "4", "user");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Backends.until(() -> shown(controller.get()) instanceof NewCustomFragment);
        return controller;
    }

    /** Opens the drawer from the menu button (computeScroll stands for the frames Robolectric doesn't draw) and taps an item. */
    private static Fragment open(StartActivity activity, int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.menuTb).performClick();
        // The drawer slides open over several steps, so the open state is polled instead of read
        // once right after the click.
        Backends.until(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
        activity.findViewById(item).performClick();
        // Waiting for isResumed, and not just for any fragment, keeps callers from reading views
        // of a screen that is still in its transition.
        Backends.until(() -> shown(activity) != null && shown(activity).isResumed());
        return shown(activity);
    }

    @Test
    public void theDrawerOpensEachScreenAndShares() throws Exception {
        // The items are visited in one chain, each opened from the screen the previous one left,
        // and the chain ends back on NewCustomFragment.
        StartActivity activity = signedInStart("7010000011").get();
        assertTrue(open(activity, R.id.intercityMenuItem) instanceof IntercityTabsFragment);
        assertTrue(open(activity, R.id.truckMenuItem) instanceof TruckFragment);
        assertTrue(open(activity, R.id.geoPlacesMenuItem) instanceof GeoCategoriesFragment);
        assertTrue(open(activity, R.id.historyMenuItem) instanceof MyHistoryFragment);
        assertTrue(open(activity, R.id.settingsMenu) instanceof SettingsFragment);
        assertTrue(open(activity, R.id.cityNameMenu) instanceof SelectCityFragment);
        assertTrue(open(activity, R.id.incityMenuItem) instanceof NewCustomFragment);

        // Share shows no new fragment, so the value open returns is ignored and only the intent
        // the activity started is checked.
        open(activity, R.id.shareMenuItem);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(StaticValues.whatsAppTextRu, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theModeButtonAsksForACarFirstThenSwitchesBetweenClientAndDriver() throws Exception {
        StartActivity activity = signedInStart("7010000012").get();
        // With no car chosen, the mode item leads to car selection first and the stored mode stays
        // "user".
        assertTrue(open(activity, R.id.driverModeMenu) instanceof SelectCarFragment);
        assertEquals("user", Backends.get(StaticValues.mode));

        // Storing a driverId directly counts as a chosen car. The next tap switches the mode to
        // "taxi" and relabels the same button with the way back.
        Backends.put(StaticValues.driverId, "chosen-car");
        assertTrue(open(activity, R.id.driverModeMenu) instanceof CustomsWithMapFragment);
        assertEquals("taxi", Backends.get(StaticValues.mode));
        assertEquals(activity.getString(R.string.to_user_mode), ((Button) activity.findViewById(R.id.driverModeMenu)).getText().toString());

        // A third tap goes back to client mode and the client's first screen.
        assertTrue(open(activity, R.id.driverModeMenu) instanceof NewCustomFragment);
        assertEquals("user", Backends.get(StaticValues.mode));
    }

    @Test
    public void settingsShowTheUserSwitchLanguageAndThemeAndOpenTheInfoPages() throws Exception {
        ActivityController<StartActivity> controller = signedInStart("7010000013");
        open(controller.get(), R.id.settingsMenu);
        assertEquals("Нурлан", ((TextView) controller.get().findViewById(R.id.nameStg)).getText().toString());
        // The stored phone 7010000013 is shown formatted as +7 (701) 000-00-13.
        assertEquals("+7 (701) 000-00-13", ((TextView) controller.get().findViewById(R.id.phoneStg)).getText().toString());

        // The theme tap is followed by a wait for a shown fragment. Only then are the stored
        // theme, the delegate's default night mode and the activity's own configuration all
        // checked for night.
        controller.get().findViewById(R.id.darkStg).performClick();
        Backends.until(() -> shown(controller.get()) != null);
        assertEquals(StaticValues.darkVal, Backends.get(StaticValues.myTheme));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // Settings is opened before the language tap and again after it, so the toolbar title is
        // read from a screen built in English.
        open(controller.get(), R.id.settingsMenu);
        controller.get().findViewById(R.id.enStg).performClick();
        Backends.until(() -> shown(controller.get()) != null);
        assertEquals("en", Backends.get(StaticValues.lang));
        open(controller.get(), R.id.settingsMenu);
        assertEquals("Settings", ((TextView) controller.get().findViewById(R.id.titleTb)).getText().toString());

        controller.get().findViewById(R.id.policyLink).performClick();
        Backends.until(() -> shown(controller.get()) instanceof InstructionFragment);
        WebView page = controller.get().findViewById(R.id.instructionView);
        // Info pages load httpURL plus the page path with the chosen language "en" at the end.
        // Back returns to settings, so the contract link is tapped on the same screen.
        assertEquals(StaticValues.httpURL + "policy_api/en", shadowOf(page).getLastLoadedUrl());
        controller.get().onBackPressed();
        Backends.until(() -> shown(controller.get()) instanceof SettingsFragment);
        controller.get().findViewById(R.id.dogovorLink).performClick();
        Backends.until(() -> shown(controller.get()) instanceof InstructionFragment);
        page = controller.get().findViewById(R.id.instructionView);
        assertEquals(StaticValues.httpURL + "dogovor_api/en", shadowOf(page).getLastLoadedUrl());
    }
}
