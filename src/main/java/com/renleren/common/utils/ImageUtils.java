package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.util.DisplayMetrics;

import com.renleren.common.CFApp;

/** Screen metrics and small drawn bitmaps (circles, tinted icons, text filling a canvas). */
public final class ImageUtils {
    private ImageUtils() {
    }

    /** The app's resources, or the system's while there is no app context (static initialisers). */
    private static Resources resources() {
        Context c = CFApp.getContext();
        // System resources still give display metrics, but none of the app's own resources.
        return c != null ? c.getResources() : Resources.getSystem();
    }

    public static int dp2px(int dp) {
        // Rounded to the nearest pixel: 24 dp at density 1.5 gives 36 px, and at density 2.625
        // gives 63 px.
        return Math.round(dp * getDensity());
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return resources().getDisplayMetrics();
    }

    /** The screen size class (Configuration.SCREENLAYOUT_SIZE_*). */
    public static int getScreenLayout() {
        // The mask keeps only the size bits. Compare the result with the SCREENLAYOUT_SIZE_*
        // constants.
        return resources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** A filled circle on a transparent square of sizePx. */
    public static Bitmap getCircleBitmap(int sizePx, int color) {
        // sizePx must be above 0; createBitmap throws IllegalArgumentException otherwise.
        Bitmap b = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        drawCircle(new Canvas(b), color, sizePx);
        return b;
    }

    public static BitmapDrawable getCircleBitmapDrawable(Resources r, int size, int color) {
        return new BitmapDrawable(r, getCircleBitmap(size, color));
    }

    /** A filled circle of diameter sizePx in the middle of the canvas. */
    public static void drawCircle(Canvas c, int color, int sizePx) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        // Centred on the canvas, so a canvas larger than sizePx gets the circle in its middle.
        c.drawCircle(c.getWidth() / 2f, c.getHeight() / 2f, sizePx / 2f, p);
    }

    /** The drawable's shape painted in color. */
    public static Bitmap createRecoloredBitmap(Context c, @DrawableRes int res, int color) {
        // res must decode to a bitmap; decodeResource gives null otherwise, and getWidth then
        // throws.
        Bitmap src = BitmapFactory.decodeResource(c.getResources(), res);
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the source's alpha and replaces its colour, so transparent parts stay
        // transparent.
        p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    /** Draws the text centred, at the size whose glyphs fill the canvas. */
    public static void placeTextFillingCanvas(Canvas c, String text, int color, Typeface tf) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTypeface(tf);
        // 100 is a reference size; the glyph bounds grow in proportion to it.
        p.setTextSize(100);
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);
        // Empty or blank text has empty bounds; returning here avoids dividing by zero.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // A 200x100 canvas with bounds of 50x70 at size 100 gives scale min(4, 1.43) = 1.43, so
        // the size is 143.
        float scale = Math.min(c.getWidth() / (float) bounds.width(), c.getHeight() / (float) bounds.height());
        p.setTextSize(100 * scale);
        // Measured again because integer glyph bounds don't scale exactly.
        p.getTextBounds(text, 0, text.length(), bounds);
        // Subtracting left and top moves from the glyph box to the drawing origin; top is
        // negative, so y lies below the box's top edge.
        float x = (c.getWidth() - bounds.width()) / 2f - bounds.left;
        float y = (c.getHeight() - bounds.height()) / 2f - bounds.top;
        c.drawText(text, x, y, p);
    }
}
