package com.miverel.app.push;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.miverel.app.ResourceIds;
import com.miverel.app.VendorPushPlugin;

import java.util.Locale;

/** 厂商推送入口：识别品牌、向 JS 回传 Token、OPPO 设备在页面恢复时注册推送。 */
public final class VendorPushBootstrap {

    private static final String TAG = "VendorPushBootstrap";

    private VendorPushBootstrap() {}

    /** 按设备厂商 / 品牌返回 xiaomi、huawei、honor、oppo，其余为 unsupported */
    public static String detectBrand() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (maker.contains("xiaomi")) return "xiaomi";
        // Older Honor phones report HUAWEI as maker and HONOR as brand, so honor is checked first.
        if (maker.contains("honor")) return "honor";
        if (maker.contains("huawei")) return "huawei";
        if (maker.contains("oppo")) return "oppo";
        return "unsupported";
    }

    public static void notifyTokenToJs(String brand, String token) {
        VendorPushPlugin.emitTokenIfReady(brand, token);
    }

    /** MainActivity 每次 onResume 调用：OPPO 设备向 OPPO 推送注册，结果经 OppoPushCallback 回传 */
    public static void onActivityResume(Activity activity) {
        if (activity == null || !"oppo".equals(detectBrand())) return;
        String appId = activity.getString(ResourceIds.string.oppo_push_app_id);
        HeytapPushManager.register(activity, appId, OppoPushCallbackHolder.get(activity));
        Log.i(TAG, "OPPO push register requested");
    }
}
