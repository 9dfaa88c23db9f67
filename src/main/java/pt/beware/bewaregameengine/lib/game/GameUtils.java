package pt.beware.bewaregameengine.lib.game;

import android.util.Log;

/**
 * Class with utility methods
 */
public class GameUtils {

    /**
     * Prints a text message to the log
     * if the debug option in the configuration class
     * is true
     *
     * @param message the message to print
     */
    public static void print(final String message) {
        // The message is written only when debug is on, so nothing is logged otherwise and the
        // cost is just the flag check.
        if (GameConfig.debug) {
            Log.v(GameConfig.TAG, message);
        }
    }
}
