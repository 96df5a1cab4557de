// Stand-in for the Unity engine's player activity, which hosts the game itself. Unity is not
// rebuilt here: this is a plain Activity so that the launcher has something to start.
package com.belrotix.color_road;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
