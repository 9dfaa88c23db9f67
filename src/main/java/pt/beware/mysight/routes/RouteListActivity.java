/*
 * Lists the sorted regular routes and turns a tap into either a route-info screen or a route run.
 * Launched with FROM_INFO set, it acts as a picker for RouteInfoActivity; otherwise an optional
 * ROUTE_TO_RESUME id reopens that route at once. Route runs are started for result with request
 * code 123, and onActivityResult maps the outcome to BaseHome.RESUME_ROUTE, passing on the route
 * id and finishing, or to BaseHome.FINISH_ROUTE.
 */
package pt.beware.mysight.routes;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.PinValidationDialog;
import pt.beware.mysight.R;
import pt.beware.mysight.app.BaseHome;
import pt.beware.mysight.info.RouteInfoActivity;

public class RouteListActivity extends MySightActivity implements BaseRouteListAdapter.RouteListHandler {

    public static final String TAG = CodeUtils.getTag(RouteListActivity.class);

    public static final String FROM_INFO = "fromInfo";
    public static final String ROUTE_TO_RESUME = "routeToResume";
    /**
     * Result code that onActivityResult treats as a request to hand a route back to the caller and
     * close.
     */
    public static final int CLOSE = 10;

    private boolean fromInfo;
    private List<Route> routes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routes_screen);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromInfo = extras.getBoolean(FROM_INFO, false);
            if (!fromInfo) {
                // -1 means nothing to resume; an id the core does not know returns null and
                // nothing opens.
                int routeId = getIntent().getExtras().getInt(ROUTE_TO_RESUME, -1);
                Log.v(TAG, "Needed to resume route? Route would be " + routeId);
                if (routeId != -1) {
                    Route r = RouteCore.getCore().getRoute(routeId);
                    // The route is opened before the list is built, so the list still exists
                    // underneath when the route activity returns.
                    if (r != null)
                        openRoute(this, r.getId());
                }
            }
        }

        getContent();
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getContent() {
        routes = RouteCoreHelper.getRegularRoutesSorted();
    }

    private void setupList() {
        // These checks only run when Java assertions are enabled.
        assert routes != null;
        assert !routes.isEmpty();

        ListView list = (ListView) this.findViewById(R.id.list);
        list.setDrawingCacheEnabled(true);
        list.setAdapter(new RouteListAdapter(this, routes, this));
    }


    @Override
    public void onRouteClicked(final Route route) {
        // fromInfo is checked first, so in picker mode a tap never starts a route, with or without
        // a PIN.
        if (fromInfo) {
            Intent intent = new Intent(this, RouteInfoActivity.class);
            intent.putExtra("route", route.getId());
            startActivity(intent);
        } else if (needShowPin())
            showPinDialog(route.getOriginalId(), new Runnable() {
                @Override
                public void run() {
                    // The route opens only from the dialog's callback.
                    openRoute(RouteListActivity.this, route.getId());
                }
            });
        else {
            openRoute(this, route.getId());
        }

    }

    /**
     * The request code 123 here must match the one checked in onActivityResult.
     */
    public void openRoute(RouteListActivity context, Integer route) {
        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra("route", route);
        startActivityForResult(intent, 123);
    }

    private boolean needShowPin() {
        return false;
    }

    private void showPinDialog(int routeId, Runnable runnable) {
        PinValidationDialog.createRoutePinDialog(this, routeId, runnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("MySight", "ActivityResult -> RequestCode: " + requestCode + " resultCode: " + resultCode
            + " CLOSE is:" + CLOSE);
        // The route id is forwarded only when the returned intent has extras; getInt yields 0 if
        // the "route" key is absent.
        if (requestCode == 123 && resultCode == CLOSE && data != null && data.getExtras() != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("route", data.getExtras().getInt("route"));
            setResult(BaseHome.RESUME_ROUTE, resultIntent);
            finish();
        } else if (requestCode == 123 && resultCode == RESULT_CANCELED) {
            setResult(BaseHome.FINISH_ROUTE);
        }
    }
}
