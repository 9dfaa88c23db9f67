package com.renleren.common.logging;

import android.content.Context;

import com.renleren.common.utils.Log;

/**
 * Stand-in: Crashlytics can't be had, so this remote logger only writes what it would send to the
 * local log (android.util.Log, tag "Crashlytics"). Nothing leaves the device.
 */
public class CrashlyticsWrapper implements Log.RemoteLogger {
    private static final String TAG = "Crashlytics";

    public CrashlyticsWrapper(Context context) {
        android.util.Log.i(TAG, "Remote logging (local stand-in) for " + context.getPackageName());
    }

    @Override
    public void log(int priority, String tag, String msg) {
        // Keeps the caller's priority; the caller's tag goes into the message, since every line is
        // logged under TAG.
        android.util.Log.println(priority, TAG, tag + ": " + msg);
    }

    @Override
    public void logException(Throwable t) {
        // Written at warning level with its stack trace.
        android.util.Log.w(TAG, "Non-fatal", t);
    }

    @Override
    public void set(String key, String value) {
        android.util.Log.i(TAG, "Key " + key + " = " + value);
    }

    @Override
    public void setUserEmail(String email) {
        android.util.Log.i(TAG, "User " + email);
    }
}
