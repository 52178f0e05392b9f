// Stand-in for the Honor Push SDK (not served by any registry here): the base service that Honor
// push delivers tokens and data messages to. It only declares the callbacks the app overrides.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(HonorPushDataMsg message) {}

    public void onNewToken(String token) {}
}
