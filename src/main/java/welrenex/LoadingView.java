/*
 * Builds a loading screen as a view tree: a full-size black RelativeLayout with one ProgressBar
 * centered inside it. Each call creates new views from the stored Context, so the result can be
 * attached anywhere that context is valid.
 */
package welrenex;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class LoadingView {
    private final Context context;

    public LoadingView(Context context) {
        this.context = context;
    }

    public View createView() {
        RelativeLayout root = new RelativeLayout(context);
        // Ids come from ViewIds so the root and the bar can be found later with findViewById.
        root.setId(ViewIds.rootLayout);
        LayoutParams relativelayout = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        root.setLayoutParams(relativelayout);
        // 0xFF000000 is ARGB with alpha FF, so the background is fully opaque black.
        root.setBackgroundColor(0xFF000000);

        ProgressBar loadingView = new ProgressBar(context);
        loadingView.setId(ViewIds.progressBar);
        android.widget.RelativeLayout.LayoutParams position = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        position.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The bar takes no clicks or focus, so it neither consumes touches nor steals key focus.
        loadingView.setClickable(false);
        loadingView.setFocusable(false);
        loadingView.setFocusableInTouchMode(false);
        root.addView(loadingView, position);
        return root;
    }
}
