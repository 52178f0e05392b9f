/*
 * Stores boolean flags for the web front end in a private SharedPreferences file, exposed through
 * two Capacitor bridge methods. getFlag and setFlag both open the same file through prefs(),
 * reject a missing or empty key before touching storage, and turn any storage exception into a
 * rejected call. No call order is required between them: a flag that was never written reads as
 * false.
 */
package com.miverel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 权限引导时序标记插件。
 *
 * 用 Android SharedPreferences 持久化 boolean 标记，供前端通过 bridge 读写。
 */
@CapacitorPlugin(name = "PermissionGate")
public class PermissionGatePlugin extends Plugin {

    private static final String TAG = "PermissionGatePlugin";

    /**
     * File name shared by getFlag and setFlag; renaming it makes every flag stored so far read as
     * false.
     */
    private static final String PREFS_NAME = "perm_gate_prefs";

    private SharedPreferences prefs() {
        return getContext().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读 boolean。
     * @param call { key: string }
     * @return { value: boolean }
     */
    @PluginMethod
    public void getFlag(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            call.reject("key 不能为空");
            return;
        }
        try {
            // An absent key yields false, so the caller cannot tell "never set" from "set to
            // false".
            boolean value = prefs().getBoolean(key, false);
            JSObject ret = new JSObject();
            ret.put("value", value);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "getFlag 失败: " + key, e);
            call.reject("getFlag 失败: " + e.getMessage());
        }
    }

    /**
     * 写 boolean。
     * @param call { key: string, value: boolean }
     * @return { success: true }
     */
    @PluginMethod
    public void setFlag(PluginCall call) {
        String key = call.getString("key");
        // A missing "value" defaults to false; Boolean.TRUE.equals below also maps a null result
        // to false instead of unboxing it.
        Boolean value = call.getBoolean("value", false);
        if (key == null || key.isEmpty()) {
            call.reject("key 不能为空");
            return;
        }
        try {
            // apply() updates the in-memory map at once and writes to disk later, so a following
            // getFlag in this process already sees the new value.
            prefs().edit().putBoolean(key, Boolean.TRUE.equals(value)).apply();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
            Log.i(TAG, "setFlag: " + key + "=" + value);
        } catch (Exception e) {
            Log.e(TAG, "setFlag 失败: " + key, e);
            call.reject("setFlag 失败: " + e.getMessage());
        }
    }
}
