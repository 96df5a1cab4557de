/*
 * Covers three cases of ConnectivityChecker.call: Robolectric's default active network gives true,
 * clearing the active network info gives false, and a context with no ConnectivityManager at all
 * still gives true.
 */
package welrenex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {

    @Test
    public void callAnswersFromTheConnectivityManagerAndAFailingLookupCountsAsConnected() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new ConnectivityChecker(app).call(null));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(new ConnectivityChecker(app).call(null));

        // A wrapper whose getSystemService returns null for every name, so the checker cannot find
        // a manager and takes its fallback answer.
        Context noManager = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        assertTrue(new ConnectivityChecker(noManager).call(null));
    }
}
