/*
 * getSections reads the whole asset once, synchronized so concurrent first calls share one read,
 * and caches its "sections" object. It needs the application's onCreate to have run, for the
 * context. Each getter looks its section up by id and reads one field, and a null id never touches
 * the file. A missing asset, bad JSON or a missing "sections" key throws IllegalStateException;
 * the cache then stays null, so the next call reads the file again.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The per-section settings of the app, read once from the settings file in its assets: an object
 * "sections" whose keys are the section ids. A section that the file lacks has no type and every
 * flag off.
 */
public final class Settings {
    private static final String SETTINGS_FILE = "gbsettings.json";

    private static JSONObject sSections;

    private Settings() {
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        String type = section == null ? null : section.optString("type", null);
        // The type must spell a ModuleType name exactly: "LIVE" gives LIVE, while any other text
        // makes valueOf throw IllegalArgumentException.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        // A missing key gives false.
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    private static JSONObject getSection(String sectionId) {
        return sectionId == null ? null : getSections().optJSONObject(sectionId);
    }

    private static synchronized JSONObject getSections() {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(SETTINGS_FILE)) {
                // The \\A delimiter matches only at the start of the input, so next() returns the
                // whole file as one token.
                String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                sSections = new JSONObject(json)
                        .getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
            }
        }
        return sSections;
    }
}
