/*
 * Drives PermissionGate, OceanEngine and HeartbeatPlugin through the page bridge, and shows
 * LiveLoadingDialog on a live MainActivity. Flags are written from one activity and read from a
 * second, so they must outlive the plugin instance. The heartbeat test moves time on Robolectric's
 * main looper to check that the page script runs exactly at its interval and stops running after
 * stop. The dialog test converts its dp size to pixels and checks that the dialog belongs to the
 * activity it was shown from.
 */
package com.miverel.app;

import static com.miverel.app.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.bytedance.android.openliveplugin.LiveLoadingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** PermissionGate, OceanEngine and HeartbeatPlugin as the page calls them, and LiveLoadingDialog. */
@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest {

    /**
     * The heartbeat evaluates this script, which calls sendHeartbeat only if the page has defined
     * communicationModule.
     */
    private static final String HEARTBEAT_SCRIPT =
        "if (window.communicationModule) { window.communicationModule.sendHeartbeat(); }";

    @Test
    public void permissionFlagsPersistAndAnUnsetFlagReadsFalse() throws Exception {
        Page page = Page.open(null);
        assertTrue(data(page.call("PermissionGate", "setFlag", "{\"key\":\"notify_asked\",\"value\":true}")).getBoolean("success"));
        // The flag is read by a new activity with its own plugin instance, so the value must be
        // stored rather than kept in memory.
        assertTrue(data(Page.open(null).call("PermissionGate", "getFlag", "{\"key\":\"notify_asked\"}")).getBoolean("value"));
        assertFalse(data(page.call("PermissionGate", "getFlag", "{\"key\":\"never_set\"}")).getBoolean("value"));
        // An empty key and a missing key are both rejected, while an unset but valid key reads
        // false.
        assertFalse(page.call("PermissionGate", "setFlag", "{\"key\":\"\",\"value\":true}").getBoolean("success"));
        assertFalse(page.call("PermissionGate", "getFlag", "{}").getBoolean("success"));
    }

    @Test
    public void oceanEngineStaysDisabledAndKeepsThePrivacyConsent() throws Exception {
        Page page = Page.open(null);
        // Refusing consent answers privacy_cleared and leaves native consent false.
        JSONObject refused = data(page.call("OceanEngine", "notifyPrivacyAgreed", "{\"agreed\":false}"));
        assertEquals("privacy_cleared", refused.getString("message"));
        JSONObject status = data(page.call("OceanEngine", "getStatus", "{}"));
        assertFalse(status.getBoolean("privacyAgreedNative"));
        assertFalse(status.getBoolean("enabled"));

        // initSdk answers ok false with message disabled, yet native consent reads true
        // afterwards.
        JSONObject init = data(page.call("OceanEngine", "initSdk", "{}"));
        assertFalse(init.getBoolean("ok"));
        assertEquals("disabled", init.getString("message"));
        assertTrue(data(page.call("OceanEngine", "getStatus", "{}")).getBoolean("privacyAgreedNative"));

        // The product name and a count of 0 come back as sent, and productId is expected to be vip
        // although none was sent.
        JSONObject purchase = data(page.call("OceanEngine", "reportPurchase", "{\"productName\":\"年卡\",\"productCount\":0,\"amount\":199}"));
        assertFalse(purchase.getBoolean("ok"));
        assertEquals("年卡", purchase.getString("productName"));
        assertEquals(0, purchase.getInt("productCount"));
        assertEquals(199, purchase.getInt("amount"));
        assertEquals("vip", purchase.getString("productId"));
        JSONObject register = data(page.call("OceanEngine", "reportRegister", "{\"registerType\":\"phone\"}"));
        assertFalse(register.getBoolean("ok"));
        assertEquals("phone", register.getString("registerType"));
    }

    @Test
    public void heartbeatRunsThePageScriptOnItsIntervalUntilStopped() throws Exception {
        Page page = Page.open(null);
        assertEquals(1000, data(page.call("HeartbeatPlugin", "startHeartbeat", "{\"interval\":1000}")).getInt("interval"));
        // The AuthPlugin call makes the bridge's answer the last evaluated script, so a heartbeat
        // run at start would show as the script here instead.
        page.pump();
        data(page.call("AuthPlugin", "sendHeartbeat", "{}"));
        assertNotEquals(HEARTBEAT_SCRIPT, page.webView.getLastEvaluatedJavascript());

        // 999 ms is one short of the 1000 ms interval, so nothing may run; the next millisecond
        // reaches it and the script runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNotEquals(HEARTBEAT_SCRIPT, page.webView.getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(HEARTBEAT_SCRIPT, page.webView.getLastEvaluatedJavascript());

        data(page.call("HeartbeatPlugin", "stopHeartbeat", "{}"));
        // 5000 ms would cover five intervals, and none may run after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNotEquals(HEARTBEAT_SCRIPT, page.webView.getLastEvaluatedJavascript());
    }

    @Test
    public void loadingDialogShowsAt92By80DpAndDismissesOnce() {
        Page first = Page.open(null);
        MainActivity activity = first.activity;
        LiveLoadingDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        float density = activity.getResources().getDisplayMetrics().density;
        // 92 by 80 dp are scaled by density and rounded; at density 2 that is 184 by 160 px.
        assertEquals(Math.round(92 * density), dialog.getWindow().getAttributes().width);
        assertEquals(Math.round(80 * density), dialog.getWindow().getAttributes().height);
        assertTrue(dialog.findViewById(com.bytedance.android.openliveplugin.R.id.iv_loading_exit).isShown());

        // dismiss answers true while a dialog is showing and false once none is left.
        assertTrue(LiveLoadingDialog.dismiss());
        assertFalse(LiveLoadingDialog.dismiss());

        // Shown from a later activity once the first is gone, the dialog belongs to the later one.
        first.controller.pause().stop().destroy();
        MainActivity later = Page.open(null).activity;
        LiveLoadingDialog.show(later);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(later, ShadowDialog.getLatestDialog().getOwnerActivity());
    }
}
