package pt.beware.common;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A database entry with a t(ranslation) for a key in a language.
 */
@SuppressWarnings("unused") @DatabaseTable(tableName = LocalizationEntry.TABLE_NAME)
public class LocalizationEntry extends BaseSync<LocalizationEntry, String> {

    public static final String KEY = "key";
    public static final String LANG = "lang";
    public static final String CONNECTION_CN = "connection";
    public static final String TABLE_NAME = "LocalizationEntry";

    @DatabaseField(id = true)
    public String id;
    @DatabaseField(canBeNull = false, index = true)
    public String key;
    @DatabaseField(canBeNull = false, index = true)
    public String lang;

    @DatabaseField(dataType = DataType.LONG_STRING)
    public String translation;

    @DatabaseField(columnName = CONNECTION_CN)
    public String connection;

    @Override public String getId() {
        return id;
    }

    /**
     * Including the connection in the id lets the same key and language be stored once per
     * connection.
     */
    static String makeId(final String key, final String lang, @Nullable final String connection) {
        return key + "_" + lang + (connection != null ? "_" + connection : "");
    }

    /** Creating a LIKE pattern for the ID. */
    public static String makeSearchId(final String key, final String lang) {
        // The trailing "%" matches ids with or without a connection suffix; underscores in the key
        // are also LIKE wildcards.
        return key + "_" + lang + "%";
    }

    @SuppressWarnings("unused")
    LocalizationEntry() {}

    @Deprecated
    public LocalizationEntry(final String key, final String lang, final String translation) {
        this(key, lang, translation, null);
    }

    /**
     * @param key         used to find the string
     * @param lang        the language
     * @param translation the translation for the language
     * @param connection  where did we get this from
     */
    public LocalizationEntry(final String key, final String lang, final String translation, @Nullable final String connection) {
        // The key is trimmed before building the id, so " a" and "a" share one row per language
        // and connection.
        final String trimmedKey = key.trim();
        this.id = makeId(trimmedKey, lang, connection);
        this.key = trimmedKey;
        this.lang = lang;
        // Throws on a null translation, since trim is called on it.
        this.translation = translation.trim();
        this.connection = connection;
    }

    /**
     * Sets only the language; id and key stay null.
     */
    public LocalizationEntry(final String lang) {
        this.lang = lang;
    }

}
