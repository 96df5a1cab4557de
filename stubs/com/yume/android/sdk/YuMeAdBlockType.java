// Stand-in for the YuMe video SDK: where in the content an ad block plays.
package com.yume.android.sdk;

public enum YuMeAdBlockType {
    PREROLL
}
