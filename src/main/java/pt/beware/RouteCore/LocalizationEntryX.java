/*
 * Stores one translation row in the localization_entries table, identified by an id built from the
 * key, the language and, when present, the route. makeId builds that primary key from the same
 * three parts. makeSearchId builds the key-and-language prefix followed by the SQL LIKE wildcard
 * %.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("UnusedDeclaration")
@DatabaseTable(tableName = LocalizationEntryX.TABLE_NAME)
class LocalizationEntryX extends BaseDaoEnabled {

    public static final String TABLE_NAME = "localization_entries";
    public static final String KEY = "key";
    public static final String LANG = "lang";
    public static final String ROUTE = "route_id";

    public LocalizationEntryX(String key, String lang, @Nullable Route route, String translation) {
        // The key is trimmed before the id is built, so the id and the stored key agree; a null
        // key or translation throws NullPointerException here or at the translation trim.
        key = key.trim();

                id = LocalizationEntryX.makeId(key, lang, route);
                this.key = key;
                this.lang = lang;
                this.route = route;
                this.translation = translation.trim();
    }

    static String makeId(String key, String lang, @Nullable Route route) {
        // Example: key "title", lang "en", route with id 7 gives "title_en_7"; with no route it
        // gives "title_en".
        return key + "_" + lang + (route != null ? "_" + route.getId() : "");
    }

    LocalizationEntryX(){
    }

    /**
     * Sets only lang and route, so id, key and translation stay null until assigned elsewhere.
     */
    public LocalizationEntryX(Route r, String lang) {
        this.lang = lang;
        this.route = r;
    }

    public static String makeSearchId(String key, String lang) {
        // For key "title" and lang "en" this gives "title_en%", which as a LIKE pattern matches
        // both "title_en" and "title_en_7".
        return key + "_" + lang + "%";
    }

    @DatabaseField(id = true)
            String id;

    @DatabaseField(index = true, canBeNull = false)
    String key;

    @DatabaseField(index = true, canBeNull = false)
    String lang;

    @DatabaseField(canBeNull = true, foreign = true)
    Route route;

    @DatabaseField(dataType = DataType.LONG_STRING)
    String translation;
}
