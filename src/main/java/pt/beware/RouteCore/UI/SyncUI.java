/*
 * Shows the progress of a content sync in the loading dialog of the latest activity as the sync
 * reports its phases through SyncDelegate callbacks. begin opens a loading message, listFetched
 * and the per-route callbacks raise a percentage, and download callbacks switch the dialog to a
 * pie of finished downloads. end and downloadsFinished decide together when to show success or
 * error and run the completion callback. startTime is non-zero only between begin and end, which
 * lets downloadsFinished tell whether the rest of the sync is still running. Temporary download
 * and completion labels override the default texts until a sync completes.
 */
package pt.beware.RouteCore.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.LoadingDialog;

import java.util.WeakHashMap;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.SyncDelegate;

import static com.renleren.common.CFActivity.getDialogOnLatestActivity;
import static com.renleren.common.CFActivity.getDialogOnLatestActivityIfExists;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static pt.beware.common.Localization.tf;

@SuppressWarnings("UnusedDeclaration")
public class SyncUI extends SyncDelegate {

    private static final String TAG = CodeUtils.getTag(SyncUI.class);

    /**
     * Localization keys passed to tf, each paired with an English fallback at the call site.
     */
    public static String UPDATING_CONTENTS = "updating_contents";
    public static String UPDATE_NOT_COMPLETED = "update_uncompleted";
    public static String DOWNLOADING_PICTURES = "downloading_pictures";
    public static String UPDATE_COMPLETED = "update_completed";
    public static String DOWNLOADS_CANCELED = "Canceled";

    public SyncUI(boolean shouldAutoRegister) {
        super(shouldAutoRegister);
    }

    /**
     * One delegate per activity; weak keys let a collected activity drop its entry even if the
     * stop callback never removed it.
     */
    static private WeakHashMap<Activity, SyncUI> syncDelegates = new WeakHashMap<Activity, SyncUI>();

    public static SyncUI syncDelegateForActivity(final CFActivity activity) {
        SyncUI cfActivitySyncDelegate = syncDelegates.get(activity);
        if (cfActivitySyncDelegate == null) {
            // Created without auto-registration and registered explicitly once it is stored in the
            // map.
            cfActivitySyncDelegate = new SyncUI(false);
            activity.getActivityStateListener().addListener(new ActivityStateListener.SimpleInterface() {
                @Override public void onStop(boolean finishing) {
                    // Only a finishing activity releases and destroys its delegate; an ordinary
                    // stop keeps it.
                    if (finishing) {
                        SyncUI remove = syncDelegates.remove(activity);
                        if (remove != null) remove.destroy();
                    }
                }
            });
            syncDelegates.put(activity, cfActivitySyncDelegate);
            cfActivitySyncDelegate.register();
        }
        return cfActivitySyncDelegate;
    }

    /**
     * Progress budget: the single non-route item is worth 25%, and the remaining 75% is split
     * evenly across routes, each route's share added in two halves by routeData and routeFetched.
     */
    private static final int routePhases = 2;
    private static final int nonRouteItemPercent = 25;
    private static final int nonRouteItems = 1;
    private static int nRoutes;
    private static int routeProgress;

    /**
     * Static, so every instance shares one running percentage.
     */
    private static int currentProgress;
    private String loadingText;
    /**
     * -1 means no download count has arrived yet, which totalDownloadCount uses to draw the pie on
     * the first count only.
     */
    private int totalDownloads = -1;

    private void updateProgress(int percent) {
        // Capped at 100 so extra callbacks never show more than 100%.
        currentProgress = Math.min(currentProgress+percent,100);
        LoadingDialog dialog = getDialogOnLatestActivity();
        if (dialog != null) dialog.setText(loadingText+"\n "+ currentProgress + "%");
    }

    private long startTime;
    private boolean error = false;

    @Nullable private Runnable runnable;
    public void setOnCompletion(@Nullable Runnable runnable) {
        this.runnable = runnable;
    }


    @Override
    public void begin() {
        Log.v(TAG, "begin");
        startTime = System.currentTimeMillis();
        error = false;
        LoadingDialog dialog = getDialogOnLatestActivity();
        if (dialog != null) {
            loadingText = tf(UPDATING_CONTENTS, "Updating Contents\u2026");
            dialog.changeDialog(loadingText, LoadingDialog.DialogType.LOADING).show();
        } else {
            Log.w(TAG, "No LoadingDialog!");
            CFActivity.post(new CFActivity.RunnableOnActivity() {
                @Override public void run(CFActivity activity) {
                    LoadingDialog dialog = getDialogOnLatestActivity();
                    if (dialog != null) {
                        loadingText = tf(UPDATING_CONTENTS, "Updating Contents\u2026");
                        dialog.changeDialog(loadingText, LoadingDialog.DialogType.LOADING).show();
                    }
                }
            });
        }
    }

    @Override
    public void end() {
        Log.v(TAG, "end");

        Log.i(TAG, "Sync Time: " + (System.currentTimeMillis() - startTime));
        // Zeroed before downloadsFinished may be called below, so that call takes its final branch
        // and shows the outcome.
        startTime = 0;

        // Without pending downloads, an existing dialog gets the error from downloadsFinished below.
        if (error && (totalDownloads > 0 || getDialogOnLatestActivityIfExists() == null)) {
            LoadingDialog dialog = getDialogOnLatestActivity();
            if (dialog != null) dialog.showAndDismissError(tf(UPDATE_NOT_COMPLETED, "Update uncompleted\u2026"), runnable);
        }

        // With no downloads pending, the end of the sync is also the end of downloads, so the
        // outcome is shown now if a dialog is open.
        if (totalDownloads <= 0) {
            final LoadingDialog dialog = getDialogOnLatestActivityIfExists();
            if (dialog != null) {
               downloadsFinished();
           }
        }

    }

    @Override public void listFetched() {
        nRoutes = RouteCore.getCore().getRoutesList().size();
        // E.g. 4 routes give (100 - 25) / 4 = 18 per route, added as 9 by each of two callbacks,
        // reaching 25 + 72 = 97%; zero routes give a share of 0 instead of dividing by zero.
        routeProgress = nRoutes == 0 ? 0 : (100 - nonRouteItemPercent * nonRouteItems) / nRoutes;
        // Reset before adding the 25% for the fetched list, so each sync starts from zero.
        currentProgress = 0;
        updateProgress(nonRouteItemPercent * nonRouteItems);
    }

    @Override
    public void routeData(Integer id) {
        updateProgress(routeProgress/routePhases);
    }

    @Override
    public void routeFetched(Route route) {
        updateProgress(routeProgress/routePhases);
    }

    @Override
    public void error(String error) {
        this.error = true;
        Log.w(TAG, "error "+error);
    }

    @Override
    public void totalDownloadCount(Integer num) {
        if (totalDownloads < 0) {
            // The first count also draws the pie at once; later counts only change the total used
            // as the pie's denominator.
            totalDownloads = num;
            runningDownloads(num);
        } else {
            this.totalDownloads = num;
        }
    }

    @Override
    public void runningDownloads(int remaining) {
        LoadingDialog dialog = getDialogOnLatestActivity();
        if (dialog != null) {
            dialog.changeDialog(getDownloadLabel(), LoadingDialog.DialogType.PIE_LOADING);

            // Keeps the total at least the remaining count so the finished fraction never goes
            // negative.
            if (remaining > totalDownloads) totalDownloads = remaining;

            // E.g. 10 total and 4 remaining fill 0.6 of the pie.
            dialog.updatePie((float) ((1.0 * totalDownloads - remaining) / totalDownloads));

            dialog.show();
        }
    }

    protected String getDownloadLabel() {
        // defaultString returns the localized default whenever the temporary label is null.
        return defaultString(tempDownloadLabel, tf(DOWNLOADING_PICTURES, "Downloading pictures\u2026"));
    }

    public String getTempDownloadLabel() {
        return tempDownloadLabel;
    }

    public void setTempDownloadLabel(String tempDownloadLabel) {
        this.tempDownloadLabel = tempDownloadLabel;
    }

    @Override
    public void downloadsFinished() {
        Log.v(TAG, "downloadsFinished");
        // Zeroing the count tells a later end call that no downloads are pending.
        totalDownloads = 0;
        // startTime is zero only after end, so this branch shows the final success or error and
        // runs the completion callback.
        if (startTime == 0) {
            LoadingDialog dialog = getDialogOnLatestActivity();
            if (dialog != null) {
                if (error)
                    dialog.showAndDismissError(tf(UPDATE_NOT_COMPLETED, "Update uncompleted\u2026"), runnable);
                else
                    dialog.showAndDismissSuccess(getUpdateCompleted(), runnable);
            }
            // Temporary labels last until a sync completes and fall back to the defaults
            // afterwards.
            tempDownloadLabel = null;
            tempCompletedLabel = null;
        } else {
            Log.v(TAG, "Downloads have finished but it seems there are still other sync stuff happening");
            // Downloads ended before the sync itself, so the dialog returns to the plain loading
            // message until end runs.
            LoadingDialog dialog = getDialogOnLatestActivity();
            if (dialog != null) dialog.changeDialog(tf(UPDATING_CONTENTS, "Updating Contents\u2026"), LoadingDialog.DialogType.LOADING).show();
        }

    }

    protected String getUpdateCompleted() {
        return defaultString(tempCompletedLabel, tf(UPDATE_COMPLETED, "Update Completed."));
    }

    @Override
    public void downloadFailed(String path) {
        getDialogOnLatestActivity();
    }

    @Override public void downloadsCanceled() {
        LoadingDialog dialog = getDialogOnLatestActivity();
        if (dialog != null) {
            dialog.onCancelButton(null);
            dialog.showAndDismissError(getDownloadsCanceledLabel());
        }
    }

    private String tempDownloadLabel;
    private String tempCompletedLabel;
    private String tempDownloadsCanceledLabel;
    private Runnable onCancel;

    private String getDownloadsCanceledLabel() {
        return defaultString(tempDownloadsCanceledLabel,  tf(DOWNLOADS_CANCELED, "Canceled"));
    }

    public void setTempCompletedLabel(String tempCompletedLabel) {
        this.tempCompletedLabel = tempCompletedLabel;
    }

    public String getTempCompletedLabel() {
        return tempCompletedLabel;
    }

    public void setCancelable(@Nullable DialogInterface.OnDismissListener onCancelListener) {
        // Has an effect only when the latest activity yields a dialog; otherwise the listener is
        // not stored anywhere.
        LoadingDialog dialog = getDialogOnLatestActivity();
        if (dialog != null) {
            if (onCancelListener != null) {
                dialog.onCancelButton(onCancelListener);
            } else {
                dialog.onCancelButton(null);
            }
        }
    }
}
