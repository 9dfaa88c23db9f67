package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Places another paintable on the screen: its top-left corner at (x, y), then turned by rotation
 * degrees and scaled about its own centre, so a label keeps its place when it is turned.
 */
public class PaintablePosition extends PaintableObject {

    private PaintableObject object;
    private float x;
    private float y;
    private float rotation;
    private float scale;

    public PaintablePosition(PaintableObject object, float x, float y, float rotation, float scale) {
        set(object, x, y, rotation, scale);
    }

    public void set(PaintableObject object, float x, float y, float rotation, float scale) {
        this.object = object;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.scale = scale;
    }

    @Override
    public void paint(Canvas canvas) {
        if (canvas == null || object == null) throw new NullPointerException();
        float cx = object.getWidth() / 2;
        float cy = object.getHeight() / 2;
        canvas.save();
        // Translated first so the rotation and scale act about the object's centre in its own
        // frame, not about the screen origin.
        canvas.translate(x, y);
        canvas.rotate(rotation, cx, cy);
        canvas.scale(scale, scale, cx, cy);
        object.paint(canvas);
        // Undoes the translate, rotate and scale, so later drawing on the canvas is unaffected.
        canvas.restore();
    }

    /**
     * The screen area the object covers once turned and scaled, for taps and overlap checks.
     */
    public void getBounds(RectF out) {
        double rad = Math.toRadians(rotation);
        // Absolute values make the box hold for any angle; e.g. at -90 degrees width and height
        // swap.
        float cos = (float) Math.abs(Math.cos(rad));
        float sin = (float) Math.abs(Math.sin(rad));
        float w = object.getWidth();
        float h = object.getHeight();
        float halfW = (w * cos + h * sin) * scale / 2;
        float halfH = (w * sin + h * cos) * scale / 2;
        // The centre before turning; rotation and scale keep it in place.
        float cx = x + w / 2;
        float cy = y + h / 2;
        out.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }

    @Override
    public float getWidth() {
        // Scaled but not turned; getBounds gives the turned area.
        return object.getWidth() * scale;
    }

    @Override
    public float getHeight() {
        return object.getHeight() * scale;
    }
}
