/*
 * Answers whether there is a connected network and what the Wi-Fi MAC address is, and turns
 * connectivity broadcasts into NetStatus events. The static receiver field is the only shared
 * state: non-null means listening, and the two synchronized methods check it so that repeated
 * start or stop calls do nothing. Starting registers the application with EventBus before the
 * receiver, and stopping undoes both.
 */
package com.renleren.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renleren.common.CFApp;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/** Network state, and its changes posted on EventBus to the application's onEvent(NetStatus). */
public final class NetworkingUtils {
    private static final String TAG = CodeUtils.getTag(NetworkingUtils.class);

    public enum NetStatus { CONNECTED, DISCONNECTED }

    /**
     * Set only while listening; read and written under the class lock.
     */
    private static BroadcastReceiver receiver;

    private NetworkingUtils() {
    }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) CFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both end in false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The Wi-Fi MAC address (a fixed placeholder since Android 6), or null without Wi-Fi. */
    public static String getWifiMacAddress() {
        WifiManager wm = (WifiManager) CFApp.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /** Starts posting NetStatus on each connectivity change, to the application subscribed here. */
    public static synchronized void listenForNetworkChanges() {
        // An early return keeps a second call from registering the application with EventBus again
        // or adding a second receiver.
        if (receiver != null) {
            return;
        }
        // A failed registration is only logged; the receiver is still registered, so statuses are
        // posted with no subscriber.
        try {
            EventBus.getDefault().register(CFApp.getContext());
        } catch (EventBusException e) {
            Log.w(TAG, "The application doesn't take NetStatus events", e);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status is read again through hasInternet rather than from the intent, and
                // each broadcast posts one event, so the same status can come twice in a row.
                EventBus.getDefault().post(hasInternet() ? NetStatus.CONNECTED : NetStatus.DISCONNECTED);
            }
        };
        // Registered on the application context, so it stays active until
        // stopListeningForNetworkChanges.
        CFApp.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void stopListeningForNetworkChanges() {
        if (receiver == null) {
            return;
        }
        CFApp.getContext().unregisterReceiver(receiver);
        // Cleared so that a later listenForNetworkChanges call registers again.
        receiver = null;
        EventBus.getDefault().unregister(CFApp.getContext());
    }
}
