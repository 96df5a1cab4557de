package welrenex;

import android.content.Context;

/**
 * Gives the Android context that an ad context runs in.
 */
public interface ContextSource {

    Context getContext();
}
