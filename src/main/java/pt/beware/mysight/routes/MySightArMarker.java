/*
 * Draws a text-only augmented-reality marker with no icon: the name and distance sit in a box with
 * a translucent black background. drawText places the box around the marker's screen position and
 * rotates it by -90 degrees in landscape. The box and its position container are created on the
 * first frame and updated in place on later frames.
 */
package pt.beware.mysight.routes;

import android.graphics.Canvas;
import android.graphics.Color;

import com.renleren.common.utils.ImageUtils;
import com.zenbetra.augmented_reality.activity.AugmentedReality;
import com.zenbetra.augmented_reality.ui.CenteredMarker;
import com.zenbetra.augmented_reality.ui.objects.PaintableBoxedText;
import com.zenbetra.augmented_reality.ui.objects.PaintablePosition;

public class MySightArMarker extends CenteredMarker {

    public static final int MAX_WIDTH = 300;
    private float density = 0;

    public MySightArMarker(String name, double latitude, double longitude, double altitude) {
        super(name, latitude, longitude, altitude, 0);
        density = ImageUtils.getDensity();
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Left empty so the marker shows no icon.
     */
    @Override
    public synchronized void drawIcon(Canvas canvas) {
    }

    @Override
    public synchronized void drawText(Canvas canvas) {
        if (canvas == null) throw new NullPointerException();

        String textStr;
        // Under 1000 the distance is shown in metres. Otherwise it is divided by 1000 and shown in
        // km, so 2500 becomes 2.5 km through DECIMAL_FORMAT.
        if (distance < 1000)
            textStr = name + "\n" + DECIMAL_FORMAT.format(distance) + " m";
        else {
            double d = distance / 1000.0;
            textStr = name + "\n" + DECIMAL_FORMAT.format(d) + " km";
        }

        // A tenth of the canvas height, rounded, plus one. getFontSize ignores it.
        float maxHeight = Math.round(canvas.getHeight() / 10f) + 1;
        // The first frame builds the box with a black background at alpha 150 and white text.
        // Later frames only reset the text, font size and width cap.
        if (textBox == null) textBox = getBoxedText(textStr, maxHeight, canvas.getHeight());
        else textBox.set(textStr, getFontSize(maxHeight), MAX_WIDTH * density);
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
            // With no icon in portrait, the text is centered horizontally on the marker point.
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

        if (textContainer == null) textContainer = new PaintablePosition(textBox, x, y, currentAngle, 1);
        else textContainer.set(textBox, x, y, currentAngle, 1);
        textContainer.paint(canvas);
    }

    @Override
    protected PaintableBoxedText getBoxedText(String textStr, float maxHeight, double canvasHeight) {
        return new PaintableBoxedText(textStr, getFontSize(maxHeight), density * MAX_WIDTH, 0, Color.argb(150, 0, 0, 0), Color.rgb(255, 255, 255));
    }

    /**
     * Always 15 dp converted to pixels.
     */
    private int getFontSize(float maxHeight) {
        return ImageUtils.dp2px(15);
    }

}
