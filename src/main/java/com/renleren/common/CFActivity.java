package com.renleren.common;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.widgets.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity. It remembers the latest activity so that background work (sync, update offers)
 * can show its dialogs on whatever screen is current, keeps one LoadingDialog per activity, and
 * hands its lifecycle to an {@link ActivityStateListener}.
 */
public abstract class CFActivity extends FragmentActivity {
    private static final String TAG = CodeUtils.getTag(CFActivity.class);

    /** Work for an activity, run on the UI thread of the current one. */
    public interface RunnableOnActivity {
        void run(CFActivity activity);
    }

    /**
     * Weak, so this static field does not keep a destroyed activity alive.
     */
    private static WeakReference<CFActivity> latestActivity = new WeakReference<>(null);
    /** Posted work waiting for an activity that takes it. */
    private static final List<RunnableOnActivity> pending = new ArrayList<>();

    /** When false (set before super.onCreate), posted work never runs on this activity. */
    protected boolean canRegisterRunnables = true;

    private final ActivityStateListener activityStateListener = new ActivityStateListener();
    private LoadingDialog loadingDialog;
    private boolean resumed;

    /** The most recently created or resumed activity that is still alive. */
    public static @Nullable CFActivity getLatestActivity() {
        return latestActivity.get();
    }

    /** The latest activity's dialog, created if needed; null without a usable activity. */
    public static @Nullable LoadingDialog getDialogOnLatestActivity() {
        CFActivity a = getLatestActivity();
        if (a == null || a.isFinishing()) {
            return null;
        }
        if (a.loadingDialog == null) {
            a.loadingDialog = new LoadingDialog(a);
        }
        return a.loadingDialog;
    }

    /** The latest activity's dialog, only if one already exists. */
    public static @Nullable LoadingDialog getDialogOnLatestActivityIfExists() {
        CFActivity a = getLatestActivity();
        if (a == null || a.isFinishing()) {
            return null;
        }
        return a.loadingDialog;
    }

    /** Runs r on the current activity now, or on the next one to resume. */
    public static void post(final RunnableOnActivity r) {
        final CFActivity a = getLatestActivity();
        // Checked at post time, but the work runs later on the UI thread, by which time the
        // activity may have paused.
        if (a != null && a.takesRunnables()) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    r.run(a);
                }
            });
        } else {
            synchronized (pending) {
                // Queued work runs at the next resume of any CFActivity that takes runnables, not
                // necessarily this one.
                pending.add(r);
            }
        }
    }

    private boolean takesRunnables() {
        return resumed && !isFinishing() && canRegisterRunnables;
    }

    public ActivityStateListener getActivityStateListener() {
        return activityStateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also set on create, so dialogs can target a new screen before its first resume. Posted
        // work still waits for resumed.
        latestActivity = new WeakReference<>(this);
        activityStateListener.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStateListener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the queue is drained, so work that posts again runs on this activity rather
        // than being queued.
        resumed = true;
        latestActivity = new WeakReference<>(this);
        activityStateListener.onResume();
        if (canRegisterRunnables) {
            List<RunnableOnActivity> toRun;
            synchronized (pending) {
                // Copied and cleared under the lock, then run outside it, so a runnable that posts
                // does not change the list being iterated.
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (RunnableOnActivity r : toRun) {
                r.run(this);
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so work posted from here on is queued.
        resumed = false;
        activityStateListener.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityStateListener.onStop(isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activityStateListener.onDestroy();
        // Dismissed before the window goes, so the dialog is not left attached to a destroyed
        // activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // Cleared only if still this one: a newer activity may already have replaced it.
        if (latestActivity.get() == this) {
            latestActivity = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityStateListener.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        activityStateListener.onLowMemory();
    }

    /** Hides the soft keyboard from whatever has the focus. */
    public void hideKeyboard() {
        View v = getCurrentFocus();
        if (v == null) {
            v = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /** Paints the status bar (Lollipop and later; older systems keep theirs). */
    protected void tintStatusBar(int color) {
        // setStatusBarColor exists from API 21. The translucent flag must be cleared and the
        // system-bar flag added for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(color);
        } else {
            Log.v(TAG, "No status bar tint before Lollipop");
        }
    }
}
