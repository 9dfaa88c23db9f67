/*
 * Draws an augmented-reality marker as a translucent dark box, an icon, and a two-line label with
 * the name and distance, laid out around the marker's screen position. draw paints the background
 * first and then calls the parent's draw, so the box sits under whatever the parent paints. The
 * text box, icon and position containers are created on first use and reset with set on later
 * frames, so one set of objects serves every frame. In landscape every piece is rotated by -90
 * degrees and shifted differently. All drawing methods are synchronized on the marker.
 */
package pt.beware.mysight.routes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.renleren.common.utils.ImageUtils;
import com.zenbetra.augmented_reality.activity.AugmentedReality;
import com.zenbetra.augmented_reality.ui.CenteredIconMarker;
import com.zenbetra.augmented_reality.ui.objects.PaintableBox;
import com.zenbetra.augmented_reality.ui.objects.PaintableBoxedText;
import com.zenbetra.augmented_reality.ui.objects.PaintableIcon;
import com.zenbetra.augmented_reality.ui.objects.PaintablePosition;

/**
 * Marker/POI with an icon for the augmented reality view.
 */
public class MySightArIconMarker extends CenteredIconMarker {
    /**
     * Scaled by density to get pixels; at density 2 the icon is 100 by 100 pixels.
     */
    public static final int ICON_SIZE = 50;
    public static final int MAX_WIDTH = 300;
    /**
     * Read once in the constructor and used to scale the icon size and the text width cap.
     */
    private float density = 0;
    private PaintableBox paintableBackground;

    private PaintablePosition backgroundContainer;

    public MySightArIconMarker(String name, double latitude, double longitude, double altitude, int color, Bitmap bitmap) {
        super(name, latitude, longitude, altitude, color, bitmap);
        density = ImageUtils.getDensity();
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();
        drawBackground(canvas);
        super.draw(canvas);
    }

    // Draws the bit of background behind the text.
    private void drawBackground(Canvas canvas) {

        if (textBox == null) {
            // A tenth of the canvas height, rounded, plus one; a 1920 pixel canvas gives 193.
            // getFontSize ignores this value.
            float maxHeight = Math.round(canvas.getHeight() / 10f) + 1;
            // The text box is built here when the background is drawn before drawText has run,
            // because the background takes its size from the text.
            textBox = new PaintableBoxedText(getText(), getFontSize(maxHeight), MAX_WIDTH * density);
        }

        // The background is as wide as the text plus 1.2 icon widths and as tall as the text. With
        // 200 pixels of text and density 2 it is 200 + 50·2·1.2 = 320 pixels wide. The fill is
        // black at alpha 150 of 255.
        if (paintableBackground == null)
            paintableBackground = new PaintableBox((float) (textBox.getWidth() + ICON_SIZE * density * 1.2), textBox.getHeight(), 0, Color.argb(150, 0, 0, 0), true);
        else
            paintableBackground.set((float) (textBox.getWidth() + ICON_SIZE * density * 1.2), textBox.getHeight(), 0, Color.argb(150, 0, 0, 0), true);

        // Fills locationArray with the marker's projected screen x and y, which every offset below
        // starts from.
        getScreenPosition().get(locationArray);
        float x = locationArray[0];
        float y = locationArray[1];
        if (AugmentedReality.landscape) {
            // Centers the text.
            x -= textBox.getWidth() / 2;
            // Move it up so it matches the icon. In landscape mode the text is attached on the right.
            x += textBox.getHeight() / 2;
            y -= textBox.getHeight() / 2;
        } else {
            // drawIcon creates gpsSymbol, but it runs after this method. On the first frame the
            // background is therefore centered, and on later frames it starts 1.2 icon widths left
            // of the marker point.
            if (gpsSymbol == null) {
                x -= textBox.getWidth() / 2;
            } else {
                // move it left by the size of the icon so it's centered.
                y -= textBox.getHeight() / 2;
                x -= gpsSymbol.getWidth() * 1.2;
            }
        }

        // Landscape rotates the box by -90 degrees to match the icon and text.
        float currentAngle = 0;
        if (AugmentedReality.landscape) {
            currentAngle = -90;
        }

        if (backgroundContainer == null)
            backgroundContainer = new PaintablePosition(paintableBackground, x, y, currentAngle, 1);
        else
            backgroundContainer.set(paintableBackground, x, y, currentAngle, 1);
        backgroundContainer.paint(canvas);
    }

    @Override
    public synchronized void drawIcon(Canvas canvas) {
        // A marker without a bitmap fails here instead of drawing an empty icon.
        if (canvas == null || bitmap == null) throw new NullPointerException();

        // The icon is created once at a square size of density·ICON_SIZE, so later frames reuse
        // the first bitmap and size.
        if (gpsSymbol == null)
            gpsSymbol = new PaintableIcon(bitmap, (int) (density * ICON_SIZE), (int) (density * ICON_SIZE));

        getScreenPosition().get(locationArray);
        float x = locationArray[0];
        float y = locationArray[1];
        // In landscape the icon is centered horizontally and raised by its full height. In
        // portrait it is only centered horizontally.
        if (AugmentedReality.landscape) {
            // Centers the icon at the x axis.
            x -= (gpsSymbol.getWidth() / 2f);
            // Icon is at the top of the screen.
            y -= (gpsSymbol.getHeight());
        } else {
            // Centers the icon at the y axis.
            x -= (gpsSymbol.getWidth() / 2f);
        }

        float currentAngle = 0;
        if (AugmentedReality.landscape) {
            currentAngle = -90;
        }

        if (symbolContainer == null)
            symbolContainer = new PaintablePosition(gpsSymbol, x, y, currentAngle, 1);
        else
            symbolContainer.set(gpsSymbol, x, y, currentAngle, 1);
        symbolContainer.paint(canvas);
    }

    @Override
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();

        String textStr = getText();

        // The first frame builds white text with no background. Later frames, including those
        // after drawBackground created the box, reset it in place.
        if (textBox == null) {
            textBox = getBoxedText(getText(), canvas.getHeight());
        } else {
            setBoxedText(canvas, textStr);
        }

        // Fill and red color are applied every frame, after construction or reset.
        textBox.setFill(true);
        textBox.setColor(Color.RED);

        getScreenPosition().get(locationArray);
        float x = locationArray[0];
        float y = locationArray[1];

        if (AugmentedReality.landscape) {
            // Centers the text.
            x -= textBox.getWidth() / 2;
            // Move it up so it matches the icon. In landscape mode the text is attached on the right.
            x += textBox.getHeight() / 2;
            y -= textBox.getHeight() / 2;
        } else {
            // In portrait with an icon, the text is only raised by half its height and x is left
            // at the marker point.
            if (gpsSymbol == null) {
                x -= textBox.getWidth() / 2;
            } else {
                // move it up by half of its height.
                y -= textBox.getHeight() / 2;
            }
        }

        float currentAngle = 0;
        if (AugmentedReality.landscape) {
            currentAngle = -90;
        }

        if (textContainer == null)
            textContainer = new PaintablePosition(textBox, x, y, currentAngle, 1);
        else
            textContainer.set(textBox, x, y, currentAngle, 1);
        textContainer.paint(canvas);
    }

    /**
     * Distances under 1000 are shown in metres. Otherwise they are divided by 1000, so 1500 is
     * formatted as 1.5 with DECIMAL_FORMAT and followed by km.
     */
    private String getText() {
        String textStr;
        if (distance < 1000)
            textStr = name + "\n" + DECIMAL_FORMAT.format(distance) + " m";
        else {
            double d = distance / 1000.0;
            textStr = name + "\n" + DECIMAL_FORMAT.format(d) + " km";
        }
        return textStr;
    }

    /**
     * Always 15 dp converted to pixels, whatever the canvas height.
     */
    private int getFontSize(float maxHeight) {
        return ImageUtils.dp2px(15);
    }

    /**
     * The text is capped at MAX_WIDTH·density pixels wide, which is 600 at density 2.
     */
    protected PaintableBoxedText getBoxedText(String textStr, double canvasHeight) {
        float maxHeight = Math.round(canvasHeight / 10f) + 1;
        return new PaintableBoxedText(textStr, getFontSize(maxHeight), density * MAX_WIDTH, 0, 0, Color.WHITE);
    }

    private void setBoxedText(Canvas canvas, String textStr) {
        float maxHeight = Math.round(canvas.getHeight() / 10f) + 1;
        textBox.set(textStr, getFontSize(maxHeight), density * MAX_WIDTH, 0, 0, Color.WHITE);
    }

}
