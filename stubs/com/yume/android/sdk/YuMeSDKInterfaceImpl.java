// Stand-in for the YuMe video SDK (an ad service, not rebuilt here). It contacts no server: init
// fails for an empty domain id and otherwise reports INIT_SUCCESS; InitAd prefetches one ad and
// reports AD_READY_TO_PLAY; ShowAd plays it as a plain black view in the given layout, reports
// AD_PLAYING and, after PLAY_MILLIS on the main thread, AD_COMPLETED; StopAd during play reports
// AD_STOPPED. Once an ad has ended it prefetches the next, as SDKs in prefetch mode do.
package com.yume.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YuMeSDKInterfaceImpl {

    public static final long PLAY_MILLIS = 3000;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private YuMeAdParams params;
    private YuMeAppInterface app;
    private boolean adAvailable;
    private View video;
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            end(YuMeAdEvent.AD_COMPLETED);
        }
    };

    public boolean YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface app) {
        if (params.domainId == null || params.domainId.isEmpty()) {
            return false;
        }
        this.params = params;
        this.app = app;
        report(YuMeAdEvent.INIT_SUCCESS);
        return true;
    }

    public void YuMeSDK_InitAd() {
        if (app == null) {
            throw new YuMeException("not initialized");
        }
        adAvailable = true;
        report(YuMeAdEvent.AD_READY_TO_PLAY);
    }

    public boolean YuMeSDK_IsAdAvailable() {
        return adAvailable;
    }

    public void YuMeSDK_ShowAd(FrameLayout layout) {
        Context activity = app == null ? null : app.YuMeApp_GetActivityContext();
        if (!adAvailable || activity == null) {
            throw new YuMeException(adAvailable ? "no activity to play in" : "no prefetched ad");
        }
        adAvailable = false;
        YuMeAdViewInfo viewInfo = app.YuMeApp_GetAdViewInfo();
        video = new View(activity);
        video.setBackgroundColor(Color.BLACK);
        layout.addView(video, new FrameLayout.LayoutParams(viewInfo.width, viewInfo.height));
        report(YuMeAdEvent.AD_PLAYING);
        mainThread.postDelayed(completion, PLAY_MILLIS);
    }

    public void YuMeSDK_StopAd() {
        // The video view belongs to the main thread: a stop from another thread is done there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    YuMeSDK_StopAd();
                }
            });
            return;
        }
        if (video != null) {
            mainThread.removeCallbacks(completion);
            end(YuMeAdEvent.AD_STOPPED);
        }
    }

    private void end(YuMeAdEvent event) {
        ((ViewGroup) video.getParent()).removeView(video);
        video = null;
        report(event);
        YuMeSDK_InitAd();
    }

    private void report(YuMeAdEvent event) {
        app.YuMeApp_EventListener(params.eAdBlockType, event, null);
    }
}
