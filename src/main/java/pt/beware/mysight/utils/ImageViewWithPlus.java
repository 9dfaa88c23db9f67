/*
 * ImageView that, after its normal content, draws a small white square with a black plus sign near
 * the bottom-right corner of its clip bounds, sized from the screen density.
 */
package pt.beware.mysight.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;

import pt.beware.mysight.R;

public class ImageViewWithPlus extends ImageView {

    private static final String TAG = CodeUtils.getTag(ImageViewWithPlus.class);
    private Paint paint;
    private NinePatchDrawable frame9Patch;

    public ImageViewWithPlus(Context context) {
        super(context);
        init(context);
    }

    public ImageViewWithPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewWithPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        frame9Patch = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.photo_example);
        paint = new Paint();

    }

    /**
     * Reused and refilled on each draw, so onDraw allocates no Rect.
     */
    private Rect clipBounds = new Rect();

    @Override protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // In edit mode a fixed 1.5 is used instead of asking ImageUtils.
        float density = isInEditMode() ? 1.5f : ImageUtils.getDensity();

        // s: square size, m: bottom/right margin, n: inner margin of the plus sign
        int s = (int) (12 * density);
        // For density 2: s = 24, m = 6 and n = 4 pixels.
        int m = s / 4;
        int n = s / 6;
        canvas.getClipBounds(clipBounds);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Shrinks the clip to an s-by-s square whose bottom-right corner sits m pixels in from the
        // clip's corner; with a clip of 0..100 and the numbers above, the square spans 70..94 on
        // both axes.
        clipBounds.right -= m;
        clipBounds.bottom -= m;
        clipBounds.top = clipBounds.bottom - s;
        clipBounds.left = clipBounds.right - s;
        canvas.drawRect(clipBounds, paint);

        paint.setStrokeWidth(1.f * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // A vertical and then a horizontal stroke through the square's centre, each stopping n
        // pixels short of the edges and 1 dp wide.
        canvas.drawLine(clipBounds.left + s / 2, clipBounds.top + n, clipBounds.left + s / 2, clipBounds.bottom - n, paint);
        canvas.drawLine(clipBounds.left + n, clipBounds.top + s / 2, clipBounds.right - n, clipBounds.top + s / 2, paint);
    }
}
