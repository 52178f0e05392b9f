/*
 * Does the same for the Huawei HMS SDK. Data messages become a string body that PushSpeakHelper
 * vibrates for and speaks under the alarm title. New tokens are saved under the "huawei" key, then
 * pushed to the JavaScript side.
 */
package com.miverel.app.push;

import logging.ErrorLogger;

import android.util.Log;

import com.miverel.app.VendorPushPlugin;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * 华为透传（HmsMessageService）。
 *
 * Receives Huawei data messages, vibrates the device and speaks them as a computer alarm.
 */
public class HuaweiPushMessageService extends HmsMessageService {

    private static final String TAG = "HuaweiPushMsgSvc";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // A null message yields an empty body, so speech falls back to the title alone.
            String data = message != null ? String.valueOf(message.getData()) : "";
            Log.i(TAG, "onMessageReceived dataLen=" + data.length());
            PushSpeakHelper.speakAlarm(getApplicationContext(), "电脑告警", data);
        } catch (Throwable t) {
            // Failures are logged and swallowed so the HMS callback does not see them.
            ErrorLogger.logError(t, new StringBuilder("onMessageReceived: "), TAG);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "onNewToken len=" + (token != null ? token.length() : 0));
        // Blank tokens are dropped. Valid ones are first saved, then announced, both under the
        // same vendor key.
        if (token == null || token.isEmpty()) return;
        VendorPushPlugin.saveVendorToken(getApplicationContext(), "huawei", token);
        VendorPushBootstrap.notifyTokenToJs("huawei", token);
    }
}
