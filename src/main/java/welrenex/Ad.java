/*
 * Renders an HTML ad over an activity. It is built either from markup, which is loaded into a new
 * WebView on show, or from a WebView that already holds the page. show stacks the WebView and a
 * Close button at the top end inside a FrameLayout, adds that frame over the activity's content,
 * and keeps both the frame and the closing Runnable. close removes the frame and runs the
 * Runnable; onAdShown and onAdClosed only write to the log.
 */
package welrenex;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rendered ad: an HTML page in a WebView, shown over the activity with a Close button.
 */
public class Ad implements AdRequest, AdEvent {

    private static final Logger log = LoggerFactory.getLogger(Ad.class);
    private final String html;
    private WebView webView;
    private View view;
    private Runnable onClosed;

    /**
     * The page is loaded into a new WebView when the ad is shown.
     */
    public Ad(String html) {
        this.html = html;
    }

    /**
     * The page is already loaded in this WebView.
     */
    Ad(WebView webView) {
        // html is never read on this path, because webView is already set.
        this.html = null;
        this.webView = webView;
    }

    @Override
    public void show(Activity activity, Runnable onClosed) {
        this.onClosed = onClosed;
        if (webView == null) {
            webView = new WebView(activity);
            // A null base URL loads the markup with no origin for relative links.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // view is set last; close treats a non-null view as "currently shown".
        view = frame;
    }

    @Override
    public void close() {
        // Calling close before show, or a second time, does nothing, so onClosed runs at most once
        // per show.
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            // view is cleared before onClosed runs, so a close() made from inside onClosed is
            // ignored.
            view = null;
            onClosed.run();
        }
    }

    @Override
    public void onAdShown() {
        log.debug("ad shown");
    }

    @Override
    public void onAdClosed() {
        log.debug("ad closed");
    }
}
