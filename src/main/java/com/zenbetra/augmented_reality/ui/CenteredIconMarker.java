package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zenbetra.augmented_reality.ui.objects.PaintableIcon;

/**
 * A centred marker that shows a bitmap as its symbol, centred on its position.
 */
public class CenteredIconMarker extends CenteredMarker {

    protected Bitmap bitmap;

    public CenteredIconMarker(String name, double latitude, double longitude, double altitude, int color, Bitmap bitmap) {
        super(name, latitude, longitude, altitude, color);
        this.bitmap = bitmap;
    }

    /**
     * Without a bitmap the plain dot is drawn.
     */
    @Override
    public synchronized void drawIcon(Canvas canvas) {
        if (bitmap == null) {
            super.drawIcon(canvas);
            return;
        }
        if (canvas == null) throw new NullPointerException();
        // Scaled once at the bitmap's own size and cached; changing the bitmap later does not
        // replace a symbol already built.
        if (gpsSymbol == null) gpsSymbol = new PaintableIcon(bitmap, bitmap.getWidth(), bitmap.getHeight());
        // Centred on the position, with no offset and no scaling.
        symbolContainer = place(symbolContainer, gpsSymbol, 0, 0, 1);
        symbolContainer.paint(canvas);
    }
}
