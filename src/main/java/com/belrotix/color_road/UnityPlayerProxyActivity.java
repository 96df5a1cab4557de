package com.belrotix.color_road;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class UnityPlayerProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w("Unity", "UnityPlayerNativeActivity has been deprecated, please update your AndroidManifest to use UnityPlayerActivity instead");
        // Android requires the superclass onCreate call, otherwise it throws
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);
        Intent newIntent = new Intent(this, UnityPlayerActivity.class);
        // The flags suppress the transition animation so the hand-off to UnityPlayerActivity is
        // not visible, and bring a player already in the task forward instead of stacking another.
        safedk_Intent_addFlags_0e74ef143ff6b4db2d2ac3ec8bd8b4df(newIntent, Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = safedk_Intent_getExtras_71b94737049c49fdd48f793f08b4a57f(getIntent());
        // getExtras() returns null when the launching intent carries no extras, so the copy runs
        // only when there is something to forward.
        if (bundle != null)
        {
            safedk_Intent_putExtras_42642d73f7d46c78fd467aa967dca426(newIntent, bundle);
        }
        safedk_UnityPlayerProxyActivity_startActivity_b2b7b58b72252eaff3f147516b3819e5(this, newIntent);
    }

    /**
     * Intent에 Flag를 추가함. Intent가 null이면 빈 Intent를 반환.
     */
    public static Intent safedk_Intent_addFlags_0e74ef143ff6b4db2d2ac3ec8bd8b4df(Intent intent, int flags) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->addFlags(I)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");

        }
        // Intent.addFlags returns the same intent, and onCreate ignores this return value, so the
        // null branch's placeholder never reaches the launch.
        return intent.addFlags(flags);
    }

    /**
     * Intent의 Bundle을 얻음. Intent가 null이면 빈 Bundle을 반환.
     */
    public static Bundle safedk_Intent_getExtras_71b94737049c49fdd48f793f08b4a57f(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getExtras()Landroid/os/Bundle;");
        if (intent == null) {
            return (Bundle) DexBridge.generateEmptyObject("Landroid/os/Bundle;");

        }
        return intent.getExtras();
    }

    /**
     * Intent에 Bundle을 추가함. Intent가 null이면 빈 Intent를 반환.
     */
    public static Intent safedk_Intent_putExtras_42642d73f7d46c78fd467aa967dca426(Intent intent,
            Bundle extras) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->putExtras(Landroid/os/Bundle;)Landroid/content/Intent;");
        if (intent == null) {
            return (Intent) DexBridge.generateEmptyObject("Landroid/content/Intent;");

        }
        return intent.putExtras(extras);
    }

    /**
     * Intent를 Start시킴. Intent가 null이면 아무것도 하지 않음.
     */
    public static void safedk_UnityPlayerProxyActivity_startActivity_b2b7b58b72252eaff3f147516b3819e5(UnityPlayerProxyActivity context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/belrotix/color_road/UnityPlayerProxyActivity;->startActivity(Landroid/content/Intent;)V");
        // A null intent starts nothing and raises no error, so the caller sees no failure.
        if (intent == null) {
            return;

        }
        context.startActivity(intent);
    }
}
