/*
 * Exercises VendorPushPlugin and the vendor push services under Robolectric, setting the reported
 * maker through ShadowBuild before each activity opens. Brand, tokens and launch extras are read
 * through the page bridge. Token events are caught by posting addListener and awaiting that
 * callback id once the token arrives. The alarm tests feed a message to a push service, then run
 * the PushSpeakService it started. They check the vibration pattern, the foreground notification,
 * the text that speech speaks and how audio focus is handled.
 */
package com.miverel.app;

import static com.miverel.app.Page.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.mode.DataMessage;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.huawei.hms.push.HmsMessageService;
import com.miverel.app.push.HonorPushMessageService;
import com.miverel.app.push.HuaweiPushMessageService;
import com.miverel.app.push.OppoDataMessageService;
import com.miverel.app.push.PushSpeakService;
import com.miverel.app.push.PushVibrateHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Vendor push: brand, tokens, launch extras, spoken alarms and OPPO registration. */
@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {

    @Test
    public void anOppoDeviceIsSupportedAndItsTokenIsTheOppoRegistrationId() throws Exception {
        // detectBrand matches on the manufacturer and brand joined and lowercased, so the
        // manufacturer alone is enough for oppo.
        ShadowBuild.setManufacturer("OPPO");
        Page page = Page.open(null);

        JSONObject brand = data(page.call("VendorPushPlugin", "getBrand", "{}"));
        assertEquals("oppo", brand.getString("brand"));
        assertTrue(brand.getBoolean("supported"));
        assertEquals("oppo", data(page.call("VendorPushPlugin", "initialize", "{}")).getString("brand"));

        JSONObject token = data(page.call("VendorPushPlugin", "getPushToken", "{}"));
        // The token answered for OPPO is whatever HeytapPushManager reports as its registration
        // id, and it must not be empty.
        assertEquals(HeytapPushManager.getRegisterID(), token.getString("push_token"));
        assertFalse(token.getString("push_token").isEmpty());
    }

    @Test
    public void anotherMakersDeviceIsUnsupportedAndHasNoToken() throws Exception {
        // Both strings are set, so neither contains a supported name and detectBrand falls through
        // to unsupported.
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setBrand("samsung");
        Page page = Page.open(null);

        assertEquals("unsupported", data(page.call("VendorPushPlugin", "getBrand", "{}")).getString("brand"));
        assertFalse(data(page.call("VendorPushPlugin", "initialize", "{}")).getBoolean("supported"));
        JSONObject token = data(page.call("VendorPushPlugin", "getPushToken", "{}"));
        // An unsupported device answers an empty token string, not a missing key.
        assertEquals("", token.getString("push_token"));
        assertFalse(token.getBoolean("supported"));
    }

    @Test
    public void aHuaweiTokenReachesThePageAndIsTheStoredToken() throws Exception {
        // detectBrand checks honor before huawei, so this reads as huawei only while the default
        // brand does not contain honor.
        ShadowBuild.setManufacturer("HUAWEI");
        Page page = Page.open(null);
        // post returns the callback id without waiting; the listener's answer comes only when a
        // token is emitted.
        String listener = page.post("VendorPushPlugin", "addListener", "{\"eventName\":\"pushToken\"}");

        HmsMessageService service = Robolectric.buildService(HuaweiPushMessageService.class).create().get();
        // The token is handed in as the HMS SDK would, and it must both reach the listener and
        // become the stored token.
        service.onNewToken("hw-token-1");

        JSONObject event = data(page.await(listener));
        assertEquals("huawei", event.getString("brand"));
        assertEquals("hw-token-1", event.getString("push_token"));
        assertEquals("hw-token-1", data(page.call("VendorPushPlugin", "getPushToken", "{}")).getString("push_token"));
    }

    @Test
    public void anOppoDeviceResumingIsRegisteredAndItsIdReachesThePage() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        Page page = Page.open(null);
        String listener = page.post("VendorPushPlugin", "addListener", "{\"eventName\":\"pushToken\"}");

        // Pausing and resuming runs onResume again, and on an oppo device onActivityResume
        // registers with OPPO push; the id returns through the callback and is stored as
        // oppo_push_token.
        page.controller.pause().resume();

        JSONObject event = data(page.await(listener));
        assertEquals("oppo", event.getString("brand"));
        assertEquals(HeytapPushManager.getRegisterID(), event.getString("push_token"));
        assertEquals(HeytapPushManager.getRegisterID(), RuntimeEnvironment.getApplication()
            .getSharedPreferences("vendor_push", 0).getString("oppo_push_token", ""));
    }

    @Test
    public void launchExtrasAreAnsweredUntilClearedAndALaterIntentReplacesThem() throws Exception {
        // The push fields are added as launch extras with lowercase keys.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("alarmid", "42").putExtra("msgtype", "cpu").putExtra("pc_no", "PC-7");
        Page page = Page.open(launch);

        JSONObject extras = data(page.call("VendorPushPlugin", "getLaunchExtras", "{}"));
        assertEquals("42", extras.getString("alarmid"));
        assertEquals("cpu", extras.getString("msgtype"));
        assertEquals("PC-7", extras.getString("pc_no"));
        // kind is expected to be alarm_push although the intent does not carry it.
        assertEquals("alarm_push", extras.getString("kind"));
        // Reading the extras does not consume them; only clearLaunchExtras does.
        assertEquals("42", data(page.call("VendorPushPlugin", "getLaunchExtras", "{}")).getString("alarmid"));

        assertTrue(page.call("VendorPushPlugin", "clearLaunchExtras", "{}").getBoolean("success"));
        assertEquals(0, data(page.call("VendorPushPlugin", "getLaunchExtras", "{}")).length());

        // The new intent spells alarmId in camel case, and it is answered as alarmid after the
        // cleared extras are replaced.
        page.controller.newIntent(new Intent().putExtra("alarmId", "43"));
        assertEquals("43", data(page.call("VendorPushPlugin", "getLaunchExtras", "{}")).getString("alarmid"));
    }

    @Test
    public void anAlarmVibratesTwiceAndIsSpokenInTheForeground() {
        Robolectric.buildService(HonorPushMessageService.class).create().get()
            .onMessageReceived(new HonorPushDataMsg("CPU占用过高"));

        Vibrator vibrator = ((VibratorManager) RuntimeEnvironment.getApplication()
            .getSystemService(VibratorManager.class)).getDefaultVibrator();
        // The Honor message must trigger the two-shot pattern from PushVibrateHelper.
        assertArrayEquals(PushVibrateHelper.PATTERN_TWO_SHOTS, shadowOf(vibrator).getPattern());
        // The spoken text is the title, a Chinese full stop, then the message body.
        assertEquals("电脑告警。CPU占用过高", speak());
    }

    @Test
    public void anEmptyOppoMessageSpeaksOnlyTheTitle() {
        Robolectric.buildService(OppoDataMessageService.class).create().get()
            .processMessage(RuntimeEnvironment.getApplication(), new DataMessage(""));
        // With an empty body only the title is spoken, with no full stop after it.
        assertEquals("电脑告警", speak());
    }

    /** Runs the PushSpeakService that the push service started; returns what it spoke. */
    private static String speak() {
        // The push service must have started PushSpeakService; that intent drives the service
        // here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        ServiceController<PushSpeakService> controller =
            Robolectric.buildService(PushSpeakService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("电脑告警", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The foreground notification must carry the ongoing flag.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's TTS engine is ready
        String spoken = shadowOf(tts).getLastSpokenText();

        // Focus was asked for with no listener, so its release shows as a null listener.
        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // This abandon uses a listener, so the null recorded after destroy must come from the
        // service's own release.
        audio.abandonAudioFocus(focusChange -> { });
        controller.destroy();
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        return spoken;
    }
}
