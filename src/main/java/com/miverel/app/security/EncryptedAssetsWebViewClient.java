/*
 * Serves two JavaScript files to the WebView from encrypted bundled assets, and leaves every other
 * request to Capacitor's default handling. A request whose path ends in peerjs.js or combined.js
 * is answered with text decrypted from public/p2p.enc or public/combined.enc.
 * shouldInterceptRequest picks the asset by path, and interceptDecryptedJs gets the text through a
 * lazily filled per-file cache. loadDecryptedJsText decrypts through JsEncryptHelperAndroid and
 * falls back to the plain .js asset when that throws. Any null result or exception ends in the
 * super call, so a failure degrades to normal loading rather than a broken page.
 */
package com.miverel.app.security;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 继承 Capacitor 的 BridgeWebViewClient，
 * 拦截 peerjs.js 和 combined.js 请求，
 * 并从内置的 public/p2p.enc / public/combined.enc 加载解密后的文本返回给 WebView。
 * 其他所有请求继续走默认逻辑（包括 Capacitor 插件桥接）。
 */
public class EncryptedAssetsWebViewClient extends BridgeWebViewClient {

    private static final String TAG = "EncAssetsWebViewClient";

    /**
     * Application context, so the client does not keep an activity alive; it is used only to open
     * assets.
     */
    private final Context appContext;

    public EncryptedAssetsWebViewClient(Bridge bridge, Context ctx) {
        super(bridge);
        this.appContext = ctx.getApplicationContext();
    }

    /**
     * Returning null from the helpers means "not handled", so every path that does not return a
     * response ends in super, which keeps Capacitor's own asset and plugin routing.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            Uri url = request.getUrl();
            if (url == null) {
                return super.shouldInterceptRequest(view, request);
            }

            // 使用 URL path 判断
            String path = url.getPath();
            if (path == null) return super.shouldInterceptRequest(view, request);

            // 优先处理 peerjs.js
            if (isPeerJs(path)) {
                WebResourceResponse resp = interceptDecryptedJs("public/p2p.enc", "public/peerjs.js");
                if (resp != null) {
                    Log.d(TAG, "拦截并返回解密后的 peerjs.js");
                    return resp;
                }
            } else if (isCombinedJs(path)) {
                WebResourceResponse resp = interceptDecryptedJs("public/combined.enc", "public/combined.js");
                if (resp != null) {
                    Log.d(TAG, "拦截并返回解密后的 combined.js");
                    return resp;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "shouldInterceptRequest 异常，回退到默认处理", t);
        }
        return super.shouldInterceptRequest(view, request);
    }

    private boolean isPeerJs(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        // The last test alone decides the result, because any lowercased path ending in
        // "/peerjs.js" also ends in "peerjs.js"; matching is therefore case-insensitive and
        // ignores the directory, e.g. "/assets/PeerJS.js" matches.
        return p.endsWith("/peerjs.js") || p.equals("/peerjs.js") || p.endsWith("peerjs.js");
    }

    private boolean isCombinedJs(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith("/combined.js") || p.equals("/combined.js") || p.endsWith("combined.js");
    }

    /**
     * Returns null, telling the caller to fall back, when the text is null or empty or anything
     * throws; the caller passes only the two cached paths, so the final else branch is not reached
     * from shouldInterceptRequest.
     */
    private WebResourceResponse interceptDecryptedJs(String secureEncAssetPath, String originalAssetPath) {
        try {
            String text = null;
            // p2p.enc 与 combined.enc 使用内存缓存
            if ("public/p2p.enc".equals(secureEncAssetPath)) {
                text = getPeerJsCached();
            } else if ("public/combined.enc".equals(secureEncAssetPath)) {
                text = getCombinedJsCached();
            } else {
                text = loadDecryptedJsText(secureEncAssetPath, originalAssetPath);
            }

            // Empty covers both a failed load, since the cache getters return "" then, and an
            // asset that decrypts to nothing.
            if (text == null || text.isEmpty()) {
                Log.w(TAG, "解密后的 JS 内容为空，回退到默认处理: " + secureEncAssetPath);
                return null;
            }
            Log.d(TAG, "成功解密并返回 JS 文件: " + secureEncAssetPath + "，长度: " + text.length());
            return buildTextResponse("application/javascript", text);
        } catch (Throwable t) {
            Log.e(TAG, "拦截解密 JS 失败：" + secureEncAssetPath + "，将回退到默认处理", t);
            return null;
        }
    }

    // --- 缓存相关（线程安全） ---
    private volatile String cachedPeerJs;
    private volatile String cachedCombinedJs;

    // 统一构造 text/mime 响应并设置缓存头，避免 WebView 缓存解密后的脚本
    private WebResourceResponse buildTextResponse(String mime, String text) {
        String safe = (text == null) ? "" : text;
        WebResourceResponse resp = new WebResourceResponse(
                mime,
                StandardCharsets.UTF_8.name(),
                JsEncryptHelperAndroid.toUtf8Stream(safe)
        );
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        headers.put("Pragma", "no-cache");
        resp.setResponseHeaders(headers);
        return resp;
    }

    // 获取缓存的 peerjs.js（从 p2p.enc 解密）
    private String getPeerJsCached() {
        String v = cachedPeerJs;
        if (v != null) return v;
        // Double-checked locking: the field is re-read under the lock so only one thread decrypts,
        // and a null load is not stored, so the next request retries while this call returns "".
        synchronized (this) {
            if (cachedPeerJs == null) {
                cachedPeerJs = loadDecryptedJsText("public/p2p.enc", "public/peerjs.js");
            }
            return cachedPeerJs != null ? cachedPeerJs : "";
        }
    }

    // 获取缓存的 combined.js（从 combined.enc 解密）
    private String getCombinedJsCached() {
        String v = cachedCombinedJs;
        if (v != null) return v;
        synchronized (this) {
            if (cachedCombinedJs == null) {
                cachedCombinedJs = loadDecryptedJsText("public/combined.enc", "public/combined.js");
            }
            return cachedCombinedJs != null ? cachedCombinedJs : "";
        }
    }

    /**
     * Returns the decrypted .enc text, else the plain asset's text if opening or decrypting
     * throws, and null only when both fail; text that decrypts without an exception is returned as
     * is, even if unreadable.
     */
    private String loadDecryptedJsText(String secureEncAssetPath, String originalAssetPath) {
        try {
            // 尝试从 assets 读取加密文件
            InputStream enc = appContext.getAssets().open(secureEncAssetPath);
            String encB64 = JsEncryptHelperAndroid.readAllUtf8(enc);
            return JsEncryptHelperAndroid.decryptBase64ToUtf8Text(encB64);
        } catch (Throwable t) {
            Log.w(TAG, "读取/解密 enc 失败，回退明文: " + secureEncAssetPath + " -> " + originalAssetPath + "，原因: " + t);
            try {
                // 回退到原始明文资源
                InputStream in = appContext.getAssets().open(originalAssetPath);
                return JsEncryptHelperAndroid.readAllUtf8(in);
            } catch (Throwable inner) {
                Log.e(TAG, "回退明文也失败: " + originalAssetPath, inner);
                return null;
            }
        }
    }
}
