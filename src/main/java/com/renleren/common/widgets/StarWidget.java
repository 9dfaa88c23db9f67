package com.renleren.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image drawn over a filled star of a given colour, like a badge behind an icon. */
public class StarWidget extends ImageView {

    /** Same shape as the map balloons: many short points, inner radius 80% of the outer one. */
    private static final int POINTS = 22;
    private static final double INNER_RATIO = 0.8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StarWidget(Context context) {
        super(context);
    }

    public StarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Half the smaller side, so the star fits; for example, a 100x60 view gives an outer
        // radius of 30 and an inner radius of 24.
        double outer = Math.min(w, h) / 2.0;
        // The star is drawn before the image so the image lies on top.
        canvas.drawPath(createStar(POINTS, new Point(w / 2, h / 2), outer, outer * INNER_RATIO), paint);
        super.onDraw(canvas);
    }

    /** A closed star path whose vertices alternate between the outer and the inner radius, the first one straight up. */
    public static Path createStar(int points, Point center, double outerRadius, double innerRadius) {
        Path path = new Path();
        // There are 2 * points vertices, each pi/points apart; with 22 points that makes 44
        // vertices about 8.2 degrees apart. At i = 0 the angle is -pi/2, which is up because y
        // grows downward.
        for (int i = 0; i < points * 2; i++) {
            double radius = i % 2 == 0 ? outerRadius : innerRadius;
            double angle = Math.PI * i / points - Math.PI / 2;
            float x = (float) (center.x + radius * Math.cos(angle));
            float y = (float) (center.y + radius * Math.sin(angle));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        // Joins the last inner vertex back to the first outer one.
        path.close();
        return path;
    }
}
