/*
 * Describes a rectangle of a given width and height, anchored at the origin, with a border color,
 * a background color and an optional rounded outline, and draws it onto a Canvas. The
 * constructors, set and setup all write the same five fields, and paint reads them on each call,
 * so a box can be resized or recolored between frames. paint fills the background first and then
 * strokes the border over it, using the drawing helpers inherited from PaintableObject.
 */
package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Color;

public class PaintableBox extends PaintableObject {

    private float width = 0;
    private float height = 0;
    private int borderColor = Color.rgb(255, 255, 255);
    private int backgroundColor = Color.argb(128, 0, 0, 0);
    private boolean rounded = false;

    /**
     * The rounded argument passed here is the field, which still holds its initializer false at
     * this point, so boxes built with this constructor are never rounded.
     */
    public PaintableBox(float w, float h, int border, int background) {
        set(w, h, border, background,rounded);
    }

    public PaintableBox(float w, float h, int border, int background, boolean rounded) {
        set(w, h, border, background,rounded);
    }

    public PaintableBox(float w, float h) {
        // The defaults are an opaque white border and black at alpha 128, which is about half
        // transparent.
        this(w, h, Color.rgb(255, 255, 255), Color.argb(128, 0, 0, 0));
    }
    public PaintableBox(float w, float h, boolean rounded) {
        this(w, h, Color.rgb(255, 255, 255), Color.argb(128, 0, 0, 0),rounded);
    }

    /**
     * Only the size changes; the current colors and rounded flag are passed back in unchanged.
     */
    public void set(float w, float h) {
        set(w, h, borderColor, backgroundColor,rounded);
    }

    public void set(float w, float h, int border, int bgcolor, boolean rounded ) {
        width = w;
        height = h;
        borderColor = border;
        backgroundColor = bgcolor;
        this.rounded = rounded;
    }

    @Override
    public void paint(Canvas canvas) {
        if (canvas == null)
            throw new NullPointerException();

        // A color of 0 is fully transparent black, so that pass is skipped. The background is
        // drawn before the border so the outline stays visible on top of the fill.
        if (backgroundColor != 0){
            setFill(true);
            setColor(backgroundColor);
            if (rounded)
                paintRoundedRect(canvas, 0, 0, width, height);
            else
                paintRect(canvas, 0, 0, width, height);
        }

        if (borderColor != 0){
            setFill(false);
            setColor(borderColor);
            if (rounded)
                paintRoundedRect(canvas, 0, 0, width, height);
            else
                paintRect(canvas, 0, 0, width, height);
        }
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }
    
    /**
     * Reuses the given box when there is one, so repeated calls avoid allocating a new object;
     * pass null to get a new box.
     */
    public static PaintableBox setup(PaintableBox box, float width, float height, int borderColor, int backgroundColor, boolean rounded) {
    	if (box == null) {
    		box = new PaintableBox(width, height, borderColor, backgroundColor, rounded);
    	} else {
    		box.set(width, height, borderColor, backgroundColor,rounded);
    	}
    	
    	return box;
    }
}
