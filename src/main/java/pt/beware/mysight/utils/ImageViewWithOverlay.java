/*
 * ImageView that, after its normal drawing, paints a bitmap decoded from an overlay resource in
 * the bottom-right corner, inset by dp margins scaled by the screen density. setOverlayImage
 * supplies the bitmap and setMarginsToBottomRightCorner the insets; nothing extra is drawn until
 * an overlay is set.
 */
package pt.beware.mysight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;

import pt.beware.mysight.R;

public class ImageViewWithOverlay extends ImageView {

    private static final String TAG = CodeUtils.getTag(ImageViewWithOverlay.class);
    private NinePatchDrawable frame9Patch;
    private Paint paint;
    /**
     * Because it is static, every instance shares it, and each init overwrites it with the current
     * display density.
     */
    private static float density;
    private int overlayRes = 0;
    private Bitmap bitmap;
    private Rect rect;

    public ImageViewWithOverlay(Context context) {
        super(context);
        init(context);
    }

    public ImageViewWithOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewWithOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        frame9Patch = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.photo_example);
        paint = new Paint();
        density = getResources().getDisplayMetrics().density;
    }

    public int getOverlayImage() {
        return overlayRes;
    }

    public void setOverlayImage(int overlayRes) {
        this.overlayRes = overlayRes;
        bitmap = BitmapFactory.decodeResource(getResources(), overlayRes);
    }

    public void setMarginsToBottomRightCorner(int bottom, int right) {
        // Only right and bottom are used, as pixel margins; at density 2, bottom 5 and right 10
        // give 10 px and 20 px.
        rect = new Rect(-1, -1, (int) (right * density), (int) (bottom * density));
    }

    @Override protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            Rect clipBounds = canvas.getClipBounds();

            // Example: clip right 200, right margin 20 px and bitmap width 30 give x = 150.
            // Margins must be set before an overlay is drawn, since rect is read here.
            canvas.drawBitmap(bitmap, clipBounds.right - rect.right - bitmap.getWidth(), clipBounds.bottom - rect.bottom - bitmap.getHeight(), null);
        }
    }
}
