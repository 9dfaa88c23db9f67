package com.zenbetra.augmented_reality.ui;

import android.graphics.Canvas;

import com.zenbetra.augmented_reality.ui.objects.PaintableBoxedText;

/**
 * A marker whose label is centred on its position; subclasses choose the label's look through
 * {@link #getBoxedText}.
 */
public class CenteredMarker extends Marker {

    public CenteredMarker(String name, double latitude, double longitude, double altitude, int color) {
        super(name, latitude, longitude, altitude, color);
    }

    @Override
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        String text = name + "\n" + getDistanceText();
        // About a tenth of the canvas height; e.g. a 1920 px canvas gives 193.
        float maxHeight = Math.round(canvas.getHeight() / 10f) + 1;
        // A new box every frame, so the label always carries the current distance.
        textBox = getBoxedText(text, maxHeight, canvas.getHeight());
        textContainer = place(textContainer, textBox, 0, 0, 1);
        textContainer.paint(canvas);
    }

    /**
     * Two lines fit in maxHeight; the box is at most half the canvas height wide.
     */
    protected PaintableBoxedText getBoxedText(String textStr, float maxHeight, double canvasHeight) {
        // The font is a third of maxHeight; e.g. maxHeight 193 on a 1920 px canvas gives a 64 px
        // font and boxes up to 960 px wide.
        return new PaintableBoxedText(textStr, maxHeight / 3, (float) canvasHeight / 2);
    }
}
