package com.zenbetra.augmented_reality.activity;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * The camera preview behind the AR overlay. The camera is open only while the view is started
 * and its surface exists; a device without a usable camera just shows no preview.
 */
class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraSurface.class.getSimpleName();
    /**
     * Field of view along the screen's long side when the camera does not tell its own.
     */
    private static final float DEFAULT_VIEW_ANGLE = 60;

    /**
     * Non-null only while started and hasSurface are both true.
     */
    private Camera camera;
    private boolean started;
    private boolean hasSurface;
    private float viewAngle = DEFAULT_VIEW_ANGLE;

    CameraSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    void start() {
        started = true;
        open();
    }

    void stop() {
        started = false;
        close();
    }

    /**
     * Degrees the camera sees along the screen's long side.
     */
    float getViewAngle() {
        return viewAngle;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Before the camera is open this does nothing; open calls it itself for a surface that
        // already exists.
        if (camera == null) return;
        try {
            // The preview is stopped before its size is changed.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            // Preview sizes are landscape, so the width is matched against the surface's long
            // side.
            Camera.Size size = pickSize(parameters.getSupportedPreviewSizes(), Math.max(width, height), Math.min(width, height));
            if (size != null) parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayOrientation());
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "No camera preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        close();
    }

    private void open() {
        // Needs both a start and a surface, and never opens twice.
        if (!started || !hasSurface || camera != null) return;
        try {
            camera = Camera.open();
            if (camera == null) return;
            camera.setPreviewDisplay(getHolder());
            float angle = camera.getParameters().getHorizontalViewAngle();
            // A zero or negative report falls back to 60 degrees.
            viewAngle = angle > 0 ? angle : DEFAULT_VIEW_ANGLE;
            // A surface kept from before the stop is not announced again.
            if (getWidth() > 0) surfaceChanged(getHolder(), 0, getWidth(), getHeight());
        } catch (Exception e) {
            Log.w(TAG, "Camera unavailable; showing markers without a preview", e);
            // Releases a partly opened camera so the next start can try again.
            close();
        }
    }

    private void close() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * The largest preview that fits the surface (sizes are given landscape), else the first one.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes, int longSide, int shortSide) {
        // Null keeps the camera's current preview size.
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width <= longSide && size.height <= shortSide
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        // When none fits, the first listed size is used, even though it exceeds the surface.
        return best != null ? best : sizes.get(0);
    }

    /**
     * Turns the back camera's image upright for the screen's current rotation.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        // +360 keeps it non-negative; for example, orientation 90 at ROTATION_270 gives (90 - 270
        // + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
