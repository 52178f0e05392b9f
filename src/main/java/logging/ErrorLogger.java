/*
 * Logs a throwable at error level under the caller's tag, appending its message to the caller's
 * prefix builder.
 */
package logging;

import android.util.Log;

/** 统一错误日志：调用方给出前缀，追加异常信息后连同异常一起记录在其 TAG 下。 */
public final class ErrorLogger {

    private ErrorLogger() {}

    public static void logError(Throwable t, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(t.getMessage()).toString(), t);
    }
}
