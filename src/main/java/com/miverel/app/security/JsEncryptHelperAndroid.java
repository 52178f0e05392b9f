/*
 * Decrypts Base64 AES-256-CBC payloads bundled with the app into UTF-8 text, and supplies the
 * stream helpers the WebView client uses. A key string is assembled from two embedded byte arrays,
 * turned into a 32-byte key by processKeyTo32Bytes, and paired with a second key that is its
 * SHA-256 digest. Two IVs, all zero and the first 16 bytes of the first key, give four key/IV
 * pairs. decryptCipherBytes tries them in order and keeps the first plaintext that
 * looksLikeUtf8Text accepts, otherwise it redoes the first pair and returns or throws its result.
 * Nothing is cached, so each call derives the keys again.
 */
package com.miverel.app.security;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC（PKCS5Padding）解密内置 JS 资源。
 *
 * - ExtraChars = key 的前 2 个字符 + 从第 5 个字符起每隔一个取 1 个（总长最多 5 个）
 * - 派生 key = SHA-256(utf16le(key + ExtraChars))，末 6 个字节按位取反
 * - AES key 候选：SHA-256(派生 key)、派生 key 本身
 * - IV 候选：16 字节全 0、第一个 AES key 候选的前 16 字节
 * 命中规则：解密后字节看起来像 JS 文本即视为成功。
 */
public final class JsEncryptHelperAndroid {

    private JsEncryptHelperAndroid() {}

    /**
     * UTF-16LE turns each key character into two bytes, low byte first, before hashing.
     */
    private static final Charset DELPHI_WIDESTRING_CHARSET = Charset.forName("UTF-16LE");

    /**
     * Drops every fifth byte (indices 4, 9, 14, …) of each array, maps the rest to chars 0–255,
     * removes the first four head characters and appends the tail; e.g. a 20-byte head keeps 16
     * characters and contributes the last 12.
     */
    private static String getOriginalKeyString() {
        // 密钥材料以占位符代替；每 5 个字节中的第 5 个为填充，拼接时跳过
        byte[] head = "KEY_HEAD_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "KEY_TAIL_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);
        StringBuilder headChars = new StringBuilder();
        for (int i = 0; i < head.length; i++) {
            if (i % 5 != 4) headChars.append((char) (head[i] & 0xFF));
        }
        StringBuilder tailChars = new StringBuilder();
        for (int i = 0; i < tail.length; i++) {
            if (i % 5 != 4) tailChars.append((char) (tail[i] & 0xFF));
        }
        String s = headChars.toString();
        // 头部去掉前 4 个字符后与尾部拼接
        if (s.length() < 4) {
            return s + tailChars;
        }
        return s.substring(4) + tailChars;
    }

    /**
     * 解密 Base64 编码的密文并返回 UTF-8 文本（去除 BOM）。
     */
    public static String decryptBase64ToUtf8Text(String base64IvPlusCiphertext) {
        // Null is rejected but blank input yields "" without decrypting; after UTF-8 decoding a
        // single leading U+FEFF is removed.
        if (base64IvPlusCiphertext == null) throw new IllegalArgumentException("encryptedBase64Text 不能为空");
        String trimmed = base64IvPlusCiphertext.trim();
        if (trimmed.isEmpty()) return "";
        byte[] data = Base64.decode(trimmed, Base64.DEFAULT);
        byte[] plain = decryptCipherBytes(data);
        String text = new String(plain, StandardCharsets.UTF_8);
        return (text.startsWith("\uFEFF")) ? text.substring(1) : text;
    }

    /**
     * 解密二进制密文，输出实际明文字节（已去除 PKCS#7 padding）。
     *
     * 候选 key/iv 在此处进行自动枚举并快速判别明文是否看起来像 JS 文本。
     */
    public static byte[] decryptCipherBytes(byte[] data) {
        // Order tried: first key with the zero IV, then with the key-prefix IV, then the second
        // key with each; a wrong pair usually fails unpadding and throws, recorded in last, while
        // one that unpads by chance is rejected by the text check.
        if (data == null) throw new IllegalArgumentException("cipherBytes 不能为空");
        if (data.length == 0) return new byte[0];

        // 构造 key/iv 候选：对可能的差异（SHA-256 vs 派生 key、IV 全 0 vs key 前 16 字节）做枚举
        List<byte[]> keyCandidates = deriveAes256KeyCandidates();
        List<byte[]> ivCandidates = deriveIvCandidates(keyCandidates);

        Exception last = null;
        for (byte[] key : keyCandidates) {
            for (byte[] iv : ivCandidates) {
                try {
                    byte[] plain = decryptAesCbcPkcs5(data, key, iv);
                    if (looksLikeUtf8Text(plain)) return plain;
                } catch (Exception e) { last = e; }
            }
        }
        // 若未能判定为可读文本，返回第一个候选结果
        try {
            // The first pair's plaintext is returned even if it failed the text check; if it
            // throws, the last loop exception is rethrown instead.
            return decryptAesCbcPkcs5(data, keyCandidates.get(0), ivCandidates.get(0));
        } catch (Exception e) {
            if (last != null) throw sneakyThrow(last);
            throw e;
        }
    }

    private static byte[] decryptAesCbcPkcs5(byte[] cipherText, byte[] keyBytes, byte[] ivBytes) {
        try {
            // Both key candidates are SHA-256 outputs (32 bytes) and both IVs are 16 bytes, so
            // these checks fail only if the derivation changes.
            if (keyBytes == null || keyBytes.length != 32) {
                throw new IllegalArgumentException("AES-256 key 长度必须为 32 字节");
            }
            if (ivBytes == null || ivBytes.length != 16) {
                throw new IllegalArgumentException("AES-CBC IV 长度必须为 16 字节");
            }
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // PKCS5Padding 与 PKCS7 在 16 字节块下等价
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            // A wrong key normally makes doFinal throw BadPaddingException, which sneakyThrow
            // passes on unwrapped.
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // --- 内部：key/iv 候选派生 ---
    private static List<byte[]> deriveAes256KeyCandidates() {
        try {
            String key = getOriginalKeyString();
            byte[] wide = processKeyTo32Bytes(key); // 派生 key（32 字节）
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(wide); // 候选1：对派生 key 再做 SHA-256
            ArrayList<byte[]> list = new ArrayList<>(2);
            list.add(sha);
            list.add(wide); // 候选2：派生 key 本身
            return list;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The second IV is copied into its own array, so it shares no storage with the key.
     */
    private static List<byte[]> deriveIvCandidates(List<byte[]> keyCandidates) {
        ArrayList<byte[]> ivs = new ArrayList<>(2);
        // 候选1：全 0 IV（16 字节）
        ivs.add(new byte[16]);
        // 候选2：第一个 key 候选的前 16 字节当 IV
        if (keyCandidates != null && !keyCandidates.isEmpty() && keyCandidates.get(0) != null && keyCandidates.get(0).length >= 16) {
            byte[] iv2 = new byte[16];
            System.arraycopy(keyCandidates.get(0), 0, iv2, 0, 16);
            ivs.add(iv2);
        }
        return ivs;
    }

    /**
     * Rejects input under 8 bytes, or with more than sample/20 NULs in the first 256 bytes (13 or
     * more of 256); then decodes up to 4096 bytes, strips a BOM and whitespace, and accepts a
     * JS-like start or any "function" or "window." in that window.
     */
    private static boolean looksLikeUtf8Text(byte[] data) {
        if (data == null || data.length < 8) return false;
        // 统计 0 比例与 UTF-8 解码后的可读性
        int zeros = 0;
        int sample = Math.min(data.length, 256);
        for (int i = 0; i < sample; i++) if (data[i] == 0) zeros++;
        if (zeros > sample / 20) return false; // >5% NUL 认为像二进制
        String utf8 = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.UTF_8);
        if (utf8.startsWith("\uFEFF")) utf8 = utf8.substring(1);
        String t = utf8.trim();
        if (t.isEmpty()) return false;
        // 简单关键词判定
        return t.startsWith("var ") || t.startsWith("const ") || t.startsWith("(function") || t.startsWith("!function") || t.contains("function") || t.contains("window.");
    }

    /**
     * WidePwd = utf16le(key + ExtraChars)，
     * 再 SHA-256 -> 32B，并将后 6 个字节按位取反（XOR 0xFF）。
     */
    private static byte[] processKeyTo32Bytes(String key) throws NoSuchAlgorithmException {
        // Needs at least 9 characters so ExtraChars can reach 5; the loop takes zero-based indices
        // 4, 6, 8. E.g. "abcdefghi" gives extra "abegi", hashes UTF-16LE "abcdefghiabegi" (28
        // bytes), and inverts digest bytes 26–31.
        if (key == null) throw new IllegalArgumentException("key 不能为空");
        if (key.length() < 9) throw new IllegalArgumentException("key 长度不足，无法派生 ExtraChars");

        StringBuilder extra = new StringBuilder(5);
        // ExtraChars 的前两个字符固定来自 key 的前两位
        extra.append(key, 0, 2);
        // 从第 5 个字符起，每隔一个字符取 1 个，直到凑满 5 个
        for (int i = 5; i <= key.length() && extra.length() < 5; i++) {
            if (i % 2 == 1) {
                extra.append(key.charAt(i - 1));
            }
        }

        String wideKey = key + extra.toString();
        byte[] widePwdBytes = wideKey.getBytes(DELPHI_WIDESTRING_CHARSET);
        byte[] shaKey = MessageDigest.getInstance("SHA-256").digest(widePwdBytes);

        // 末 6 个字节按位取反
        for (int i = shaKey.length - 6; i < shaKey.length; i++) {
            shaKey[i] = (byte) (shaKey[i] ^ 0xFF);
        }
        return shaKey;
    }

    // --- IO helpers used by EncryptedAssetsWebViewClient ---
    public static String readAllUtf8(InputStream inputStream) throws IOException {
        // Null yields ""; reads the whole stream into memory until -1, and always closes it,
        // ignoring close errors.
        if (inputStream == null) return "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int len;
            while ((len = inputStream.read(tmp)) >= 0) buffer.write(tmp, 0, len);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8.name());
        } finally {
            try { inputStream.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Null becomes an empty stream, so the response body is never missing.
     */
    public static InputStream toUtf8Stream(String text) {
        String safe = text == null ? "" : text;
        return new ByteArrayInputStream(safe.getBytes(StandardCharsets.UTF_8));
    }

    // 不包装地重新抛出异常（包括受检异常）
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
