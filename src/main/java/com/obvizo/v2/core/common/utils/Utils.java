/*
 * Static checks: isStringValid is false for null, "" and "  " but true for " a "; hasOreo_API26 is
 * true from API 26 on.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

public final class Utils {
    private Utils() {
    }

    /** True for a string that holds more than white space. */
    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean hasOreo_API26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
