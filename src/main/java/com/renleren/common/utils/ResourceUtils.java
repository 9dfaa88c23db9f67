package com.renleren.common.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.io.File;

/** Backgrounds, sizes and colours of views, and the app's external file paths. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View v, @Nullable Drawable d) {
        // setBackground exists from API 16 (Jelly Bean); older devices need the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    /** Text size from a dimension resource, in pixels. */
    public static void setTextSize(TextView t, @DimenRes int dimen) {
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getResources().getDimension(dimen));
    }

    /** The view shows selectedColor while selected and normalColor otherwise. */
    public static void setDualColorBackground(View v, int normalColor, int selectedColor) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        // The empty state set matches every state, and StateListDrawable uses the first match, so
        // this must come after the selected state.
        d.addState(new int[]{}, new ColorDrawable(normalColor));
        setBackground(v, d);
    }

    /** The colour with its brightness lowered by factor (0.25 = 25% darker). */
    public static int computeDarkerColor(int color, double factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value drops, and alpha is kept: value 0.8 with factor 0.25 gives 0.6.
        // Factor 0 leaves the colour as it is; factor 1 gives black.
        hsv[2] = (float) (hsv[2] * (1 - factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The file of that name in the app's external files folder. */
    public static File getFullPath(String fileName) {
        // When getExternalFilesDir returns null, File(null, name) is just the relative name.
        return new File(CFApp.getContext().getExternalFilesDir(null), fileName);
    }
}
