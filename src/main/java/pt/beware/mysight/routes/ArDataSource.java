/*
 * Turns a collection of route points into augmented-reality markers. Each marker gets a picture,
 * either the point's gallery image or its POI icon, and a radar icon chosen by point type. The
 * three radar bitmaps are decoded once into static fields that subclasses share. Every
 * construction also refreshes TargetMarker's shared marker bitmap.
 */
package pt.beware.mysight.routes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.zenbetra.augmented_reality.data.DataSource;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.mysight.MySightPOI;
import pt.beware.mysight.R;

public class ArDataSource extends DataSource {

    private static final String TAG = CodeUtils.getTag(ArDataSource.class);

    /**
     * Static and shared with subclasses; decoded on the first construction and reused afterwards.
     */
    protected static Bitmap stopBitmap, poiBitmap, pubBitmap;

    /**
     * getMarkers appends to this list and never clears it, so a second call on the same instance
     * returns every point twice.
     */
    private List<Marker> cachedMarkers = new ArrayList<>();

    /**
     * Stays null when the single-argument constructor is used, and getMarkers iterates it
     * directly.
     */
    private Collection<Point> points;

    public ArDataSource(@NonNull Resources res) {
        getBitmaps(res);
    }

    public ArDataSource(@NonNull Resources res, Collection<Point> points) {
        this(res);
        // Keeps a reference to the caller's collection, so changes made to it before getMarkers
        // are reflected in the markers.
        this.points = points;
    }

    private static void getBitmaps(Resources res) {
        // Only stopBitmap is checked because the three bitmaps are always assigned together.
        if (stopBitmap == null) {
            stopBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_stop_ms);
            poiBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_poi_ms);
            pubBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_pub_ms);
        }
        // Unlike the three radar bitmaps, this is decoded again on every construction.
        TargetMarker.ArMarker = BitmapFactory.decodeResource(res, R.drawable.ar_ms);
    }

    @Override
    public List<Marker> getMarkers() {
        for (Point point : points) {
            Marker marker;
            // Route points, and POI or user points that have a gallery, use their first gallery
            // image at 50x50. Every other point uses the icon from MySightPOI at size 50.
            if ((point instanceof RoutePoint) || ((point.getType().isPoiOrUser()) && (point.getFirstGallery() != null))) {
                Bitmap image = UIL.getIconDP(point.getFirstGalleryString(), 50, 50);
                marker = getTargetMarker(point, image);
            } else {
                marker = getTargetMarker(point, MySightPOI.iconForPOI(point, 50));
            }
            assignRadarIcon(marker, point);
            cachedMarkers.add(marker);
        }
        return cachedMarkers;
    }

    private static TargetMarker getTargetMarker(Point point, @Nullable Bitmap image) {
        Log.v(TAG, point.getName() + " " + point.getLat() + "," + point.getLng());
        // Altitude is always passed as 0.
        return new TargetMarker(point.getName(), point.getLat(), point.getLng(), 0, image);
    }

    protected static void assignRadarIcon(com.zenbetra.augmented_reality.ui.Marker marker, Point point) {
        // Point types other than Stop, publicity, POI and user leave radarIcon at whatever the
        // marker already holds.
        switch (point.getType()) {
            case Stop:
                marker.radarIcon = stopBitmap;
                break;
            case publicity:
                marker.radarIcon = pubBitmap;
                break;
            case POI:
            case user:
                marker.radarIcon = poiBitmap;
                break;
        }

    }

}
