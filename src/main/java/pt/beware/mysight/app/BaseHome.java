/*
 * Provides the shared home-screen behaviour: it opens the route list for a result, keeps track of
 * which route should be resumed, and guards navigation buttons behind checks that routes are
 * loaded, that some routes exist in the current language and, if asked, that the device is online.
 * onCreate runs the app-wide setup, takes routeToResume from a positioning session that has
 * already started, and registers for cloud messaging. onActivityResult updates routeToResume when
 * the route list returns under request code 456. onResume obeys the static recreate flag and then
 * runs at most one queued runnable; subclasses provide setupButtons.
 */
package pt.beware.mysight.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.LoadingDialog;

import java.util.LinkedList;
import java.util.Queue;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.mysight.BuildConfig;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.routes.RouteListActivity;

public abstract class BaseHome extends MySightActivity {

    private static final String TAG = CodeUtils.getTag(BaseHome.class);

    /**
     * Result codes the route list returns under request code 456; they are compared against
     * resultCode in onActivityResult.
     */
    public static int RESUME_ROUTE = 4567;
    public static int FINISH_ROUTE = 1234;

    /**
     * -1 means there is no route to resume; the route list receives this value as the
     * "routeToResume" extra.
     */
    protected int routeToResume = -1;

    /**
     * Static, so it can be set from outside any instance; the next onResume of a home screen
     * rebuilds it once and clears the flag.
     */
    public static boolean recreate = false;
    /**
     * Each onResume drains this queue by one entry through poll, so queued runnables run one per
     * resume, in insertion order.
     */
    private Queue<Runnable> stuffToShow;

    protected abstract void setupButtons();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.v(TAG, "Home activity result. Request code: " + requestCode + " Result code: " + resultCode);

        // A RESUME_ROUTE result must carry a "route" int extra, because data.getExtras() is
        // dereferenced without a null check. Any other result code under 456 leaves routeToResume
        // as it was.
        if (requestCode == 456 && resultCode == RESUME_ROUTE) {
            routeToResume = data.getExtras().getInt("route");
            Log.v("MySight", "Home -> Route to resume: " + routeToResume);
        } else if (requestCode == 456 && resultCode == FINISH_ROUTE) {
            routeToResume = -1;
        }
    }

    View.OnClickListener openRouteList = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(BaseHome.this, RouteListActivity.class);
            intent.putExtra("routeToResume", routeToResume);
            startActivityForResult(intent, 456);
        }
    };

    /**
     * Wraps another click listener and forwards the click only when preEnterChecks returns true,
     * so several buttons can share the same gating.
     */
    protected class OpenNewWithPreCheck implements View.OnClickListener {

        private final View.OnClickListener OpenNewActivity;
        private boolean needsInternet;

        public OpenNewWithPreCheck(View.OnClickListener onClickListener) {
            this.OpenNewActivity = onClickListener;
            needsInternet = false;
        }

        public OpenNewWithPreCheck(View.OnClickListener onClickListener, boolean needsInternet) {
            this.OpenNewActivity = onClickListener;
            this.needsInternet = needsInternet;
        }

        /**
         * The checks run in order and only the first one that fails shows its message. For
         * example, if routes are loaded but none match the language, the language warning appears
         * and the internet check is skipped.
         */
        boolean preEnterChecks() {
            final RouteCore core = RouteCore.getCore();
            boolean allGood = false;

            if (core == null || core.getRoutes() == null || core.getRoutes().isEmpty()) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseHome.this);
                builder.setTitle(Localization.t("warning"))
                        .setMessage(Localization.t("to_proced_you_must"))
                        .setPositiveButton(Localization.t("yes"), sync)
                        .setNegativeButton(Localization.t("no"), null)
                        .show();
            } else if (RouteCore.getValidRoutesForLanguage().isEmpty()) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BaseHome.this);
                builder.setTitle(Localization.t("warning"))
                        .setMessage(Localization.t("there_are_no_routes_for_language"))
                        .setNeutralButton(Localization.t("ok"), null)
                        .show();
            } else if (needsInternet && !Utils.checkForInternet()) {
                // When no loading dialog is available yet, a runnable is posted that looks for one
                // again on an activity. If it is still null at that point, no message is shown at
                // all.
                final LoadingDialog d = CFActivity.getDialogOnLatestActivity();
                if (d != null) {
                    d.showAndDismissError(Localization.tf("no_internet", "You are not connected to the Internet."), null);
                } else {
                    CFActivity.post(new CFActivity.RunnableOnActivity() {
                        @Override
                        public void run(CFActivity activity) {
                            LoadingDialog loadingDialog = CFActivity.getDialogOnLatestActivity();
                            if (loadingDialog != null) {
                                loadingDialog.showAndDismissError(Localization.tf("no_internet", "You are not connected to the Internet."), null);
                            }
                        }
                    });
                }
            } else {
                allGood = true;
            }
            return allGood;
        }

        @Override
        public void onClick(View view) {
            if (preEnterChecks()) OpenNewActivity.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the superclass already sees the value while it is being
        // created.
        canRegisterRunnables = true;
        super.onCreate(savedInstanceState);

        BaseMySightApp.setup();

        // An existing positioning session with a route takes priority, so the home screen offers
        // to resume that route even after being recreated.
        final RoutePositioning routePositioning = RoutePositioning.getInstance(false);
        if (routePositioning != null && routePositioning.hasStarted() && routePositioning.getRoute() != null) {
            routeToResume = routePositioning.getRoute().getId();
        }

        stuffToShow = new LinkedList<>();
        stuffToShow.add(new Runnable() {
            @Override
            public void run() {
            }
        });
        cloudMessagingRegistration();
    }

    /* GCM - cloud messaging */
    private void cloudMessagingRegistration() {
        // Registration happens only when a project number is configured. The resulting ID is
        // passed to the push notification API with the flag true.
        if (BuildConfig.GCM_PROJECT_NUMBER != null) {
            GooglePlay.CloudMessaging.CloudMessagingIdListener cloudMessagingIdListener = new GooglePlay.CloudMessaging.CloudMessagingIdListener() {

                @Override
                public void onCloudMessagingIdListener(String cloudMessagingId) {
                    MySightApi2.Get().getPushNotificationAPI().sendPushNotificationId(cloudMessagingId, true);
                }
            };
            GooglePlay.CloudMessaging.registerCloudMessaging(this, BuildConfig.GCM_PROJECT_NUMBER, cloudMessagingIdListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (recreate) {
            recreate = false;
            // Activity.recreate() exists only from Honeycomb onward, so older versions restart by
            // launching their own intent and finishing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Intent intent = getIntent();
                startActivity(intent);
                finish();

            } else {
                recreate();
            }
        }
        // poll returns null once the queue is empty, so later resumes run nothing.
        Runnable stuffToShowNow = stuffToShow.poll();
        if (stuffToShowNow != null) {
            stuffToShowNow.run();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Used as the positive button of the "must sync" dialog in preEnterChecks; it starts the same
     * loading sync as sync(View).
     */
    DialogInterface.OnClickListener sync = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            RouteCoreHelper.syncWithLoading(BaseHome.this, null);
        }
    };

    /**
     * Its View-parameter signature lets layouts bind it as a click handler.
     */
    public void sync(View v) {
        RouteCoreHelper.syncWithLoading(BaseHome.this, null);
    }

}
