package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Something the AR overlay paints from its own local origin; it owns the Paint so that each
 * object keeps its colour and style between frames.
 */
public abstract class PaintableObject {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected PaintableObject() {
        // Width 2 applies to outlines drawn after setFill(false).
        paint.setStrokeWidth(2);
    }

    public abstract float getWidth();

    public abstract float getHeight();

    public abstract void paint(Canvas canvas);

    /**
     * True fills the shapes that follow, false draws only their outline.
     */
    public void setFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    protected void setFontSize(float size) {
        paint.setTextSize(size);
    }

    /**
     * Uses the current font size, so setFontSize has to come first.
     */
    protected float getTextWidth(String text) {
        return paint.measureText(text);
    }

    /**
     * Height of one line of text at the current font size.
     */
    protected float getLineHeight() {
        // Ascent is negative, so this is the full height; e.g. ascent -26 and descent 7 give 33.
        return paint.descent() - paint.ascent();
    }

    protected float getTextAscent() {
        // Positive distance from the top of a line to its baseline.
        return -paint.ascent();
    }

    protected void paintRect(Canvas canvas, float x, float y, float width, float height) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Corners are rounded by a quarter of the shorter side, so small boxes stay boxes.
     */
    protected void paintRoundedRect(Canvas canvas, float x, float y, float width, float height) {
        // e.g. a 200 by 40 box gets corners of radius 10.
        float radius = Math.min(width, height) / 4;
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, paint);
    }

    protected void paintText(Canvas canvas, float x, float y, String text) {
        canvas.drawText(text, x, y, paint);
    }

    protected void paintBitmap(Canvas canvas, Bitmap bitmap, float x, float y) {
        // Top-left at (x, y), at the bitmap's own size.
        canvas.drawBitmap(bitmap, x, y, paint);
    }
}
