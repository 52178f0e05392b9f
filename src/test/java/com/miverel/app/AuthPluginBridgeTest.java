/*
 * Drives AuthPlugin through the page bridge and checks auth responses, tokens and heartbeats
 * against values the test computes with standard Java crypto classes. Each test opens a fresh
 * MainActivity through Page. Answers pass through Page.data, which fails the test on any rejected
 * call. The token test also reads the shared preferences the plugin writes, then empties the
 * Android key store to check that the plugin recovers. The last test captures standard output
 * around another class's main method and compares it with the seed the plugin returns.
 */
package com.miverel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.miverel.app.Page.data;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AuthPlugin as the page calls it, with the native library and the device key store. */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginBridgeTest {

    /**
     * The HMAC key is AUTH_SECRET followed directly by SALT, taken as ASCII bytes; INITIAL_KEY is
     * the seed the token key is derived from.
     */
    private static final String AUTH_SECRET = "PLACEHOLDER";
    private static final String SALT = "SALT_SEED_PLACEHOLDER_";
    private static final String INITIAL_KEY = "INITIAL_KEY_SEED_PLACEHOLDER_0123456789ABCDEF";
    /**
     * The HMAC input is the four values concatenated in this order with no separator, as the
     * expected message below shows.
     */
    private static final String FIELDS =
        "{\"timestamp\":\"1700000000\",\"random\":\"r4nd\",\"clientType\":\"android\",\"identifier\":\"dev-1\"}";

    @Test
    public void authResponseIsTheNativeHmacAndASecondCallWithinOneSecondIsRandomLike() throws Exception {
        Page page = Page.open(null);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The expected response is HMAC-SHA256 over the joined fields, Base64 encoded; a 32-byte
        // MAC encodes to 44 characters with padding.
        mac.init(new SecretKeySpec((AUTH_SECRET + SALT).getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
            mac.doFinal("1700000000r4ndandroiddev-1".getBytes(StandardCharsets.UTF_8)));

        assertEquals(expected, data(page.call("AuthPlugin", "generateAuthResponse", FIELDS)).getString("response"));

        // The test expects a second identical call in the same second to answer 100 lowercase hex
        // characters instead of the Base64 MAC.
        String second = data(page.call("AuthPlugin", "generateAuthResponse", FIELDS)).getString("response");
        assertTrue(second.matches("[0-9a-f]{100}"));
    }

    @Test
    public void authResponseWithAMissingFieldIsRejected() {
        Page page = Page.open(null);
        // Without identifier the call must come back with success false; the raw answer is read
        // because a rejection is what is expected here.
        JSONObject answer = page.call("AuthPlugin", "generateAuthResponse", "{\"timestamp\":\"1\",\"random\":\"r\",\"clientType\":\"android\"}");
        assertFalse(answer.optBoolean("success"));
    }

    @Test
    public void tokenIsTheAesOfTheIdentifierUnderTheStoredInitialKey() throws Exception {
        String base = INITIAL_KEY;
        // The characters at indexes 0, 1, 4, 6 and 8 are appended, so the seed needs at least nine
        // characters; the text is then hashed as UTF-16LE, two bytes per char.
        String chars = base + base.charAt(0) + base.charAt(1) + base.charAt(4) + base.charAt(6) + base.charAt(8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(chars.getBytes(StandardCharsets.UTF_16LE));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 32-byte digest gives an AES-256 key, and its first 16 bytes serve as the CBC IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, "AES"), new IvParameterSpec(Arrays.copyOf(digest, 16)));
        String expected = Base64.getEncoder().encodeToString(cipher.doFinal("dev-1".getBytes(StandardCharsets.UTF_8)));

        assertEquals(expected, data(Page.open(null).call("AuthPlugin", "generateToken", "{\"identifier\":\"dev-1\"}")).getString("token"));
        String stored = RuntimeEnvironment.getApplication()
            .getSharedPreferences("auth_plugin_secure_store", Context.MODE_PRIVATE).getString("initial_key_enc", "");
        // The seed is kept encrypted under initial_key_enc; the check only confirms the stored
        // text contains a colon separator.
        assertTrue(stored.contains(":"));

        // A new activity has a new plugin and SecureStore, which read the seed back from the store.
        assertEquals(expected, data(Page.open(null).call("AuthPlugin", "generateToken", "{\"identifier\":\"dev-1\"}")).getString("token"));
        // The second activity must reuse the stored value, leaving it byte for byte unchanged.
        assertEquals(stored, RuntimeEnvironment.getApplication()
            .getSharedPreferences("auth_plugin_secure_store", Context.MODE_PRIVATE).getString("initial_key_enc", ""));

        // Restored onto a device whose key store lacks the master key, the store is written anew.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with a null parameter opens the Android key store; deleting every alias leaves
        // the stored value without its key, yet the token must still match the one derived from
        // INITIAL_KEY.
        keyStore.load(null);
        for (String alias : Collections.list(keyStore.aliases())) keyStore.deleteEntry(alias);
        assertEquals(expected, data(Page.open(null).call("AuthPlugin", "generateToken", "{\"identifier\":\"dev-1\"}")).getString("token"));
    }

    @Test
    public void tokenForAnEmptyIdentifierIsRejected() {
        // An identifier that is present but empty must be rejected just as a missing one is.
        assertFalse(Page.open(null).call("AuthPlugin", "generateToken", "{\"identifier\":\"\"}").optBoolean("success"));
    }

    @Test
    public void heartbeatAnswersSuccessWithATimestamp() throws Exception {
        long before = System.currentTimeMillis();
        JSONObject data = data(Page.open(null).call("AuthPlugin", "sendHeartbeat", "{}"));
        assertTrue(data.getBoolean("success"));
        // The timestamp is in milliseconds, so it must be at or after the clock reading taken
        // before the call.
        assertTrue(data.getLong("timestamp") >= before);
    }

    @Test
    public void secretCodeCommandPrintsTheAuthSecretTheNativeLibraryHolds() throws Exception {
        Page page = Page.open(null);
        // The plugin instance the bridge created is used, so the seed comes from the native
        // library that instance loaded; 0L is passed as the second argument.
        AuthPlugin plugin = (AuthPlugin) page.activity.getBridge().getPlugin("AuthPlugin").getInstance();
        String seed = new String(AuthPlugin.getAuthSecretSeed(plugin, 0L), StandardCharsets.US_ASCII);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped for a buffer and restored in finally, so a failure in main does
        // not leave later tests printing into the buffer.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            com.ralrazo.app.AuthPluginTest.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String printed = out.toString("UTF-8");
        // The seed must be followed directly by a newline, so the key is expected as a whole
        // printed line.
        assertTrue(printed.contains("Generated key: " + seed + "\n"));
        assertTrue(printed.contains("Result length == 11: true"));
    }
}
