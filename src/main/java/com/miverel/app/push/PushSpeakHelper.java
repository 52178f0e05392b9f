/*
 * Entry point used by every vendor message service. It vibrates first, then trims the title and
 * body and starts PushSpeakService in the foreground with them as intent extras.
 */
package com.miverel.app.push;

import logging.ErrorLogger;

import android.content.Context;
import android.content.Intent;

/** 厂商透传：先本地震动 2 次，再前台服务 TTS 播报。 */
public final class PushSpeakHelper {

    private static final String TAG = "PushSpeakHelper";

    /**
     * Extra keys read back by PushSpeakService.onStartCommand.
     */
    public static final String EXTRA_TITLE = "speak_title";
    public static final String EXTRA_BODY = "speak_body";

    private PushSpeakHelper() {}

    public static void speakAlarm(Context context, String title, String body) {
        if (context == null) return;
        // Vibration happens before the emptiness check, so it fires even when nothing will be
        // spoken.
        PushVibrateHelper.vibrateTwice(context);
        String t = title == null ? "" : title.trim();
        String b = body == null ? "" : body.trim();
        // For example, a title of "  " and a null body both trim to empty, so no service is
        // started.
        if (t.isEmpty() && b.isEmpty()) return;
        try {
            Intent intent = new Intent(context.getApplicationContext(), PushSpeakService.class);
            intent.putExtra(EXTRA_TITLE, t);
            intent.putExtra(EXTRA_BODY, b);
            // Started in the foreground, so PushSpeakService must call startForeground soon, which
            // it does in onCreate.
            context.getApplicationContext().startForegroundService(intent);
        } catch (Throwable t2) {
            ErrorLogger.logError(t2, new StringBuilder("speakAlarm start service: "), TAG);
        }
    }
}
