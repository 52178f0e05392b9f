/*
 * Reads the device's vendor push token for Xiaomi, Huawei, OPPO or Honor and hands it to the web
 * layer over a Capacitor bridge, and holds launch parameters from alarm notifications. The brand
 * comes from VendorPushBootstrap; each try*Token method calls the vendor SDK through reflection
 * and falls back to a token saved in the "vendor_push" preferences by saveVendorToken. Tokens
 * reach JavaScript two ways: getPushToken resolves a call from a worker thread, while
 * notifyTokenChanged posts a "pushToken" event on the main thread from load, initialize or the
 * static emitTokenIfReady. The static fields let code outside the plugin hand over tokens and
 * intent extras at any time.
 */
package com.miverel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miverel.app.push.PushVibrateHelper;
import com.miverel.app.push.VendorPushBootstrap;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * 厂商推送 Native 插件：小米 / 华为 / OPPO / 荣耀 Token 读取与回传。
 * 通过反射调用各厂商 SDK 读取 Token。
 */
@CapacitorPlugin(name = "VendorPushPlugin")
public class VendorPushPlugin extends Plugin {

    private static final String TAG = "VendorPushPlugin";

    /** 告警推送通知渠道 */
    public static final String CHANNEL_ID_ALARM = "alarm_push";
    /** OPPO 内容类通知渠道 */
    public static final String CHANNEL_ID_OPPO_CONTENT = "push_oplus_category_content";

    /**
     * Written in load and read by emitTokenIfReady from any thread; volatile makes the latest
     * loaded instance visible without a lock.
     */
    private static volatile VendorPushPlugin sInstance;
    /**
     * Whole object replaced by setPendingLaunchExtras and cleared only by clearLaunchExtras;
     * getLaunchExtras reads it without clearing.
     */
    private static volatile JSObject sPendingLaunchExtras;

    /**
     * Both caches are written from the load thread, worker threads and emitTokenIfReady with no
     * lock, so the last writer wins.
     */
    private String cachedBrand = null;
    private String cachedToken = null;

    @Override
    public void load() {
        super.load();
        try {
            // Set first so emitTokenIfReady can reach this instance even if channel setup or brand
            // detection below throws.
            sInstance = this;
            ensureAlarmChannel(getContext());
            cachedBrand = detectBrand();
            Log.i(TAG, "VendorPushPlugin loaded, brand=" + cachedBrand);
            // Key is brand plus "_push_token", e.g. "huawei" gives "huawei_push_token", matching
            // what saveVendorToken writes for that lower-cased brand; a saved token is replayed as
            // an event as soon as the plugin loads.
            String token = trySharedPrefsToken(cachedBrand + "_push_token");
            if (token != null && !token.isEmpty()) {
                cachedToken = token;
                notifyTokenChanged(cachedBrand, token);
            }
        } catch (Throwable t) {
            Log.e(TAG, "load failed: " + t.getMessage(), t);
        }
    }

    /** 记录通知启动参数，供前端 getLaunchExtras 读取 */
    public static void setPendingLaunchExtras(String alarmId, String msgtype, String pcNo) {
        // Null arguments are left out and "kind" is always set, e.g. ("42", null, "PC1") gives
        // {alarmid:"42", pc_no:"PC1", kind:"alarm_push"}.
        JSObject o = new JSObject();
        if (alarmId != null) {
            o.put("alarmid", alarmId);
        }
        if (msgtype != null) {
            o.put("msgtype", msgtype);
        }
        if (pcNo != null) {
            o.put("pc_no", pcNo);
        }
        o.put("kind", "alarm_push");
        // Replaces any earlier extras outright rather than merging into them.
        sPendingLaunchExtras = o;
    }

    /**
     * 从启动 Intent 提取 alarmid / msgtype / pc_no，并写入 sPendingLaunchExtras。
     */
    public static void absorbIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            String alarmid = intent.getStringExtra("alarmid");
            // Both spellings are accepted; when both are present the lower-case "alarmid" wins.
            if (alarmid == null) alarmid = intent.getStringExtra("alarmId");
            String msgtype = intent.getStringExtra("msgtype");
            String pcNo = intent.getStringExtra("pc_no");
            // An intent with none of the three extras leaves earlier pending extras untouched.
            if (alarmid != null || msgtype != null || pcNo != null) {
                setPendingLaunchExtras(alarmid, msgtype, pcNo);
            }
        } catch (Throwable t) {
            Log.i(TAG, "absorbIntent: " + t.getMessage());
        }
    }

    private String detectBrand() {
        return VendorPushBootstrap.detectBrand();
    }

    /** 插件实例就绪时把 Token 推送到 WebView，否则仅记录日志 */
    public static void emitTokenIfReady(String brand, String token) {
        // Null brand or token, or an empty token, is dropped without any event.
        if (brand == null || token == null || token.isEmpty()) {
            return;
        }
        VendorPushPlugin plugin = sInstance;
        // Nothing is queued here; before a plugin instance exists, the token reaches JavaScript
        // only if it was persisted with saveVendorToken, which load replays.
        if (plugin == null) {
            Log.i(TAG, "emitTokenIfReady: plugin not ready, token saved only brand=" + brand);
            return;
        }
        try {
            // Overwrites the instance caches from the caller's thread before posting the event.
            plugin.cachedBrand = brand;
            plugin.cachedToken = token;
            plugin.notifyTokenChanged(brand, token);
        } catch (Throwable t) {
            Log.i(TAG, "emitTokenIfReady: " + t.getMessage());
        }
    }

    /** 创建告警与内容通知渠道 */
    private static void ensureAlarmChannel(Context context) {
        if (context == null) {
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            // Both channels get IMPORTANCE_HIGH, the same description and the same vibration
            // pattern.
            ensureOneChannel(nm, CHANNEL_ID_ALARM, "电脑告警");
            ensureOneChannel(nm, CHANNEL_ID_OPPO_CONTENT, "内容与营销");
        } catch (Throwable t) {
            Log.i(TAG, "ensureAlarmChannel: " + t.getMessage());
        }
    }

    private static void ensureOneChannel(NotificationManager nm, String channelId, String channelName) {
        // An existing channel is reused and only a missing one is built; vibration is applied and
        // createNotificationChannel called in both cases, though Android keeps most settings of a
        // channel that already exists, so the pattern mainly takes effect at first creation.
        NotificationChannel ch = nm.getNotificationChannel(channelId);
        if (ch == null) {
            ch = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("孩子电脑行为告警推送");
        }
        applyTwoShotVibration(ch);
        nm.createNotificationChannel(ch);
    }

    private static void applyTwoShotVibration(NotificationChannel ch) {
        if (ch == null) {
            return;
        }
        ch.enableVibration(true);
        ch.setVibrationPattern(PushVibrateHelper.PATTERN_TWO_SHOTS);
    }

    /**
     * 后台线程取 Token，取不到时回退读 SharedPreferences。
     */
    @PluginMethod
    public void getPushToken(PluginCall call) {
        // A new thread per call keeps the reflective SDK calls and up to 8 s of polling off the
        // bridge thread; the call is resolved from that worker.
        new Thread(() -> fetchPushToken(call)).start();
    }

    private void fetchPushToken(PluginCall call) {
        try {
            String brand = detectBrand();
            String token = fetchTokenForBrand(brand);
            // OPPO / 小米：首次可能为空，短轮询(最多 8s)
            if ((token == null || token.isEmpty()) && ("oppo".equals(brand) || "xiaomi".equals(brand))) {
                for (int i = 0; i < 16; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops polling; the call still resolves
                        // with whatever token is held, possibly empty.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    token = fetchTokenForBrand(brand);
                    if (token != null && !token.isEmpty()) {
                        Log.i(TAG, "getPushToken oppo ready after retry=" + (i + 1));
                        break;
                    }
                }
            }

            cachedBrand = brand;
            // Null becomes "", so JavaScript always gets a string; an empty token resolves
            // normally instead of rejecting.
            cachedToken = token == null ? "" : token;
            Log.i(TAG, "getPushToken brand=" + brand + " tokenLen=" + cachedToken.length());

            JSObject ret = new JSObject();
            ret.put("brand", brand);
            ret.put("push_token", cachedToken);
            ret.put("device_model", safe(Build.MODEL));
            ret.put("os_version", "Android " + Build.VERSION.RELEASE);
            // Only the literal "unsupported" marks the device unsupported; any other brand not
            // handled below still reports true but gets an empty token.
            ret.put("supported", !"unsupported".equals(brand));
            call.resolve(ret);
        } catch (Throwable t) {
            Log.e(TAG, "getPushToken failed", t);
            call.reject("getPushToken failed: " + t.getMessage());
        }
    }

    private String fetchTokenForBrand(String brand) {
        if ("xiaomi".equals(brand)) {
            return tryXiaomiToken();
        }
        if ("huawei".equals(brand)) {
            return tryHuaweiToken();
        }
        if ("oppo".equals(brand)) {
            return tryOppoToken();
        }
        if ("honor".equals(brand)) {
            return tryHonorToken();
        }
        // Brands other than the four handled ones get an empty token without touching any SDK or
        // preferences.
        return "";
    }

    /** 后台静默刷新：拿到 Token 后通过事件推送 */
    private void initializeFetchToken(String brand) {
        try {
            // Single attempt with no polling; an empty result sends no event and is not retried.
            String token = fetchTokenForBrand(brand);
            if (token != null && !token.isEmpty()) {
                cachedToken = token;
                notifyTokenChanged(brand, token);
            }
        } catch (Throwable t) {
            Log.i(TAG, "initialize fetch token: " + t.getMessage());
        }
    }

    private void notifyTokenChanged(String brand, String token) {
        // Posts to the main looper, so listeners run later and asynchronously, never on the
        // calling thread.
        new Handler(Looper.getMainLooper()).post(() -> dispatchTokenToListeners(brand, token));
    }

    // 主线程回调：向 WebView 发送 pushToken 事件
    private void dispatchTokenToListeners(String brand, String token) {
        try {
            JSObject payload = new JSObject();
            payload.put("brand", brand);
            payload.put("push_token", token);
            payload.put("device_model", safe(Build.MODEL));
            payload.put("os_version", "Android " + Build.VERSION.RELEASE);
            // Payload matches getPushToken's result except that it carries no "supported" field.
            notifyListeners("pushToken", payload);
        } catch (Throwable t) {
            Log.i(TAG, "notifyTokenChanged: " + t.getMessage());
        }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        try {
            ensureAlarmChannel(getContext());
            String brand = detectBrand();
            cachedBrand = brand;
            // Resolves at once with the brand; the token arrives later only as a "pushToken"
            // event, and only if non-empty.
            new Thread(() -> initializeFetchToken(brand)).start();
            JSObject ret = new JSObject();
            ret.put("brand", brand);
            ret.put("supported", !"unsupported".equals(brand));
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("initialize failed: " + t.getMessage());
        }
    }

    @PluginMethod
    public void clearLaunchExtras(PluginCall call) {
        // Only this call clears the pending extras; reading them does not.
        sPendingLaunchExtras = null;
        call.resolve();
    }

    @PluginMethod
    public void getBrand(PluginCall call) {
        try {
            String brand = detectBrand();
            JSObject ret = new JSObject();
            ret.put("brand", brand);
            ret.put("manufacturer", safe(Build.MANUFACTURER));
            ret.put("model", safe(Build.MODEL));
            ret.put("supported", !"unsupported".equals(brand));
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("getBrand failed: " + t.getMessage());
        }
    }

    /** 返回待处理的启动参数，无则返回空对象 */
    @PluginMethod
    public void getLaunchExtras(PluginCall call) {
        JSObject p = sPendingLaunchExtras;
        // Returns an empty object rather than null when nothing is pending, and repeated calls
        // return the same extras.
        call.resolve(p != null ? p : new JSObject());
    }

    public static void saveVendorToken(Context ctx, String brand, String token) {
        try {
            // An empty token is ignored, so a saved token is never overwritten with a blank one.
            if (ctx == null || brand == null || token == null || token.isEmpty()) {
                return;
            }
            // Locale.ROOT lowercasing keeps keys stable across device locales, e.g. "Xiaomi" is
            // stored under "xiaomi_push_token".
            ctx.getSharedPreferences("vendor_push", Context.MODE_PRIVATE)
                .edit()
                .putString(brand.toLowerCase(Locale.ROOT) + "_push_token", token)
                .apply();
            Log.i(TAG, "saved vendor token brand=" + brand + " len=" + token.length());
        } catch (Throwable t) {
            Log.i(TAG, "saveVendorToken: " + t.getMessage());
        }
    }

    /** 从 SharedPreferences 兜底读取 Token */
    private String trySharedPrefsToken(String key) {
        try {
            Context ctx = getContext();
            if (ctx == null) {
                return "";
            }
            String value = ctx.getSharedPreferences("vendor_push", Context.MODE_PRIVATE)
                .getString(key, "");
            // A missing key or any failure yields "", so callers only check for emptiness.
            return value != null ? value : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private String tryXiaomiToken() {
        try {
            // Reflection lets the app build and run without the SDK; a missing class, failed call
            // or empty regId all fall back to the saved preference token.
            Class<?> client = Class.forName("com.xiaomi.mipush.sdk.MiPushClient");
            Context ctx = getContext();
            java.lang.reflect.Method getRegId = client.getMethod("getRegId", Context.class);
            // getRegId is called as a static method, hence the null receiver.
            Object regId = getRegId.invoke(null, ctx);
            if (regId != null && String.valueOf(regId).length() > 0) {
                return String.valueOf(regId);
            }
            return trySharedPrefsToken("xiaomi_push_token");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "小米 Push SDK 未集成，跳过 getRegId");
            return trySharedPrefsToken("xiaomi_push_token");
        } catch (Throwable t) {
            Log.i(TAG, "小米 getRegId 失败: " + t.getMessage());
            return trySharedPrefsToken("xiaomi_push_token");
        }
    }

    private String tryHuaweiToken() {
        try {
            Class<?> idClz = Class.forName("com.huawei.hms.aaid.HmsInstanceId");
            Context ctx = getContext();
            // An "appid=" prefix is stripped first, so "appid=X" becomes "X"; manifest values
            // stored as numbers arrive as their decimal text.
            String metaAppId = readMetaOrEmpty(ctx, "com.huawei.hms.client.appid");
            if (metaAppId != null && metaAppId.startsWith("appid=")) {
                metaAppId = metaAppId.substring("appid=".length());
            }
            // An empty id, or one containing "ICP" or "备", is refused and the saved token is
            // returned instead of calling the SDK.
            if (metaAppId == null || metaAppId.isEmpty()
                || metaAppId.contains("ICP") || metaAppId.contains("备")) {
                Log.w(TAG, "华为推送：未配置有效 HMS AppId（请在 Manifest 使用独立 meta push_app_id）");
                return trySharedPrefsToken("huawei_push_token");
            }
            java.lang.reflect.Method getInstance = idClz.getMethod("getInstance", Context.class);
            Object instance = getInstance.invoke(null, ctx);
            java.lang.reflect.Method getToken = idClz.getMethod("getToken", String.class, String.class);
            Object token = getToken.invoke(instance, metaAppId, "HCM");
            // Unlike the other brands, a null SDK token here returns "" rather than the saved
            // token, and an empty one is passed through as is.
            return token != null ? String.valueOf(token) : "";
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "华为 Push SDK 未集成，跳过 getToken");
            return trySharedPrefsToken("huawei_push_token");
        } catch (Throwable t) {
            Log.i(TAG, "华为 getToken 失败: " + t.getMessage());
            return trySharedPrefsToken("huawei_push_token");
        }
    }

    private String tryHonorToken() {
        try {
            Class<?> clientClz = Class.forName("com.hihonor.push.sdk.HonorPushClient");
            java.lang.reflect.Method getInstance = clientClz.getMethod("getInstance");
            Object client = getInstance.invoke(null);
            try {
                // A non-null token is returned even when empty; only null or a missing
                // getPushToken method falls back to the saved token.
                java.lang.reflect.Method getToken = clientClz.getMethod("getPushToken");
                Object token = getToken.invoke(client);
                if (token != null) {
                    return String.valueOf(token);
                }
            } catch (NoSuchMethodException ignored) {
                // 无 getPushToken 时回退读 SharedPreferences
            }
            return trySharedPrefsToken("honor_push_token");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "荣耀 Push SDK 未集成，跳过 getToken");
            return trySharedPrefsToken("honor_push_token");
        } catch (Throwable t) {
            Log.i(TAG, "荣耀 getToken 失败: " + t.getMessage());
            return trySharedPrefsToken("honor_push_token");
        }
    }

    private String tryOppoToken() {
        try {
            Class<?> managerClz = Class.forName("com.heytap.msp.push.HeytapPushManager");
            try {
                java.lang.reflect.Method m = managerClz.getMethod("getRegisterID");
                // getRegisterID is invoked as a static method; a null or empty result falls back
                // to the saved token.
                Object id = m.invoke(null);
                if (id != null && String.valueOf(id).length() > 0) {
                    return String.valueOf(id);
                }
            } catch (NoSuchMethodException ignored) {
                // 无 getRegisterID 时回退读 SharedPreferences
            }
            return trySharedPrefsToken("oppo_push_token");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "OPPO Push SDK 未集成，跳过 getToken");
            return trySharedPrefsToken("oppo_push_token");
        } catch (Throwable t) {
            Log.i(TAG, "OPPO getToken 失败: " + t.getMessage());
            return trySharedPrefsToken("oppo_push_token");
        }
    }

    private String readMetaOrEmpty(Context ctx, String key) {
        try {
            // Reads application meta-data from the manifest; a missing key, null value or any
            // exception yields "".
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(),
                PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null && meta.containsKey(key)) {
                Object v = meta.get(key);
                return v == null ? "" : String.valueOf(v);
            }
        } catch (Throwable ignore) {
            // ignore
        }
        return "";
    }

    private static String safe(String v) {
        // Null becomes "" and surrounding whitespace is trimmed, so device fields sent to
        // JavaScript are never null.
        return v == null ? "" : v.trim();
    }
}
