/*
 * Keeps the app's current language and serves translated strings for it from an ORMLite table of
 * LocalizationEntry rows, with an in-memory map of the current language's key-to-translation pairs
 * in front of the database. Language changes go through setLanguage, setCorrectLanguage or init
 * into setLanguageCode, which stores the lowercased code, resets the derived Locale and Lang and
 * refills the cache. While BaseDatabase has no helper, a requested code is parked in
 * sFutureLanguage and applied by a later init. The t and tf family routes lookups into translate,
 * which prefers the cache and queries the database depending on s_canHitDb. storeTranslations and
 * the delete methods maintain the table, grouped by a connection tag.
 */
package pt.beware.common;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unused", "JavaDoc", "DeprecatedIsStillUsed"})
public final class Localization {
    private static final String TAG = CodeUtils.getTag(Localization.class);
    public static final String KEY_LANGUAGE = "LANGUAGE";
    // When true, translate prefixes each result from a non-null key with "T:", marking every
    // string that went through it.
    public static boolean s_debug = false;
    // When true, a missing translation with no fallback shows the key instead of an empty string,
    // and tf's fallback gets a "<lang>:" prefix.
    public static boolean s_showMissing = false;
    // Lowercased code last applied by setLanguageCode; the cache holds only this language, and it
    // stays null until a language is applied.
    private static String sCurrentLang;
    private static SharedPreferences s_preferences;
    private static String sDefaultLanguage;
    private static LocalizationUtils.Lang sLang;
    // Code requested while BaseDatabase had no helper; init applies it once and then clears it.
    private static String sFutureLanguage;
    private static Locale sCurrentLocale;
    // Key-to-translation pairs for sCurrentLang, filled by fillCache and also added to by
    // tOtherLangs and cacheConnection; emptied on a language change or when stored translations
    // include the current language.
    @NonNull private final static Map<String, String> STRINGS_CACHE = new HashMap<>();
    // False by default: a lookup in the current language with a non-empty cache then answers from
    // the cache alone, so a key missing there never reaches the database.
    private static boolean s_canHitDb = false;

    private Localization() {
    }

    // Must run after the database helper exists, or setLanguageCode just parks the code again. A
    // parked code goes through setLanguage and so through fixCode; otherwise the stored
    // preference, or the default, is applied.
    public static void init() {
        if (sFutureLanguage != null) {
            setLanguage(sFutureLanguage);
            sFutureLanguage = null;
        } else {
            setLanguageCode(getLanguageCode());
        }
    }

    public static void setShowMissing(final boolean showMissing) {
        s_showMissing = showMissing;
    }

    private static SharedPreferences getUserPreferences() {
        if (s_preferences == null) {
            s_preferences = CFApp.getUserPreferences("LangPrefs");
        }
        return s_preferences;
    }

    public static void setDefaultLanguage(String lang) {
        sDefaultLanguage = lang;
    }

    public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationDao() {
        return BaseDatabase.getRTDao(LocalizationEntry.class);
    }

    /**
     * May return null if {@link #setDefaultLanguage(String)} hasn't been called yet
     * and no language was stored.
     *
     * @return The stored language code (eg: "en").
     */
    @Nullable
    public static String getLanguageCode() {
        return getUserPreferences().getString(KEY_LANGUAGE, sDefaultLanguage);
    }

    public static void clearLanguagePreference() {
        getUserPreferences().edit().remove(KEY_LANGUAGE).apply();
    }

    // Matches the code against stored languages with fixCode, persists the match and applies it.
    // Without a database helper it only parks the raw code, which init later sends back through
    // here.
    public static void setLanguage(@NonNull final String languageCode) {
        if (BaseDatabase.getHelper() == null) {
            sFutureLanguage = languageCode;
        } else {
            String finalLanguageCode = fixCode(languageCode);
            Log.i(TAG, "Setting Language to " + finalLanguageCode);
            Log.put("Language", finalLanguageCode);
            getUserPreferences().edit().putString(KEY_LANGUAGE, finalLanguageCode).apply();
            setLanguageCode(finalLanguageCode);
        }
    }

    public static void clearCurrentLanguage() {
        clearCache();
        clearLanguagePreference();
        sDefaultLanguage = null;
        sCurrentLang = null;
        sCurrentLocale = null;
        sFutureLanguage = null;
        sLang = null;
    }

    // Unlike setLanguage, stores and applies the code as given, without fixCode. The cache is
    // cleared first, so even when the code equals the current one and setLanguageCode skips its
    // refill, the next translate refills it from the database.
    public static void setCorrectLanguage(String languageCode) {
        if (BaseDatabase.getHelper() == null) {
            sFutureLanguage = languageCode;
        } else {
            Log.i(TAG, "Setting Language to " + languageCode);
            Log.put(TAG, "Language", languageCode);

            clearCache();
            getUserPreferences().edit().putString(KEY_LANGUAGE, languageCode).apply();
            setLanguageCode(languageCode);
        }
    }

    /**
     * Returns the stored language that matches the code exactly or, failing that,
     * the first stored language that starts with the code.
     * Shouldn't be used to assign any new Lang.
     *
     * @param languageCode The original Language code
     * @return The possibly correct Language Code
     */
    public static String fixCode(String languageCode) {
        RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
        String tmpLang = null;
        try {
            QueryBuilder<LocalizationEntry, String> queryBuilder = dao.queryBuilder();
            // Grouping by lang yields one row per distinct stored language. Example: stored "en"
            // and "pt-pt", code "pt": no exact match, but "pt-pt" starts with "pt" and is
            // returned; "en" returns at once; "fr" matches nothing and comes back unchanged with a
            // warning. Comparisons are case-sensitive.
            queryBuilder.groupBy(LocalizationEntry.LANG);
            List<LocalizationEntry> query = queryBuilder.query();
            for (LocalizationEntry localizationEntry : query) {
                if (localizationEntry.lang.equals(languageCode)) return localizationEntry.lang;
                if (tmpLang == null && localizationEntry.lang.startsWith(languageCode)) {
                    tmpLang = localizationEntry.lang;
                }
            }
        } catch (SQLException e) {
            // A query failure is only logged; the code then comes back unchanged.
            Log.e(TAG, "Exception", e);
        }
        if (tmpLang == null) {
            Log.w(TAG, "Could not match Lang " + languageCode);
        } else {
            languageCode = tmpLang;
        }
        return languageCode;
    }

    private static void setLanguageCode(@NonNull String code) {
        // Null is tolerated despite the annotation: it logs a warning and returns without changing
        // anything.
        if (code == null) {
            Log.w(TAG, "setLanguageCode(null) does nothing…");
            return;
        }

        if (BaseDatabase.getHelper() == null) {
            sFutureLanguage = code;
            return;
        }

        // The stored code and the cache use lowercase, but LocalizationUtils.setSystemLanguage
        // receives the code in its original case.
        String lowerCode = code.toLowerCase();
        Log.i(TAG, "Setting Language Code: " + lowerCode);

        // Re-applying the current code does nothing, so the cache isn't rebuilt needlessly; a new
        // code resets the derived Locale and Lang, which getCurrentLocale and getCurrentLang
        // rebuild lazily, and reloads the cache.
        if (!lowerCode.equals(sCurrentLang)) {
            LocalizationUtils.setSystemLanguage(code);
            sCurrentLang = lowerCode;
            sCurrentLocale = LocalizationUtils.getLocale(lowerCode);
            sLang = null;
            clearCache();
            fillCache();
        }
    }

    /**
     * @return the current language code.
     */
    @Nullable
    public static String getCurrentLanguage() {
        // Lazily applies the stored or default language on first use; it stays null when neither
        // exists, or when there's no database helper, since setLanguageCode then only parks the
        // code.
        if (sCurrentLang == null) {
            String code = getLanguageCode();
            if (code != null) setLanguageCode(code);
        }

        return sCurrentLang;
    }

    @Nullable
    public static Locale getCurrentLocale() {
        // The locale is only built once a language is known; otherwise null is returned and the
        // next call tries again.
        if (sCurrentLocale == null) {
            String code = getCurrentLanguage();
            if (code != null) sCurrentLocale = LocalizationUtils.getLocale(code);
        }

        return sCurrentLocale;
    }

    @Nullable
    public static LocalizationUtils.Lang getCurrentLang() {
        // sLang is reset by a language change or clearCurrentLanguage, and rebuilt here.
        if (sLang == null) {
            String code = getCurrentLanguage();
            if (code != null) sLang = new LocalizationUtils.Lang(code);
        }

        return sLang;
    }

    public static List<String> languagesForKey(String key) {
        RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
        List<String> langs = new ArrayList<>();
        try {
            final List<LocalizationEntry> entries = dao.queryForEq(LocalizationEntry.KEY, key);
            for (LocalizationEntry entry : entries) {
                langs.add(entry.lang);
            }
        } catch (final Exception e) {
            Log.e(TAG, "Exception @ languagesForKey", e);
            // Any failure yields an empty list rather than the languages collected so far.
            langs = new ArrayList<>();
        }

        return langs;
    }

    /**
     * Clears the internal cache. Is called automatically when you change Language.
     * You can call fillCache() manually to fill it back up.
     */
    private static void clearCache() {
        Log.v(TAG, "Clearing language cache.");
        STRINGS_CACHE.clear();
    }

    /**
     * Sets the cache to the current language.
     */
    public static void fillCache() {
        // Does nothing until a language is set.
        if (sCurrentLang != null) {
            Log.v(TAG, "Will cache localization strings for " + sCurrentLang);
            final RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
            final List<LocalizationEntry> entries;
            try {
                Where<LocalizationEntry, String> where = dao.queryBuilder().where();
                where.eq(LocalizationEntry.LANG, sCurrentLang);

                entries = where.query();
            } catch (final SQLException e) {
                // On a query failure the old cache contents are kept as they were.
                Log.e(TAG, "Exception @ setCache", e);
                return;
            }
            // The query runs before taking the map's monitor, so only the clear and refill hold
            // it.
            synchronized (STRINGS_CACHE) {
                STRINGS_CACHE.clear();
                for (LocalizationEntry entry : entries) STRINGS_CACHE.put(entry.key, entry.translation);
            }
            Log.v(TAG, "Cached " + STRINGS_CACHE.size() + " strings : " + sCurrentLang);
        }
    }

    @NonNull
    public static String translate(String key, @NonNull String lang, @Nullable String fallback, boolean canHitDb) {
        final String translation;
        if (key == null) {
            // A null key logs a stack trace and returns "" without the s_debug prefix.
            Log.w(TAG, "", new RuntimeException("key is null"));
            translation = "";
        } else {
            // An empty cache with a language set is refilled before the lookup; this is how clears
            // done by storeTranslations or setCorrectLanguage are recovered lazily.
            if (sCurrentLang != null && STRINGS_CACHE.isEmpty()) fillCache();

            // The cache only holds the current language, so another lang skips it.
            String t = StringUtils.equals(lang, sCurrentLang) ? STRINGS_CACHE.get(key) : null;
            if (t == null) {
                // Hit the DB when allowed to, when there's no current language, when asking for
                // another language than the cached one, or when the cache is empty
                if (canHitDb || sCurrentLang == null || !lang.equals(sCurrentLang) || STRINGS_CACHE.isEmpty()) {
                    // getTranslation itself falls back to the key in any language and then to
                    // fallback or the key, so after a database hit t stays null only when the
                    // stored translation is null.
                    t = getTranslation(key, lang, fallback);

                }
                if (t == null) {
                    // Example: key "ok", current language "en", cache filled but without "ok",
                    // s_canHitDb false: no query runs, and the result is the fallback if given,
                    // "ok" when s_showMissing, else "".
                    t = fallback != null ? fallback : s_showMissing ? key : "";
                    Log.v(TAG, "Translation " + lang + ":" + key + " wasn't found. Returning key/fallback.");
                }
            }
            if (s_debug) t = "T:" + t;
            translation = t;
        }

        return translation;
    }

    // Runs up to two queries: first the id pattern from makeSearchId, which matches the key's rows
    // in lang with or without a connection suffix; failing that, the first row with the key in any
    // language. Nothing found gives fallback, or the key when fallback is null; a database error
    // gives the key even when a fallback was passed. A null lang only logs a warning and the
    // search still runs.
    static String getTranslation(@NonNull final String key, final String lang, @Nullable final String fallback) {
        if (lang == null) Log.w(TAG, "Please set the current Language!");
        Log.v(TAG, "Hitting the DB for the translation of '" + key + "' to " + lang);

        final RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

        LocalizationEntry localizationEntry;

        QueryBuilder<LocalizationEntry, String> builder = dao.queryBuilder();
        try {
            Where<LocalizationEntry, String> where = builder.where();
            where.like("id", LocalizationEntry.makeSearchId(key, lang));
            // Get the one, if exists. Null otherwise.
            localizationEntry = builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return key;
        }

        if (localizationEntry == null) {
            // try the key in any language
            try {
                builder = dao.queryBuilder();
                builder.where().eq(LocalizationEntry.KEY, key);
                // Get the one, if exists. Null otherwise.
                localizationEntry = builder.queryForFirst();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                return key;
            }
        }

        final String translation;
        if (localizationEntry != null) {
            Log.v(TAG, "Found " + localizationEntry.id);
            translation = localizationEntry.translation;
        } else {
            translation = fallback == null ? key : fallback;
        }

        return translation;
    }

    // Tries each language in the order given and returns the first hit's translation; no hit
    // returns fallback or the key, and a database error returns the key at once. Unlike the
    // single-language version, it doesn't look for the key in other languages.
    static String getTranslation(@NonNull final String key, @Nullable final String fallback, final String... langs) {
        Log.v(TAG, "Hitting the DB for the translation of '" + key + "' to " + Arrays.toString(langs));

        final RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();

        LocalizationEntry localizationEntry;

        QueryBuilder<LocalizationEntry, String> builder = dao.queryBuilder();
        for (String lang : langs) {
            try {
                Where<LocalizationEntry, String> where = builder.where();
                where.like("id", LocalizationEntry.makeSearchId(key, lang));
                // Get the one, if exists. Null otherwise.
                localizationEntry = builder.queryForFirst();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                return key;
            }
            if (localizationEntry != null) {
                Log.v(TAG, "Found " + localizationEntry.id);
                return localizationEntry.translation;
            }
        }

        return fallback == null ? key : fallback;
    }

    public static void storeTranslations(final TranslationsJSON translations) {
        storeTranslations(translations, null);
    }

    /**
     * Stores the translations, tagged with the given connection.
     *
     * @param translations translations per language
     */
    public static void storeTranslations(final TranslationsJSON translations, @Nullable final String connection) {
        // Get our entry manager
        final RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
        // A one-element array because the anonymous Callable can't assign a captured local; it
        // records whether any stored language equals the current one.
        final boolean[] touchesCurrentLang = new boolean[1];

        // Every insert runs inside one ORMLite batch through callBatchTasks.
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                int i = 0;
                for (Map.Entry<String, HashMap<String, String>> stringMapEntry : translations.entrySet()) {
                    // for each language
                    String lang = stringMapEntry.getKey().toLowerCase();
                    // Codes are lowercased and "en-gb" is stored as "en", so those rows answer
                    // lookups for "en".
                    if (lang.equals("en-gb")) lang = "en";

                    touchesCurrentLang[0] |= lang.equals(sCurrentLang);

                    for (Map.Entry<String, String> e : stringMapEntry.getValue().entrySet()) {
                        // for each key/value
                        LocalizationEntry lEntry = new LocalizationEntry(e.getKey(), lang, e.getValue(), connection);
                        // The value store returns is summed only for the log line below.
                        i += lEntry.store(dao);
                    }
                }
                Log.v(TAG, i + " localized texts entered for connection " + connection);
                return null;
            }
        });

        // The cache is cleared only when the current language received rows; translate refills the
        // empty cache on its next call.
        if (touchesCurrentLang[0]) {
            STRINGS_CACHE.clear();
        }
    }

    public static boolean hasTranslations() {
        return !isEmpty();
    }

    public static boolean isEmpty() {
        // countOf counts rows of every language and connection.
        return getLocalizationDao().countOf() == 0;
    }


    // Deletes every row tagged with the connection; database errors are only logged, and the cache
    // is left as it is.
    public static void deleteTranslationsForConnection(final String connection) {
        Log.d(TAG, "DELETING " + connection);
        RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
        DeleteBuilder<LocalizationEntry, String> builder = dao.deleteBuilder();
        try {
            Where<LocalizationEntry, String> where = builder.where();
            where.eq(LocalizationEntry.CONNECTION_CN, connection);
            builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    // Same as the single-connection form, but one IN condition covers the whole list.
    public static void deleteTranslationsForConnection(final List<String> connection) {
        Log.d(TAG, "DELETING " + connection);
        RuntimeExceptionDao<LocalizationEntry, String> dao = getLocalizationDao();
        DeleteBuilder<LocalizationEntry, String> builder = dao.deleteBuilder();
        try {
            Where<LocalizationEntry, String> where = builder.where();
            where.in(LocalizationEntry.CONNECTION_CN, connection);
            builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    // Each found TextView's current text is used as the key and replaced by its translation, so a
    // second call looks up the already translated text; ids not found in root are skipped.
    public static void t(ViewGroup root, int... textViewIds) {
        for (int resource : textViewIds) {
            TextView textView = (TextView) root.findViewById(resource);
            if (textView != null) {
                textView.setText(Localization.t(String.valueOf(textView.getText())));
            }
        }
    }

    // A null array or null elements are skipped; each view's text is the key and is replaced via
    // t.
    public static void t(TextView... textViews) {
        if (textViews != null)
            for (TextView textView : textViews)
                if (textView !=
                    null)
                    textView
                        .setText(
                            t(
                            String.valueOf(
                            textView.getText())));
    }

    // Same as the varargs t but through tf, so a missing translation leaves the view's text as it
    // was, with a "<lang>:" prefix when s_showMissing.
    public static void tf(TextView... textViews) {
        if (textViews != null)
            for (TextView textView : textViews)
                if (textView != null)
                    textView
                        .setText(tf(
                            String.valueOf(
                            textView.getText())));
    }

    public static String t(final String key) {
        // With no language set, a cache miss always reaches the database, where a null lang only
        // triggers a warning.
        return translate(key, sCurrentLang, null, s_canHitDb);
    }

    public static String t(final String key, String lang) {
        // A lang other than the current one bypasses the cache and always queries the database.
        return translate(key, lang, null, s_canHitDb);
    }

    /**
     * Full Translation.
     * <p/>
     * If <code>sCurrentLang == null</code> will return the key as fallback.
     * If showMissing then the fallback gets a "&lt;lang&gt;:" prefix to know which language was searched.
     */
    @NonNull
    public static String tf(final String key) {
        // Example: key "hello", language "pt", s_showMissing true, nothing stored: the result is
        // "pt:hello"; with no language set, "hello" comes back without any lookup.
        return (sCurrentLang != null)
            ? translate(key, sCurrentLang, s_showMissing ? sCurrentLang + ":" + key : key, s_canHitDb)
            : key;
    }

    /**
     * Full Translation with fallback.
     */
    @NonNull
    public static String tf(final String key, @NonNull final String fallback) {
        // A null key or no current language returns the fallback without any lookup.
        return (sCurrentLang != null && key != null)
            ? translate(key, sCurrentLang, fallback, s_canHitDb)
            : fallback;
    }

    @NonNull
    public static String ttf(@Nullable final String key, @NonNull final String fallback) {
        // A null key is replaced by the fallback, which is then itself looked up as a key; a
        // non-null key falls back to the key, not to the fallback.
        return tf(StringUtils.defaultString(key, fallback));
    }

    /**
     * Looks the key up in the cache, then in the DB for the current language, its two-letter base,
     * English and an empty language, in that order. The result is cached.
     *
     * @param key The text that will be matched
     * @return The translation if found, or the key otherwise.
     */
    @NonNull
    public static String tOtherLangs(final String key) {
        String translation = null;

        if (sCurrentLang != null) {
            translation = STRINGS_CACHE.get(key);
            if (translation != null) return translation;

            // Codes of five or more characters, like "pt-br", are also tried by their first two
            // letters: "pt-br", "pt", "en", "". Because getTranslation returns the key when
            // nothing matches, translation can only still be null below when no language is set.
            if (sCurrentLang.length() >= 5)
                translation = getTranslation(key, null, sCurrentLang, sCurrentLang.substring(0, 2), "en", "");
            else
                translation = getTranslation(key, null, sCurrentLang, "en", "");
        }

        // go directly to the english
        if (translation == null) translation = getTranslation(key, null, "en", "");

        // The result, found or not, goes into the current-language cache, so the next call for
        // this key skips the database; a later fillCache or language change discards it.
        STRINGS_CACHE.put(key, translation);

        return translation;
    }

    /**
     * Ask for the current language but if not found, try any language.
     * @param key the key
     * @return the best option for the key
     */
    public static String anyTranslation(final String key) {
        // canHitDb is forced true, so a cache miss always queries, and getTranslation then accepts
        // the key in any language; with no language set, "en" is used and the cache is skipped.
        return translate(key, StringUtils.defaultString(sCurrentLang, "en"), null, true);
    }

    public static void cacheConnection(final String translationConnection) {
        // Adds this connection's current-language rows to the cache without clearing it first.
        List<LocalizationEntry> localizationEntries = getTranslationsForConnection(translationConnection);
        for (final LocalizationEntry localizationEntry : localizationEntries) {
            STRINGS_CACHE.put(localizationEntry.key, localizationEntry.translation);
        }
    }

    @NonNull
    public static List<LocalizationEntry> getTranslationsForConnection(String translationConnection) {
        List<LocalizationEntry> localizationEntries;
        try {
            final QueryBuilder<LocalizationEntry, String> queryBuilder = getLocalizationDao().queryBuilder();
            final Where<LocalizationEntry, String> where = queryBuilder.where();
            where.eq(LocalizationEntry.CONNECTION_CN, translationConnection).and().eq(LocalizationEntry.LANG, sCurrentLang);
            localizationEntries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            localizationEntries = Collections.emptyList();
        }
        return localizationEntries;
    }

    public static void tfTextView(final ViewGroup viewGroup, final int viewId, final String translationKey) {
        ((TextView) viewGroup.findViewById(viewId)).setText(Localization.tf(translationKey));
    }

    public static void tfTextViewHint(final ViewGroup viewGroup, final int viewId, final String translationKey) {
        ((TextView) viewGroup.findViewById(viewId)).setHint(Localization.tf(translationKey));
    }

    public static void deleteByConnection(final Collection<? extends Connection> connections) {
        // Collects each connection's tag and removes them all with one IN delete.
        final List<String> strings = new ArrayList<>();
        for (final Connection connection : connections) {
            strings.add(connection.getTranslationConnection());
        }
        deleteTranslationsForConnection(strings);
    }

    public interface Connection {
        String getTranslationConnection();
    }

    public static boolean canHitDb() {
        return s_canHitDb;
    }

    public static void setCanHitDb(final boolean s_canHitDb) {
        Localization.s_canHitDb = s_canHitDb;
    }
}
