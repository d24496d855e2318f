/*
 * A process-wide static store of app data: properties loaded from an asset, plus three values kept
 * as strings in the app_data SharedPreferences. loadProperties has to run before the getters
 * return loaded values. It reads the asset, then restores the remote configuration, the
 * localization keys stored as a JSON array, and the localization stored as a JSON object. The
 * setters change memory only; nothing is saved until persistAppData writes all three back
 * together.
 */
package com.calletro.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The app's data: the bundled properties (assets/app.properties), the remote configuration JSON,
 * the available localizations and the app localization. persistAppData saves the last three, and
 * loadProperties restores them, so the next (or an offline) launch starts with them.
 */
public final class AppData {
    private static final String TAG = "AppData";
    private static final String PROPERTIES_ASSET = "app.properties";
    private static final String PREFERENCES = "app_data";
    private static final String KEY_REMOTE_CONFIGURATION = "remote_configuration_json";
    private static final String KEY_LOCALIZATIONS = "available_localizations";
    private static final String KEY_APP_LOCALIZATION = "app_localization";

    /**
     * Filled by loadProperties; a second call loads the asset into the same Properties again and
     * replaces equal keys.
     */
    private static final Properties properties = new Properties();
    /**
     * Volatile, so a value set on one thread is seen by the others; each setter replaces the
     * reference as a whole.
     */
    private static volatile String remoteConfigurationJson;
    private static volatile List<String> availableLocalizations = new ArrayList<>();
    private static volatile LocalizationHelper.Localization appLocalization;

    private AppData() {
    }

    public static void loadProperties(Context context) {
        // A missing or unreadable asset is logged and the persisted values are still restored;
        // getProperty then returns null or its default.
        try (InputStream in = context.getAssets().open(PROPERTIES_ASSET)) {
            properties.load(in);
        } catch (IOException e) {
            APLogger.error(TAG, "Failed to read " + PROPERTIES_ASSET, e);
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            // The configuration is overwritten even when nothing was saved (it becomes null),
            // while the other two are replaced only when a saved value exists.
            remoteConfigurationJson = preferences.getString(KEY_REMOTE_CONFIGURATION, null);
            String localizations = preferences.getString(KEY_LOCALIZATIONS, null);
            if (localizations != null) {
                JSONArray keys = new JSONArray(localizations);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < keys.length(); i++) list.add(keys.getString(i));
                // The list is assigned after the loop, so a parse failure leaves the previous list
                // in place.
                availableLocalizations = list;
            }
            String localization = preferences.getString(KEY_APP_LOCALIZATION, null);
            if (localization != null) {
                JSONObject values = new JSONObject(localization);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, values.getString(key));
                }
                // Example: the saved text {"title":"Home"} becomes a Localization whose
                // get("title", "x") returns "Home".
                appLocalization = new LocalizationHelper.Localization(map);
            }
        } catch (JSONException e) {
            // A single JSONException stops the rest of the restore: a corrupt localization list
            // also skips restoring the app localization.
            APLogger.error(TAG, "Failed to restore the persisted app data", e);
        }
    }

    public static void persistAppData(Context context) {
        // Read once into a local, because the volatile field could change between the null check
        // and its use.
        LocalizationHelper.Localization localization = appLocalization;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_REMOTE_CONFIGURATION, remoteConfigurationJson)
                .putString(KEY_LOCALIZATIONS, new JSONArray(availableLocalizations).toString())
                .putString(KEY_APP_LOCALIZATION,
                        localization == null ? null : new JSONObject(localization.getValues()).toString())
                .apply();
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static String getCrossDomainAccountId() {
        // Returns an empty string, not null, when the property is absent.
        return properties.getProperty("cross_domain_account_id", "");
    }

    public static String getRemoteConfigurationJson() {
        return remoteConfigurationJson;
    }

    public static void setRemoteConfigurationJson(String json) {
        remoteConfigurationJson = json;
    }

    public static List<String> getAvailableLocalizations() {
        return availableLocalizations;
    }

    public static void setAvailableLocalizations(List<String> keys) {
        // Copied, so later changes to the caller's list do not reach the stored one.
        availableLocalizations = new ArrayList<>(keys);
    }

    public static LocalizationHelper.Localization getAppLocalization() {
        return appLocalization;
    }

    public static void setAppLocalization(LocalizationHelper.Localization localization) {
        appLocalization = localization;
    }
}
