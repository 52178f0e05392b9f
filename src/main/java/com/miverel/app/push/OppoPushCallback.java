/*
 * Receives OPPO push registration and status results. Only a successful registration does
 * anything: it saves the regId as the "oppo" vendor token and forwards it to JavaScript. Every
 * other callback only logs its codes. Instances are shared through OppoPushCallbackHolder.
 */
package com.miverel.app.push;

import android.content.Context;
import android.util.Log;

import com.miverel.app.VendorPushPlugin;
import com.heytap.msp.push.callback.ICallBackResultService;

/** OPPO 注册/状态回调。 */
public class OppoPushCallback implements ICallBackResultService {

    private static final String TAG = "OppoPushCallback";

    private final Context appContext;

    public OppoPushCallback(Context context) {
        // Keeps the application context rather than the given one, so a long-lived callback holds
        // no shorter-lived context. A null context leaves this null, which disables token saving.
        this.appContext = context != null ? context.getApplicationContext() : null;
    }

    @Override
    public void onRegister(int code, String regId, String appPackage, String errMsg) {
        Log.i(TAG, "onRegister code=" + code + " pkg=" + appPackage + " regIdLen=" + (regId != null ? regId.length() : 0));
        // Any non-zero code returns early, so only code 0 can lead to a saved token.
        if (code != 0) {
            return;
        }
        // Also needs a non-empty regId and a context. A callback built with a null context never
        // saves.
        if (regId == null || regId.isEmpty() || appContext == null) return;
        VendorPushPlugin.saveVendorToken(appContext, "oppo", regId);
        VendorPushBootstrap.notifyTokenToJs("oppo", regId);
    }

    @Override
    public void onUnRegister(int code, String appPackage, String errMsg) {
        Log.i(TAG, "onUnRegister code=" + code + " pkg=" + appPackage);
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        Log.i(TAG, "onGetPushStatus code=" + code + " status=" + status);
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Log.i(TAG, "onGetNotificationStatus code=" + code + " status=" + status);
    }

    @Override
    public void onSetPushTime(int code, String errMsg) {
        Log.i(TAG, "onSetPushTime code=" + code);
    }

    @Override
    public void onError(int code, String msg, String appPackage, String errMsg) {
        // Logged at warning level; errMsg is not included in the log line.
        Log.w(TAG, "onError code=" + code + " msg=" + msg + " pkg=" + appPackage);
    }
}
