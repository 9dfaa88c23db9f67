/*
 * Static drawing helpers for map and marker icons. One paints a location dot, a coloured disc with
 * a white centre of half its radius. The other paints a red round badge with the current currency
 * symbol in bold white.
 */
package pt.beware.mysight.routes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.renleren.common.CFApp;
import com.renleren.common.utils.ImageUtils;

import pt.beware.mysight.services.Pricing;

abstract class BaseIconMaker {
    /**
     * Read once, when the class loads, from the application context.
     */
    protected static final float density = CFApp.getContext().getResources().getDisplayMetrics().density;

    /**
     * Draws a location bitmap: a filled circle with a white inner circle
     *
     * @param sizeDP   The size in dp of width and height
     * @param color   Outer color
     */
    public static Bitmap drawLocationBitmap(int sizeDP, int color) {
        // For example, 20 dp at density 2 gives a 40 px side, an outer radius of 20 and an inner
        // radius of 10. The inner radius comes from integer division, so a radius of 21 also gives
        // 10.
        int side = (int) (sizeDP * ImageUtils.getDensity());
        int circleRadius = side/2;
        float innerCircleRadius = circleRadius /2;


        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        canvas.drawCircle(circleRadius,circleRadius,circleRadius, p);

        Paint p1 = new Paint();
        p1.setAntiAlias(true);
        p1.setColor(Color.WHITE);
        canvas.drawCircle(circleRadius,circleRadius,innerCircleRadius,p1);

        return bitmap;
    }

    public static Bitmap createDiscountIcon(int iconSizePx) {
        Bitmap bitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        ImageUtils.drawCircle(canvas, Color.RED, iconSizePx);

        String currencySymbol = Pricing.getCurrencySymbol();
        // Only the euro symbol is shifted left, by 1/25 of the icon size (4 px on a 100 px icon).
        // save/restore limits that shift to this one text draw.
        if ("€".equals(currencySymbol)) {
            canvas.save();
            canvas.translate(-(1f*iconSizePx/25),0);
            ImageUtils.placeTextFillingCanvas(canvas, currencySymbol, Color.WHITE, Typeface.DEFAULT_BOLD);
            canvas.restore();
        } else {
            ImageUtils.placeTextFillingCanvas(canvas, currencySymbol, Color.WHITE, Typeface.DEFAULT_BOLD);
        }
        return bitmap;
    }
}
