package com.miverel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The web page's side of MainActivity's bridge: posts plugin calls as Capacitor's JavaScript does
 * and reads the messages the bridge sends back to the WebView.
 */
final class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowWebView webView;
    private final MessageHandler handler;
    private final List<JSONObject> received = new ArrayList<>();
    private String lastScript;
    private int nextCallbackId;

    Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = shadowOf(activity.getBridge().getWebView());
        this.handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Launches MainActivity with intent (null: a plain launch) on a device that has its key store. */
    static Page open(Intent intent) {
        AndroidKeyStoreStandIn.install();
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Posts a call and returns the bridge's answer to it. */
    JSONObject call(String pluginId, String method, String options) {
        return await(post(pluginId, method, options));
    }

    /** The data of a successful answer. */
    static JSONObject data(JSONObject answer) throws JSONException {
        if (!answer.getBoolean("success")) throw new AssertionError("rejected: " + answer);
        return answer.getJSONObject("data");
    }

    String post(String pluginId, String method, String options) {
        String id = String.valueOf(++nextCallbackId);
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The next message for callbackId, waiting for plugin threads up to 10 s. */
    JSONObject await(String callbackId) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            pump();
            for (Iterator<JSONObject> it = received.iterator(); it.hasNext(); ) {
                JSONObject message = it.next();
                if (callbackId.equals(message.optString("callbackId"))) {
                    it.remove();
                    return message;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer for callback " + callbackId);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on every looper, keeping each message the bridge sent to the page. */
    void pump() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                try {
                    received.add(new JSONObject(script.substring(28, script.length() - 1)));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            lastScript = script;
        }
    }
}
