// Stand-in for the OPPO (HeyTap) Push SDK's manager; no OPPO push service is reachable here.
// register() gives this app installation a registration id (made on the first registration and
// kept for the process) and reports it to the callback as a successful registration;
// getRegisterID() returns it, or null before any registration.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public final class HeytapPushManager {

    private static volatile String registerId;

    private HeytapPushManager() {}

    public static void register(Context context, String appId, ICallBackResultService callback) {
        if (registerId == null) {
            registerId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onRegister(0, registerId, context.getPackageName(), null);
    }

    public static String getRegisterID() {
        return registerId;
    }
}
