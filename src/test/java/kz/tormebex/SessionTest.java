package kz.tormebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import kz.tormebex.utils.StaticValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static Fragment shown(StartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void registeredClientStartsOnTheOrderScreenAndSendsItsDeviceToken() throws Exception {
        Backends.backend.url();
        Backends.signedIn("7010000001", "Асель", "111111", "4", "user");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Backends.until(() -> shown(activity) instanceof NewCustomFragment);
        Backends.until(() -> !Backends.get(StaticValues.fireBaseId).isEmpty());
    }
}
