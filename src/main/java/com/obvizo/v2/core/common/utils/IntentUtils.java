/*
 * Adds FLAG_IMMUTABLE on Android 12 and later: there FLAG_UPDATE_CURRENT becomes
 * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, while before that it stays as it is.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** The flags given, plus FLAG_IMMUTABLE from Android S on, where a PendingIntent must state it. */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
