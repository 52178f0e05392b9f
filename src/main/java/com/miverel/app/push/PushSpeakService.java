/*
 * Speaks one alarm text aloud from a foreground service. Setup in onCreate posts the notification,
 * takes a timed wake lock and begins asynchronous TTS setup. The latest start command stores the
 * text, and speakNow runs from whichever of onStartCommand or onInit finds the engine ready.
 * Finishing, failing or having nothing to say calls stopSelf. onDestroy then shuts down TTS,
 * releases the lock and gives up audio focus.
 */
package com.miverel.app.push;

import logging.ErrorLogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/**
 * 前台服务播报推送告警。
 *
 * Flow: onCreate starts foreground, takes a wake lock and begins async TTS init. Speech starts
 * from onStartCommand or onInit, whichever finds TTS ready. The service stops itself when
 * speech ends or fails.
 */
public class PushSpeakService extends Service implements TextToSpeech.OnInitListener {

    private static final String TAG = "PushSpeakService";
    private static final String CHANNEL_ID = "alarm_push_tts";
    /**
     * Id of the foreground notification posted in onCreate.
     */
    private static final int NOTIFY_ID = 71002;
    /**
     * A single fixed id is enough because QUEUE_FLUSH keeps at most one utterance active.
     */
    private static final String UTTERANCE_ID = "alarm_push_tts_1";

    private TextToSpeech tts;
    private PowerManager.WakeLock wakeLock;
    /**
     * Text from the latest start command; a second start before TTS is ready replaces it.
     */
    private String pendingText = "";
    /**
     * Set only in onInit. It decides whether onStartCommand can speak at once or must wait.
     */
    private boolean ttsReady = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        // Done first, because a service started with startForegroundService must call
        // startForeground within a short time limit.
        startForeground(NOTIFY_ID, buildNotification("正在播报告警"));
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sheepguard:push-tts");
                // Not reference counted, so the single release in onDestroy frees it however many
                // acquires happened.
                wakeLock.setReferenceCounted(false);
                // The 30-second timeout frees the lock on its own even if the service never stops.
                wakeLock.acquire(30_000L);
            }
        } catch (Throwable t) {
            ErrorLogger.logError(t, new StringBuilder("wakeLock: "), TAG);
        }
        // Setup finishes asynchronously; onInit receives the result later.
        tts = new TextToSpeech(getApplicationContext(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives empty text, which makes speakNow stop the service.
        pendingText = buildSpeakText(
            intent != null ? intent.getStringExtra(PushSpeakHelper.EXTRA_TITLE) : "",
            intent != null ? intent.getStringExtra(PushSpeakHelper.EXTRA_BODY) : "");
        if (ttsReady) speakNow();
        // Not sticky: if the process is killed, the alarm is not delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        // Any non-success status, or a missing engine, ends the service without speaking.
        ttsReady = status == TextToSpeech.SUCCESS && tts != null;
        if (!ttsReady) {
            Log.w(TAG, "TTS init failed status=" + status);
            stopSelf();
            return;
        }
        try {
            // Falls back from the China locale to generic Chinese when voice data is missing or
            // unsupported. The result of the fallback is not checked.
            int langResult = tts.setLanguage(Locale.CHINA);
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.CHINESE);
            }
            // Alarm usage plays speech on the alarm stream, the same stream speakNow requests
            // focus for.
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            tts.setAudioAttributes(attrs);
            // Both completion and error call stopSelf, which leads to onDestroy's cleanup.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}
                @Override
                public void onDone(String utteranceId) {
                    stopSelf();
                }
                @Override
                public void onError(String utteranceId) {
                    stopSelf();
                }
            });
        } catch (Throwable t) {
            ErrorLogger.logError(t, new StringBuilder("tts config: "), TAG);
        }
        // Reached even if configuration threw, so the text is still spoken with default settings.
        speakNow();
    }

    @Override
    public void onDestroy() {
        // The cleanups are guarded separately, so a TTS failure cannot leave the wake lock
        // held or the audio focus taken.
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {}
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // speakNow asked with no listener, so null releases that same request.
            if (am != null) am.abandonAudioFocus(null);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private void speakNow() {
        // No engine or no text ends the service at once, for example when both title and body were
        // empty.
        if (tts == null || pendingText == null || pendingText.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // Transient focus asks other audio to pause only for this speech; the return value
                // is ignored.
                am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // QUEUE_FLUSH drops anything still queued, so a newer alarm cuts off an older one.
            tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        } catch (Throwable t) {
            Log.w(TAG, "speak: " + t.getMessage());
            stopSelf();
        }
    }

    private static String buildSpeakText(String title, String body) {
        String t = title == null ? "" : title.trim();
        String b = body == null ? "" : body.trim();
        // When both parts are present they are joined with "。": title "A" and body "B" give "A。B".
        // If one part is empty, the other is used alone.
        String out = t.isEmpty() ? b : (b.isEmpty() ? t : (t + "。" + b));
        // Capped at 180 characters; a 200-character text keeps its first 180.
        if (out.length() > 180) out = out.substring(0, 180);
        return out;
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An existing channel gets its vibration settings applied again and is resubmitted rather
        // than rebuilt.
        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        if (existing != null) {
            existing.enableVibration(true);
            existing.setVibrationPattern(PushVibrateHelper.PATTERN_TWO_SHOTS);
            nm.createNotificationChannel(existing);
            return;
        }
        // High importance lets the foreground notification alert the user.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "告警语音播报",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("电脑告警语音播报");
        channel.enableVibration(true);
        channel.setVibrationPattern(PushVibrateHelper.PATTERN_TWO_SHOTS);
        nm.createNotificationChannel(channel);
    }

    private Notification buildNotification(String text) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID);
        b.setContentTitle("电脑告警");
        b.setContentText(text);
        b.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off);
        // Ongoing, so the user cannot dismiss it while speech is playing.
        b.setOngoing(true);
        // 高优先级
        b.setPriority(NotificationCompat.PRIORITY_HIGH);
        return b.build();
    }
}
