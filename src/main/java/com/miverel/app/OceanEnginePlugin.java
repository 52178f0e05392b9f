/*
 * Exposes the conversion helper to the web layer as the Capacitor plugin OceanEngine. Each plugin
 * method reads arguments from the call, delegates to the static helper methods, and resolves a
 * result object that echoes state such as enabled and initialized. On load it attempts an early
 * init on the UI thread if consent was stored earlier. Both initSdk and notifyPrivacyAgreed with
 * agreed true store consent before initializing. Init runs on the UI thread and is retried once
 * after 200 ms when no Activity is attached yet.
 */
package com.miverel.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 巨量引擎转化 SDK 与 Capacitor 的桥接插件。详见 {@link OceanEngineHelper}。
 */
@CapacitorPlugin(name = "OceanEngine")
public class OceanEnginePlugin extends Plugin {

    private static final String TAG = "OceanEnginePlugin";

    @Override
    public void load() {
        super.load();
        Log.i(
            TAG,
            "OceanEnginePlugin 已加载，enabled=" +
                OceanEngineHelper.isEnabled() +
                " appId=" +
                OceanEngineHelper.getAppId()
        );
        // 原生侧已记录隐私同意时，加载阶段即尝试 init
        Activity activity = getActivity();
        if (activity != null) {
            // Running on the UI thread lets the helper's init execute inline instead of posting to
            // the main looper and waiting on it.
            activity.runOnUiThread(
                () -> {
                    Log.i(
                        TAG,
                        "load 阶段 tryInitIfPrivacyAgreed=" + OceanEngineHelper.tryInitIfPrivacyAgreed(activity)
                    );
                }
            );
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("enabled", OceanEngineHelper.isEnabled());
        ret.put("initialized", OceanEngineHelper.isInitialized());
        ret.put("appId", OceanEngineHelper.getAppId());
        // Reports the stored consent flag, which can differ from initialized, for example when
        // consent was stored but SDK init failed.
        ret.put("privacyAgreedNative", OceanEngineHelper.isPrivacyAgreed(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void initSdk(PluginCall call) {
        // 调用即视为已同意隐私，先写入原生标记再 init
        OceanEngineHelper.setPrivacyAgreed(getContext(), true);
        // Init is attempted even if the preference write failed, since setPrivacyAgreed only logs
        // its errors.
        initSdkInternal(call);
    }

    private void initSdkInternal(PluginCall call) {
        // Activity 尚未就绪时 200ms 后重试一次
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "initSdk：Activity 为空，200ms 后重试");
            // The retry is posted to the main looper, so retryInitSdk and the helper's init run on
            // the main thread. Only one retry is made, and the call is rejected if the Activity is
            // still missing.
            new Handler(Looper.getMainLooper())
                .postDelayed(
                    () -> {
                        retryInitSdk(call);
                    },
                    200L
                );
            return;
        }
        activity.runOnUiThread(
            () -> {
                initSdkActivityBody(call, activity);
            }
        );
    }

    private void retryInitSdk(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "initSdk 重试仍无 Activity");
            call.reject("Activity 为空，无法初始化巨量 SDK");
            return;
        }
        boolean result = OceanEngineHelper.init(activity);
        resolveInit(call, result);
    }

    private void initSdkActivityBody(PluginCall call, Activity activity) {
        boolean result = OceanEngineHelper.init(activity);
        resolveInit(call, result);
    }

    private void resolveInit(PluginCall call, boolean result) {
        JSObject ret = new JSObject();
        ret.put("ok", result);
        ret.put("enabled", OceanEngineHelper.isEnabled());
        ret.put("initialized", OceanEngineHelper.isInitialized());
        ret.put("appId", OceanEngineHelper.getAppId());
        // Init attempts resolve rather than reject, and this message tells the outcomes apart:
        // true gives init_ok, false with the switch on gives init_failed, and false with the
        // switch off gives disabled.
        String msg = result
            ? "init_ok"
            : OceanEngineHelper.isEnabled()
                ? "init_failed"
                : "disabled";
        ret.put("message", msg);
        Log.i(TAG, "initSdk 结果: " + ret);
        call.resolve(ret);
    }

    /**
     * 隐私协议“同意/不同意”回调。agreed=false 时写入原生 prefs=false，不触发巨量 init；
     * agreed=true 时写 prefs=true 并走 init。
     */
    @PluginMethod
    public void notifyPrivacyAgreed(PluginCall call) {
        // A missing agreed argument counts as consent. With agreed false the stored flag is
        // cleared, but an SDK already initialized in this process stays initialized.
        boolean agreed = call.getBoolean("agreed", true);
        OceanEngineHelper.setPrivacyAgreed(getContext(), agreed);
        if (!agreed) {
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("enabled", OceanEngineHelper.isEnabled());
            ret.put("message", "privacy_cleared");
            call.resolve(ret);
            return;
        }
        initSdkInternal(call);
    }

    @PluginMethod
    public void reportPurchase(PluginCall call) {
        String productType = call.getString("productType", "vip");
        String productName = call.getString("productName", "VIP会员");
        String productId = call.getString("productId", "vip");
        int productCount = call.getInt("productCount", 1);
        String payChannel = call.getString("payChannel", "other");
        String currency = call.getString("currency", "¥");
        boolean success = call.getBoolean("success", true);
        // These defaults match the helper's fallbacks except for amount, which defaults to 1 here
        // while the helper only clamps negative amounts to 0.
        int amount = call.getInt("amount", 1);

        boolean result = OceanEngineHelper.reportPurchase(
            productType,
            productName,
            productId,
            productCount,
            payChannel,
            currency,
            success,
            amount
        );
        // The response echoes the raw arguments, not the helper's normalized values. A
        // productCount of 0 is reported to the SDK as 1 but returned here as 0, and a productType
        // of "  " is reported as "vip" but echoed as "  ".
        JSObject ret = new JSObject();
        ret.put("ok", result);
        ret.put("enabled", OceanEngineHelper.isEnabled());
        ret.put("productType", productType);
        ret.put("productName", productName);
        ret.put("productId", productId);
        ret.put("productCount", productCount);
        ret.put("payChannel", payChannel);
        ret.put("currency", currency);
        ret.put("success", success);
        ret.put("amount", amount);
        Log.i(TAG, "reportPurchase 结果: " + ret);
        call.resolve(ret);
    }

    @PluginMethod
    public void reportRegister(PluginCall call) {
        // A blank registerType passes through as given and is replaced with "username" inside the
        // helper, while the response echoes the raw value.
        String registerType = call.getString("registerType", "username");
        boolean success = call.getBoolean("success", true);

        boolean result = OceanEngineHelper.reportRegister(registerType, success);
        JSObject ret = new JSObject();
        ret.put("ok", result);
        ret.put("enabled", OceanEngineHelper.isEnabled());
        ret.put("registerType", registerType);
        ret.put("success", success);
        Log.i(TAG, "reportRegister 结果: " + ret);
        call.resolve(ret);
    }
}
