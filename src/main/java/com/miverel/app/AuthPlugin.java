/*
 * Exposes three JavaScript-callable methods through Capacitor: generateAuthResponse, generateToken
 * and sendHeartbeat. On load it creates a random per-run nonce, passes it to the native library,
 * and builds a SecureStore. SecureStore keeps three seed byte strings from native code in
 * SharedPreferences; each is XOR-masked with a random mask and then sealed with AES-GCM under an
 * Android Keystore key. generateAuthResponse throttles calls, checks its inputs and the runtime
 * environment, then hands the stored secret and salt with the request fields to native code. On
 * throttling, suspicion, a native error code or any exception it resolves with a random 100-digit
 * hex string in the same shape, and it zero-fills sensitive arrays after use.
 */
package com.miverel.app;

import logging.ErrorLogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @CapacitorPlugin 注解
 * 注册 Native 插件到 Capacitor 框架
 * name="AuthPlugin" 作为插件名
 */
@CapacitorPlugin(name = "AuthPlugin")
public class AuthPlugin extends Plugin {
    /**
     * Log tag, also passed to ErrorLogger.
     */
    private static final String TAG = "AuthPlugin";

    static {
        // Runs once when the class is initialised; every native method below depends on it, and a
        // load failure surfaces as an error at class initialisation.
        System.loadLibrary("auth-plugin-native");
    }

    /**
     * Time in ms of the last accepted generateAuthResponse call. It starts at 0, so the first call
     * always passes the 1000 ms throttle.
     */
    private long lastAuthResponseTime = 0;

    /**
     * Set once in load() and read by generateAuthResponse. It is volatile so the value written in
     * load() is seen by the thread that serves plugin calls.
     */
    private volatile long runtimeNonce = 0L;

    /**
     * Pushes the nonce to the native side; called in load() and again before every native
     * response.
     */
    private native void nativeSetRuntimeNonce(long nonce);

    private native void nativeSetExpectedCertSha256(String sha256Hex);

    /**
     * Returns the response string, null, or a string starting with "error_". generateAuthResponse
     * treats the last two alike.
     */
    private native String generateAuthResponseNative(
            String timestamp,
            String random,
            String clientType,
            String identifier,
            long runtimeNonce,
            byte[] authSecret,
            byte[] salt,
            int mode
    );
    /**
     * Inner, non-static class, because seed fetching needs AuthPlugin.this to reach the native
     * getters.
     */
    public final class SecureStore {
        private static final String PREFS_NAME = "auth_plugin_secure_store";
        /**
         * Each of the four entries holds "ivBase64:ciphertextBase64" as written by
         * encryptBytesToPrefs.
         */
        private static final String PREF_AUTH_SECRET = "auth_secret_enc";
        private static final String PREF_SALT = "salt_enc";
        private static final String PREF_INITIAL_KEY = "initial_key_enc";
        private static final String PREF_MASK = "store_mask_enc";

        /**
         * When the stored version differs from SCHEMA_VERSION, all four entries are removed;
         * raising the constant forces every seed to be stored again from native code.
         */
        private static final String PREF_SCHEMA_VERSION = "schema_version";
        private static final int SCHEMA_VERSION = 2;
        private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
        /**
         * If this alias changes or its key is lost, old entries fail the GCM tag check and are
         * rewritten.
         */
        private static final String MASTER_KEY_ALIAS = "AuthPlugin_MasterKey_AES_GCM";
        private final SharedPreferences prefs;
        private final Context appContext;

        /**
         * With a null context both fields stay null; getOrCreateBytes then returns native seeds
         * without storing anything.
         */
        public SecureStore(Context ctx) {
            this.appContext = ctx != null ? ctx.getApplicationContext() : null;
            this.prefs = appContext != null
                    ? appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    : null;
            ensureSchemaVersion();
        }

        /**
         * On a fresh install the stored version reads as 0, which is not 2, so the removals run on
         * empty entries and 2 is written. apply() persists asynchronously.
         */
        private void ensureSchemaVersion() {
            if (prefs == null) {
                return;
            }
            final int current = prefs.getInt(PREF_SCHEMA_VERSION, 0);
            if (current == SCHEMA_VERSION) {
                return;
            }

            prefs.edit()
                    .remove(PREF_AUTH_SECRET)
                    .remove(PREF_SALT)
                    .remove(PREF_INITIAL_KEY)
                    .remove(PREF_MASK)
                    .putInt(PREF_SCHEMA_VERSION, SCHEMA_VERSION)
                    .apply();
        }

        /**
         * Fixed byte lengths per seed entry; -1 means no fixed length is enforced.
         */
        private int expectedSeedLen(String prefKey) {
            if (PREF_AUTH_SECRET.equals(prefKey)) return 11;
            if (PREF_SALT.equals(prefKey)) return 22;
            if (PREF_INITIAL_KEY.equals(prefKey)) return 45;
            return -1;
        }

        /**
         * Accepts only non-empty arrays of printable ASCII (32..126) with the expected length. A
         * 22-byte salt of letters passes, while one containing a tab (9) or any byte ≥ 128 fails.
         */
        private boolean isSeedBytesValid(String prefKey, byte[] bytes) {
            final int expected = expectedSeedLen(prefKey);
            if (expected > 0 && (bytes == null || bytes.length != expected)) {
                return false;
            }
            if (bytes == null || bytes.length == 0) {
                return false;
            }

            for (byte b : bytes) {
                // The mask turns negative Java bytes into 128..255 so they fail the range check.
                final int v = b & 0xFF;
                if (v < 32 || v > 126) {
                    return false;
                }
            }
            return true;
        }

        private boolean isEmpty(String s) {
            return s == null || s.length() == 0;
        }

        /**
         * Returns the stored mask if it decrypts to at least 16 bytes. Otherwise it makes a new
         * 32-byte random mask and saves it encrypted. A replaced mask makes earlier masked seeds
         * decode to wrong bytes, which then fail validation and are rewritten.
         */
        private byte[] getOrCreateMask() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            String maskEnc = (prefs != null) ? prefs.getString(PREF_MASK, null) : null;
            if (!isEmpty(maskEnc)) {
                byte[] mask = decryptBytesFromPrefs(maskEnc);
                if (mask != null && mask.length >= 16) {
                    return mask;
                }
            }
            byte[] mask = new byte[32];
            new SecureRandom().nextBytes(mask);
            String enc = encryptBytesToPrefs(mask);
            if (prefs != null) {
                prefs.edit().putString(PREF_MASK, enc).apply();
            }
            return mask;
        }

        /**
         * Per byte: (p XOR m) + (i & 0xF), wrapping to 8 bits. Example: p=0x41, m=0x10, i=3 gives
         * 0x51+3 = 0x54.
         */
        private byte[] obfuscate(byte[] plainBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] mask = getOrCreateMask();
            try {
                byte[] out = Arrays.copyOf(plainBytes, plainBytes.length);
                for (int i = 0; i < out.length; i++) {
                    int m = mask[i % mask.length] & 0xFF;
                    out[i] = (byte) ((out[i] ^ m) + (i & 0xF));
                }
                return out;
            } finally {
                // The mask array is a fresh copy each call, so clearing it leaves the stored mask
                // intact.
                Arrays.fill(mask, (byte) 0);
            }
        }

        /**
         * Undoes the transform by subtracting first and then XOR-ing, modulo 256. Example: (0x54 -
         * 3) XOR 0x10 = 0x41. It must see the same mask that was used when writing.
         */
        private byte[] deobfuscate(byte[] obfBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] mask = getOrCreateMask();
            try {
                byte[] out = Arrays.copyOf(obfBytes, obfBytes.length);
                for (int i = 0; i < out.length; i++) {
                    int m = mask[i % mask.length] & 0xFF;
                    out[i] = (byte) ((out[i] - (i & 0xF)) ^ m);
                }
                return out;
            } finally {
                Arrays.fill(mask, (byte) 0);
            }
        }

        /**
         * Returns the stored seed when it decrypts, unmasks and validates. Otherwise it stores the
         * native seed if that is valid and returns it. The caller owns the returned array and
         * zero-fills it.
         */
        private byte[] getOrCreateBytes(String prefKey, byte[] seedBytesFromNative) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            if (seedBytesFromNative == null || seedBytesFromNative.length == 0) {
                // This 16-byte placeholder never matches 11, 22 or 45, so it is returned but never
                // persisted.
                seedBytesFromNative = "seed_error_empty".getBytes(StandardCharsets.UTF_8);
            }

            if (prefs == null) {
                return seedBytesFromNative;
            }

            final String enc = prefs.getString(prefKey, null);
            if (!isEmpty(enc)) {
                final byte[] obf = decryptBytesFromPrefs(enc);
                if (obf != null && obf.length > 0) {
                    final byte[] plain = deobfuscate(obf);
                    // The masked bytes are cleared as soon as the plain bytes exist.
                    Arrays.fill(obf, (byte) 0);

                    if (isSeedBytesValid(prefKey, plain)) {
                        return plain;
                    }
                    // An invalid decoded value is discarded; the native seed below then overwrites
                    // the entry.
                    Arrays.fill(plain, (byte) 0);
                }
            }

            if (isSeedBytesValid(prefKey, seedBytesFromNative)) {
                final byte[] obf = obfuscate(seedBytesFromNative);
                final String newEnc = encryptBytesToPrefs(obf);
                Arrays.fill(obf, (byte) 0);
                prefs.edit().putString(prefKey, newEnc).apply();
                // Returns the caller-supplied array itself, not a copy.
                return seedBytesFromNative;
            }

            // An invalid seed, such as a fallback string, is returned without being stored, so the
            // next call asks native code again.
            return seedBytesFromNative;
        }

        /**
         * Any Throwable, including a native link error, yields a fixed 15-byte fallback that fails
         * the 22-byte salt check.
         */
        private byte[] getSaltSeedFromNativeBytes() {
            try {
                long ticket = timeTicketOf(AuthPlugin.this);
                return getSaltSeed(AuthPlugin.this, ticket);
            } catch (Throwable ignored) {
                return "seed_error_salt".getBytes(StandardCharsets.UTF_8);
            }
        }

        /**
         * Same pattern; the fallback bytes fail the 45-byte length check and are not stored.
         */
        private byte[] getInitialKeySeedFromNativeBytes() {
            try {
                long ticket = timeTicketOf(AuthPlugin.this);
                return getInitialKeySeed(AuthPlugin.this, ticket);
            } catch (Throwable ignored) {
                return "seed_error_initial_key".getBytes(StandardCharsets.UTF_8);
            }
        }

        /**
         * Same pattern; the fallback fails the 11-byte length check.
         */
        private byte[] getAuthSecretSeedFromNativeBytes() {
            try {
                long ticket = timeTicketOf(AuthPlugin.this);
                return getAuthSecretSeed(AuthPlugin.this, ticket);
            } catch (Throwable ignored) {
                return "seed_error_auth_secret".getBytes(StandardCharsets.UTF_8);
            }
        }

        public byte[] getOrCreateSaltBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            return getOrCreateBytes(PREF_SALT, getSaltSeedFromNativeBytes());
        }

        public byte[] getOrCreateAuthSecretBytes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            return getOrCreateBytes(PREF_AUTH_SECRET, getAuthSecretSeedFromNativeBytes());
        }

        /**
         * Maps each byte to a char with the same 0..255 value. Stored seeds are printable ASCII,
         * so this equals an ASCII decode.
         */
        public char[] getOrCreateInitialKeyChars() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] b = getOrCreateBytes(PREF_INITIAL_KEY, getInitialKeySeedFromNativeBytes());
            try {
                char[] chars = new char[b.length];
                for (int i = 0; i < b.length; i++) chars[i] = (char) (b[i] & 0xFF);
                return chars;
            } finally {
                Arrays.fill(b, (byte) 0);
            }
        }

        /**
         * Reuses the Keystore key under the alias if it is a secret-key entry. Otherwise it
         * generates an AES-GCM key under that alias. Randomized encryption is required, so the
         * Keystore picks each IV.
         */
        private SecretKey getOrCreateMasterKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // AndroidKeyStore must be loaded with null before entries can be queried.
            ks.load(null);

            if (ks.containsAlias(MASTER_KEY_ALIAS)) {
                KeyStore.Entry entry = ks.getEntry(MASTER_KEY_ALIAS, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }
            }

            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();

            keyGen.init(spec);
            return keyGen.generateKey();
        }

        /**
         * The cipher generates the IV, which is read back after init. The GCM tag is appended to
         * the ciphertext by doFinal.
         */
        private String encryptBytesToPrefs(byte[] plainBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            SecretKey masterKey = getOrCreateMasterKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, masterKey);
            byte[] iv = cipher.getIV();
            byte[] cipherBytes = cipher.doFinal(plainBytes);

            String ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP);
            String ctB64 = Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
            return ivB64 + ":" + ctB64;
        }

        /**
         * Returns null when there is no colon or the IV part is empty. Bad Base64 or other cipher
         * failures propagate as exceptions.
         */
        private byte[] decryptBytesFromPrefs(String encoded) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            int idx = encoded.indexOf(':');
            if (idx <= 0) {
                return null;
            }

            String ivB64 = encoded.substring(0, idx);
            String ctB64 = encoded.substring(idx + 1);

            byte[] iv = Base64.decode(ivB64, Base64.NO_WRAP);
            byte[] cipherBytes = Base64.decode(ctB64, Base64.NO_WRAP);

            SecretKey masterKey = getOrCreateMasterKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag produced when encrypting.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, masterKey, spec);

            byte[] plain;
            try {
                plain = cipher.doFinal(cipherBytes);
            } catch (AEADBadTagException e) {
                // Written under another master key, as after a restore: read as absent, so the
                // caller writes it anew.
                return null;
            }

            // Reached only on success; the tag-failure path returns before clearing.
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(cipherBytes, (byte) 0);

            return plain;
        }
    }

    /**
     * Current wall-clock ms minus 30 minutes (1,800,000 ms), passed to each native seed getter.
     */
    private long buildTimeTicket() {
        return System.currentTimeMillis() - (30L * 60L * 1000L);
    }

    private native byte[] nativeGetAuthSecretSeed(long timeTicket);
    private native byte[] nativeGetInitialKeySeed(long timeTicket);
    private native byte[] nativeGetSaltSeed(long timeTicket);

    /**
     * Static bridges that let SecureStore reach AuthPlugin's private native methods.
     */
    public static long timeTicketOf(AuthPlugin self) { return self.buildTimeTicket(); }
    public static byte[] getAuthSecretSeed(AuthPlugin self, long ticket) { return self.nativeGetAuthSecretSeed(ticket); }
    public static byte[] getInitialKeySeed(AuthPlugin self, long ticket) { return self.nativeGetInitialKeySeed(ticket); }
    public static byte[] getSaltSeed(AuthPlugin self, long ticket) { return self.nativeGetSaltSeed(ticket); }

    /**
     * Assigned in load(). A call arriving before load() hits a null here; generateAuthResponse
     * then returns a random response and generateToken rejects.
     */
    private volatile SecureStore secureStore;

    private String safeLower(String s) {
        // Null becomes "" so containsAny sees an empty source and returns false.
        return s == null ? "" : s.toLowerCase();
    }

    /**
     * Substring match on any needle; null or empty needles are skipped, and a null or empty source
     * never matches.
     */
    private boolean containsAny(String src, String... needles) {
        if (src == null || src.isEmpty() || needles == null) return false;
        for (String n : needles) {
            if (n == null || n.isEmpty()) continue;
            if (src.contains(n)) return true;
        }
        return false;
    }

    /**
     * Returns true at once if a debugger is attached or awaited, or if the app has
     * FLAG_DEBUGGABLE. Otherwise five build-property checks add one point each and three or more
     * mean suspicious. Example: fingerprint "generic/…", model "android sdk built for x86" and
     * product "sdk_…" give 3, so the device is flagged.
     */
    private boolean isRuntimeSuspicious() {
        try {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;

            Context ctx = getContext();
            if (ctx != null) {
                android.content.pm.ApplicationInfo ai = ctx.getApplicationInfo();
                if ((ai.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    return true;
                }
            }

            int score = 0;

            final String fp = safeLower(Build.FINGERPRINT);
            if (containsAny(fp, "generic", "vbox", "emulator", "test-keys")) score++;

            final String model = safeLower(Build.MODEL);
            if (containsAny(model, "sdk", "emulator", "android sdk built for", "genymotion")) score++;

            final String brand = safeLower(Build.BRAND);
            final String device = safeLower(Build.DEVICE);
            // Scores only when both brand and device contain "generic".
            if (containsAny(brand, "generic") && containsAny(device, "generic")) score++;

            final String product = safeLower(Build.PRODUCT);
            if (containsAny(product, "sdk", "emulator", "simulator", "vbox")) score++;

            final String man = safeLower(Build.MANUFACTURER);
            if (containsAny(man, "genymotion", "unknown")) score++;

            // Two matches alone, for example fingerprint and product, give 2 and pass.
            return score >= 3;
        } catch (Throwable t) {
            ErrorLogger.logError(t, new StringBuilder("isRuntimeSuspicious 检测异常，已默认放行: "), TAG);
            // Any exception counts as not suspicious, so the request continues.
            return false;
        }
    }

    private boolean isBlank(String s) {
        // Whitespace-only input counts as blank after trim().
        return s == null || s.trim().isEmpty();
    }

    /**
     * Hashes the first signer certificate. With several signers it uses the APK content signers,
     * otherwise the signing history. It returns "" when the package manager, signing info or
     * signers are missing.
     */
    private String getAppCertSha256Hex(Context ctx) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return "";

        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (pi == null || pi.signingInfo == null) return "";

        Signature[] signers;
        if (pi.signingInfo.hasMultipleSigners()) {
            signers = pi.signingInfo.getApkContentsSigners();
        } else {
            signers = pi.signingInfo.getSigningCertificateHistory();
        }

        if (signers == null || signers.length == 0) return "";

        Signature sig0 = signers[0];
        return sha256HexLower(sig0.toByteArray());
    }

    /**
     * Formats each digest byte as two lowercase hex digits, giving 64 characters for SHA-256.
     */
    private String sha256HexLower(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(data);

        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Returns true when a non-blank certificate hash was obtained and logs it. Any failure returns
     * false.
     */
    private boolean verifyAppSignature(Context ctx) {
        if (ctx == null) return false;
        try {
            String appHex = getAppCertSha256Hex(ctx);
            if (isBlank(appHex)) return false;

            Log.i(TAG, "当前安装包签名SHA256=" + appHex);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "签名指纹获取异常: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * 生成 token
     *
     * @param identifier 标识
     * @return token 字符串
     */
    private String generateTokenInternal(String identifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // ===== ① 从 SecureStore 拿到初始密钥字符数组 =====
        char[] base = secureStore.getOrCreateInitialKeyChars();

        // ===== ② extra = base[0]、base[1]，再从下标 4 起每隔 2 个取最多 3 个字符；最终为 base + extra =====
        char[] extra = new char[5];
        // extra holds base[0], base[1], then up to three of base[4], base[6], base[8]. For a
        // 45-char base extraLen is 5 and finalChars has 50 chars; for a 5-char base it takes
        // base[0], base[1], base[4], so extraLen is 3.
        int extraLen = 0;

        if (base.length > 0) {
            extra[extraLen++] = base[0];
        }
        if (base.length > 1) {
            extra[extraLen++] = base[1];
        }
        // extraLen grows in the update clause, so it counts only the iterations that ran.
        for (int i = 4, ec = 0; i < base.length && ec < 3; i += 2, ec++, extraLen++) {
            extra[extraLen] = base[i];
        }

        char[] finalChars = new char[base.length + extraLen];
        System.arraycopy(base, 0, finalChars, 0, base.length);
        System.arraycopy(extra, 0, finalChars, base.length, extraLen);

        // 把 char[] 转成 UTF-16(小端) 字节数组
        byte[] keyBytes = new byte[finalChars.length * 2];
        // Writes each char as two bytes, low byte first. Chars from the 0..255 store have a zero
        // high byte, so 50 chars give 100 bytes.
        for (int i = 0; i < finalChars.length; i++) {
            char c = finalChars[i];
            keyBytes[i * 2] = (byte) (c & 0xFF);
            keyBytes[i * 2 + 1] = (byte) ((c >>> 8) & 0xFF);
        }


        // SHA-256 yields 32 bytes. The whole digest becomes an AES-256 key and its first 16 bytes
        // the IV, so the same identifier and stored key always give the same token.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
        byte[] aesKey = Arrays.copyOfRange(digest, 0, 32);
        byte[] iv = Arrays.copyOfRange(digest, 0, 16);



        // ===== 使用后清零 =====
        try {
            // PKCS5 pads to a multiple of 16. A 5-byte identifier encrypts to 16 bytes, which is
            // 24 Base64 characters.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] encrypted = cipher.doFinal(identifier.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } finally {
            // Runs after both success and failure of the cipher, clearing every derived array.
            Arrays.fill(base, '\0');
            Arrays.fill(extra, '\0');
            Arrays.fill(finalChars, '\0');
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(digest, (byte) 0);
            Arrays.fill(aesKey, (byte) 0);
            Arrays.fill(iv, (byte) 0);
        }
    }



    /**
     * 认证请求方法（调用 Native）
     * JS 侧调用: AuthPlugin.generateAuthResponse({ ... })
     *
     * 期望入参：
     * {
     *   timestamp: string,
     *   random: string,
     *   clientType: string,
     *   identifier: string
     * }
     */
    @PluginMethod
    public void generateAuthResponse(PluginCall call) {
        // Throttles, validates, screens the runtime, then calls native code. Parameter rejection
        // is the only reject path; every other failure resolves with a random response.
        try {
            long nowTime = System.currentTimeMillis();
            // Example: an accepted call at t=5000 and another at t=5600 gives 600 < 1000, so a
            // random response is returned. The timestamp is not updated, so the window counts from
            // the last accepted call.
            if (nowTime - lastAuthResponseTime < 1000) {
                call.resolve(randomLikeAuthResponse());
                return;
            }
            // Updated before validation, so even a call with missing fields starts a new 1000 ms
            // window.
            lastAuthResponseTime = nowTime;

            String timestamp = call.getString("timestamp");
            String random = call.getString("random");
            String clientType = call.getString("clientType");
            String identifier = call.getString("identifier");

            if (isBlank(timestamp) || isBlank(random) || isBlank(clientType) || isBlank(identifier)) {
                call.reject("参数不完整");
                return;
            }

            if (isRuntimeSuspicious()) {
                Log.w(
                        TAG,
                        "运行时环境被判定为可疑，返回伪随机响应" +
                                "（debug包会放行 debuggable/模拟器特征）"
                );
                call.resolve(randomLikeAuthResponse());
                return;
            }

            // Each call returns an array owned here; both are zero-filled in the finally below.
            final byte[] authSecretBytes = secureStore.getOrCreateAuthSecretBytes();
            final byte[] saltBytes = secureStore.getOrCreateSaltBytes();

            try {
                try {
                    // Re-sends the nonce before every call; failures are ignored and the nonce is
                    // also passed directly below.
                    nativeSetRuntimeNonce(runtimeNonce);
                } catch (Throwable ignored) {
                }

                int mode = 1;

                String out = generateAuthResponseNative(
                        timestamp,
                        random,
                        clientType,
                        identifier,
                        runtimeNonce,
                        authSecretBytes,
                        saltBytes,
                        mode
                );

                // A null result or an "error_" code is hidden behind a random response rather than
                // rejected.
                if (out == null || out.startsWith("error_")) {
                    Log.w(TAG, "generateAuthResponseNative 返回异常码: " + out);
                    call.resolve(randomLikeAuthResponse());
                    return;
                }

                // Logs only the length and whether '=' appears, never the content.
                Log.d(TAG, "AuthResponse len=" + out.length() + ", hasPadding=" + out.contains("="));
                JSObject result = new JSObject();
                result.put("response", out);
                call.resolve(result);

            } finally {
                if (authSecretBytes != null) Arrays.fill(authSecretBytes, (byte) 0);
                if (saltBytes != null) Arrays.fill(saltBytes, (byte) 0);
            }
        } catch (Throwable t) {
            Log.e(TAG, "generateAuthResponse 异常: " + t.getMessage(), t);
            // Any Throwable, including a missing SecureStore or Keystore errors, resolves with a
            // random response.
            call.resolve(randomLikeAuthResponse());
        }
    }

    /**
     * Builds 100 hex digits from SecureRandom. Integer.toHexString already yields lowercase, so
     * toLowerCase changes nothing.
     */
    private JSObject randomLikeAuthResponse() {
        int length = 100;
        StringBuilder hash = new StringBuilder(length);
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            hash.append(Integer.toHexString(random.nextInt(16)));
        }
        JSObject ret = new JSObject();
        ret.put("response", hash.toString().toLowerCase());
        return ret;
    }


    /**
     * 生成 token
     *
     * @param call PluginCall
     */
    @PluginMethod
    public void generateToken(PluginCall call) {
        // Unlike generateAuthResponse, errors here reject the call with the exception message.
        try {
            String identifier = call.getString("identifier");

            if (isBlank(identifier)) {
                call.reject("identifier 参数不能为空");
                return;
            }

            String token = generateTokenInternal(identifier);

            JSObject ret = new JSObject();
            ret.put("token", token);
            call.resolve(ret);

        } catch (Throwable t) {
            Log.e(TAG, "异常: " + t.getMessage(), t);
            call.reject("error: " + t.getMessage());
        }
    }

    @Override
    public void load() {
        // super.load() runs first, then the nonce is created before SecureStore and before native
        // calls that read it.
        super.load();
        Log.d(TAG, "AuthPlugin 已加载，class=" + getClass().getName());

        // A new nonce for each load, so it differs per plugin instance.
        runtimeNonce = new SecureRandom().nextLong();
        secureStore = new SecureStore(getContext());

        try {
            // Failure is logged and load continues; generateAuthResponse retries this call each
            // time.
            nativeSetRuntimeNonce(runtimeNonce);
        } catch (Throwable t) {
            Log.e(TAG, "nativeSetRuntimeNonce 失败: " + t.getMessage(), t);
        }

        try {
            // Errors from this native call are logged and load continues.
            nativeSetExpectedCertSha256("");
        } catch (Throwable t) {
            Log.e(TAG, "nativeSetExpectedCertSha256 失败: " + t.getMessage(), t);
        }
    }

    /**
     * Stateless: resolves with success=true and the current time in ms.
     */
    @PluginMethod
    public void sendHeartbeat(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("timestamp", System.currentTimeMillis());
            call.resolve(ret);
        } catch (Throwable t) {
            Log.e(TAG, "sendHeartbeat 异常: " + t.getMessage(), t);
            call.reject("心跳处理失败: " + t.getMessage());
        }
    }
}
