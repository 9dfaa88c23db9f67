/*
 * Base view for one stop in a route diagram, with layout and content left to subclasses through
 * the abstract hooks. Every constructor calls setup(), and the route and the list of regular
 * routes are static, so all stops share them. A view wired to openPointDetailsAction reports the
 * shared route and this stop's point to the registered listener.
 */
package pt.beware.RouteCore.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;

public abstract class BaseDiagramStop extends LinearLayout {
    /**
     * Static, so setRoute on any stop changes the route that every instance reports on click.
     */
    protected static Route route;
    protected static ArrayList<Route> regularRoutes;
    protected RoutePoint routePoint;

    protected @Nullable BaseDiagramStop previousDiagramStop;

    private OnRoutePointClickListener clickListener;

    /**
     * Takes the stop-specific listener type, an overload separate from View's setOnClickListener.
     */
    public void setOnClickListener(OnRoutePointClickListener l) {
        this.clickListener = l;
    }

    protected abstract void setup();

    /**
     * setOnClickListener must be called first, since with no listener a click throws
     * NullPointerException.
     */
    protected View.OnClickListener openPointDetailsAction = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            clickListener.onClick(route, routePoint);
        }
    };

    public BaseDiagramStop(Context context) {
        super(context);
        // setup() runs inside the constructor, before any subclass field initializers have run.
        setup();
    }

    protected BaseDiagramStop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) protected BaseDiagramStop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();}

    public abstract void setupWithRoutePoint(Route route, RoutePoint routepoint);

    public BaseDiagramStop(Context context, @Nullable BaseDiagramStop previousDiagramStop) {
        this(context);
        // Assigned after this(context) returns, so setup() still sees previousDiagramStop as null.
        this.previousDiagramStop = previousDiagramStop;
    }

    protected static void setRoute(Route r) {
        if(r != route){
            route = r;
        }
        // Fetched only while null, so regular routes are loaded once and kept when the route
        // changes.
        if (regularRoutes == null) regularRoutes = RouteCoreHelper.getRegularRoutes();
    }

    public abstract void setBottomLineSelected(boolean selected);

    protected abstract void clearCaches();

    public void exit() {}

    interface OnRoutePointClickListener {
        void onClick(Route route, RoutePoint routepoint);
    }
}
