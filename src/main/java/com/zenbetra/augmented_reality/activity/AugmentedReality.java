package com.zenbetra.augmented_reality.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.Radar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera view with the markers of {@link ARData} over it: each stands where its bearing lies off
 * the heading the orientation sensors give, within the zoom range, with a radar in the corner. A
 * tap on a marker reaches {@link #markerTouched}.
 */
public class AugmentedReality extends Fragment {

    private static final String TAG = AugmentedReality.class.getSimpleName();
    /**
     * Share of each new sensor reading taken into the heading, to calm the markers' shaking.
     */
    private static final float SMOOTHING = 0.25f;

    /**
     * True while the device is held sideways (its top to the right) and the screen stays upright;
     * markers then turn their drawings by -90 degrees.
     */
    public static boolean landscape = false;

    /**
     * Moves labels that would cover a nearer marker's label upwards.
     */
    protected boolean useCollisionDetection = false;

    private boolean usingBuiltInLocation = true;
    private float maxZoom = 2;
    private float zoomRatio = 1;

    private SensorManager sensorManager;
    private LocationManager locationManager;
    private CameraSurface cameraSurface;
    private AugmentedView augmentedView;

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private final float[] rotation = new float[9];
    private float heading;
    private float pitch;
    private boolean hasHeading;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    // The rotation vector gives the matrix directly, with no need to wait for a
                    // second sensor.
                    SensorManager.getRotationMatrixFromVector(rotation, event.values);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                    hasGravity = true;
                    // Both readings are needed; getRotationMatrix returns false when they cannot
                    // give a matrix, and the old heading is then kept.
                    if (!hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                    hasGeomagnetic = true;
                    if (!hasGravity || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
                    break;
                default:
                    return;
            }
            updateOrientation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AugmentedReality.this.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        // Seen where the camera gives no preview.
        root.setBackgroundColor(Color.DKGRAY);
        cameraSurface = new CameraSurface(getActivity());
        augmentedView = new AugmentedView(getActivity());
        root.addView(cameraSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(augmentedView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Null until onCreateView has run.
        if (cameraSurface != null) cameraSurface.start();
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            // The rotation vector is preferred; the accelerometer and magnetometer pair is used
            // only without it. With neither sensor the heading stays at 0.
            sensorManager.registerListener(sensorListener, rotationVector, SensorManager.SENSOR_DELAY_GAME);
        } else {
            for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
                Sensor sensor = sensorManager.getDefaultSensor(type);
                if (sensor != null) sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        if (usingBuiltInLocation) startLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the listener from every sensor it was registered for.
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);
        if (cameraSurface != null) cameraSurface.stop();
    }

    /**
     * Moves the user to this fix and redraws the markers from it.
     */
    public void onLocationChanged(Location location) {
        ARData.setCurrentLocation(location);
        redraw();
    }

    /**
     * False leaves the location to the app, which calls {@link #onLocationChanged}; read on start.
     */
    public void setUsingBuiltInLocation(boolean usingBuiltInLocation) {
        this.usingBuiltInLocation = usingBuiltInLocation;
    }

    /**
     * The farthest a marker is shown, in kilometres.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        redraw();
    }

    /**
     * The share of the maximum zoom in use; 1 shows the whole range.
     */
    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
        redraw();
    }

    /**
     * The range in use, in kilometres.
     */
    private float getRange() {
        // For example, maxZoom 2 with ratio 0.5 gives 1 km.
        return maxZoom * zoomRatio;
    }

    /**
     * Called with the marker the user tapped.
     */
    protected void markerTouched(Marker marker) {
    }

    /**
     * Called each frame with the markers to be drawn, nearest first, once they are placed.
     */
    protected void onMarkersPlaced(List<Marker> visible, int width, int height) {
    }

    private void redraw() {
        // postInvalidate may be called off the UI thread; before the view exists this does
        // nothing.
        if (augmentedView != null) augmentedView.postInvalidate();
    }

    private void startLocation() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                // Updates arrive at most every 1000 ms and 1 m. Both providers may report, and the
                // latest fix wins.
                locationManager.requestLocationUpdates(provider, 1000, 1, locationListener);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) onLocationChanged(last);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No location from " + provider, e);
            }
        }
    }

    /**
     * Heading and pitch of the camera (the device's back) from the rotation matrix, read in the
     * screen's axes for its current rotation.
     */
    private void updateOrientation() {
        // Remapped to the screen's axes so the heading follows the camera however the screen is
        // rotated.
        float[] r = new float[9];
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, r);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, r);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, r);
                break;
            default:
                System.arraycopy(rotation, 0, r, 0, 9);
        }
        // The camera looks along the screen's -z axis; r turns screen axes into east, north, up.
        float newHeading = (float) Math.toDegrees(Math.atan2(-r[2], -r[5]));
        // The clamp keeps rounding past +-1 from giving NaN.
        float newPitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -r[8]))));
        // Up in screen axes is (r[6], r[7], r[8]); the screen's x axis pointing down means sideways.
        landscape = -r[6] > Math.abs(r[7]);
        // The first reading is taken whole, so the markers do not sweep in from 0.
        if (!hasHeading) {
            heading = newHeading;
            pitch = newPitch;
            hasHeading = true;
        } else {
            // Turns the shorter way round; for example, from 350 to 10 the difference is 20, not
            // -340, so the heading moves to 355. The +540 keeps Java's % from going negative.
            heading += SMOOTHING * (((newHeading - heading) % 360 + 540) % 360 - 180);
            pitch += SMOOTHING * (newPitch - pitch);
        }
        // Wraps to [0, 360); for example, -5 becomes 355.
        heading = (heading % 360 + 360) % 360;
        redraw();
    }

    /**
     * The overlay: places, draws and hit-tests the markers, and draws the radar.
     */
    private class AugmentedView extends View {

        private final float density = getResources().getDisplayMetrics().density;
        private final Radar radar = new Radar(48 * density);
        private List<Marker> visible = Collections.emptyList();

        AugmentedView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) return;
            // For example, 60 degrees across a 1920 px long side gives about 0.031 degrees per
            // pixel.
            float degreesPerPixel = cameraSurface.getViewAngle() / Math.max(width, height);
            // Kilometres to metres; for example, 2 km becomes 2000.
            double range = getRange() * 1000;

            List<Marker> all = ARData.getMarkers();
            List<Marker> shown = new ArrayList<>();
            for (Marker marker : all) {
                // Every marker is updated each frame, shown or not.
                marker.update(width, height, heading, pitch, degreesPerPixel, landscape);
                // shown keeps the order of ARData.getMarkers(); the nearest-first drawing,
                // collisions and hit tests rely on that order.
                if (marker.getDistance() <= range && marker.isOnScreen(width, height)) shown.add(marker);
            }
            if (useCollisionDetection) avoidCollisions(shown);
            onMarkersPlaced(shown, width, height);
            // Farthest first, so nearer markers cover them.
            for (int i = shown.size() - 1; i >= 0; i--) {
                shown.get(i).draw(canvas);
            }
            // Kept for hit tests on taps between frames.
            visible = shown;

            float margin = 8 * density + radar.getRadius();
            // The radar centre sits margin px from the top-left corner, and the radar is turned
            // -90 degrees while landscape.
            radar.draw(canvas, margin, margin, heading, landscape ? -90 : 0, getRange(), all);
        }

        /**
         * Moves each marker up (to the user) past the nearer markers it would cover.
         */
        private void avoidCollisions(List<Marker> placed) {
            RectF mine = new RectF();
            RectF other = new RectF();
            // The first (nearest) marker never moves; each later one moves past the nearer ones
            // before it.
            for (int i = 1; i < placed.size(); i++) {
                Marker marker = placed.get(i);
                // A marker without bounds is left where it is.
                for (int j = 0; j < i && marker.getBounds(mine); j++) {
                    if (!placed.get(j).getBounds(other) || !RectF.intersects(mine, other)) continue;
                    // The 1 px leaves a gap; sideways, screen left is up for the user.
                    if (landscape) marker.shift(other.left - mine.right - 1, 0);
                    else marker.shift(0, other.top - mine.bottom - 1);
                    // Restarts the check from 0 after the loop's j++, since the new place may
                    // cover a nearer marker already passed.
                    j = -1;
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Taking the down event is what makes the up event arrive.
            if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
            if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
            // Nearest first: it is drawn on top.
            for (Marker marker : visible) {
                // The first hit wins, and it is the nearest, drawn on top.
                if (marker.isOnMarker(event.getX(), event.getY())) {
                    markerTouched(marker);
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }
    }
}
