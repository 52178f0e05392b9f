/*
 * Starts the Capacitor bridge activity. Custom plugins are registered before the bridge is
 * created. After it, the intent is passed to VendorPushPlugin, OceanEngineHelper gets an early
 * start attempt, and the EncryptedAssetsWebViewClient is installed. Each step runs in its own try
 * block and only logs failures, so one failing plugin or helper stops neither the others nor the
 * activity start. The client is installed in onCreate and again in onStart if the WebView still
 * holds a different client, and both the launch intent and later intents go to
 * VendorPushPlugin.absorbIntent.
 */
package com.miverel.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.miverel.app.push.VendorPushBootstrap;
import com.miverel.app.security.EncryptedAssetsWebViewClient;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.ralrazo.app.HeartbeatPlugin;

/**
 * 主Activity，负责注册插件并设置加密资源拦截的 WebViewClient
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    /**
     * 设置加密资源拦截器
     * 在 super.onCreate 之后调用，Bridge 或 WebView 未就绪时由 onStart 重试
     */
    private void setupEncryptedWebViewClient() {
        try {
            Bridge bridge = getBridge();
            // A missing bridge or WebView is not treated as an error here. The method returns
            // quietly and onStart calls it again once both exist.
            if (bridge == null) {
                Log.w(TAG, "Bridge 尚未初始化，将在 onStart 中重试");
                return;
            }

            // 检查 WebView 是否已经创建
            if (bridge.getWebView() == null) {
                Log.w(TAG, "WebView 尚未创建，将在 onStart 中重试");
                return;
            }

            // 创建加密资源拦截器
            EncryptedAssetsWebViewClient encryptedClient =
                new EncryptedAssetsWebViewClient(bridge, this);

            // 设置自定义 WebViewClient
            bridge.getWebView().setWebViewClient(encryptedClient);

            Log.d(TAG, "加密资源拦截器设置成功");
        } catch (Exception e) {
            Log.e(TAG, "设置加密资源拦截器失败，将使用默认加载方式: " + e.getMessage(), e);
            // 失败不影响应用启动，Capacitor 会使用默认的 WebViewClient
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "MainActivity onCreate 开始");

        // 注册自定义插件（必须在 super.onCreate 之前注册）
        // 这样 Capacitor 在扫描插件时就能找到它们
        Log.d(TAG, "正在注册 AuthPlugin...");
        // Each registration has its own try block, so a failure in one plugin class is logged and
        // the remaining classes are still registered.
        try {
            registerPlugin(AuthPlugin.class);
            Log.d(TAG, "AuthPlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "AuthPlugin 注册失败: " + e.getMessage(), e);
        }

        Log.d(TAG, "正在注册 AlarmPhotoPlugin...");
        try {
            registerPlugin(AlarmPhotoPlugin.class);
            Log.d(TAG, "AlarmPhotoPlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "AlarmPhotoPlugin 注册失败: " + e.getMessage(), e);
        }

        Log.d(TAG, "正在注册 PermissionGatePlugin...");
        try {
            registerPlugin(PermissionGatePlugin.class);
            Log.d(TAG, "PermissionGatePlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "PermissionGatePlugin 注册失败: " + e.getMessage(), e);
        }

        Log.d(TAG, "正在注册 ImageSavePlugin...");
        try {
            registerPlugin(ImageSavePlugin.class);
            Log.d(TAG, "ImageSavePlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "ImageSavePlugin 注册失败: " + e.getMessage(), e);
        }

        Log.d(TAG, "正在注册 OceanEnginePlugin...");
        try {
            registerPlugin(OceanEnginePlugin.class);
            Log.d(TAG, "OceanEnginePlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "OceanEnginePlugin 注册失败: " + e.getMessage(), e);
        }

        Log.d(TAG, "正在注册 VendorPushPlugin...");
        try {
            registerPlugin(VendorPushPlugin.class);
            Log.d(TAG, "VendorPushPlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "VendorPushPlugin 注册失败: " + e.getMessage(), e);
        }

        Log.d(TAG, "正在注册 HeartbeatPlugin...");
        try {
            registerPlugin(HeartbeatPlugin.class);
            Log.d(TAG, "HeartbeatPlugin 注册成功");
        } catch (Exception e) {
            Log.e(TAG, "HeartbeatPlugin 注册失败: " + e.getMessage(), e);
        }

        // 调用父类 onCreate，这会触发 Capacitor 的 Bridge 初始化和插件加载
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate, so it happens once the bridge has loaded the plugins. It
        // passes on the intent that started the activity, while onNewIntent handles intents that
        // arrive later.
        try {
            VendorPushPlugin.absorbIntent(getIntent());
        } catch (Exception e) {
            Log.w(TAG, "absorbIntent: " + e.getMessage());
        }

        // 已同意隐私的用户：尽早初始化巨量引擎
        try {
            // The return of tryInitIfPrivacyAgreed and the isEnabled flag are only logged here;
            // whether initialisation actually happens is decided inside the helper.
            Log.i(TAG, "MainActivity 尽早巨量 init=" + OceanEngineHelper.tryInitIfPrivacyAgreed(this)
                    + " enabled=" + OceanEngineHelper.isEnabled());
        } catch (Exception e) {
            Log.e(TAG, "MainActivity 巨量尽早 init 异常: " + e.getMessage(), e);
        }

        // 设置加密资源拦截器
        setupEncryptedWebViewClient();

        Log.d(TAG, "MainActivity onCreate 完成");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls see this one rather than
        // the launch intent.
        setIntent(intent);
        try {
            VendorPushPlugin.absorbIntent(intent);
        } catch (Exception e) {
            Log.w(TAG, "onNewIntent absorbIntent: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // This runs on every resume, not just the first, and failures are only logged.
            VendorPushBootstrap.onActivityResume(this);
        } catch (Exception e) {
            Log.w(TAG, "onResume vendor push: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 如果之前没有设置成功，在这里再尝试一次
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) {
            // The instanceof check makes this a no-op once the custom client is in place, so
            // repeated starts do not build a new client each time. It only retries when the
            // attempt in onCreate did not take effect.
            if (!(bridge.getWebView().getWebViewClient() instanceof EncryptedAssetsWebViewClient)) {
                Log.d(TAG, "在 onStart 中设置加密资源拦截器");
                setupEncryptedWebViewClient();
            }
        }
    }
}
