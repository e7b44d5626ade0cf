/*
 * Robolectric test that StartActivity, built with no values set by the test, shows
 * SelectLangFragment in R.id.content, labels the ru button "Русский" and hides the menu bar.
 */
package kz.tormebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void freshInstallOpensOnTheLanguageChoice() {
        try (ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup()) {
            // Runs the pending main-looper tasks so the fragment transaction has completed before
            // findFragmentById is called.
            shadowOf(Looper.getMainLooper()).idle();
            StartActivity activity = controller.get();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            assertTrue(shown instanceof SelectLangFragment);
            assertEquals("Русский", ((Button) activity.findViewById(R.id.ru)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.menuTb).getVisibility());
        }
    }
}
