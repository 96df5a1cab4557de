// Stand-in for the YuMe video SDK: where on the screen the app lets it play ads.
package com.yume.android.sdk;

public class YuMeAdViewInfo {
    public int width;
    public int height;
    public int left;
    public int top;
    public int statusBarAndTitleBarHeight;
}
