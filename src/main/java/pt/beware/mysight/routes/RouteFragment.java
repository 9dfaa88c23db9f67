/*
 * Specialises the base route diagram for this app: it supplies the layout, left margin, row height
 * and stop view type. On entering a point of type "publicity" it adds an animated banner to the
 * scrolling parent. The location icon is drawn once in the route's colour and then reused. Tapping
 * a stop opens PointActivity for that route and point.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;

import com.renleren.common.utils.ImageUtils;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseDiagramStop;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.mysight.R;

public class RouteFragment extends BaseRouteFragment {
    static {layout_id = R.layout.route_fragment;}

    @Override
    protected int getLeftMargin() {
        return ImageUtils.dp2px(8);
    }

    @Override
    protected int getViewHeight() {
        return DiagramStop.heightPX;
    }

    @Override
    protected BaseDiagramStop makeDiagramStop(Context context, BaseDiagramStop previousDiagramStop) {
        return new DiagramStop(context, previousDiagramStop);
    }

    private void displayPub(Point point) {
        RoutePublicity pub = new RoutePublicity(getActivity());
        // Name and description go on separate lines; RoutePublicity trims the text, so an empty
        // description leaves no trailing blank line.
        pub.setText(point.getName() + "\n" + point.getDescription());
        pub.setColor(route.getColor());
        pub.setImage(point.getFirstGallery());
        scrollParent.addView(pub);
        // The banner slides out 10000 ms after its animation starts and is then collapsed.
        pub.animateInAndOut(10000);
    }

    @Override
    public void onEnteringPoint(Point point) {
        if (point.isOfType("publicity")) {
            displayPub(point);
        }
    }

    private Bitmap locationBitmap;

    @Override
    public Bitmap getLocationBitmap() {
        // Built on first request and cached, so a later change to the route's colour is not
        // reflected in the icon.
        if (locationBitmap == null)
            locationBitmap = IconMaker.drawLocationBitmap(SIZE_DP, route.getColor());
        return locationBitmap;
    }

    @Override
    public void onClick(final Route route, final RoutePoint selectedPoint) {
        // The last argument is true only when this fragment is hosted by RouteActivity.
        startActivity(PointActivity.getIntent(getActivity(), route, selectedPoint, getActivity() instanceof RouteActivity));
    }
}
