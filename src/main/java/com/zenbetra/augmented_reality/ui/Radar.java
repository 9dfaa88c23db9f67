package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * A round map of the markers around the user, seen from above with the direction the camera
 * looks at pointing up; its edge is the zoom range, written below it.
 */
public class Radar {

    /**
     * Background of the radar; a translucent disc when null.
     */
    public static Bitmap circleImage;
    /**
     * Dot for markers without a radar icon of their own; a dot in the marker's colour when null.
     */
    public static Bitmap icon;

    /**
     * Shared by the disc, the dots and the range text; each sets its colour before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public Radar(float radius) {
        this.radius = radius;
        // Text a quarter of the radius; e.g. radius 100 gives 25 px text.
        paint.setTextSize(radius / 4);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Draws the radar centred on (cx, cy), showing the markers within rangeKm.
     *
     * @param heading degrees clockwise from north the camera looks at
     * @param rotation degrees the whole radar is turned by (-90 in landscape)
     */
    public void draw(Canvas canvas, float cx, float cy, float heading, float rotation, float rangeKm, List<Marker> markers) {
        canvas.save();
        // Turned about the radar's centre, so the disc stays in place; restore undoes it.
        canvas.rotate(rotation, cx, cy);
        RectF area = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        if (circleImage != null) {
            // Stretched to the radar's square whatever the bitmap's size.
            canvas.drawBitmap(circleImage, null, area, null);
        } else {
            // Black at alpha 100 of 255.
            paint.setColor(Color.argb(100, 0, 0, 0));
            canvas.drawCircle(cx, cy, radius, paint);
        }

        // Marker distances are in metres, the range in kilometres.
        double range = rangeKm * 1000;
        float dot = radius / 6;
        for (Marker marker : markers) {
            // Markers past the range are left out rather than pinned to the edge.
            if (marker.getDistance() > range) continue;
            // Measured from the camera heading, so a marker straight ahead lands at the top.
            double angle = Math.toRadians(marker.getBearing() - heading);
            // Linear in distance: 500 m with a 2 km range and radius 100 sits 25 px from the
            // centre.
            float d = (float) (marker.getDistance() / range * radius);
            float x = cx + d * (float) Math.sin(angle);
            // Screen y grows downward, so the cosine is subtracted to put zero degrees at the top.
            float y = cy - d * (float) Math.cos(angle);
            Bitmap bitmap = marker.radarIcon != null ? marker.radarIcon : icon;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, new RectF(x - dot, y - dot, x + dot, y + dot), null);
            } else {
                // A colour of 0 is fully transparent and would not show, so it is drawn white.
                paint.setColor(marker.getColor() == 0 ? Color.WHITE : marker.getColor());
                canvas.drawCircle(x, y, dot / 2, paint);
            }
        }

        paint.setColor(Color.WHITE);
        // One text height below the disc, inside the same rotation as the radar.
        canvas.drawText(Marker.DECIMAL_FORMAT.format(rangeKm) + " km", cx, cy + radius + paint.getTextSize(), paint);
        canvas.restore();
    }
}
