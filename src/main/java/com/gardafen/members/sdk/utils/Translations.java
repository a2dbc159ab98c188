package com.gardafen.members.sdk.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;

import org.json.JSONException;
import org.json.JSONObject;

public class Translations {

    /**
     * if the sdk helper is set, it will get a localized error message from it
     * if not, it will just return an english hardcoded value
     *
     * @return error message, localized or not
     */
    public static String getErrorMessage() {
        // The English text doubles as the lookup key for the helper, so without a helper the
        // English text is returned unchanged.
        String errorString = "There has been an error. Please try again later.";
        if (SdkCore.sdkHelper != null) {
            errorString = SdkCore.sdkHelper.getLocalizedString(errorString);
        }
        return errorString;
    }

    /**
     * Get the language of the device
     *
     * @return string containing the language
     */
    public static String getDeviceLanguage() {
        return SdkCore
                .context
                .getResources()
                .getConfiguration()
                .locale
                .getLanguage();
    }

    /**
     * reads the translations json file and adds its contents to the localized strings dictionary
     */
    public static void loadTranslations() {
        try {
            // Any device language outside this list, including "en" itself, falls back to en.json.
            String[] supportedLanguages = {"es", "pt", "fr", "el", "de", "da", "zh", "it"};
            String language;

            Set<String> langsSet = new HashSet<>(Arrays.asList(supportedLanguages));
            if (langsSet.contains(getDeviceLanguage().toLowerCase())) {
                language = getDeviceLanguage().toLowerCase();
            } else {
                language = "en";
            }

            // The file name follows the language code, e.g. a French device reads
            // "gardafen_sdk/translations/fr.json".
            String rawJsonFile = FieldUtils.readAssetText(SdkCore.context, "gardafen_sdk/translations/" + language + ".json");
            JSONObject translations = new JSONObject(rawJsonFile);
            storeTranslations(translations);
        } catch (Exception e) {
            // A missing asset or malformed JSON is only logged, and the existing localized strings
            // stay as they were.
            TdLog.error(FieldUtils.class, "exception parsing translations file: " + e.getMessage());
        }
    }

    static void storeTranslations(JSONObject json) throws JSONException {
        HashMap<String, Object> translations = JsonLists.toMap(json);
        // Cleared first so that strings from a previously loaded language never remain.
        SdkCore.localizedStrings.clear();
        for (Map.Entry<String, Object> entry : translations.entrySet()) {
            if (entry.getValue() instanceof String) {
                // Keys and values get the same rewrite so lookups of normalized text still match:
                // "%@" and "%d" become "%s" and newlines become spaces. If two keys normalize to
                // the same text, only one of them is kept.
                String key = entry.getKey().replaceAll("%@", "%s")
                        .replaceAll("\\\n", " ")
                        .replaceAll("%d", "%s");
                String value = ((String)entry.getValue()).replaceAll("%@", "%s")
                        .replaceAll("\\\n", " ")
                        .replaceAll("%d", "%s");
                SdkCore.localizedStrings.put(key, value);
            }
        }
    }
}
