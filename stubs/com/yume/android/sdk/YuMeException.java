// Stand-in for the YuMe video SDK (an ad service, not rebuilt here): its error, unchecked.
package com.yume.android.sdk;

public class YuMeException extends RuntimeException {

    public YuMeException(String message) {
        super(message);
    }
}
