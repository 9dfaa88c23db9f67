/*
 * Customizes the RouteCore base map bridge with its own bitmaps for route stops, points of
 * interest, the user location and publicity balloons, and can draw every valid route for the
 * current language at once. The drawing methods take their color from the shared route field and
 * fall back to red when it is null. They also share the bounds builder, so the camera can later
 * fit all placed points. drawAllRoutes sets route on each iteration before placing lines and
 * stops, so the stop markers take that route's color. Publicity markers can be removed after a
 * delay.
 */
package pt.beware.mysight;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MapHelper;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.StarWidget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.mysight.routes.IconMaker;

public class RouteCoreGoogleMapBridge extends BaseRouteCoreGoogleMapBridge {

    private static final String TAG = CodeUtils.getTag(RouteCoreGoogleMapBridge.class);
    /**
     * Typeface key passed to TypeFaceManager and read each time a publicity balloon is drawn.
     */
    public static Enum BALLOON_TYPEFACE;

    public RouteCoreGoogleMapBridge(View mapFragmentView, GoogleMap gMap) {
        super(mapFragmentView, gMap);
    }

    public RouteCoreGoogleMapBridge(View mapFragmentView, GoogleMap gMap, MapContentHandler contentProvider) {
        super(mapFragmentView, gMap, contentProvider);
    }

    public RouteCoreGoogleMapBridge(View mapFragmentView, GoogleMap gMap, RCMapOptions options) {
        super(mapFragmentView, gMap, options);
    }

    @Override protected void setup() {
        super.setup();
        // Assigned after super.setup() so this dark grey replaces whatever the base class set;
        // drawNumberedMySightMarker uses it for the inner disk and stem.
        defaultColor = Color.parseColor("#303030");
    }

    /**
     * Builds a balloon bitmap and also writes the inherited margin field. The pop-up drawable is
     * drawn offset by margin into a canvas that is margin larger on each axis. A star in the route
     * color with a lamp on top sits at the upper left, and the title and description are each cut
     * to two lines. At density 2, margin is 20, the star is centered at (60,60) with radii 60 and
     * 48, and the title starts at x 130, y 70.
     */
    protected Bitmap createPublicityMarker(Point point) {
        float density = ImageUtils.getDisplayMetrics().density;
        margin = (int) (10 * density);
        String name = point.getName().trim();
        String description = point.getDescription();
        int color = route != null ? route.getColor() : Color.RED;
        int drawable = R.drawable.colorless_pop_up;
        float textSize = 16 * density;

        Bitmap balloon = BitmapFactory.decodeResource(parentView.getResources(), drawable);
        Bitmap lightBulb = BitmapFactory.decodeResource(parentView.getResources(), R.drawable.big_lamp);
        Bitmap bitmap = Bitmap.createBitmap(balloon.getWidth() + margin, balloon.getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(balloon, margin, margin, null);
        // Source bitmaps are recycled right after being drawn onto the canvas, so they must not be
        // used again.
        balloon.recycle();

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setDither(true);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);

        android.graphics.Point starCenter = new android.graphics.Point(margin * 3, margin * 3);
        Path starPath = StarWidget.createStar(22, starCenter, margin * 3, margin * 3 * 0.8);
        canvas.drawPath(starPath, p);

        canvas.drawBitmap(lightBulb, margin * 3 - lightBulb.getWidth() / 2, margin * 3 - lightBulb.getHeight() / 2, null);
        lightBulb.recycle();

        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(TypeFaceManager.getTypeFace(BALLOON_TYPEFACE));

        // Drop trailing words until the text fits in the allowed number of lines
        StaticLayout titleLayout = createTitleLayout(name, canvas, mTextPaint);
        int line = 2;
        String workingText = name;
        // Each pass removes the last word from workingText, which never carries the ellipsis, and
        // lays the text out again with an ellipsis appended. When no space is left the loop stops,
        // so a single long word can still exceed two lines.
        while (titleLayout.getLineCount() > line) {
            int i = workingText.lastIndexOf(' ');
            if (i == -1) break;
            workingText = workingText.substring(0, i);
            titleLayout = createTitleLayout(workingText + "\u2026", canvas, mTextPaint);
        }

        canvas.save();
        // A one-line title is pushed down by half its height so that it sits centered in the
        // two-line slot.
        canvas.translate(margin * 6.5f, margin * 3.5f + (titleLayout.getLineCount() == 1 ? titleLayout.getHeight() / 2 : 0));
        titleLayout.draw(canvas);
        canvas.restore();

        StaticLayout descLayout = createDescriptionLayout(description, canvas, mTextPaint);

        workingText = description;
        while (descLayout.getLineCount() > line) {
            int i = workingText.lastIndexOf(' ');
            if (i == -1) break;
            workingText = workingText.substring(0, i);
            descLayout = createDescriptionLayout(workingText + "\u2026", canvas, mTextPaint);
        }

        canvas.save();
        // The description moves up half a margin when the title took one line: y 130 instead of
        // 140 at density 2.
        canvas.translate(margin * 4, margin * (titleLayout.getLineCount() == 1 ? 6.5f : 7f));
        descLayout.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    @Override protected Bitmap getLocationBitmap() {
        return IconMaker.drawLocationBitmap(22, route != null ? route.getColor() : Color.RED);
    }


    @Override protected MapHelper.AnchoredBitmap getPoiImage(Point p) {
        Bitmap bitmap = MySightPOI.mapIconForPOI(getContext(), p);
        return new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER);
    }

    @Override protected MapHelper.AnchoredBitmap getRoutePointImage(RoutePoint point) {
        // CENTER_BOTTOM anchors the bottom of the bitmap, where the stem ends, at the stop's
        // coordinate.
        Bitmap bitmap = drawNumberedMySightMarker(point.getStopNumber(true), route != null ? route.getColor() : Color.RED);
        return new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER_BOTTOM);
    }

    /**
     * Draws a pin. A thick stem in bgColor runs from the middle to the bottom, and a filled
     * bgColor circle of radius circleSize sits at the top. Inside them go a thinner defaultColor
     * stem and disk, then the number in white bold. At density 2: width 60, height 90, lineWidth
     * 4, circleSize 28, inner radius 22.4, and a font of 24 px, or 14 px once the stop number
     * exceeds 99 so that three digits fit.
     */
    private Bitmap drawNumberedMySightMarker(int stopNumber, int bgColor) {
        float density = ImageUtils.getDisplayMetrics().density;

        int width = (int) (30 * density);
        int height = (int) (width * 1.5);
        int lineWidth = (int) (2 * density);
        int halfHeight = (int) (height * 0.5);
        int circleSize = (int) (height * 0.32);
        double gapSize = circleSize * 0.8;
        int foreground = defaultColor;
        float baseline = 1.0f * density;
        float fontSize = 16 * (stopNumber > 99 ? 7 : 12) * density / 16f;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(lineWidth * 2);
        paintLine.setColor(bgColor);
        canvas.drawLine(((width - lineWidth * 2) / 2) + lineWidth, height, ((width - lineWidth * 2) / 2) + lineWidth, height - halfHeight, paintLine);

        Paint paintBigCircle = new Paint();
        paintBigCircle.setAntiAlias(true);
        paintBigCircle.setColor(bgColor);
        canvas.drawCircle(width / 2, circleSize, circleSize, paintBigCircle);

        paintBigCircle.setStrokeWidth(lineWidth * 1);
        paintBigCircle.setColor(foreground);
        canvas.drawLine(((width - lineWidth) / 2) + lineWidth / 2, height - lineWidth / 2, ((width - lineWidth) / 2) + lineWidth / 2, height - halfHeight - baseline, paintBigCircle);

        Paint paintSmallCircle = new Paint();
        paintSmallCircle.setAntiAlias(true);
        paintSmallCircle.setColor(foreground);
        canvas.drawCircle(width / 2, circleSize, (float) gapSize, paintSmallCircle);

        Paint number = new Paint();
        number.setColor(Color.WHITE);
        number.setAntiAlias(true);
        number.setTextSize(fontSize);
        number.setTextAlign(Paint.Align.CENTER);
        number.setTypeface(Typeface.DEFAULT_BOLD);

        Rect boundingRect = new Rect();
        String ntxt = stopNumber + "";
        number.getTextBounds(ntxt, 0, ntxt.length(), boundingRect);

        // With center alignment the number is centered at 47.5% of the width, and its baseline
        // sits at 1.25 times circleSize.
        canvas.drawText(ntxt, (float)(width * 0.475) , (float)(circleSize * 1.25), number);

        BitmapDrawable icon = new BitmapDrawable(parentView.getResources(), bitmap);
        int up = icon.getIntrinsicHeight() * 6 / 7;
        icon.setBounds(-icon.getIntrinsicWidth() / 2, -up, icon.getIntrinsicWidth() / 2, icon.getIntrinsicHeight() - up);

        return bitmap;
    }


    /**
     * Adds a publicity balloon at the point and extends the bounds builder; returns at once when
     * the map is null. stoptime is the delay in milliseconds for Handler.postDelayed, and a
     * negative value keeps the marker indefinitely.
     */
    public void placePublicityOnMap(final Point p, final int stoptime) {
        if (gMap == null) return;

        LatLng latLng = new LatLng(p.getLat(), p.getLng());
        latLngBoundsBuilder.include(latLng);
        // The cached bounds and camera update no longer cover the new point, so they are cleared.
        latLngBounds = null;
        cameraUpdateWithAllPoints = null;

        Bitmap bitmap = createPublicityMarker(p);
        // The anchor puts the coordinate at 80% of the bitmap's width and 92.3% of its height
        // rather than at its center.
        final Marker marker = gMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .anchor(0.8f, 0.923f)
        );

        markers.put(marker, p);

        if (stoptime < 0) return;
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, usually the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                markers.remove(marker.getId());
                marker.remove();
            }
        }, stoptime);
    }


    /**
     * Groups one route's polyline and stop markers so they can be shown or hidden together.
     * isVisible starts true because newly added map overlays are visible.
     */
    public static class RouteMarkers {

        final Polyline line;
        final ArrayList<Marker> stops;
        boolean isVisible;

        public RouteMarkers(Polyline line, ArrayList<Marker> stops) {
            this.line = line;
            this.stops = stops;
            isVisible = true;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void show() {
            setVisibility(true);
        }

        public void hide() {
            setVisibility(false);
        }
        
        private void setVisibility(boolean visible) {
            line.setVisible(visible);
            for (Marker stop : stops) {
                stop.setVisible(visible);
            }
            isVisible = visible;
        }
    }

    /**
     * Resets the bounds builder and map options, then places each valid route's line and stops and
     * returns a map from route to its overlays. After the loop, route still holds the last route
     * drawn.
     */
    public HashMap<Route, RouteMarkers> drawAllRoutes() {
        latLngBoundsBuilder = new LatLngBounds.Builder();
        mapOptions = EnumSet.of(Route.MapOptions.DISPLAY_MAP, Route.MapOptions.DISPLAY_ROUTE);

        HashMap<Route, RouteMarkers> routeMarkers = new HashMap<>();

        for (Route route : RouteCore.getValidRoutesForLanguage()) {
            // Stop images read route through getRoutePointImage, so it must be set before placing
            // that route's points.
            this.route = route;
            Polyline line = placeRouteLineOnMap(route);
            ArrayList<Marker> stops = placeRoutePointsOnMap(route.getRoutePoints());
            routeMarkers.put(route, new RouteMarkers(line, stops));
        }

        setupMarkerInfos(gMap);

        // The camera move waits for global layout because newLatLngBounds with padding needs the
        // map view to have a size. The catch also covers build() failing when no point was
        // included.
        CodeUtils.runOnGlobalLayout(parentView, new Runnable() {
            @Override public void run() {
                try {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), ImageUtils.dp2px(50)));
                } catch (Exception e) {
                    Log.w(TAG, "" + e.getMessage(), e);
                }
            }
        });

        return routeMarkers;
    }
}
