/*
 * Vibrates the device twice with a fixed waveform, choosing the vibrator service that matches the
 * platform version. The same pattern is reused by PushSpeakService for its notification channel.
 */
package com.miverel.app.push;

import logging.ErrorLogger;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/** 推送告警：震动两下。 */
public final class PushVibrateHelper {

    private static final String TAG = "PushVibrateHelper";
    /** 等待 → 震动 → 间隔 → 震动 */
    public static final long[] PATTERN_TWO_SHOTS = {0, 220, 160, 220};

    private PushVibrateHelper() {}

    public static void vibrateTwice(Context context) {
        if (context == null) return;
        try {
            Vibrator vibrator = null;
            // VibratorManager exists from API 31; older versions get the Vibrator service
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager =
                    (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (manager != null) vibrator = manager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Devices without a vibrator return quietly.
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // A repeat index of -1 plays the pattern once: 220 ms on, 160 ms off, 220 ms on, about
            // 600 ms in all.
            vibrator.vibrate(VibrationEffect.createWaveform(PATTERN_TWO_SHOTS, -1));
        } catch (Throwable t) {
            // Errors are logged, not thrown, so a vibration failure never blocks the speech that
            // follows.
            ErrorLogger.logError(t, new StringBuilder("vibrateTwice: "), TAG);
        }
    }
}
