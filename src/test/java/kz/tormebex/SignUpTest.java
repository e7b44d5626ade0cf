/*
 * Robolectric tests of the first-run flow in StartActivity: the language choice, then the location
 * permission or a manual city choice, the sign-up form, and the SMS code screen that leads to
 * NewCustomFragment. Each test seeds stored values through Backends.put, builds StartActivity,
 * waits through Backends.until for the fragment the flow should show, and reads results back
 * through Backends.get and the views. Small helpers read view text, answer the permission request
 * with request code 1011, and recover the sign-up code from the log or from System.out, where the
 * "SMS to" line appears. The last test walks a table of stored states to check which screen the
 * start opens.
 */
package kz.tormebex;

import static kz.tormebex.Backends.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.tormebex.models.FindCitiesModel;
import kz.tormebex.utils.StaticValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.ResponseBody;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @After
    public void settle() throws Exception {
        Backends.settle();
    }
    /**
     * Both location permissions are asked and answered together; answerLocationRequest passes one
     * result for each of the two.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static ActivityController<StartActivity> start() {
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    /**
     * Reads a TextView's text by id; the cast throws if the id names another kind of view.
     */
    private static String text(StartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String headerCity(StartActivity activity) {
        return text(activity, R.id.cityNameMenuText);
    }

    /** The permission dialog's answer, as the system hands it to the activity. */
    private static void answerLocationRequest(StartActivity activity, boolean grant) {
        // The activity must have asked with request code 1011, and the answer below reuses that
        // code, so a changed code fails here first.
        assertEquals(1011, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Calls the callback directly, as the system would once the dialog closes, with one result
        // for each entry of LOCATION.
        activity.onRequestPermissionsResult(1011, LOCATION, new int[]{result, result});
    }

    private static String lastSmsCode() {
        // Matches every "SMS to +7", ten digits, colon and six-digit code entry under the
        // PhoneAuthProvider log tag.
        Matcher m = Pattern.compile("SMS to \\+7\\d{10}: (\\d{6})").matcher(ShadowLog.getLogsForTag("PhoneAuthProvider").toString());
        String code = null;
        // Keeps the last match, so when several codes were logged the newest wins; with no match
        // it returns null.
        while (m.find())
            code = m.group(1);
        return code;
    }

    @Test
    public void choosingALanguageShowsTheNextScreenInIt() {
        ActivityController<StartActivity> controller = start();
        Backends.until(() -> shown(controller.get()) instanceof SelectLangFragment);
        // Clicking the kk button must store lang "kk" and move on to the permission screen.
        controller.get().findViewById(R.id.kk).performClick();
        Backends.until(() -> shown(controller.get()) instanceof AcceptPermissionFragment);
        assertEquals("kk", Backends.get(StaticValues.lang));
        // The title must match both the resource as the application resolves it now and the
        // literal text, so the screen and the app's resources both follow the chosen language.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enable_gps_title),
                text(controller.get(), R.id.titleTb));
        assertEquals("Геолокацияға рұқсат", text(controller.get(), R.id.titleTb));
    }

    @Test
    public void grantedLocationNamesTheCityFromAFixAndLeadsToSignUp() {
        Backends.put(StaticValues.lang, "ru");
        ActivityController<StartActivity> controller = start();
        Backends.until(() -> shown(controller.get()) instanceof AcceptPermissionFragment);
        // enableBtn must start the permission request that answerLocationRequest then checks and
        // answers.
        controller.get().findViewById(R.id.enableBtn).performClick();
        answerLocationRequest(controller.get(), true);
        Backends.until(() -> shown(controller.get()) instanceof RegisterUserFragment);
        // A granted answer stores permissionGPS as the string "true".
        assertEquals("true", Backends.get(StaticValues.permissionGPS));

        // The fix comes only after the sign-up form is shown; the city id and the header name must
        // follow from it while the form stays on screen.
        Backends.locationFix(50.2839, 57.1670);
        Backends.until(() -> Backends.get(StaticValues.cityFromId).equals("5"));
        // The header must show the same name that the app stored as fromCityName.
        Backends.until(() -> headerCity(controller.get()).equals(Backends.get(StaticValues.fromCityName)));
        assertTrue(shown(controller.get()) instanceof RegisterUserFragment);
    }

    @Test
    public void deniedOrSkippedLocationLeadsToTheCityChoice() {
        Backends.put(StaticValues.lang, "ru");
        ActivityController<StartActivity> denied = start();
        Backends.until(() -> shown(denied.get()) instanceof AcceptPermissionFragment);
        denied.get().findViewById(R.id.enableBtn).performClick();
        // With the rationale flag true, the denial reads as a plain refusal rather than one made
        // with "don't ask again".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answerLocationRequest(denied.get(), false);
        Backends.until(() -> shown(denied.get()) instanceof SelectCityFragment);

        // Clearing permissionGPS sends the next start back to the permission screen, as the "ru"
        // row with no city, permission or mode in the start table shows.
        Backends.put(StaticValues.permissionGPS, "");
        ActivityController<StartActivity> again = start();
        Backends.until(() -> shown(again.get()) instanceof AcceptPermissionFragment);
        // The skip button must reach the city choice without any permission request.
        again.get().findViewById(R.id.skipBtn).performClick();
        Backends.until(() -> shown(again.get()) instanceof SelectCityFragment);
    }

    @Test
    public void aCityChosenByHandIsFoundFilteredPagedAndStored() throws Exception {
        Backends.put(StaticValues.lang, "ru");
        // permissionGPS "false" sends the start straight to SelectCityFragment.
        Backends.put(StaticValues.permissionGPS, "false");
        ActivityController<StartActivity> controller = start();
        StartActivity activity = controller.get();
        Backends.until(() -> shown(activity) instanceof SelectCityFragment);
        RecyclerView cities = activity.findViewById(R.id.citiesView);
        // The first page holds 15 cities.
        Backends.until(() -> cities.getAdapter().getItemCount() == 15);

        // Scrolling to the last row of the first page must bring in at least one more page.
        cities.scrollToPosition(14);
        Backends.until(() -> cities.getAdapter().getItemCount() > 15);
        cities.scrollToPosition(cities.getAdapter().getItemCount() - 1);
        Backends.until(() -> cities.findViewHolderForAdapterPosition(cities.getAdapter().getItemCount() - 1) != null);
        // Back to the top and down past the row that asks for the next page: no page comes twice.
        int loaded = cities.getAdapter().getItemCount();
        // Each row must have a bound view holder before the next scroll, so the adapter really
        // binds the rows on the way down.
        for (int row : new int[]{0, loaded - 6, loaded - 1}) {
            cities.scrollToPosition(row);
            Backends.until(() -> cities.findViewHolderForAdapterPosition(row) != null);
        }
        Backends.settle();
        // An unchanged count after settling means that no scroll loaded a page again.
        assertEquals(loaded, cities.getAdapter().getItemCount());

        // Each longer prefix narrows the search; the count of FindCities answers is taken before
        // typing so the wait needs an answer newer than the text.
        for (String typed : new String[]{"А", "Ак", "Акт", "Акто"}) {
            long answered = citiesAnswers();
            ((EditText) activity.findViewById(R.id.searchTxt)).setText(typed);
            // Both parts must hold: a new answer has come and the first row contains the typed
            // text, case-insensitively, so a list left over from the last search can't pass.
            Backends.until(() -> citiesAnswers() > answered && firstName(cities).toLowerCase().contains(typed.toLowerCase()));
            // The one-letter search still pages: scrolling to row 14 must load more than 15 rows.
            if (typed.equals("А")) {
                cities.scrollToPosition(14);
                Backends.until(() -> cities.getAdapter().getItemCount() > 15);
            }
        }
        // After "Акто" exactly one city is left.
        Backends.until(() -> cities.getAdapter().getItemCount() == 1);
        cities.scrollToPosition(0);
        Backends.until(() -> cities.findViewHolderForAdapterPosition(0) != null);
        String name = ((TextView) cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString();
        assertEquals("Актобе", name);
        // Clicking the row's cityItem and then nextBottom must store the id "5" and the name, and
        // put the name in the header.
        cities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cityItem).performClick();
        activity.findViewById(R.id.nextBottom).performClick();
        Backends.until(() -> shown(activity) instanceof RegisterUserFragment);
        assertEquals("5", Backends.get(StaticValues.cityFromId));
        assertEquals(name, Backends.get(StaticValues.fromCityName));
        assertEquals(name, headerCity(activity));
    }

    /** FindCities answers the screen has had (it logs each one), so each search waits for its own. */
    private static long citiesAnswers() {
        // Counts the lines under StaticValues.logTag that begin with "200 " followed by the
        // FindCitiesModel class name.
        return ShadowLog.getLogsForTag(StaticValues.logTag).stream()
                .filter(l -> l.msg.startsWith("200 " + FindCitiesModel.class.getName())).count();
    }

    /**
     * Scrolls to the top and reads row 0; while that row is not yet bound it gives "", so a
     * caller's wait goes on.
     */
    private static String firstName(RecyclerView cities) {
        cities.scrollToPosition(0);
        RecyclerView.ViewHolder row = cities.findViewHolderForAdapterPosition(0);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.name)).getText().toString();
    }

    /**
     * Seeds lang, city "4" and mode "user", the state in which the start opens
     * RegisterUserFragment, as the case table also shows.
     */
    private static StartActivity onSignUp(String lang) {
        Backends.put(StaticValues.lang, lang);
        Backends.put(StaticValues.cityFromId, "4");
        Backends.put(StaticValues.mode, "user");
        StartActivity activity = start().get();
        Backends.until(() -> shown(activity) instanceof RegisterUserFragment);
        return activity;
    }

    /**
     * Fills in the name and the phone and presses enterBtn; the phone is given as ten bare digits
     * because the field formats them itself.
     */
    private static void signUp(StartActivity activity, String name, String phone) {
        ((EditText) activity.findViewById(R.id.userName)).setText(name);
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText(phone);
        activity.findViewById(R.id.enterBtn).performClick();
    }

    @Test
    public void passengerSignsUpWithTheCodeSentToTheirPhone() throws Exception {
        StartActivity activity = onSignUp("ru");
        signUp(activity, "Гульнар", "7011234501");
        Backends.until(() -> shown(activity) instanceof ConfirmFragment);
        ((EditText) activity.findViewById(R.id.smsCode)).setText(lastSmsCode());
        activity.findViewById(R.id.nextBtn).performClick();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        assertEquals("Гульнар", Backends.get(StaticValues.uName));
        assertEquals("7011234501", Backends.get(StaticValues.phoneNumber));
        assertEquals("4", Backends.get(StaticValues.cityFromId));
        // The stored token already carries the "Bearer " prefix.
        assertTrue(Backends.get(StaticValues.token).startsWith("Bearer "));
        assertEquals("Гульнар", text(activity, R.id.nameMenu));

        // Signed in and registered, the entry's logins (onCreate, onStart, after registering) open the app once.
        RegisterActivity entry = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Backends.settle();
        // Exactly one start: the first read gives StartActivity and the second must be null.
        assertEquals(StartActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(entry).getNextStartedActivity());
        // A refused registration says so.
        entry.regResult.onResponse(null, Response.error(400, ResponseBody.create(null, "")));
        assertEquals("register " + entry.getString(R.string.error) + " 400", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastTheSmsQuotaTheServerRegistersThePhoneAndItsSmsCodeLogsIn() {
        StartActivity earlier = onSignUp("ru");
        // Three requests for the same number come first, so the sign-up below goes past the SMS
        // quota the test name refers to.
        for (int i = 0; i < 3; i++)
            earlier.verifyPhone("+77011234502");
        Backends.until(() -> shown(earlier) instanceof ConfirmFragment);

        // System.out is swapped for a buffer so that the server's "SMS to" line can be read; the
        // finally puts the original stream back even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        StartActivity activity = onSignUp("ru");
        System.setOut(new PrintStream(sms, true));
        try {
            signUp(activity, "Марат", "7011234502");
            Backends.until(() -> sms.toString().contains("SMS to +77011234502"));
        } finally {
            System.setOut(out);
        }
        Backends.until(() -> shown(activity) instanceof ConfirmFragment);
        // The code is the six digits that follow the phone in that line.
        Matcher code = Pattern.compile("SMS to \\+77011234502: (\\d{6})").matcher(sms.toString());
        assertTrue(code.find());
        ((EditText) activity.findViewById(R.id.smsCode)).setText(code.group(1));
        activity.findViewById(R.id.nextBtn).performClick();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        assertTrue(Backends.get(StaticValues.token).startsWith("Bearer "));
    }

    @Test
    public void theCodeScreenGivesItsButtonBackAfterANetworkErrorAndStopsCountingOnceLeft() throws Exception {
        StartActivity activity = onSignUp("ru");
        signUp(activity, "Ержан", "7011234503");
        Backends.until(() -> shown(activity) instanceof ConfirmFragment);
        TextView time = activity.findViewById(R.id.timeTxt);
        // Setting the timer text to 00:00 directly must reveal the resend block without waiting
        // out the countdown.
        time.setText("00:00");
        Backends.until(() -> activity.findViewById(R.id.resend_block).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.resendBtn).performClick();
        Backends.settle();
        // With the server stopped, the code check fails on the network, and nextBtn must become
        // visible again.
        Backends.stop();
        try {
            ((EditText) activity.findViewById(R.id.smsCode)).setText("123456");
            activity.findViewById(R.id.nextBtn).performClick();
            Backends.until(() -> activity.findViewById(R.id.nextBtn).getVisibility() == View.VISIBLE);
        } finally {
            Backends.restart();
        }
        // After the screen is left, 00:10 is written and 1.5 seconds pass; the text must stay as
        // it is, which shows that the countdown stopped when the screen closed.
        activity.findViewById(R.id.backTb).performClick();
        Backends.until(() -> shown(activity) instanceof RegisterUserFragment);
        time.setText("00:10");
        long end = System.currentTimeMillis() + 1500;
        Backends.until(() -> System.currentTimeMillis() > end);
        assertEquals("00:10", time.getText().toString());
    }

    @Test
    public void theSignUpFormMasksThePhoneAndRefusesAnEmptyNameOrPhone() {
        StartActivity activity = onSignUp("ru");
        EditText phone = activity.findViewById(R.id.phoneNumber);
        // Ten typed digits must show as "(701) 123-45-67".
        phone.setText("7011234567");
        assertEquals("(701) 123-45-67", phone.getText().toString());

        // An empty name must raise a dialog with alert_not_letter_name_body; the dialog is
        // dismissed so that the next check reads a new one.
        signUp(activity, "", "7011234567");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(activity.getString(R.string.alert_not_letter_name_body),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();

        signUp(activity, "Асхат", "");
        refused = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_not_valid_phone_body),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Neither refusal moves the flow past the form.
        assertTrue(shown(activity) instanceof RegisterUserFragment);
    }

    @Test
    public void theStartChoosesTheRegistrationScreenByLanguageCityAndPermission() {
        // No language gives the language choice. A language with permission "true" or "false"
        // gives the form or the city choice, and with no permission the permission screen. A
        // stored city with mode "user" goes to the form, while mode "taxi" goes back to the
        // language choice.
        String[][] cases = {
                // lang, city, permission, mode, screen
                {"", "", "", "", "SelectLangFragment"},
                {"ru", "", "true", "", "RegisterUserFragment"},
                {"ru", "", "false", "", "SelectCityFragment"},
                {"ru", "", "", "", "AcceptPermissionFragment"},
                {"ru", "4", "", "user", "RegisterUserFragment"},
                {"ru", "4", "", "taxi", "SelectLangFragment"},
        };
        for (String[] c : cases) {
            Backends.put(StaticValues.lang, c[0]);
            Backends.put(StaticValues.cityFromId, c[1]);
            Backends.put(StaticValues.permissionGPS, c[2]);
            Backends.put(StaticValues.mode, c[3]);
            StartActivity activity = start().get();
            Backends.until(() -> shown(activity) != null);
            // The joined row is the failure message, naming the case that failed.
            assertEquals(String.join(",", c), c[4], shown(activity).getClass().getSimpleName());
        }
    }
}
