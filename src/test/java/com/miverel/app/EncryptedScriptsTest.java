/*
 * Checks how the WebViewClient that MainActivity installs answers script URLs from app assets. An
 * encrypted combined bundle is decrypted and served as JavaScript, and a plain peerjs file is
 * served unchanged. When neither asset exists, the default asset handling answers instead. Assets
 * are added at run time by writing a one-entry zip and registering it as an asset path. Requests
 * are built as anonymous WebResourceRequest objects and passed straight to shouldInterceptRequest.
 * The encrypt helper repeats the client's key derivation so the test can produce an asset the
 * client can read.
 */
package com.miverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.miverel.app.security.EncryptedAssetsWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** EncryptedAssetsWebViewClient, as MainActivity installs it, answering script requests. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedScriptsTest {

    private static final String SCRIPT = "window.sum = function (a, b) { return a + b; };";

    @Test
    public void combinedJsIsAnsweredWithTheDecryptedAsset() throws Exception {
        Page page = Page.open(null);
        // The asset holds Base64 text, so the ASCII bytes of the encrypt output are what the
        // client reads and decodes.
        addAsset(page, "public/combined.enc", encrypt(SCRIPT).getBytes(StandardCharsets.US_ASCII));
        // The asset is public/combined.enc while the URL asks for /js/combined.js, so the client
        // must map that request onto the encrypted file.
        WebResourceResponse response = request(page, "https://localhost/js/combined.js");
        assertEquals("application/javascript", response.getMimeType());
        assertEquals(SCRIPT, read(response.getData()));
    }

    @Test
    public void plainPeerJsIsTheFallbackAndWithoutEitherTheDefaultHandlingAnswers() throws Exception {
        Page page = Page.open(null);
        addAsset(page, "public/peerjs.js", SCRIPT.getBytes(StandardCharsets.UTF_8));
        // The plain file is requested under /lib/, a different path from the combined bundle.
        assertEquals(SCRIPT, read(request(page, "https://localhost/lib/peerjs.js").getData()));

        // Neither public/combined.enc nor public/combined.js: Capacitor's own asset server answers.
        assertEquals("text/javascript", request(page, "https://localhost/lib/combined.js").getMimeType());
    }

    /** Adds an asset to the app, as a package holding assets/name would. */
    private static void addAsset(Page page, String name, byte[] content) throws Exception {
        // The temporary file is a zip with an assets/ entry, the layout an APK uses, so the asset
        // manager finds the name beneath that folder.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(content);
        }
        page.activity.getApplicationContext().getAssets().addAssetPath(apk.getAbsolutePath());
    }

    private static WebResourceResponse request(Page page, String url) {
        WebView view = page.activity.getBridge().getWebView();
        // The client is read back from the WebView shadow, and a null fails the test before any
        // request is made.
        EncryptedAssetsWebViewClient client = (EncryptedAssetsWebViewClient) page.webView.getWebViewClient();
        assertNotNull(client);
        // Only getUrl carries data: the request is a GET with no headers, not for the main frame,
        // with no redirect or gesture.
        return client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** AES-256-CBC with the key JsEncryptHelperAndroid derives (SHA-256 of its derived key, zero IV). */
    private static String encrypt(String text) throws Exception {
        // The pattern keeps four characters and drops the fifth in each run of five, so abcdeFGHIJ
        // becomes abcdFGHI; substring(4) then drops the first four kept characters.
        String head = "KEY_HEAD_PLACEHOLDER".replaceAll("(.{4}).", "$1").substring(4);
        String key = head + "KEY_TAIL_PLACEHOLDER".replaceAll("(.{4}).", "$1");
        // This is the same index pick as the token derivation in AuthPluginBridgeTest, so the key
        // needs at least nine characters.
        String wide = key + key.charAt(0) + key.charAt(1) + key.charAt(4) + key.charAt(6) + key.charAt(8);
        byte[] derived = MessageDigest.getInstance("SHA-256").digest(wide.getBytes(StandardCharsets.UTF_16LE));
        // This inverts the last six of the 32 digest bytes, indexes 26 to 31.
        for (int i = derived.length - 6; i < derived.length; i++) derived[i] ^= (byte) 0xFF;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is a second SHA-256 over the altered bytes, giving 32 bytes and therefore
        // AES-256.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(derived), "AES"),
            new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole stream, so the response body is read to its end before
        // decoding it as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
