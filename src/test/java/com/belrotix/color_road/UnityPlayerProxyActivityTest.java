/*
 * Checks that the proxy activity, once created from a launch intent, starts UnityPlayerActivity
 * with the no-animation and reorder-to-front flags and the intent's extras carried over, and that
 * a launch without extras gives a started intent with none.
 */
package com.belrotix.color_road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerProxyActivityTest {

    /**
     * Builds and creates the proxy from the intent, then returns the next intent it started as
     * recorded by Robolectric's shadow.
     */
    private static Intent launch(Intent intent) {
        UnityPlayerProxyActivity proxy = Robolectric.buildActivity(UnityPlayerProxyActivity.class, intent).create().get();
        return shadowOf(proxy).getNextStartedActivity();
    }

    @Test
    public void launchForwardsExtrasToUnityPlayerWithoutAnimation() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("level", 7).putExtra("mode", "night");

        Intent started = launch(intent);

        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Masking tests only this one bit, so other flags the proxy may set don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertEquals(7, started.getIntExtra("level", 0));
        assertEquals("night", started.getStringExtra("mode"));
    }

    @Test
    public void launchWithoutExtrasStillStartsUnityPlayer() {
        Intent started = launch(new Intent(Intent.ACTION_MAIN));

        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // No extras were put on the launch intent, so none may be added on the way.
        assertNull(started.getExtras());
    }
}
