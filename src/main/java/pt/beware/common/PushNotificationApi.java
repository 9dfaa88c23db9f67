/*
 * Registers and unregisters this device's push token with the server through the BewareApi request
 * methods, each returning a bolts Task. sendPushNotificationId sends the token, and on success can
 * record the returned server id together with mAppId and mCustomerId in a hidden file on external
 * storage; a different earlier record there triggers removal of the old id first. Registration
 * failures end as a null result, and removals pass the server's Boolean, or null on failure,
 * through one shared continuation.
 */
package pt.beware.common;

import android.os.Environment;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"StringConcatenationMissingWhitespace", "unused", "TypeMayBeWeakened"})
public class PushNotificationApi extends BewareApi {
    public <T extends BewareApi> PushNotificationApi(final T mainApi) {
        super(mainApi);
    }

    public Task<Integer> sendPushNotificationId(final String id) {
        return sendPushNotificationId(id, false);
    }

    public Task<Integer> sendPushNotificationId(final String id, final boolean store) {
        // The onSuccess step runs only when the request succeeded; the continueWith after it runs
        // in every case and turns any error into a null id.
        return this.<Integer>get("registertoken=true;token=" + id + ";operatingsystem=android", Integer.class, true)
                .onSuccess(new Continuation<Integer, Integer>() {
                    @Override public Integer then(final Task<Integer> task) throws Exception {
                        final Integer serverId = task.getResult();
                        Log.i(TAG, "Push Notification Server Id: " + serverId);
                        if (store) {

                            // Record format "serverId:appId:customerId", e.g. "42:7:abc", the same
                            // three parts removePushNotificationId(id, appId, customerId) takes.
                            String newPushStr = String.format("%d:%d:%s", serverId, mAppId, mCustomerId);

                            // The file sits in the external storage root, named "." followed by
                            // the package name.
                            File file = new File(Environment.getExternalStorageDirectory(), "." + CFApp.getContext().getPackageName());
                            if (file.exists()) {
                                String storedPushStr = FileUtils.StrFromFile(file);
                                if (StringUtils.isNotEmpty(storedPushStr)) {
                                    assert storedPushStr != null;
                                    // An identical record means this registration is already
                                    // stored, so the file isn't rewritten.
                                    if (storedPushStr.equals(newPushStr)) {
                                        return serverId;
                                    } else {
                                        try {
                                            // A different record is split into its three parts to
                                            // remove the old id; the removal Task isn't waited
                                            // for, and a record with fewer than three parts
                                            // throws, is logged and is simply overwritten.
                                            final String[] split = storedPushStr.split(":");
                                            removePushNotificationId(split[0], split[1], split[2]);
                                        } catch (Exception e) {
                                            Log.w(TAG, "Failed to parse the store push id string: " + storedPushStr, e);
                                            Log.d(TAG, "Overwriting the file with new string.");
                                        }
                                    }
                                }
                            }
                            FileUtils.StrToFile(newPushStr, file);
                        }
                        return serverId;
                    }
                }).continueWith(new Continuation<Integer, Integer>() {
                    @Override public Integer then(final Task<Integer> task) throws Exception {
                        Integer serverId = null;
                        // Console logging is switched on just for the failure line and then set
                        // back to its previous state.
                        if (TaskUtils.hasErrors(TAG, "Push Notification registration failed!!!1", task)) {
                            final boolean consoleLogging = Log.isConsoleLogging();
                            Log.setConsoleLogging(true);
                            Log.i(TAG, "Push Notification registration failed!!!1");
                            Log.setConsoleLogging(consoleLogging);

                        } else
                            serverId = task.getResult();
                        return serverId;
                    }
                });
    }

    public Task<Boolean> removePushNotificationId(final String id) {
        Log.i(TAG, "Will remove Push Notif. ID " + id);
        // Sends only the token id through get; the other overload names the app and customer
        // explicitly via getWithoutIds, which is how sendPushNotificationId removes an id recorded
        // with the ids from the stored record.
        return this.<Boolean>get("removetoken=true;tokenid=" + id, Boolean.class, true)
                .continueWith(getRemovePushIDContinuation());
    }

    public Task<Boolean> removePushNotificationId(final String id, final String appId, final String customerId) {
        Log.i(TAG, "Will remove Push Notif. ID " + id);
        final String value = "removetoken=true;tokenid=" + id +
                ";applicationId=" + appId +
                ";customerId=" + customerId;
        return this.<Boolean>getWithoutIds(value, Boolean.class, true)
                .continueWith(getRemovePushIDContinuation());
    }

    private Continuation<Boolean, Boolean> getRemovePushIDContinuation() {
        return new Continuation<Boolean, Boolean>() {
            @Override public Boolean then(final Task<Boolean> task) throws Exception {
                // The server's answer passes on to callers; a failed request gives null.
                final Boolean result = task.getResult();
                final Exception error = task.getError();
                if (error != null) {
                    Log.w(TAG, "Push Notification registration removal failed!");
                    TaskUtils.logAggregateException(error);
                } else {
                    Log.i(TAG, "Removed Device Id? " + Boolean.toString(result));
                }
                return result;
            }
        };
    }
}
