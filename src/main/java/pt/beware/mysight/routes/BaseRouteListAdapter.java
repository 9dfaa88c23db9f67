/*
 * Base ArrayAdapter for lists of routes, built on the routes_item layout. Subclasses inflate rows
 * with layoutInflater and call setupClickListener so that a tap on a row reaches the
 * RouteListHandler with that row's route. Either constructor stores the handler; only the
 * MySightActivity one also stores the activity.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.renleren.common.utils.CodeUtils;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;

/**
 * Adapter genérico para mostrar percursos em formato de lista.
 */
public abstract class BaseRouteListAdapter extends ArrayAdapter<Route> {
    private static final String TAG = CodeUtils.getTag(BaseRouteListAdapter.class);

    /**
     * Created from whichever context the constructor receives.
     */
    protected final LayoutInflater layoutInflater;
    protected RouteListHandler handler;
    /**
     * Left null by the Context constructor, so subclasses must not depend on it in that case.
     */
    protected MySightActivity activity;

    public BaseRouteListAdapter(MySightActivity activity, List<Route> routes, RouteListHandler handler) {
        super(activity, R.layout.routes_item, routes);
        layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.handler = handler;
    }

    public BaseRouteListAdapter(Context context, List<Route> routes, RouteListHandler handler) {
        super(context, R.layout.routes_item, routes);
        layoutInflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    protected void setupClickListener(View view, final Route item) {
        // With a null handler no listener is set, so rows do nothing on tap.
        if (handler != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The route is captured when the listener is set. A recycled row view must
                    // pass through setupClickListener again, or it will report the route it showed
                    // before.
                    handler.onRouteClicked(item);
                }
            });
        }
    }

    /**
     * Package-private, so handlers must live in this package.
     */
    interface RouteListHandler {
        void onRouteClicked(Route route);
    }
}
