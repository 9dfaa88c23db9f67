/*
 * Turns each message that the base service delivers to sendNotification into a basic notification,
 * titled with the app name, that opens Home.
 */
package pt.beware.mysight.services;

import com.renleren.common.utils.GoogleCloudMessagingIntentService;

import pt.beware.mysight.R;
import pt.beware.mysight.app.Home;

public class GcmIntentService extends GoogleCloudMessagingIntentService {

    @Override
    protected void sendNotification(String msg) {
        sendBasicNotification(msg, Home.class, getString(R.string.app_name), R.drawable.launcher_icon);
    }

}
