package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.zenbetra.augmented_reality.ui.objects.PaintableBoxedText;
import com.zenbetra.augmented_reality.ui.objects.PaintableIcon;

/**
 * A pin ({@link #ArMarker}) with the place's own image inside it, standing on the place's
 * position, with its name and distance below. The one at the centre of the view, the target, is
 * drawn larger with a yellow frame round its label.
 */
public class TargetMarker extends Marker {

    /**
     * The pin drawn behind every target marker's image.
     */
    public static Bitmap ArMarker;

    /**
     * The target's pin and label are drawn 30 percent larger.
     */
    private static final float TARGET_SCALE = 1.3f;

    private final Bitmap image;
    private boolean target;

    /**
     * @param image shown inside the pin; may be null
     */
    public TargetMarker(String name, double latitude, double longitude, double altitude, Bitmap image) {
        // White is used only by the plain dot fallback.
        super(name, latitude, longitude, altitude, Color.WHITE);
        this.image = image;
    }

    /**
     * Takes effect on the next draw; TargetedAugmentedReality sets it for every visible target
     * marker each time markers are placed.
     */
    public void setTarget(boolean target) {
        this.target = target;
    }

    /**
     * Without a pin or an image the plain dot is drawn.
     */
    @Override
    public synchronized void drawIcon(Canvas canvas) {
        // A pin alone or an image alone is enough to compose the symbol.
        if (ArMarker == null && image == null) {
            super.drawIcon(canvas);
            return;
        }
        if (canvas == null) throw new NullPointerException();
        if (gpsSymbol == null) {
            // A 56 dp square, composed once and cached; setting ArMarker later does not change a
            // symbol already built.
            int size = (int) (56 * DENSITY);
            gpsSymbol = new PaintableIcon(compose(size), size, size);
        }
        // Scaling acts about the symbol's centre, so the offset uses the scaled height to keep the
        // pin's lower edge on the position.
        float scale = target ? TARGET_SCALE : 1;
        // The pin's lower edge stands on the position.
        symbolContainer = place(symbolContainer, gpsSymbol, 0, -gpsSymbol.getHeight() * scale / 2, scale);
        symbolContainer.paint(canvas);
    }

    @Override
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        String text = name + "\n" + getDistanceText();
        float fontSize = 14 * DENSITY;
        // A border colour of 0 leaves the frame out for markers that are not the target.
        int border = target ? Color.YELLOW : 0;
        int background = Color.argb(160, 0, 0, 0);
        if (textBox == null) textBox = new PaintableBoxedText(text, fontSize, 200 * DENSITY, border, background, Color.WHITE);
        else textBox.set(text, fontSize, 200 * DENSITY, border, background, Color.WHITE);
        float scale = target ? TARGET_SCALE : 1;
        // The label's top sits 2 dp below the position; the half height is scaled with the box so
        // the gap stays 2 dp.
        textContainer = place(textContainer, textBox, 0, textBox.getHeight() * scale / 2 + 2 * DENSITY, scale);
        textContainer.paint(canvas);
    }

    /**
     * The pin with the image in its middle, inset by a fifth on each side.
     */
    private Bitmap compose(int size) {
        // ARGB_8888 keeps the transparency around the pin's shape.
        Bitmap composed = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composed);
        if (ArMarker != null) canvas.drawBitmap(ArMarker, null, new Rect(0, 0, size, size), null);
        if (image != null) {
            // e.g. size 112 gives an inset of 22 and a 68 px square for the image.
            int inset = size / 5;
            canvas.drawBitmap(image, null, new Rect(inset, inset, size - inset, size - inset), null);
        }
        return composed;
    }
}
