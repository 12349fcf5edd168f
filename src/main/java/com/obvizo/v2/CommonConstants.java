/*
 * Holds one constant; the private constructor keeps the class from being made.
 */
package com.obvizo.v2;

public final class CommonConstants {
    /** The app's own URI scheme, which deep links into a section and item start with. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";

    private CommonConstants() {
    }
}
