/*
 * Capacitor plugin that runs a repeating main-thread task asking the WebView to call a page
 * heartbeat function if one is defined. A start first cancels any earlier loop, optionally takes a
 * new interval, posts the task at once and resolves with the interval in use. A stop clears the
 * shared volatile running flag and removes pending posts, and the destroy hook does the same.
 */
package com.ralrazo.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "HeartbeatPlugin")
public class HeartbeatPlugin extends Plugin {
    private static final String TAG = "HeartbeatPlugin";
    /**
     * Bound to the main looper, so each heartbeat and its evaluateJavascript call run on the UI
     * thread, as WebView requires.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private volatile Runnable heartbeatRunnable;
    private volatile boolean isHeartbeatRunning = false;
    // 默认心跳间隔：45秒
    private long heartbeatInterval = 45000;

    @PluginMethod
    public void startHeartbeat(PluginCall call) {
        try {
            // 先停止已存在的定时器
            stopHeartbeatInternal();

            // 获取自定义间隔（如果有）
            if (call.hasOption("interval")) {
                // The 45000 default applies only when the option exists but cannot be read as an
                // int; a zero or negative value makes postDelayed rerun the task right away.
                heartbeatInterval = call.getInt("interval", 45000);
            }
            
            Log.d(TAG, "启动原生心跳服务，间隔: " + heartbeatInterval + "ms");
            
            // 创建心跳任务
            heartbeatRunnable = new Runnable() {
                // The run reschedules itself even when the WebView is missing or the script
                // throws. Only the flag, removeCallbacks or a newer start ends the loop. The
                // interval is read at each reschedule.
                @Override
                public void run() {
                    // The identity check makes a runnable left from an earlier start exit on its
                    // own, even if it was still queued when a newer start replaced it.
                    if (!isHeartbeatRunning || heartbeatRunnable != this) {
                        return;
                    }
                    
                    try {
                        // 调用 WebView 中的 JavaScript 函数来触发心跳
                        if (getBridge().getWebView() != null) {
                            getBridge().getWebView().evaluateJavascript(
                                "if (window.communicationModule) { window.communicationModule.sendHeartbeat(); }",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // 忽略回调结果
                                    }
                                }
                            );
                            Log.d(TAG, "心跳触发成功");
                        } else {
                            Log.e(TAG, "WebView不可用");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "心跳触发失败: " + e.getMessage());
                    }
                    
                    // 设置下一次心跳
                    handler.postDelayed(this, heartbeatInterval);
                }
            };
            
            // 开始心跳
            isHeartbeatRunning = true;
            // The first heartbeat fires as soon as the main looper reaches it, not after one
            // interval.
            handler.post(heartbeatRunnable);
            
            // 返回成功
            JSObject ret = new JSObject();
            ret.put("success", true);
            // Echoes the effective interval, for example 45000 when no option was ever given.
            ret.put("interval", heartbeatInterval);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "启动心跳服务失败: " + e.getMessage());
            call.reject("启动心跳服务失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void stopHeartbeat(PluginCall call) {
        try {
            stopHeartbeatInternal();
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "停止心跳服务失败: " + e.getMessage());
            call.reject("停止心跳服务失败: " + e.getMessage(), e);
        }
    }

    private void stopHeartbeatInternal() {
        // Clearing the flag first means a run that is already executing and reposts itself returns
        // at its next call.
        isHeartbeatRunning = false;
        
        if (handler != null && heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
            Log.d(TAG, "原生心跳服务已停止");
        }
    }

    // 确保在应用关闭时停止心跳
    @Override
    public void handleOnDestroy() {
        // Stops the loop before handing off to the base class's destroy handling.
        stopHeartbeatInternal();
        super.handleOnDestroy();
    }
}
