/*
 * Holds ModuleType, the enum that a section's "type" text is parsed into.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {
    private SettingsConstants() {
    }

    /** The type of a section's module; a section of any other kind has no type in the settings. */
    public enum ModuleType {
        LIVE
    }
}
