package com.renleren.common.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renleren.common.CFApp;

import java.util.Arrays;

import bolts.Task;

/** Small helpers used all over the code: log tags, null-safe equality, toasts, threads, views. */
public final class CodeUtils {
    /** Longest tag that old android.util.Log accepts. */
    private static final int MAX_TAG_LENGTH = 23;

    private CodeUtils() {
    }

    /** A run after layout that gets the view it waited for. */
    public interface RunnableWithView<V extends View> {
        void run(V view);
    }

    /** The log tag of a class; needs no Context, so static initialisers can call it. */
    public static String getTag(Class<?> c) {
        String name = c.getSimpleName();
        // Anonymous classes have an empty simple name; the last part of the binary name is used
        // instead, e.g. CodeUtils$1.
        if (name.isEmpty()) {
            name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        }
        // Longer names are cut, so a 30-character class name keeps its first 23 characters.
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null and a non-null never are.
        return a == null ? b == null : a.equals(b);
    }

    public static int hashCode(Object... values) {
        // Same as Arrays.hashCode over the values in order, so the order of the arguments counts.
        return Arrays.hashCode(values);
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        // null when the package info can't be read.
        return info == null ? null : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return CFApp.getContext().getPackageManager().getPackageInfo(CFApp.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The concatenation turns a null message into "null" instead of passing null.
            Log.e(CodeUtils.class.getSimpleName(), "" + e.getMessage(), e);
            return null;
        }
    }

    /** Short toast from any thread. */
    public static void toast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /** Long toast from any thread. */
    public static void ltoast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    private static void showToast(final String msg, final int length) {
        // Posted even from the main thread, so the toast shows after the current message, never
        // inline.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context, so no activity has to stay alive for the toast.
                Toast.makeText(CFApp.getContext(), msg, length).show();
            }
        });
    }

    public static void runOnBackground(Runnable r) {
        // Bolts' shared background pool; no result or error comes back to the caller.
        Task.BACKGROUND_EXECUTOR.execute(r);
    }

    /** Runs r once, after the next layout of v, when v has its size. */
    public static void runOnGlobalLayout(final View v, final Runnable r) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so r runs only once even if it causes another layout.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                r.run();
            }
        });
    }

    public static <V extends View> void runOnGlobalLayout(final V v, final RunnableWithView<V> r) {
        runOnGlobalLayout(v, new Runnable() {
            @Override
            public void run() {
                r.run(v);
            }
        });
    }

    /** Numeric keyboard whose Done (or Enter) calls onDone with the EditText. */
    public static void setupNumericEditText(EditText et, View.OnClickListener onDone) {
        // Digits only: no sign and no decimal point.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditTextEnter(et, onDone);
    }

    /** Enter or the keyboard's action calls l with the EditText. */
    public static void setOnEditTextEnter(final EditText et, final View.OnClickListener l) {
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                // A hardware Enter sends down and up; only the down acts, and the up is consumed
                // so l isn't called twice.
                if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                // IME_NULL without an Enter key is some other event and is left to the default
                // handling.
                if (enter || actionId != EditorInfo.IME_NULL) {
                    l.onClick(et);
                    return true;
                }
                return false;
            }
        });
    }
}
