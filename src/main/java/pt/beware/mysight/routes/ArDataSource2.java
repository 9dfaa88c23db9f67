/*
 * Builds augmented-reality markers for OriginalStop entries rather than points. Each marker's
 * image is a 100x100 bitmap striped with the colours of the routes that pass through the stop, and
 * its radar icon is the shared stop bitmap from the parent class. Markers are created on the first
 * getMarkers call and the same list is returned afterwards.
 */
package pt.beware.mysight.routes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renleren.common.utils.CodeUtils;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;

public class ArDataSource2 extends ArDataSource {
    private static final String TAG = CodeUtils.getTag(ArDataSource2.class);

    /**
     * Separate from the parent's points field, which stays null because the single-argument parent
     * constructor is used.
     */
    private final List<RouteCoreHelper.OriginalStop> points;

    /**
     * Hides the parent's list; null until the first getMarkers call fills it.
     */
    private List<Marker> cachedMarkers;

    public ArDataSource2(Resources res, List<RouteCoreHelper.OriginalStop> points) {
        super(res);
        this.points = points;
    }

    @Override
    public List<Marker> getMarkers() {
        if (cachedMarkers == null) {
            cachedMarkers = new ArrayList<>();
            for (RouteCoreHelper.OriginalStop point : points) {
                Bitmap image = createBitmap(point.getRoutes(), 100, 100);
                Marker marker = new TargetMarker(point.getName(), point.getLatitude(), point.getLongitude(), 0, image);
                marker.radarIcon = stopBitmap;
                cachedMarkers.add(marker);
            }
        }
        return cachedMarkers;
    }


    private static Bitmap createBitmap(ArrayList<Route> routes, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);


        // Each route's rectangle runs from its start fraction to the right edge, and later routes
        // paint over earlier ones, so each route keeps a vertical band of width w/total. For three
        // routes with w=100, the bands are 0–33, 33–66 and 66–100. With no routes the bitmap stays
        // transparent.
        int total = routes.size();
        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            p.setColor(route.getColor());

            // The 1. forces floating-point division; integer i/total would be 0 for every band.
            float perc = (float) (1. * i / total);
            Rect rect = new Rect((int) (w * perc), 0, w, h);

            canvas.drawRect(rect, p);
        }

        return bitmap;
    }

}
