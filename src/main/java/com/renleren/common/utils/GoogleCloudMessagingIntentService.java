package com.renleren.common.utils;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in: Google Cloud Messaging can't be had here, so this base only turns the "message" extra
 * of the intent it is started with into {@link #sendNotification}, and posts a plain notification
 * that opens an activity; no registration, no GCM receiver, nothing more.
 */
public abstract class GoogleCloudMessagingIntentService extends IntentService {

    private static final String TAG = CodeUtils.getTag(GoogleCloudMessagingIntentService.class);

    /** The extra that holds the pushed text. */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * One fixed id, so each message replaces the previous notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    public GoogleCloudMessagingIntentService() {
        // IntentService uses this name for its worker thread.
        super("GoogleCloudMessagingIntentService");
    }

    /**
     * Runs on the worker thread, one intent at a time; the intent may be null when the system
     * restarts the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String msg = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
        Log.i(TAG, "Message: " + msg);
        // An intent without the extra shows nothing.
        if (msg != null) sendNotification(msg);
    }

    /** Shows the pushed text to the user. */
    protected abstract void sendNotification(String msg);

    /** Posts a notification with the text that opens {@code target} when touched. */
    protected void sendBasicNotification(String msg, Class<? extends Activity> target, String title, @DrawableRes int icon) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time and
        // updates it.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, target), PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is touched.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(open);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
