/*
 * Makes one fresh zooming image view per page, loads its file by absolute path, and uses the view
 * itself as the page key, so the pager matches pages by identity. Each view keeps one matrix and
 * its zoom level. fit resets them to the centred fitted image, zoomBy scales about a point, and
 * keepInView then translates to close gaps; every path ends with setImageMatrix. Each touch goes
 * to both gesture detectors, and the pager is kept from stealing drags while the image is zoomed.
 */
package com.renleren.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renleren.common.utils.UIL;

import java.io.File;
import java.util.List;

/**
 * Pages of full-screen images, one per file, that zoom with a pinch or a double tap and pan when
 * zoomed; a single tap calls the given listener.
 */
public class ZoomableArrayAdapter extends PagerAdapter {

    private final Context context;
    private final List<File> files;
    /**
     * Called without a null check on a confirmed single tap, which excludes the first tap of a
     * double tap.
     */
    private final View.OnClickListener onTap;

    public ZoomableArrayAdapter(Context context, List<File> files, View.OnClickListener onTap) {
        this.context = context;
        this.files = files;
        this.onTap = onTap;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomImageView view = new ZoomImageView(context);
        view.setBackgroundColor(Color.BLACK);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Refitting happens when a drawable is set, through the overridden setImageDrawable.
        UIL.displayPhoto(files.get(position).getAbsolutePath(), view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** An image fitted to the view, scaled 1x to 4x about the fingers and kept from leaving the view. */
    private class ZoomImageView extends ImageView {
        private static final float MAX_SCALE = 4, DOUBLE_TAP_SCALE = 2;
        private final Matrix matrix = new Matrix();
        private final RectF rect = new RectF();
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        /** The zoom over the fitted size. */
        private float scale = 1;

        ZoomImageView(Context context) {
            super(context);
            // MATRIX makes the view draw exactly through the matrix built below.
            setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // The factor is the change since the last event; zoomBy clamps the running
                    // total.
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    onTap.onClick(ZoomImageView.this);
                    return true;
                }

                @Override public boolean onDoubleTap(MotionEvent e) {
                    // A double tap toggles between the fitted size and 2x centred on the tap.
                    if (scale > 1) fit();
                    else zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    return true;
                }

                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // At fitted size the drag is not consumed here, and the pager may take it
                    // because interception is still allowed.
                    if (scale <= 1) return false;
                    // dx and dy are how far the finger moved back since the last event, so
                    // negating them makes the image follow the finger.
                    matrix.postTranslate(-dx, -dy);
                    keepInView();
                    return true;
                }
            });
        }

        @Override public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            // Every new drawable drops any zoom and refits.
            fit();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new size makes the old matrix wrong; this also fits a drawable that was set before
            // layout, while the size was still zero.
            fit();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // While zoomed, a drag pans the image instead of turning the page.
            getParent().requestDisallowInterceptTouchEvent(scale > 1);
            return true;
        }

        private void fit() {
            Drawable d = getDrawable();
            scale = 1;
            // scale is reset even when returning early, leaving the matrix as it was.
            if (d == null || getWidth() == 0 || getHeight() == 0) return;
            // CENTER keeps the aspect ratio. For example, a 2000x1000 image in a 1000x1000 view is
            // scaled by 0.5 to 1000x500 and placed 250 px from the top.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            setImageMatrix(matrix);
        }

        private void zoomBy(float factor, float x, float y) {
            // Clamped to 1..4; for example, scale 3 with factor 2 gives 4, and pinching below the
            // fit gives 1.
            float next = Math.max(1, Math.min(MAX_SCALE, scale * factor));
            // The matrix already holds the old zoom, so it is scaled by the ratio, here 4/3, about
            // the focus point, which stays under the fingers.
            matrix.postScale(next / scale, next / scale, x, y);
            scale = next;
            keepInView();
        }

        /** Centres the image along a side where it is smaller than the view, else closes any gap at the edges. */
        private void keepInView() {
            Drawable d = getDrawable();
            if (d == null) return;
            // The reused rect becomes the image's current bounds in view coordinates.
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
            setImageMatrix(matrix);
        }

        private float shift(float start, float end, int size) {
            // A side no wider than the view is centred. For example, bounds 100..600 in a 1000 px
            // view shift by 150 to 250..750.
            if (end - start <= size) return (size - end - start) / 2;
            // A larger side with a gap at the start moves its start edge to 0; a gap at the end
            // moves its end edge to the view edge.
            if (start > 0) return -start;
            if (end < size) return size - end;
            return 0;
        }
    }
}
