package com.renleren.common.utils;

import com.renleren.common.CFApp;

/**
 * The app's logger: android.util.Log's calls, a switch for the console output, and a remote
 * logger (crash reports) that gets the lines at or above its priority, the exceptions as
 * non-fatals, custom keys and the user id.
 */
public final class Log {
    /** Tag of the calls that give none. */
    private static final String DEFAULT_TAG = "CF";

    /** Where log lines go besides the console. */
    public interface RemoteLogger {
        void log(int priority, String tag, String msg);

        void logException(Throwable t);

        void set(String key, String value);

        void setUserEmail(String email);
    }

    /**
     * Volatile, so settings written on one thread are seen by log calls on others.
     */
    private static volatile boolean consoleLogging = true;
    private static volatile RemoteLogger remoteLogger;
    /**
     * VERBOSE is the lowest level, so by default every line goes to the remote logger.
     */
    private static volatile int remoteMinPriority = android.util.Log.VERBOSE;

    private Log() {
    }

    public static boolean isConsoleLogging() {
        return consoleLogging;
    }

    public static void setConsoleLogging(boolean on) {
        consoleLogging = on;
    }

    public static void setRemoteLogger(RemoteLogger logger) {
        setRemoteLogger(logger, android.util.Log.VERBOSE);
    }

    /** Only lines at or above minPriority (an android.util.Log level) go to the remote logger. */
    public static void setRemoteLogger(RemoteLogger logger, int minPriority) {
        // Passing null stops remote logging; console logging is not affected.
        remoteLogger = logger;
        remoteMinPriority = minPriority;
    }

    public static void setUserEmail(String email) {
        // Read once into a local, so a concurrent setRemoteLogger(null) can't clear it between the
        // check and the call.
        RemoteLogger r = remoteLogger;
        if (r != null) {
            r.setUserEmail(email);
        }
    }

    /** Sets a custom key of the crash reports. */
    public static void put(String key, Object value) {
        put(DEFAULT_TAG, key, value);
    }

    public static void put(String tag, String key, Object value) {
        String v = String.valueOf(value);
        RemoteLogger r = remoteLogger;
        if (r != null) {
            r.set(key, v);
        }
        // Also logged at INFO, so the key shows in the console.
        i(tag, key + " = " + v);
    }

    public static void v(String msg) {
        log(android.util.Log.VERBOSE, DEFAULT_TAG, msg, null);
    }

    /** Without args the message is taken as it is; with args it is a String.format pattern. */
    public static void v(String tag, String msg, Object... args) {
        // With no args the message is taken as it is, so a '%' in it can't throw; with args, a bad
        // pattern throws IllegalFormatException.
        log(android.util.Log.VERBOSE, tag, args.length == 0 ? msg : String.format(msg, args), null);
    }

    public static void d(String msg) {
        log(android.util.Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        log(android.util.Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, Throwable t) {
        // The message is the throwable's toString.
        log(android.util.Log.WARN, tag, String.valueOf(t), t);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(android.util.Log.WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, Throwable t) {
        log(android.util.Log.ERROR, tag, String.valueOf(t), t);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(android.util.Log.ERROR, tag, msg, t);
    }

    public static void wtf(String tag, String msg) {
        log(android.util.Log.ASSERT, tag, msg, null);
    }

    public static void wtf(String tag, Throwable t) {
        log(android.util.Log.ASSERT, tag, String.valueOf(t), t);
    }

    /** A line for testers: logged, and shown as a toast on test devices. */
    public static void t(String msg) {
        i(DEFAULT_TAG, msg);
        // The toast is only for test devices; all other devices only get the log line.
        if (CFApp.isTestDevice()) {
            CodeUtils.toast(msg);
        }
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        if (consoleLogging) {
            // The console gets the stack trace in the line; the remote logger gets only msg, with
            // the throwable passed separately.
            String line = t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t);
            android.util.Log.println(priority, tag, line);
        }
        RemoteLogger r = remoteLogger;
        if (r != null) {
            // The priority filter applies only to lines.
            if (priority >= remoteMinPriority) {
                r.log(priority, tag, msg);
            }
            // Exceptions go to the remote logger at any priority.
            if (t != null) {
                r.logException(t);
            }
        }
    }
}
