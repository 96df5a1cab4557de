// Stand-in for the YuMe video SDK: where prefetched ads are kept.
package com.yume.android.sdk;

public enum YuMeStorageMode {
    INTERNAL_STORAGE
}
