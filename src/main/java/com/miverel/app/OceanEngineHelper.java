/*
 * Wraps the ad conversion SDK entirely through reflection, so the app compiles and runs whether or
 * not the SDK classes are present; every reflective failure is caught and becomes a false return
 * plus a log line. A consent flag persisted in SharedPreferences gates the early init paths. The
 * static initialized flag is set only after an SDK init call returns, and once set, later init
 * calls resend the launch event instead of initializing again. Init work is sent to the main
 * thread through runOnMainThreadBlocking, which runs the task inline on the main thread and
 * otherwise posts it and waits up to five seconds. Purchase and register reports normalize their
 * inputs and are attempted even before init.
 */
package com.miverel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 巨量引擎转化 SDK（BDConvert）的反射封装：初始化、启动事件、购买/注册事件上报，以及原生侧隐私同意标记。
 * 内部日志 Tag 为 OceanEngineHelper，SDK 自身日志 Tag 为 Convert:BDConvert。
 */
public final class OceanEngineHelper {

    private static final String TAG = "OceanEngineHelper";
    private static final String SDK_LOG_TAG = "Convert:BDConvert";
    /**
     * Set to true only after an SDK init overload returns without throwing, and never reset to
     * false. It is volatile so a value written on the main thread is seen by callers waiting on
     * other threads.
     */
    private static volatile boolean initialized = false;
    /**
     * Preference file and key that hold the native consent flag. The flag is read with default
     * false, so a fresh install counts as not agreed.
     */
    private static final String PREFS_NAME = "ocean_engine_prefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    private OceanEngineHelper() {
    }

    /**
     * Checked first by every public init and report method. When it returns false, those methods
     * return false without touching the SDK.
     */
    public static boolean isEnabled() {
        return false;
    }

    public static String getAppId() {
        return "YOUR_OCEAN_ENGINE_APP_ID";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** 原生侧是否已持久化「同意隐私」 */
    public static boolean isPrivacyAgreed(Context context) {
        // A null context and any storage failure both read as not agreed, so callers skip init.
        if (context == null) {
            return false;
        }
        try {
            return context
                .getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PRIVACY_AGREED, false);
        } catch (Throwable t) {
            Log.e(TAG, "isPrivacyAgreed 失败: " + t.getMessage(), t);
            return false;
        }
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        if (context == null) {
            Log.e(TAG, "setPrivacyAgreed：context 为空");
            return;
        }
        try {
            // apply() writes to disk asynchronously, but the in-memory preferences hold the new
            // value at once, so an isPrivacyAgreed call right after this one sees it.
            context
                .getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PRIVACY_AGREED, agreed)
                .apply();
            Log.i(TAG, "已写入原生隐私同意标记 agreed=" + agreed);
        } catch (Throwable t) {
            Log.e(TAG, "setPrivacyAgreed 失败: " + t.getMessage(), t);
        }
    }

    /** UI 线程内调用；外部勿直接调用 */
    private static boolean initOnMainThread(Activity activity) {
        // Returning early keeps a second posted call, such as one queued before the first
        // finished, from running SDK init again.
        if (initialized) {
            return true;
        }
        try {
            Application app = activity.getApplication();
            Context appCtx = app.getApplicationContext();

            // A ClassNotFoundException here or at the config class lookup is the only failure that
            // reaches the dedicated catch below; every other failure lands in the generic
            // Throwable catch.
            Class<?> bdConvertClass = Class.forName("com.bytedance.ads.convert.BDConvert");
            Object instance = bdConvertClass.getField("INSTANCE").get(null);
            if (instance == null) {
                Log.e(TAG, "init 失败：BDConvert.INSTANCE 为 null");
                return false;
            }
            Class<?> configClass = Class.forName("com.bytedance.ads.convert.config.BDConvertConfig");
            Object config = configClass.getDeclaredConstructor().newInstance();
            // Each setter failure is only logged inside invokeBooleanSetter, so a config class
            // that lacks one of these setters still reaches init with the remaining options
            // applied.
            invokeBooleanSetter(configClass, config, "setEnableLog", true);
            invokeBooleanSetter(configClass, config, "setAutoSendLaunchEvent", true);
            invokeBooleanSetter(configClass, config, "setPlaySessionEnable", true);
            invokeBooleanSetter(configClass, config, "setEnableOAID", true);
            invokeBooleanSetter(configClass, config, "setEnableIPFetch", true);

            Log.i(
                TAG,
                "准备 init：appId=" +
                    getAppId() +
                    " package=" +
                    appCtx.getPackageName() +
                    " thread=" +
                    Thread.currentThread().getName() +
                    "（请同时过滤 logcat Tag=" +
                    SDK_LOG_TAG +
                    "）"
            );

            // 依次尝试 SDK 的不同 init 重载
            try {
                // The first overload passes the Activity both as the Context and as the trailing
                // Activity argument. Any failure, including a missing method or an exception
                // thrown inside the SDK, falls through to the next overload.
                Method initActivityWithConfig = bdConvertClass.getMethod(
                    "init",
                    Context.class,
                    configClass,
                    Activity.class
                );
                initActivityWithConfig.invoke(instance, activity, config, activity);
                Log.i(TAG, "BDConvert.init(Activity,Config,Activity) 完成");
            } catch (Throwable initActivityErr) {
                Log.w(TAG, "init(Context,Config,Activity) 失败，尝试 Application 重载: " + initActivityErr.getMessage());
                try {
                    Method initAppWithConfig = bdConvertClass.getMethod(
                        "init",
                        Application.class,
                        configClass
                    );
                    initAppWithConfig.invoke(instance, app, config);
                    Log.i(TAG, "BDConvert.init(Application,Config) 完成");
                } catch (Throwable appErr) {
                    // This last attempt drops the config object, so the options set above do not
                    // apply. If this lookup or call throws, the outer catch returns false and
                    // initialized stays false.
                    Method initLegacy = bdConvertClass.getMethod("init", Context.class, Activity.class);
                    initLegacy.invoke(instance, activity, activity);
                    Log.i(TAG, "BDConvert.init(Context,Activity) 完成");
                }
            }

            // Failures here are only logged inside sendLaunchEventReflect, so they do not stop
            // initialized from being set.
            sendLaunchEventReflect(appCtx);
            initialized = true;
            Log.i(
                TAG,
                "巨量转化 SDK 初始化成功。启动事件已请求上报；心跳周期约 60 秒，请保持 App 前台至少 60~90 秒后再刷新归因检测"
            );
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(
                TAG,
                "init 失败：未找到 AppConvert，请确认 OCEAN_ENGINE_ENABLED=true 且已重新编译 APK",
                e
            );
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "init 异常: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * 尽早初始化：仅在原生侧已记录隐私同意时执行 init。
     */
    public static boolean tryInitIfPrivacyAgreed(Activity activity) {
        // Unlike init, this path requires the stored consent flag. init itself does not read the
        // flag, so consent must be recorded before init is called directly.
        if (!isEnabled()) {
            return false;
        }
        if (activity == null) {
            return false;
        }
        if (!isPrivacyAgreed(activity)) {
            Log.i(TAG, "原生侧尚未记录隐私同意，跳过尽早 init（等待前端同意后调用）");
            return false;
        }
        return init(activity);
    }

    /**
     * 初始化 SDK（主线程执行）。已初始化时仅补发一次 sendLaunchEvent。
     */
    public static boolean init(Activity activity) {
        if (!isEnabled()) {
            Log.i(TAG, "巨量开关关闭，跳过 init。appId=" + getAppId());
            return false;
        }
        if (activity == null) {
            Log.e(TAG, "init 失败：activity 为 null");
            return false;
        }
        // Every call made after a successful init sends another launch event, so repeated init
        // calls produce repeated launch reports.
        if (initialized) {
            Log.d(TAG, "已初始化，补发一次 sendLaunchEvent 并返回");
            runOnMainThreadBlocking(activity, () -> sendLaunchEventReflect(activity.getApplicationContext()));
            return true;
        }
        // The result leaves the main-thread task through an AtomicBoolean. If the wait times out,
        // ok is read before the task runs, and init returns false even if the SDK later
        // initializes and sets initialized.
        AtomicBoolean ok = new AtomicBoolean(false);
        runOnMainThreadBlocking(activity, () -> ok.set(initOnMainThread(activity)));
        return ok.get();
    }

    public static boolean initWithApplication(Application application) {
        if (!isEnabled()) {
            return false;
        }
        if (application == null) {
            return false;
        }
        // This Application-level path checks consent itself and has no Activity, so it passes null
        // as the activity argument; runOnMainThreadBlocking only needs the main looper.
        if (!isPrivacyAgreed(application)) {
            Log.i(TAG, "initWithApplication：未同意隐私，跳过");
            return false;
        }
        if (initialized) {
            runOnMainThreadBlocking(
                null,
                () -> {
                    sendLaunchEventFromApplication(application);
                }
            );
            return true;
        }
        AtomicBoolean ok = new AtomicBoolean(false);
        runOnMainThreadBlocking(
            null,
            () -> {
                ok.set(initWithApplicationOnMain(application));
            }
        );
        return ok.get();
    }

    private static boolean initWithApplicationOnMain(Application application) {
        if (initialized) {
            return true;
        }
        try {
            Class<?> bdConvertClass = Class.forName("com.bytedance.ads.convert.BDConvert");
            Object instance = bdConvertClass.getField("INSTANCE").get(null);
            Class<?> configClass = Class.forName("com.bytedance.ads.convert.config.BDConvertConfig");
            Object config = configClass.getDeclaredConstructor().newInstance();
            invokeBooleanSetter(configClass, config, "setEnableLog", true);
            invokeBooleanSetter(configClass, config, "setAutoSendLaunchEvent", true);
            invokeBooleanSetter(configClass, config, "setPlaySessionEnable", true);
            invokeBooleanSetter(configClass, config, "setEnableOAID", true);
            invokeBooleanSetter(configClass, config, "setEnableIPFetch", true);
            // Only the Application overload is tried here, with no fallback. An SDK without
            // init(Application, Config) makes this path return false, while the Activity path may
            // still succeed through its other overloads.
            Method init = bdConvertClass.getMethod("init", Application.class, configClass);
            init.invoke(instance, application, config);
            sendLaunchEventReflect(application);
            initialized = true;
            Log.i(
                TAG,
                "Application 级巨量 init 成功（冷启动尽早上报） appId=" + getAppId()
            );
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "initWithApplication 失败: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Looks up a public one-argument boolean method by name and invokes it. Any failure is logged
     * as a warning and swallowed so that init continues.
     */
    private static void invokeBooleanSetter(
        Class<?> configClass,
        Object config,
        String methodName,
        boolean value
    ) {
        try {
            Method m = configClass.getMethod(methodName, boolean.class);
            m.invoke(config, value);
            Log.d(TAG, methodName + "(" + value + ") OK");
        } catch (Throwable t) {
            Log.w(TAG, methodName + " 调用失败: " + t.getMessage());
        }
    }

    private static void sendLaunchEventFromApplication(Application application) {
        sendLaunchEventReflect(application);
    }

    /**
     * Resolves the SDK singleton again on each call, and always passes the application context
     * whatever context was given.
     */
    private static void sendLaunchEventReflect(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            Class<?> bdConvertClass = Class.forName("com.bytedance.ads.convert.BDConvert");
            Object instance = bdConvertClass.getField("INSTANCE").get(null);
            Method sendLaunchEvent = bdConvertClass.getMethod("sendLaunchEvent", Context.class);
            sendLaunchEvent.invoke(instance, ctx.getApplicationContext());
            Log.i(TAG, "已调用 sendLaunchEvent（App启动事件）");
        } catch (Throwable t) {
            Log.e(TAG, "sendLaunchEvent 失败: " + t.getMessage(), t);
        }
    }

    /**
     * 上报购买（ConvertReportHelper.onEventPurchase）。空参数使用默认值，数量至少为 1，金额不小于 0。
     */
    public static boolean reportPurchase(
        String productType,
        String productName,
        String productId,
        int productCount,
        String payChannel,
        String currency,
        boolean success,
        int amount
    ) {
        if (!isEnabled()) {
            Log.i(TAG, "巨量开关关闭，跳过 reportPurchase");
            return false;
        }
        // Normalization example: a productType of "  " becomes "vip", a productCount of 0 or -3
        // becomes 1, an amount of -50 becomes 0, and a productName of " Gold " is trimmed to
        // "Gold".
        String normalizedProductType = safeText(productType, "vip");
        String normalizedProductName = safeText(productName, "VIP会员");
        String normalizedProductId = safeText(productId, "vip");
        int normalizedProductCount = productCount >= 1 ? productCount : 1;
        String normalizedPayChannel = safeText(payChannel, "other");
        String normalizedCurrency = safeText(currency, "¥");
        int normalizedAmount = Math.max(0, amount);

        // A missing init only produces a warning. The report call is still made, and its outcome
        // decides the return value.
        if (!initialized) {
            Log.w(TAG, "reportPurchase：SDK 尚未 init，仍尝试上报");
        }
        try {
            Class<?> reportHelper = Class.forName(
                "com.bytedance.ads.convert.event.ConvertReportHelper"
            );
            Method method = reportHelper.getMethod(
                "onEventPurchase",
                String.class,
                String.class,
                String.class,
                int.class,
                String.class,
                String.class,
                boolean.class,
                int.class
            );
            // onEventPurchase is static, so the receiver is null. The method returns true whenever
            // invoke completes without throwing.
            method.invoke(
                null,
                normalizedProductType,
                normalizedProductName,
                normalizedProductId,
                normalizedProductCount,
                normalizedPayChannel,
                normalizedCurrency,
                success,
                normalizedAmount
            );
            Log.i(
                TAG,
                "已上报付费事件 onEventPurchase type=" +
                    normalizedProductType +
                    " name=" +
                    normalizedProductName +
                    " id=" +
                    normalizedProductId +
                    " count=" +
                    normalizedProductCount +
                    " channel=" +
                    normalizedPayChannel +
                    " currency=" +
                    normalizedCurrency +
                    " success=" +
                    success +
                    " amount=" +
                    normalizedAmount
            );
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "reportPurchase 失败：未找到 ConvertReportHelper", e);
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "reportPurchase 异常: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * 注册成功上报（active_register）。
     */
    public static boolean reportRegister(String registerType, boolean success) {
        if (!isEnabled()) {
            Log.i(TAG, "巨量开关关闭，跳过 reportRegister");
            return false;
        }
        // Follows the same rule as safeText with the fallback "username": null, "" and "   " all
        // become "username", and " phone " becomes "phone".
        String normalizedType = registerType == null ? "" : registerType.trim();
        if (normalizedType.isEmpty()) {
            normalizedType = "username";
        }
        if (!initialized) {
            Log.w(TAG, "reportRegister：SDK 尚未 init，仍尝试上报 type=" + normalizedType);
        }
        try {
            Class<?> reportHelper = Class.forName(
                "com.bytedance.ads.convert.event.ConvertReportHelper"
            );
            Method method = reportHelper.getMethod(
                "onEventRegister",
                String.class,
                boolean.class
            );
            method.invoke(null, normalizedType, success);
            Log.i(TAG, "已上报 active_register type=" + normalizedType + " success=" + success);
            return true;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "reportRegister 失败：未找到 ConvertReportHelper", e);
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "reportRegister 异常: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace. For
     * example, safeText(" vip ", "x") gives "vip", and a tab-only string gives "x".
     */
    private static String safeText(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /** 在主线程执行任务；非主线程调用时最多等待 5 秒 */
    private static void runOnMainThreadBlocking(Activity activity, Runnable task) {
        // On the main thread the task runs inline. Posting it to the main looper and then blocking
        // that same thread would stall until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean(false);
        // The latch is counted down in runAndSignal's finally block, so the waiter wakes even when
        // the task throws. In that case done stays false and the second error log fires.
        new Handler(Looper.getMainLooper()).post(() -> runAndSignal(task, done, latch));
        try {
            // On timeout the task is not cancelled. It still runs later on the main thread, after
            // the caller has already read its result.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                Log.e(TAG, "主线程任务等待超时");
            } else if (!done.get()) {
                Log.e(TAG, "主线程任务未成功执行");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status so the calling thread can still observe the
            // interruption.
            Thread.currentThread().interrupt();
            Log.e(TAG, "主线程等待被中断", e);
        }
    }

    /**
     * ok is set only when the task returns normally. An exception from the task still propagates
     * on the main thread after the latch is released.
     */
    private static void runAndSignal(Runnable task, AtomicBoolean ok, CountDownLatch latch) {
        try {
            task.run();
            ok.set(true);
        } finally {
            latch.countDown();
        }
    }
}
