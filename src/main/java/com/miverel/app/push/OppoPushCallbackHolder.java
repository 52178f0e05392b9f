/*
 * Holds one OppoPushCallback for the process, created lazily with double-checked locking. The
 * volatile field makes the fully built instance visible to other threads.
 */
package com.miverel.app.push;

import android.content.Context;

/** OppoPushCallback 单例持有者。 */
final class OppoPushCallbackHolder {

    private static volatile OppoPushCallback instance;

    private OppoPushCallbackHolder() {}

    public static OppoPushCallback get(Context context) {
        if (instance == null) {
            synchronized (OppoPushCallbackHolder.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new OppoPushCallback(context);
                }
            }
        }
        return instance;
    }
}
