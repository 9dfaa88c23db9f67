/*
 * Reads and writes the user's name, phone and email in one private preferences file, and each
 * accessor opens that file through prefs().
 */
package pt.beware.bewaregameengine.lib.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the details the user gave when claiming a prize, so the next claim starts filled in.
 */
public class SharedPreferencesManager {

    private static final String PREFS = "game_user";
    private static final String NAME = "name";
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getGameUserName(Context context) {
        // An empty string, not null, comes back when nothing was saved yet.
        return prefs(context).getString(NAME, "");
    }

    public static String getGameUserPhone(Context context) {
        return prefs(context).getString(PHONE, "");
    }

    public static String getGameUserEmail(Context context) {
        return prefs(context).getString(EMAIL, "");
    }

    public static void setGameUserDetails(Context context, String name, String email, String phone) {
        // All three values go in one edit; apply() commits them to memory at once and writes them
        // to disk in the background.
        prefs(context).edit().putString(NAME, name).putString(EMAIL, email).putString(PHONE, phone).apply();
    }
}
