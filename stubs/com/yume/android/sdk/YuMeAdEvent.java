// Stand-in for the YuMe video SDK: the events it reports to the app.
package com.yume.android.sdk;

public enum YuMeAdEvent {
    INIT_SUCCESS,
    INIT_FAILED,
    AD_NOT_READY,
    AD_READY_TO_PLAY,
    AD_PLAYING,
    AD_COMPLETED,
    AD_STOPPED,
    AD_CLICKED
}
