// Stand-in for the Huawei Push SDK (not served by any registry here): the base service that HMS
// delivers tokens and data messages to. It only declares the callbacks the app overrides.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}
}
