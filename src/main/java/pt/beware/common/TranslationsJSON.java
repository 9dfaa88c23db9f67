/*
 * Maps a language code to a map from source text to translated text. checkTranslations logs a
 * warning when a parsed set is null or empty. store hands the whole map to Localization, with an
 * optional connection. getSomeTranslation returns a fallback translation, trying en first, then
 * pt, then the other languages in key-set order. TranslationsContainerJSON wraps one translations
 * field.
 */
package pt.beware.common;

import android.support.annotation.Nullable;

import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TranslationsJSON extends HashMap<String, HashMap<String, String>> {

    /** Checks if there's translations on the object. */
    static public void checkTranslations(String TAG, @Nullable Object id, TranslationsJSON translations) {
        if (translations == null || translations.isEmpty()) {
            Log.w(TAG, "No Translations on JSON " + (id == null ? "" : "@ " + id.toString()));
        }
    }

    public void store() {
        Localization.storeTranslations(this);
    }
    public void store(String connection) {
        Localization.storeTranslations(this, connection);
    }

    /** Returns some translation available, in the order: en, pt, other language */
    public String getSomeTranslation(String text) {
        if (!isEmpty()) {
            ArrayList<String> langs = new ArrayList<>();
            langs.addAll(keySet());

            // pt is moved first and en after it, which leaves en ahead of pt.
            ListUtils.moveToTop(langs, "pt");
            ListUtils.moveToTop(langs, "en");

            for (String lang : langs) {
                final String translation = getTranslation(text, lang);
                if (translation != null) {
                    return translation;
                }
            }
        }

        // If the map is empty or no language has the text, the input comes back unchanged.
        return text;
    }

    @Nullable
    protected String getTranslation(final String text, final String language) {
        // Returns null when either the language or the text is absent.
        final HashMap<String, String> texts = this.get(language);
        if (texts != null) {
            final String translation = texts.get(text);
            if (translation != null) {
                return translation;
            }
        }
        return null;
    }

    static public class TranslationsContainerJSON {
        public TranslationsJSON translations;
    }
}
