package welrenex;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame that a video ad is shown into; what is posted on it runs once it is attached.
 */
public class AdHandler extends FrameLayout {

    public AdHandler(Context context) {
        super(context);
    }
}
