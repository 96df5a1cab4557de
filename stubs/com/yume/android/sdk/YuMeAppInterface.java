// Stand-in for the YuMe video SDK: what the app gives the SDK, and where the SDK reports events.
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {

    Context YuMeApp_GetActivityContext();

    Context YuMeApp_GetApplicationContext();

    YuMeAdViewInfo YuMeApp_GetAdViewInfo();

    void YuMeApp_EventListener(YuMeAdBlockType eAdBlockType, YuMeAdEvent eSdkEvent, YuMeAdStatus eAdStatus);

    String YuMeApp_GetUpdatedQSParams();
}
