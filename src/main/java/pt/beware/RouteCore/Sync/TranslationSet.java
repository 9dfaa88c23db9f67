/*
 * Named set of key/value translations; the language is taken from the first two characters of the
 * name.
 */
package pt.beware.RouteCore.Sync;

import java.util.ArrayList;

public class TranslationSet {
    String name;

    @SuppressWarnings("unused")
    public String getLang() {
        // "pt_PT" gives "pt". A name shorter than two characters throws.
        return name.substring(0, 2);
    }

    ArrayList<Translation> translations;

    public ArrayList<Translation> getTranslations() {
        return translations;
    }

    /**
     * An inner class, not static, so each Translation is tied to an enclosing TranslationSet.
     */
    public class Translation {
        String name;
        String value;

        public String getKey() {
            return name;
        }

        @SuppressWarnings("unused")
        public String getValue() {
            return value;
        }
    }


}
