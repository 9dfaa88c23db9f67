package com.renleren.common.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.renleren.common.CFApp;

import java.util.Locale;

/** Language codes to locales, and the app's resources switched to a language. */
public final class LocalizationUtils {
    private LocalizationUtils() {
    }

    /** A language: its code and locale. */
    public static class Lang {
        public final String code;
        public final Locale locale;

        public Lang(String code) {
            this.code = code;
            this.locale = getLocale(code);
        }
    }

    /** Makes the JVM default and the app's Android resources follow the language. */
    @SuppressWarnings("deprecation")
    public static void setSystemLanguage(String code) {
        Locale locale = getLocale(code);
        // Changes the default for the whole process, String.format and date formats included.
        Locale.setDefault(locale);
        Resources res = CFApp.getContext().getResources();
        // A copy, so the live configuration isn't changed before updateConfiguration applies it.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        // Views already inflated keep their text until they are created again.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** "pt", "pt_PT" or "pt-PT" to a Locale. */
    public static Locale getLocale(String code) {
        // The limit of 2 keeps the rest together: "pt-PT" gives pt and PT, while "zh-Hant-TW"
        // gives zh and "Hant-TW".
        String[] parts = code.split("[-_]", 2);
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
