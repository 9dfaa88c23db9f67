package com.zenbetra.augmented_reality.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.location.Location;

import com.zenbetra.augmented_reality.activity.AugmentedReality;
import com.zenbetra.augmented_reality.common.Vector;
import com.zenbetra.augmented_reality.ui.objects.PaintableBox;
import com.zenbetra.augmented_reality.ui.objects.PaintableBoxedText;
import com.zenbetra.augmented_reality.ui.objects.PaintableObject;
import com.zenbetra.augmented_reality.ui.objects.PaintablePosition;

import java.text.DecimalFormat;

/**
 * A place shown in the camera view. It knows its distance and bearing from the user's location,
 * and from the device's heading where it stands on the screen; by default it draws a dot in its
 * colour with its name and distance below.
 */
public class Marker {

    /**
     * At most one decimal: 12.34 shows as 12.3 and 5.0 as 5.
     */
    protected static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");
    /**
     * Read from the system resources, so sizes given in dp scale with the screen without a
     * Context.
     */
    protected static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    protected String name;
    /**
     * Metres from the user's location.
     */
    protected double distance;
    /**
     * Screen x, y and distance, refreshed with {@link Vector#get(float[])} before drawing.
     */
    protected float[] locationArray = new float[3];
    protected PaintableBoxedText textBox;
    protected PaintablePosition textContainer;
    protected PaintableObject gpsSymbol;
    protected PaintablePosition symbolContainer;
    /**
     * The dot shown for this marker on the radar; the radar's own icon when null.
     */
    public Bitmap radarIcon;

    protected final int color;
    private final Location location;
    private double bearing;
    private final Vector screenPosition = new Vector();
    private float screenX;
    private float screenY;
    /**
     * Area drawn in the last frame, relative to the screen position it was drawn at.
     */
    private final RectF drawnArea = new RectF();

    public Marker(String name, double latitude, double longitude, double altitude, int color) {
        this.name = name;
        this.color = color;
        // The marker's name serves as the location's provider label.
        location = new Location(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
    }

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Degrees clockwise from north, as seen from the user's location.
     */
    public double getBearing() {
        return bearing;
    }

    public int getColor() {
        return color;
    }

    /**
     * Measures distance and bearing from the user's location along the earth's surface.
     */
    public synchronized void calcRelativePosition(Location from) {
        // distanceBetween writes the distance in metres to results[0] and the initial bearing to
        // results[1].
        float[] results = new float[2];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(),
                location.getLatitude(), location.getLongitude(), results);
        distance = results[0];
        // The initial bearing runs from -180 to 180; this maps it to 0 up to 360, e.g. -90 becomes
        // 270.
        bearing = (results[1] + 360) % 360;
        // Only the distance changes here; x and y stay where the last update or shift put them.
        screenPosition.set(screenX, screenY, (float) distance);
    }

    /**
     * Puts the marker on a screen of the given size: left or right by its bearing off the heading,
     * up or down by the camera's pitch, degreesPerPixel apart. In landscape the user's horizon runs
     * along the screen's height (device top to the user's right).
     *
     * @param heading degrees clockwise from north the camera looks at
     * @param pitch   degrees the camera is tilted above the horizon
     */
    public synchronized void update(int width, int height, float heading, float pitch, float degreesPerPixel, boolean landscape) {
        // Bearing off the heading folded into -180 to 180, so the marker goes the short way round:
        // bearing 10 with heading 350 gives 20, not -340.
        double relative = ((bearing - heading) % 360 + 540) % 360 - 180;
        // e.g. 20 degrees at 0.05 degrees per pixel puts the marker 400 px right of centre.
        float across = (float) (relative / degreesPerPixel);
        // With the camera tilted up, places on the horizon move down the screen.
        float down = pitch / degreesPerPixel;
        if (landscape) {
            // In landscape, pitch moves along the screen's x and the bearing offset runs against
            // its y.
            screenX = width / 2f + down;
            screenY = height / 2f - across;
        } else {
            screenX = width / 2f + across;
            screenY = height / 2f + down;
        }
        // Overwrites any shift from the last frame, so shifts have to be applied after update.
        screenPosition.set(screenX, screenY, (float) distance);
    }

    /**
     * Moves the marker on the screen, e.g. off another marker it would cover.
     */
    public synchronized void shift(float dx, float dy) {
        // Shifts add up until the next update resets the position.
        screenX += dx;
        screenY += dy;
        screenPosition.set(screenX, screenY, (float) distance);
    }

    public Vector getScreenPosition() {
        return screenPosition;
    }

    /**
     * True when the position is on the screen or within a margin of it, so that a marker whose
     * label still shows is drawn.
     */
    public synchronized boolean isOnScreen(int width, int height) {
        // A quarter of the longer side; e.g. 1080 by 1920 allows 480 px beyond each edge.
        float margin = Math.max(width, height) / 4f;
        return screenX > -margin && screenX < width + margin && screenY > -margin && screenY < height + margin;
    }

    /**
     * The area the marker covered when last drawn, moved to where it stands now; false before it
     * was drawn.
     */
    public synchronized boolean getBounds(RectF out) {
        // Empty until the first draw, and after a draw where neither container existed.
        if (drawnArea.isEmpty()) return false;
        out.set(drawnArea);
        // The area is stored relative to the position, so a marker moved since its last frame
        // reports where it stands now.
        out.offset(screenX, screenY);
        return true;
    }

    public synchronized boolean isOnMarker(float x, float y) {
        // False both before the first draw and when the point lies outside.
        RectF bounds = new RectF();
        return getBounds(bounds) && bounds.contains(x, y);
    }

    /**
     * Draws the icon first, because the text is laid out around the symbol the icon built.
     */
    public synchronized void draw(Canvas canvas) {
        drawIcon(canvas);
        drawText(canvas);
        // Cleared first so that a smaller symbol or label than last frame shrinks the area.
        drawnArea.setEmpty();
        RectF part = new RectF();
        for (PaintablePosition container : new PaintablePosition[]{symbolContainer, textContainer}) {
            if (container == null) continue;
            container.getBounds(part);
            drawnArea.union(part);
        }
        // Stored relative to the position so getBounds can follow later shifts.
        drawnArea.offset(-screenX, -screenY);
    }

    /**
     * A round dot in the marker's colour, centred on its position.
     */
    public synchronized void drawIcon(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        // 16 dp; e.g. 32 px at density 2.
        float size = 16 * DENSITY;
        // Built once; the colour is final, so the box never needs rebuilding.
        if (gpsSymbol == null) gpsSymbol = new PaintableBox(size, size, Color.WHITE, color, true);
        symbolContainer = place(symbolContainer, gpsSymbol, 0, 0, 1);
        symbolContainer.paint(canvas);
    }

    /**
     * Name and distance in a box just below the symbol.
     */
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        String text = name + "\n" + getDistanceText();
        float fontSize = 14 * DENSITY;
        // The box is reused between frames; only its text and size change.
        if (textBox == null) textBox = new PaintableBoxedText(text, fontSize, 200 * DENSITY);
        else textBox.set(text, fontSize, 200 * DENSITY);
        // Half the symbol plus half the box puts the box's top edge on the symbol's lower edge;
        // without a symbol it sits on the position.
        float below = (gpsSymbol == null ? 0 : gpsSymbol.getHeight() / 2) + textBox.getHeight() / 2;
        textContainer = place(textContainer, textBox, 0, below, 1);
        textContainer.paint(canvas);
    }

    protected String getDistanceText() {
        // Metres below 1000, kilometres from there on: 12.34 shows "12.3 m" and 1500 shows "1.5
        // km".
        if (distance < 1000) return DECIMAL_FORMAT.format(distance) + " m";
        return DECIMAL_FORMAT.format(distance / 1000.0) + " km";
    }

    /**
     * Sets a container so that the object's centre lies (right, down) from the marker's position
     * as the user sees it: in landscape it is turned by -90 degrees along with the offsets.
     */
    protected PaintablePosition place(PaintablePosition container, PaintableObject object, float right, float down, float scale) {
        // In landscape the offsets turn with the screen: a downward offset moves along x, a
        // rightward one moves up in y.
        float cx = screenX + (AugmentedReality.landscape ? down : right);
        float cy = screenY + (AugmentedReality.landscape ? -right : down);
        // PaintablePosition takes the top-left corner and turns and scales about the object's
        // centre, so the centre stays at (cx, cy).
        float x = cx - object.getWidth() / 2;
        float y = cy - object.getHeight() / 2;
        float rotation = AugmentedReality.landscape ? -90 : 0;
        // Reuses the container when there is one, so a marker allocates none per frame.
        if (container == null) return new PaintablePosition(object, x, y, rotation, scale);
        container.set(object, x, y, rotation, scale);
        return container;
    }
}
