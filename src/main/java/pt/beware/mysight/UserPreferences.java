/*
 * Static accessors for one named SharedPreferences store that holds the audio-download flag, stop
 * time, GPS radius and ticket timestamps, plus deprecated language helpers that delegate to
 * Localization. The store is fetched from CFApp once and then cached. Every setter writes with
 * commit(), which saves synchronously before returning. setStopTime also pushes the value into
 * AutoStopManager, and its no-argument form brings the manager back in line with the stored value.
 */
package pt.beware.mysight;

import android.content.SharedPreferences;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.RouteCore.UI.AutoStopManager;
import pt.beware.common.Localization;

public class UserPreferences {

    public static final String KEY_LANGUAGE = "LANGUAGE";
    public static final String KEY_GPS_RADIUS = "GPS_RADIUS";
    public static final String KEY_STOPTIME = "STOPTIME";
    private static final String KEY_TICKET_DATE = "ticketdate";
    private static final String KEY_TICKET_UNTIL = "ticketUntil";

    private static final String TAG = CodeUtils.getTag(UserPreferences.class);

    public static final String NAME = "UserPreferences";
    private static final String KEY_ASKED_AUDIO_DL = "audio_download";
    /**
     * Default when no stop time is stored: 30, in minutes, the unit setStopTime logs.
     */
    private static final int DEFAULT_STOP_TIME = 30;
    private static final int DEFAULT_GPS_RADIUS = 0;
    /**
     * Cached on first access by getUserPreferences; every accessor goes through that method rather
     * than reading this field.
     */
    private static SharedPreferences preferences = null;

    public static SharedPreferences getUserPreferences() {
        if (preferences == null) preferences = CFApp.getUserPreferences(NAME);
        return preferences;
    }

    @Deprecated public static String getLanguageCode() {
        return Localization.getLanguageCode();
    }
    
    @Deprecated public static void setLanguageCode(String lang) {
        Localization.setLanguage(lang);
    }

    public static boolean hasAskedForAudioDownload() {
        return getUserPreferences().getBoolean(KEY_ASKED_AUDIO_DL, false);
    }

    public static void setAskedForAudioDownload(boolean asked) {
        getUserPreferences().edit().putBoolean(KEY_ASKED_AUDIO_DL, asked).commit();
    }

    /** Gets the STOPTIME from the Preferences and forces to set the autostop manager to that value.
     * That way the manager gets in sync with the Pref value */
    public static void setStopTime() {
        setStopTime(getStopTime());
    }

    /** Sets the STOPTIME Pref, updating the autostop manager as well */
    public static void setStopTime(int stopTime) {
        Log.i(TAG, "Setting stoptime to " + stopTime + " minutes");
        getUserPreferences().edit().putInt(KEY_STOPTIME, stopTime).commit();
        // The value is stored before it is applied to the manager, so a later getStopTime returns
        // it even if the manager call throws.
        AutoStopManager.get().changeInterval(stopTime);
    }

    /** Returns the STOPTIME Pref */
    public static int getStopTime() {
        return getUserPreferences().getInt(KEY_STOPTIME, DEFAULT_STOP_TIME);
    }

    public static void setGPSRadius(int radius) {
        Log.i(TAG, "Setting gps radius to " + radius + " m");
        getUserPreferences().edit().putInt(KEY_GPS_RADIUS, radius).commit();
    }

    /** Returns the GPS_RADIUS Pref */
    public static int getGPSRadius() {
        return getUserPreferences().getInt(KEY_GPS_RADIUS, DEFAULT_GPS_RADIUS);
    }

    /** Stores a (ticket) valid insertion time.*/
    public static void setValidTicketInserted() {
        // Stores the current epoch time in milliseconds; getValidTicketInserted returns 0 when
        // this was never called.
        getUserPreferences().edit().putLong(KEY_TICKET_DATE, System.currentTimeMillis()).commit();
    }

    public static long getValidTicketInserted() {
        return getUserPreferences().getLong(KEY_TICKET_DATE, 0L);
    }

    /** Stores until when the ticket is valid */
    public static void setValidTicketUntil(long vut) {
        // vut is stored as given; getValidTicketUntil returns 0 when nothing was stored.
        getUserPreferences().edit().putLong(KEY_TICKET_UNTIL, vut).commit();
    }

    public static long getValidTicketUntil() {
        return getUserPreferences().getLong(KEY_TICKET_UNTIL, 0L);
    }
}
