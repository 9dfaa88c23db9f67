package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A bitmap scaled once to the given size, so that each frame only copies pixels.
 */
public class PaintableIcon extends PaintableObject {

    private final Bitmap bitmap;

    public PaintableIcon(Bitmap bitmap, int width, int height) {
        // Scaled once here so painting never scales; width and height then come from the scaled
        // copy.
        this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    public void paint(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        // Drawn at the local origin; a PaintablePosition moves it into place.
        paintBitmap(canvas, bitmap, 0, 0);
    }

    @Override
    public float getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public float getHeight() {
        return bitmap.getHeight();
    }
}
