package com.renleren.common.utils;

import android.graphics.Typeface;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts from the assets, named by enum constants: constant X is "fonts/X.otf" (or .ttf). Each is
 * loaded once. A font that isn't in the APK gives the default face.
 */
public final class TypeFaceManager {
    /**
     * Log tag for missing fonts.
     */
    private static final String TAG = CodeUtils.getTag(TypeFaceManager.class);
    private static final String[] EXTENSIONS = {".otf", ".ttf"};
    /**
     * Keyed by the constant's name, so same-named constants of different enums share one entry.
     * Also holds null for a missing font, so that font is not looked up again.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    private TypeFaceManager() {
    }

    /** The font named by the constant, or null (the default face) for null or a missing font. */
    public static synchronized Typeface getTypeFace(Enum<?> font) {
        if (font == null) {
            return null;
        }
        String name = font.name();
        // containsKey rather than get() != null, because a cached null is a valid answer.
        if (cache.containsKey(name)) {
            return cache.get(name);
        }
        Typeface tf = null;
        // .otf is tried first, so it wins when both files exist.
        for (String ext : EXTENSIONS) {
            // createFromAsset throws a RuntimeException for an asset that isn't there.
            try {
                tf = Typeface.createFromAsset(CFApp.getContext().getAssets(), "fonts/" + name + ext);
                break;
            } catch (RuntimeException e) {
                // not in this format; try the next
            }
        }
        if (tf == null) {
            Log.w(TAG, "Font " + name + " is not in the assets; using the default");
        }
        cache.put(name, tf);
        return tf;
    }

    /** Sets the font on each view given; null views are skipped, a null font does nothing. */
    public static void setTypeFace(Enum<?> font, TextView... views) {
        // A null font leaves the views' current face as it is, rather than resetting it to the
        // default.
        if (font == null) {
            return;
        }
        Typeface tf = getTypeFace(font);
        for (TextView v : views) {
            if (v != null) {
                v.setTypeface(tf);
            }
        }
    }

    /** Sets the font on the TextViews with these ids under root. */
    public static void setTypeFace(Enum<?> font, ViewGroup root, @IdRes int... ids) {
        // Ids that aren't found, or aren't TextViews, are skipped.
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v instanceof TextView) {
                setTypeFace(font, (TextView) v);
            }
        }
    }
}
