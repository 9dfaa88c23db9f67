package com.renleren.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;

/** Shares a photo with a caption through the apps that take ACTION_SEND. */
public final class ShareHelper {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private ShareHelper() {
    }

    /**
     * With a Facebook app id and the Facebook app installed, the photo goes straight to it;
     * otherwise the user picks the app.
     */
    public static void shareTextImage(Activity activity, @Nullable String facebookAppId, String text, File image) {
        // The same stream and caption go either to the Facebook app or to the chooser.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
                .putExtra(Intent.EXTRA_TEXT, text);
        // Only whether an id is given matters here.
        if (facebookAppId != null) {
            // A copy of the send intent limited to the Facebook package. resolveActivity returns
            // null when no activity in that package takes it.
            Intent facebook = new Intent(send).setPackage(FACEBOOK_PACKAGE);
            if (facebook.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(facebook);
                return;
            }
        }
        // Without a title the chooser uses the platform's default.
        activity.startActivity(Intent.createChooser(send, null));
    }
}
