/*
 * Runs the app's launch path under Robolectric as a one-off test that prints rather than asserts.
 * It asks the package manager for this package's launch intent, adds string extras parsed from the
 * launch.extras system property, builds the launcher activity from that intent, and prints the
 * intent that activity started. The launcher class must be a UnityPlayerProxyActivity, since the
 * built activity is treated as one.
 */
package com.belrotix.color_road;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Android does, under Robolectric: the package manager's launch intent for this
 * package, with the extras given as -Dlaunch.extras=key=value,key=value, goes to the launcher
 * activity. Prints what the launcher started. Run with: mvn -q test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // An unset property splits to one empty entry, which has no '=' and is skipped; each pair
        // splits at its first '=', so "mode=a=b" gives key mode and value a=b, always as a String.
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        System.out.println("launching " + intent.getComponent().getClassName() + " with extras " + describe(intent.getExtras()));

        Class<?> launcher;
        try {
            launcher = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // create() runs the activity's onCreate, so any activity started there is recorded by its
        // shadow; asSubclass throws ClassCastException if the launcher is not a proxy.
        UnityPlayerProxyActivity proxy = (UnityPlayerProxyActivity) Robolectric.buildActivity(launcher.asSubclass(UnityPlayerProxyActivity.class), intent).create().get();
        Intent started = shadowOf(proxy).getNextStartedActivity();
        System.out.println("started " + started.getComponent().getClassName()
                + " with extras " + describe(started.getExtras())
                + " and flags 0x" + Integer.toHexString(started.getFlags())
                + ((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0 ? " (FLAG_ACTIVITY_NO_ANIMATION)" : ""));
    }

    /**
     * Returns {} for a null bundle; a comma goes before each entry after the first, because the
     * builder then holds more than the opening brace.
     */
    private static String describe(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : extras.keySet()) {
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return sb.append('}').toString();
    }
}
