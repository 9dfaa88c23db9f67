package com.renleren.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in: Google Play services can't be had. The project's own Play-services stand-in
 * (stubs/android) serves maps, location and analytics, so they count as available; cloud
 * messaging has no server here, so registration gives no id.
 */
public final class GooglePlay {
    private static final String TAG = CodeUtils.getTag(GooglePlay.class);

    private GooglePlay() {
    }

    /** Whether Play services (here: the stand-in) can be used. */
    public static boolean isAvailable(Context context) {
        // Always true, so displayGooglePlayInstallerDialog never shows its dialog.
        return true;
    }

    /** Tells the user to install Play services when they are missing. */
    public static void displayGooglePlayInstallerDialog(Activity activity) {
        if (!isAvailable(activity)) {
            new AlertDialog.Builder(activity)
                    .setMessage("Google Play services are missing.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /** Google Cloud Messaging registration. */
    public static final class CloudMessaging {
        private CloudMessaging() {
        }

        /**
         * Receives the registration id.
         */
        public interface CloudMessagingIdListener {
            void onCloudMessagingIdListener(String cloudMessagingId);
        }

        /** Stand-in: no messaging server, so no id is ever handed to the listener. */
        public static void registerCloudMessaging(Context context, String projectNumber, CloudMessagingIdListener l) {
            // The listener is never called, so callers must not wait for an id.
            Log.w(TAG, "Cloud messaging is not available; project " + projectNumber + " gets no registration id");
        }
    }
}
