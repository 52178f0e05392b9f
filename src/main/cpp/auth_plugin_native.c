/*
 * auth-plugin-native: AuthPlugin's native side (JNI).
 * Keeps the runtime nonce and the expected certificate hash that AuthPlugin hands over, returns the
 * three seeds that SecureStore keeps, and answers generateAuthResponseNative with the Base64 of
 * HMAC-SHA256 (mode 1) over timestamp + random + clientType + identifier, keyed with authSecret
 * followed by salt. The HMAC and Base64 come from the VM's own javax.crypto and java.util.
 */
#include <jni.h>
#include <string.h>

static volatile jlong runtime_nonce;
static char expected_cert_sha256[65];

/* The seeds of salt (22) and initial key (45) are placeholders, like the other keys of this code. */
static const char SALT_SEED[] = "SALT_SEED_PLACEHOLDER_";
static const char INITIAL_KEY_SEED[] = "INITIAL_KEY_SEED_PLACEHOLDER_0123456789ABCDEF";

static jbyteArray to_byte_array(JNIEnv *env, const char *bytes, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) bytes);
    return out;
}

JNIEXPORT void JNICALL
Java_com_miverel_app_AuthPlugin_nativeSetRuntimeNonce(JNIEnv *env, jobject self, jlong nonce) {
    runtime_nonce = nonce;
}

JNIEXPORT void JNICALL
Java_com_miverel_app_AuthPlugin_nativeSetExpectedCertSha256(JNIEnv *env, jobject self, jstring hex) {
    expected_cert_sha256[0] = '\0';
    if (hex == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, hex, NULL);
    if (s == NULL) return;
    strncat(expected_cert_sha256, s, sizeof(expected_cert_sha256) - 1);
    (*env)->ReleaseStringUTFChars(env, hex, s);
}

/* Built from fixed offsets to 0x50, the same table as com.ralrazo.app.AuthPluginTest. */
JNIEXPORT jbyteArray JNICALL
Java_com_miverel_app_AuthPlugin_nativeGetAuthSecretSeed(JNIEnv *env, jobject self, jlong timeTicket) {
    static const signed char offsets[11] = {0, -4, -15, -13, -11, -8, -1, -4, -12, -11, 2};
    char c[11];
    for (int i = 0; i < 11; i++) c[i] = (char) (0x50 + offsets[i]);
    return to_byte_array(env, c, 11);
}

JNIEXPORT jbyteArray JNICALL
Java_com_miverel_app_AuthPlugin_nativeGetSaltSeed(JNIEnv *env, jobject self, jlong timeTicket) {
    return to_byte_array(env, SALT_SEED, (jsize) strlen(SALT_SEED));
}

JNIEXPORT jbyteArray JNICALL
Java_com_miverel_app_AuthPlugin_nativeGetInitialKeySeed(JNIEnv *env, jobject self, jlong timeTicket) {
    return to_byte_array(env, INITIAL_KEY_SEED, (jsize) strlen(INITIAL_KEY_SEED));
}

#define FAIL_ON_EXCEPTION() if ((*env)->ExceptionCheck(env)) goto fail

JNIEXPORT jstring JNICALL
Java_com_miverel_app_AuthPlugin_generateAuthResponseNative(
        JNIEnv *env, jobject self, jstring timestamp, jstring random, jstring clientType,
        jstring identifier, jlong nonce, jbyteArray authSecret, jbyteArray salt, jint mode) {
    if (nonce != runtime_nonce) return (*env)->NewStringUTF(env, "error_nonce");
    if (mode != 1) return (*env)->NewStringUTF(env, "error_mode");
    if (timestamp == NULL || random == NULL || clientType == NULL || identifier == NULL
            || authSecret == NULL || salt == NULL) {
        return (*env)->NewStringUTF(env, "error_args");
    }

    /* key = authSecret || salt */
    jsize secretLen = (*env)->GetArrayLength(env, authSecret);
    jsize saltLen = (*env)->GetArrayLength(env, salt);
    jbyteArray key = (*env)->NewByteArray(env, secretLen + saltLen);
    FAIL_ON_EXCEPTION();
    jbyte *keyBytes = (*env)->GetByteArrayElements(env, key, NULL);
    FAIL_ON_EXCEPTION();
    (*env)->GetByteArrayRegion(env, authSecret, 0, secretLen, keyBytes);
    (*env)->GetByteArrayRegion(env, salt, 0, saltLen, keyBytes + secretLen);
    (*env)->ReleaseByteArrayElements(env, key, keyBytes, 0);

    /* message = UTF-8 of timestamp + random + clientType + identifier */
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    FAIL_ON_EXCEPTION();
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring message = (*env)->CallObjectMethod(env, timestamp, concat, random);
    FAIL_ON_EXCEPTION();
    message = (*env)->CallObjectMethod(env, message, concat, clientType);
    FAIL_ON_EXCEPTION();
    message = (*env)->CallObjectMethod(env, message, concat, identifier);
    FAIL_ON_EXCEPTION();
    jbyteArray data = (*env)->CallObjectMethod(env, message, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    FAIL_ON_EXCEPTION();

    /* Mac.getInstance("HmacSHA256").init(new SecretKeySpec(key, "HmacSHA256")).doFinal(data) */
    jstring algorithm = (*env)->NewStringUTF(env, "HmacSHA256");
    jclass macClass = (*env)->FindClass(env, "javax/crypto/Mac");
    FAIL_ON_EXCEPTION();
    jobject mac = (*env)->CallStaticObjectMethod(env, macClass,
            (*env)->GetStaticMethodID(env, macClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"),
            algorithm);
    FAIL_ON_EXCEPTION();
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    FAIL_ON_EXCEPTION();
    jobject spec = (*env)->NewObject(env, specClass,
            (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V"), key, algorithm);
    FAIL_ON_EXCEPTION();
    (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, macClass, "init", "(Ljava/security/Key;)V"), spec);
    FAIL_ON_EXCEPTION();
    jbyteArray digest = (*env)->CallObjectMethod(env, mac,
            (*env)->GetMethodID(env, macClass, "doFinal", "([B)[B"), data);
    FAIL_ON_EXCEPTION();

    /* Base64.getEncoder().encodeToString(digest) */
    jclass base64Class = (*env)->FindClass(env, "java/util/Base64");
    FAIL_ON_EXCEPTION();
    jobject encoder = (*env)->CallStaticObjectMethod(env, base64Class,
            (*env)->GetStaticMethodID(env, base64Class, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    FAIL_ON_EXCEPTION();
    jclass encoderClass = (*env)->GetObjectClass(env, encoder);
    jstring response = (*env)->CallObjectMethod(env, encoder,
            (*env)->GetMethodID(env, encoderClass, "encodeToString", "([B)Ljava/lang/String;"), digest);
    FAIL_ON_EXCEPTION();
    return response;

fail:
    (*env)->ExceptionClear(env);
    return (*env)->NewStringUTF(env, "error_crypto");
}
