/*
 * Runs an MRAID creative inside the offer web view and connects the page's JavaScript to native
 * Android features. Page-to-native calls come through the registered MRAID JavaScript interface,
 * and every callback is posted onto the offer viewer's handler before it touches views or starts
 * activities. Native-to-page traffic goes through loadJavascript, which pushes sizes, supported
 * features, state and viewability events once layout or page loading finishes. A static display
 * type records whether the offer was preloaded, and startOffer either reuses the already loaded
 * page or loads from scratch. Calendar requests become calendar insert intents whose recurrence
 * rules are built by the static helpers, and picture requests are saved by a media scan or a
 * download into the external Pictures folder.
 */
package com.draratix.android.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.MraidPreloadManager;
import com.draratix.android.sdk.api.data.CalendarEvent;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.utility.DetachableClickListener;
import com.draratix.android.sdk.utility.HttpRequest;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.MraidDeviceSupportHandler;
import com.draratix.android.sdk.utility.MraidJSInterface;
import com.draratix.android.sdk.utility.OfferJSInterface;
import com.draratix.android.sdk.utility.OnMraidEventListener;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.videoplayer.DraraTixVideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.hyprmx.Call;
import okhttp3.hyprmx.Callback;
import okhttp3.hyprmx.Response;

/**
 * Acts as its own page-finished handler, and becomes the preload manager's listener only for
 * preloaded offers (see the constructor).
 */
public class DraraTixMraidViewController extends DraraTixOfferWebViewController
        implements MraidPreloadManager.MraidPreloadManagerListener, DraraTixBaseWebViewController.PageFinishedHandler {
    /**
     * Static, so one value is shared by every instance. The constructor overwrites it, close
     * resets it to NOT_DISPLAYED, and startOffer switches on it.
     */
    public static MraidDisplayType mraidDisplayType = MraidDisplayType.NOT_DISPLAYED;
    /**
     * close button which exits the MRAID creative
     */
    View closeButton;
    /**
     * Exposed to the page under the JavaScript name "mraidJSInterface" in setUpWebView; its
     * listener receives every page-to-native MRAID call.
     */
    private final MraidJSInterface mraidJSInterface;
    /**
     * url to pass to saveImage once user has authorized the activity to write to external storage
     */
    String pendingPictureUrl;
    /**
     * Snapshot of the preload manager's pageReadyCalled flag at construction; when false for a
     * preloaded offer, startOffer starts a fresh page-ready timer.
     */
    private final boolean preloadPageReadyCalled;

    DraraTixMraidViewController(final Activity activity,
                              final Bundle presentationData,
                              final Offer o,
                              final DraraTixBaseViewController.ControllerListener eventListener,
                              final ApiHelper apiHelper,
                              final DraraTixWebView webView,
                              final OfferViewerHandler offerViewerHandler,
                              final OfferJSInterface offerJSInterface,
                              final MraidJSInterface mraidJSInterface,
                              final DraraTixWebViewClient draraTixWebViewClient,
                              MraidDisplayType mraidDisplayType) {
        super(activity,
                presentationData,
                o,
                eventListener,
                apiHelper,
                webView,
                offerViewerHandler,
                offerJSInterface,
                draraTixWebViewClient);
        this.mraidJSInterface = mraidJSInterface;
        // Runs at construction, before startOffer may start a new page-ready timer for a preloaded
        // offer.
        offerViewerHandler.finishPageReadyTimeout();
        // Writes the static field through this, so later instances and the static readers all see
        // the latest display type.
        this.mraidDisplayType = mraidDisplayType;
        // Routes page-finished callbacks held in the inherited field to handleOnPageFinished
        // below.
        pageFinishedHandler = this;
        // Only preloaded offers subscribe to preload errors; those errors then arrive in
        // onHandleMraidPreloadErrorInActivity.
        if (mraidDisplayType.equals(MraidDisplayType.PRELOADED_DISPLAYED)) {
            DependencyHolder.getInstance().getMraidPreloadManager().setMraidPreloadManagerListener(this);
        }
        preloadPageReadyCalled = DependencyHolder.getInstance().getMraidPreloadManager().pageReadyCalled;
    }

    /**
     * Converts the screen and web view container sizes from pixels to dp and pushes them into the
     * page. Default and current position are both placed at the origin with the container's size,
     * and the max size equals the container size. The int casts truncate, so a converted width of
     * 360.7 is sent as 360.
     */
    private void updatePositionAndSize() {
        DisplayMetrics displayMetrics = activity.getBaseContext().getResources().getDisplayMetrics();

        // screen
        int screenWidth = (int) DraraTixViewUtilities.convertPixelsToDp(displayMetrics.widthPixels, activity.getBaseContext());
        int screenHeight = (int) DraraTixViewUtilities.convertPixelsToDp(displayMetrics.heightPixels, activity.getBaseContext());

        // view size
        final int webViewWidth = (int) DraraTixViewUtilities.convertPixelsToDp(webViewContainer.getWidth(),
            activity.getBaseContext());
        final int webViewHeight = (int) DraraTixViewUtilities.convertPixelsToDp(webViewContainer.getHeight(),
            activity.getBaseContext());
        // Each script is guarded by a typeof check, so calls made before the page defines its
        // bridge object do nothing instead of raising a JavaScript error.
        loadJavascript("if (typeof draratix !== 'undefined') { draratix.setDefaultPosition(0, 0, " + webViewWidth + ", " + webViewHeight + ");}");
        loadJavascript("if (typeof draratix !== 'undefined') { draratix.setCurrentPosition(0, 0, " + webViewWidth + ", " + webViewHeight + ");}");
        loadJavascript("if (typeof draratix !== 'undefined') { draratix.setMaxSize(" + webViewWidth + ", " + webViewHeight + ");}");
        loadJavascript("if (typeof draratix !== 'undefined') { draratix.setScreenSize(" + screenWidth + ", " + screenHeight + ");}");
        // The size-change event is fired last, after every size and position value has been set,
        // so page listeners read the new values.
        loadJavascript("if (typeof draratix !== 'undefined') { draratix.fireSizeChangeEvent(" + webViewWidth + "," + webViewHeight + ");}");
    }

    /**
     * setup webview for mraid; adds the close button
     * and registers the MRAID JavaScript interface
     */
    @Override
    void setUpWebView() {

        // Clears the preload manager's held offer before the base setup runs.
        DependencyHolder.getInstance().getMraidPreloadManager().clearPreloadedMraidOffer(true);
        super.setUpWebView();

        // A plain View with no content set here; it serves as a 50x50 dp touch target pinned to
        // the top-right corner, inset 15 dp from the top and the right.
        closeButton = new View(activity);
        closeButton.setId(Utils.generateViewIdCompat());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A completed offer closes normally; otherwise abandonOffer blanks the page, marks
                // the offer abandoned and then closes.
                if (offerCompleted) {
                    close();
                } else {
                    abandonOffer();
                }
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
            DraraTixViewUtilities.convertDpToPixel(50, activity),
            DraraTixViewUtilities.convertDpToPixel(50, activity));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.setMargins(0, DraraTixViewUtilities.convertDpToPixel(15, activity),
            DraraTixViewUtilities.convertDpToPixel(15, activity), 0);

        // Changes to the view hierarchy must happen on the main thread, so this asserts before the
        // button is added to rootLayout.
        Utils.assertRunningOnMainThread();
        rootLayout.addView(closeButton, closeParams);

        // Removing first means that running setup again leaves a single binding under this name
        // and not a stale interface object.
        webView.removeJavascriptInterface("mraidJSInterface");
        webView.addJavascriptInterface(mraidJSInterface, "mraidJSInterface");
        // WebView calls JavaScript interface methods on a background thread, so every callback
        // below posts its work to offerViewerHandler before it touches views, dialogs or
        // activities.
        mraidJSInterface.setOnMraidEventListener(new OnMraidEventListener() {
            @Override
            public void onClose() {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (offerCompleted) {
                            close();
                        } else {
                            abandonOffer();
                        }
                    }
                });
            }

            @Override
            public void onOpen(final String url) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The in-app closable web view is used only when no external activity took
                        // the URL and the scheme is one the browser activity supports; every other
                        // outcome reaches the log line.
                        String scheme = Uri.parse(url).getScheme();
                        // attempt to launch in a system app
                        if (!Utils.openUrlInNewActivity(activity, url, DraraTixMraidViewController.this) && Utils.isSupportedUriForBrowserActivity(scheme)) {
                            // Assume that if there is no activity available to handle
                            // the URL that it is a web page.
                            addNewClosableWebView();
                            getDraraTixWebViewWithClosableNavBar().loadUrl(url);
                        } else {
                            DraraTixLog.e("Error opening url - " + url);
                        }
                    }
                });
            }

            @Override
            public void playVideo(final String url) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The video player activity reads the URL from this extra key.
                        Intent videoIntent = new Intent(activity, DraraTixVideoPlayerActivity.class);
                        videoIntent.putExtra("com.draratix.android.VIDEO_URL", url);
                        activity.startActivity(videoIntent);
                    }
                });
            }

            @Override
            public void storePicture(final String uri) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A missing manifest declaration is only logged; the flow still goes
                            // on to the permission check below.
                            if (!Utils.getPermissionsListedInAndroidManifest(activity.getBaseContext())
                                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DraraTixLog.e("Unable to save picture. " +
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE +
                                    " permission is not declared in AndroidManifest.xml");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            DraraTixLog.e(e);
                        }
                        // With the permission already granted, the user confirms through a dialog.
                        // Without it, the URL is kept in pendingPictureUrl until
                        // flushPendingPicture saves it or clearPendingPicture drops it, and the
                        // runtime permission request is made.
                        if (Utils.canAddPhotoToGallery(activity)) {
                            final Activity dialogActivity = activity;
                            Utils.assertRunningOnMainThread();
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The permission is checked again at tap time, because it can
                                    // change while the dialog is open.
                                    if (Utils.canAddPhotoToGallery(dialogActivity)) {
                                        saveImage(uri);
                                    } else {
                                        pendingPictureUrl = uri;
                                        ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                    }
                                }
                            };
                            // The wrapper stands between the dialog and the real listener and is
                            // tied to the dialog only after show.
                            DetachableClickListener detachableListener = DetachableClickListener.wrap(onClickListener);

                            AlertDialog confirmationDialog = new AlertDialog.Builder(dialogActivity)
                                .setTitle("Save Image")
                                .setMessage("Download image to Picture gallery?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Okay", detachableListener)
                                .setCancelable(true)
                                .create();
                            confirmationDialog.show();

                            detachableListener.clearOnDetach(confirmationDialog);
                        } else {
                            pendingPictureUrl = uri;
                            ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                        }
                    }
                });
            }

            @Override
            public void onCreateCalendarEvent(final String eventJson) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Builds an insert intent for the calendar app from the JSON event.
                        // Validation failures throw IllegalArgumentException, which is caught
                        // below and logged as invalid params, so nothing is inserted.
                        if (Utils.isCalendarAvailable(activity.getBaseContext())) {
                            try {
                                CalendarEvent calendarEvent = CalendarEvent.fromJson(eventJson);
                                Map<String, Object> calendarParams = new HashMap<>();

                                // required parameters
                                if (calendarEvent.description != null && calendarEvent.start != null) {
                                    calendarParams.put(CalendarContract.Events.TITLE, calendarEvent.description);
                                } else {
                                    throw new IllegalArgumentException("missing description or start fields");
                                }

                                // start

                                if (calendarEvent.start != null && !TextUtils.isEmpty(calendarEvent.start)) {
                                    Date start = parseDate(calendarEvent.start);
                                    if (start != null) {
                                        // Stored as milliseconds since the epoch in a Long, so the
                                        // copy loop below uses the long overload of putExtra.
                                        calendarParams.put(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
                                    } else {
                                        throw new IllegalArgumentException("calendar start time is malformed");
                                    }
                                } else {
                                    throw new IllegalArgumentException("calendar start is null");
                                }

                                // end

                                if (calendarEvent.end != null && !TextUtils.isEmpty(calendarEvent.end)) {
                                    Date end = parseDate(calendarEvent.end);
                                    if (end != null) {
                                        calendarParams.put(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
                                    } else {
                                        throw new IllegalArgumentException("calendar end time is malformed");
                                    }
                                }

                                // optional parameters
                                if (calendarEvent.location != null) {
                                    calendarParams.put(CalendarContract.Events.EVENT_LOCATION, calendarEvent.location);
                                }

                                if (calendarEvent.summary != null) {
                                    calendarParams.put(CalendarContract.Events.DESCRIPTION, calendarEvent.summary);
                                }

                                if (calendarEvent.transparency != null) {
                                    // The value "transparent" maps to free, and any other non-null
                                    // value maps to busy. These constants are ints, so the copy
                                    // loop uses the int overload.
                                    calendarParams.put(
                                        CalendarContract.Events.AVAILABILITY,
                                        calendarEvent.transparency.equals("transparent") ?
                                            CalendarContract.Events.AVAILABILITY_FREE :
                                            CalendarContract.Events.AVAILABILITY_BUSY);
                                }

                                // Builds an iCalendar RRULE string. For example, frequency
                                // "weekly", interval 2 and daysInWeek {1,3} produce
                                // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;". With a null frequency the
                                // string stays empty but is still put under RRULE.
                                if (calendarEvent.recurrence != null) {
                                    CalendarEvent.CalendarRepeatRule rule = calendarEvent.recurrence;
                                    StringBuilder rruleBuilder = new StringBuilder();

                                    // accepted frequency values
                                    if (rule.frequency != null) {
                                        String frequency = rule.frequency;
                                        // An interval of 0 or below becomes the sentinel -1, which
                                        // means the INTERVAL part is left out of the rule.
                                        short interval = (rule.interval > 0) ? rule.interval : -1;
                                        if (frequency.equals("daily")) {
                                            rruleBuilder.append("FREQ=DAILY;");
                                            if (interval != -1) {
                                                rruleBuilder.append("INTERVAL=" + interval + ";");
                                            }
                                        } else if (frequency.equals("weekly")) {
                                            rruleBuilder.append("FREQ=WEEKLY;");
                                            if (interval != -1) {
                                                rruleBuilder.append("INTERVAL=" + interval + ";");
                                            }

                                            // An empty day array adds no BYDAY part; the helper
                                            // either returns a non-null list or throws, and the
                                            // exception leads to the invalid-params log.
                                            if (rule.daysInWeek.length > 0) {
                                                String daysInWeek = weekDaysToString(rule.daysInWeek);
                                                if (daysInWeek != null) {
                                                    rruleBuilder.append("BYDAY=" + daysInWeek + ";");
                                                } else {
                                                    throw new IllegalArgumentException("invalid daysInWeek");
                                                }
                                            }
                                        } else if (frequency.equals("monthly")) {
                                            rruleBuilder.append("FREQ=MONTHLY;");
                                            if (interval != -1) {
                                                rruleBuilder.append("INTERVAL=" + interval + ";");
                                            }

                                            // Month days may be negative, down to -31, as the
                                            // helper's range check allows; an empty array adds
                                            // nothing.
                                            if (rule.daysInMonth.length > 0) {
                                                String daysInMonth = monthDaysToString(rule.daysInMonth);
                                                if (daysInMonth != null) {
                                                    rruleBuilder.append("BYMONTHDAY=" + daysInMonth + ";");
                                                } else {
                                                    throw new IllegalArgumentException("invalid daysInMonth");
                                                }
                                            }
                                        } else if (frequency.equals("yearly")) {
                                            // Yearly rules may carry both BYYEARDAY and BYMONTH;
                                            // each is added only for a non-null, non-empty array.
                                            rruleBuilder.append("FREQ=YEARLY;");

                                            if (interval != -1) {
                                                rruleBuilder.append("INTERVAL=" + interval + ";");
                                            }

                                            if (rule.daysInYear != null && rule.daysInYear.length > 0) {
                                                String daysInYear = yearDaysToString(rule.daysInYear);
                                                if (daysInYear != null) {
                                                    rruleBuilder.append("BYYEARDAY=" + daysInYear + ";");
                                                } else {
                                                    throw new IllegalArgumentException("invalid daysInYear");
                                                }
                                            }

                                            if (rule.monthsInYear != null && rule.monthsInYear.length > 0) {
                                                String monthsInYear = monthsOfYearToString(rule.monthsInYear);
                                                if (monthsInYear != null) {
                                                    rruleBuilder.append("BYMONTH=" + monthsInYear + ";");
                                                } else {
                                                    throw new IllegalArgumentException("invalid monthsInYear");
                                                }
                                            }
                                        } else {
                                            // Any frequency other than the four lowercase names
                                            // rejects the whole event.
                                            throw new IllegalArgumentException("unsupported frequency: " + frequency);
                                        }

                                        // expiration date
                                        if (rule.expires != null) {
                                            Date expires = parseDate(rule.expires);
                                            String expiresStr = formatUtcTimestamp(expires);
                                            if (expiresStr != null) {
                                                rruleBuilder.append("UNTIL=" + expiresStr + ";");
                                            } else {
                                                throw new IllegalArgumentException("calendar recurrence expiration time is malformed");
                                            }
                                        }
                                    }
                                    calendarParams.put(CalendarContract.Events.RRULE, rruleBuilder.toString());
                                }

                                // Copies the map into the intent by runtime type: Long and Integer
                                // values keep their numeric types, and every other value is cast
                                // to String.
                                Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                                    .setType("vnd.android.cursor.item/event");
                                for (Object key : calendarParams.keySet()) {
                                    Object value = calendarParams.get(key);
                                    if (value instanceof Long) {
                                        calendarIntent.putExtra((String) key, (long) value);
                                    } else if (value instanceof Integer) {
                                        calendarIntent.putExtra((String) key, (int) value);
                                    } else {
                                        calendarIntent.putExtra((String) key, (String) value);
                                    }
                                }
                                // Starting an activity from a non-activity context such as the
                                // base context requires FLAG_ACTIVITY_NEW_TASK.
                                calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.getBaseContext().startActivity(calendarIntent);
                            } catch (ActivityNotFoundException e) {
                                DraraTixLog.d("Calendar app not installed.");
                            } catch (IllegalArgumentException e) {
                                DraraTixLog.d("Invalid params for calendar event.");
                            } catch (Exception e) {
                                DraraTixLog.d("Error creating calendar event.");
                            }
                        } else {
                            DraraTixLog.e("Calendar app is not available on this device");
                        }
                    }
                });
            }

            @Override
            public void onUseCustomClose(final boolean useCustomClose) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // GONE also removes the button from layout, so a custom close leaves only
                        // the creative's own close control.
                        closeButton.setVisibility(useCustomClose ?
                            View.GONE :
                            View.VISIBLE);
                    }
                });
            }

            @Override
            public void onSetOrientationProperties(final boolean allowOrientationChange, final String forceOrientation) {
                offerViewerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "portrait" and "landscape" force that orientation. Otherwise,
                        // disallowing change locks the current orientation, while allowing change
                        // together with "none" hands orientation to the sensor. Any other value
                        // with change allowed leaves the orientation as it is.
                        if (forceOrientation.equals("portrait")) {
                            controllerListener.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else if (forceOrientation.equals("landscape")) {
                            controllerListener.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            if (!allowOrientationChange) {
                                // lock the orientation to the current orientation
                                int currentOrientation = Utils.getCurrentScreenOrientation(activity);
                                controllerListener.onSetRequestedOrientation(currentOrientation);
                            } else {
                                if (forceOrientation.equals("none")) {
                                    controllerListener.onSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                            }
                        }
                    }
                });
            }
        });

        // Forwards the web view's visibility changes to the page as viewable-change events.
        webView.onVisibilityChangedListener = new DraraTixWebView.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                loadJavascript("if (typeof draratix !== 'undefined') {draratix.fireViewableChangeEvent(" + visible + ");}");
            }
        };
    }

    /**
     * Runs the script in the page through a javascript: URL; no result comes back to the caller.
     */
    void loadJavascript(String js) {
        webView.loadUrl("javascript:" + js);
    }

    /**
     * Saves a picture into the gallery. File URLs are only handed to the media scanner, and
     * neither callback fires for them. Remote URLs are downloaded asynchronously into the external
     * Pictures folder and then scanned. Success shows a toast and failure shows a dialog.
     */
    void saveImage(final String url) {
        final ImageSaveCallback callback = new ImageSaveCallback() {
            @Override
            public void onSaveSucceeded() {
                // The HTTP callback runs off the main thread, so both outcomes switch to the UI
                // thread before showing a toast or a dialog.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getBaseContext(),
                            "Image saved to gallery",
                            Toast.LENGTH_SHORT)
                            .show();
                    }
                });
            }

            @Override
            public void onSaveFailed() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                            .setMessage("Unable to save image.")
                            .setNegativeButton("Okay", null)
                            .setCancelable(true)
                            .show();
                    }
                });
            }
        };
        Uri uri;
        try {
            // Uri.parse throws NullPointerException for a null string, which is how a null
            // pendingPictureUrl from flushPendingPicture ends in the failure path.
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            DraraTixLog.e("Picture URI is invalid");
            callback.onSaveFailed();
            return;
        }

        // scan local image
        if (URLUtil.isFileUrl(url)) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            activity.getBaseContext().sendBroadcast(mediaScanIntent);
            return;
        }

        // download remote image
        HttpRequest.createGet(url)
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DraraTixLog.d("onFailure");
                    callback.onSaveFailed();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Only a successful response with a Content-Type beginning with "image" is
                    // written to disk; every other case falls through to close and failure.
                    if (response.isSuccessful()) {
                        String contentType = response.header("Content-Type");
                        if (contentType != null && contentType.startsWith("image")) {
                            InputStream picture = response.body().byteStream();
                            File picturesFolder = new File(Environment.getExternalStorageDirectory(), "Pictures");
                            // mkdirs does nothing when the folder already exists; its result is
                            // not checked.
                            picturesFolder.mkdirs();
                            // create filename with hash of the url and the file extension
                            String fileName = String.valueOf(Math.abs(uri.hashCode())) + "." + contentType.substring(contentType.lastIndexOf("/") + 1);
                            File file = new File(picturesFolder, fileName);
                            try {
                                Utils.copyInputStreamToFile(picture, file);
                            } catch (IOException e) {
                                DraraTixLog.e("Error storing picture to external storage.", e);
                                callback.onSaveFailed();
                                return;
                            }
                            // Scanning the new file makes it visible in the gallery before success
                            // is reported.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(Uri.fromFile(file));
                            activity.getBaseContext().sendBroadcast(mediaScanIntent);
                            callback.onSaveSucceeded();
                            return;
                        }
                    }
                    // Closes the response on the paths that did not consume its body, then reports
                    // failure.
                    response.close();
                    callback.onSaveFailed();
                }
            });
    }

    /**
     * Outcome hooks for saveImage; the implementation in saveImage moves both to the UI thread
     * itself.
     */
    interface ImageSaveCallback {
        void onSaveSucceeded();

        void onSaveFailed();
    }

    @Override
    protected void close() {
        // The hidden and not-viewable events go to the page before the static display type is
        // reset and the base close runs. Unlike the size scripts, these are not guarded by a
        // typeof check.
        loadJavascript("draratix.fireStateChangeEvent('hidden');");
        loadJavascript("draratix.fireViewableChangeEvent(false);");
        mraidDisplayType = MraidDisplayType.NOT_DISPLAYED;
        super.close();
    }

    @Override
    void registerLayoutListener() {
        // Runs once: the listener removes itself first, so later layouts do not push sizes again.
        // Waiting for a global layout means the container has real dimensions, because before
        // layout its width and height are 0.
        webViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                webViewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updatePositionAndSize();
            }
        });
    }

    @Override
    void flushPendingPicture() {
        saveImage(pendingPictureUrl);
        pendingPictureUrl = null;
    }

    @Override
    public void handleOnPageFinished(String url, boolean isReload) {
        final boolean isSmsAvailable = MraidDeviceSupportHandler.isSmsAvailable(activity);
        final boolean isTelAvailable = MraidDeviceSupportHandler.isTelAvailable(activity);
        final boolean isCalendarAvailable = MraidDeviceSupportHandler.isCalendarAvailable(activity);
        final boolean isStorePictureSupported = MraidDeviceSupportHandler.isStorePictureSupported(activity);
        final boolean isInlineVideoAvailabile = MraidDeviceSupportHandler.isInlineVideoAvailable(activity);

        loadJavascript("draratix.setSupports(" + isSmsAvailable + "," +
            isTelAvailable + "," + isCalendarAvailable + "," +
            isStorePictureSupported + "," +
            isInlineVideoAvailabile + ")");
        updatePositionAndSize();

        // don't do the following if call after orientation change
        if (!isReload) {
            loadJavascript("draratix.fireStateChangeEvent('default');");
            loadJavascript("draratix.fireReadyEvent();");
        }
        loadJavascript("draratix.fireViewableChangeEvent(true);");
    }

    @Override
    void clearPendingPicture() {
        pendingPictureUrl = null;
    }

    /**
     * <p>Parses a date string by trying each of the known formats in UTC.</p>
     *
     * @param date the date string to parse
     * @return the parsed date, or null if no format matched
     */
    public static Date parseDate(String date) {
        Date dateTime = null;
        String matchedDateFormat = null;

        // try each format and return once one succeeds

        for (String format : dateFormats) {
            try {
                DateFormat df = new SimpleDateFormat(format, Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateTime = df.parse(date);
                if (dateTime != null) {
                    matchedDateFormat = format;
                    break;
                }
            } catch (IllegalArgumentException e) {

            } catch (ParseException e) {

            }
        }
        if (dateTime == null) {
            DraraTixLog.d("No parser for  " + date);
        } else {
            DraraTixLog.d(date + " parsed with " + matchedDateFormat);
        }
        return dateTime;
    }

    /**
     * Formats a date as a basic UTC stamp for the RRULE UNTIL part; any exception is logged and
     * turned into null.
     */
    static String formatUtcTimestamp(Date date) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormatter.format(date);
        } catch (Exception e) {
            DraraTixLog.e(e.getMessage());
            return null;
        }
    }

    /**
     * Maps 0 to 6 onto SU to SA and joins them with commas, so {1,3,5} gives "MO,WE,FR". It
     * returns a non-null string or throws; an empty array or an out-of-range day throws.
     */
    static String weekDaysToString(short days[]) {
        if (days.length == 0) {
            throw new IllegalArgumentException("must have at least 1 day of the week");
        }

        StringBuilder b = new StringBuilder();

        for (short day : days) {
            String dayStr;
            switch (day) {
                case 0:
                    dayStr = "SU";
                    break;
                case 1:
                    dayStr = "MO";
                    break;
                case 2:
                    dayStr = "TU";
                    break;
                case 3:
                    dayStr = "WE";
                    break;
                case 4:
                    dayStr = "TH";
                    break;
                case 5:
                    dayStr = "FR";
                    break;
                case 6:
                    dayStr = "SA";
                    break;
                default:
                    throw new IllegalArgumentException("invalid day of the week: " + day);
            }
            b.append(dayStr + ",");
        }

        // Removes the trailing comma left by the loop; the empty-array check above guarantees at
        // least one character here.
        b.deleteCharAt(b.length() - 1);

        return b.toString();
    }

    /**
     * Accepts 1 to 31 and -31 to -1, where negative values count back from the month's end, so
     * {1,-1} gives "1,-1". Zero or a value out of range throws.
     */
    static String monthDaysToString(short days[]) {
        if (days.length == 0) {
            throw new IllegalArgumentException("must have at least 1 day of the month");
        }

        StringBuilder b = new StringBuilder();

        for (short day : days) {
            String dayStr = "";
            if (day == 0 || day < -31 || day > 31) {
                throw new IllegalArgumentException("invalid day of the month: " + day);
            }
            b.append(dayStr + String.valueOf(day) + ",");
        }

        b.deleteCharAt(b.length() - 1);

        return b.toString();
    }

    /**
     * Same joining as for month days, with the range widened to ±366 and zero still rejected, so
     * {1,100} gives "1,100".
     */
    static String yearDaysToString(short days[]) {
        if (days.length == 0) {
            throw new IllegalArgumentException("must have at least 1 day of the year");
        }

        StringBuilder b = new StringBuilder();

        for (short day : days) {
            String dayStr = "";
            if (day == 0 || day < -366 || day > 366) {
                throw new IllegalArgumentException("invalid day of the year: " + day);
            }
            b.append(dayStr + String.valueOf(day) + ",");
        }

        b.deleteCharAt(b.length() - 1);

        return b.toString();
    }

    /**
     * Rejects 0 and any value above 12, then joins the rest, so {3,6} gives "3,6".
     */
    static String monthsOfYearToString(short months[]) {
        if (months.length == 0) {
            throw new IllegalArgumentException("must have at least 1 month of the year");
        }

        StringBuilder b = new StringBuilder();

        for (short month : months) {
            String monthStr = "";
            if (month == 0 || month > 12) {
                throw new IllegalArgumentException("invalid month of the year: " + month);
            }
            b.append(monthStr + String.valueOf(month) + ",");
        }

        b.deleteCharAt(b.length() - 1);

        return b.toString();
    }

    @Override
    protected void startOffer() {
        // A preloaded page is already loaded, so it is not loaded again. A new page-ready timer
        // starts only if the preload never reported page-ready; the timeout is in seconds, so 30
        // becomes 30000 ms. The progress view is hidden once loading reached 100.
        switch (mraidDisplayType) {
            case PRELOADED_DISPLAYED:
                DraraTixLog.d("Displaying preloaded MRAID offer.");
                if (!preloadPageReadyCalled) {
                    DraraTixLog.d("pageReady for preloaded mraid offer not called yet so starting new pageReady timer");
                    offerViewerHandler.startPageReadyTimer(offer.offerInitiationTimeout * 1000);
                }
                if (progressView != null && progressView.getVisibility() == View.VISIBLE && webView.getProgress() == 100) {
                    progressView.setVisibility(View.GONE);
                }
                // Passing true as isReload replays supports, sizes and viewability without firing
                // the default state and ready events again.
                handleOnPageFinished(null, true);
                break;
            default:
                DraraTixLog.d("Loading MRAID offer from scratch.");
                super.startOffer();
        }
    }

    @Override
    protected void abandonOffer() {
        // Blanks the page before the offer is flagged abandoned and closed.
        webView.loadUrl("about:blank");
        offerAbandoned = true;
        close();
    }

    /**
     * Tells startOffer whether to reuse a preloaded page, and marks when no MRAID offer is shown.
     */
    public enum MraidDisplayType {
        PRELOADED_DISPLAYED,
        NON_PRELOADED_DISPLAYED,
        NOT_DISPLAYED


    }

    @Override
    public void onHandleMraidPreloadErrorInActivity() {
        DraraTixLog.d("onHandleMraidPreloadErrorInActivity called in MraidViewController");
        handleError(activity);
    }

    /**
     * 36 patterns in four groups of nine: dashed or compact date combined with colon-separated or
     * compact time. Within each group the patterns with milliseconds come first, then those with
     * seconds, then minutes only, with zone-bearing forms ahead of zone-less ones.
     */
    private static final String[] dateFormats = new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mmX",
        "yyyy-MM-dd'T'HH:mmZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyyMMdd'T'HH:mm:ss.SSSX",
        "yyyyMMdd'T'HH:mm:ss.SSSZ",
        "yyyyMMdd'T'HH:mm:ssX",
        "yyyyMMdd'T'HH:mm:ssZ",
        "yyyyMMdd'T'HH:mmX",
        "yyyyMMdd'T'HH:mmZ",
        "yyyyMMdd'T'HH:mm:ss.SSS",
        "yyyyMMdd'T'HH:mm:ss",
        "yyyyMMdd'T'HH:mm",
        "yyyy-MM-dd'T'HHmmss.SSSX",
        "yyyy-MM-dd'T'HHmmss.SSSZ",
        "yyyy-MM-dd'T'HHmmssX",
        "yyyy-MM-dd'T'HHmmssZ",
        "yyyy-MM-dd'T'HHmmX",
        "yyyy-MM-dd'T'HHmmZ",
        "yyyy-MM-dd'T'HHmmss.SSS",
        "yyyy-MM-dd'T'HHmmss",
        "yyyy-MM-dd'T'HHmm",
        "yyyyMMdd'T'HHmmss.SSSX",
        "yyyyMMdd'T'HHmmss.SSSZ",
        "yyyyMMdd'T'HHmmssX",
        "yyyyMMdd'T'HHmmssZ",
        "yyyyMMdd'T'HHmmX",
        "yyyyMMdd'T'HHmmZ",
        "yyyyMMdd'T'HHmmss.SSS",
        "yyyyMMdd'T'HHmmss",
        "yyyyMMdd'T'HHmm"};
}
