/*
 * Shows the nearest stops in an AR view and refreshes them at most once a minute. Each fix
 * unregisters the listener, looks up the closest stops, sends up to two of them to the ArFragment
 * and sets its maximum zoom from the last one sent, then posts a re-registration 60000 ms later.
 * onStart registers the listener; onStop removes both the listener and any pending post, so
 * nothing registers again while the activity is stopped.
 */
package pt.beware.mysight.info;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.mysight.MySightActivity;
import pt.beware.mysight.R;
import pt.beware.mysight.routes.ArFragment;

public class FindStopActivity extends MySightActivity implements ArFragment.ARDataSourceDelegate, LocationSource.OnLocationChangedListener {

    private static final String TAG = CodeUtils.getTag(FindStopActivity.class);
    private ArFragment arFragment;

    private Handler handler = new Handler();
    private boolean firstResults = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and the layout that holds the ArFragment. The field is static,
        // so it also applies to other screens until they reset it, as DiscountsActivity does with
        // -1.
        ArFragment.MAX_POINTS = 2;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_stop_screen);
        arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MySightLocationManager.getManager().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MySightLocationManager.getManager().removeListener(this);
        // Drops a pending re-registration, which would otherwise add the listener again after the
        // stop.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.SPECIFIC_POINTS;
    }

    @Nullable
    @Override
    public List<Point> getPoints() {
        // Returns no list because points reach the AR view through setOriginalPoints instead.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        MySightLocationManager.getManager().removeListener(this); // stop listening
        List<RouteCoreHelper.OriginalStop> list = RouteCoreHelper.getClosestStops(location);
        if (list != null) {
            Log.d(TAG, "Sending " + list.size() + " new points to AR");
            // A view of at most the first two stops from the looked-up list.
            final List<RouteCoreHelper.OriginalStop> stops = list.subList(0, Math.min(list.size(), 2));
            arFragment.setOriginalPoints(stops);
            // Takes the last stop's distance, divides it by 1000, multiplies by 1.2 and rounds up.
            // For example, 1500 gives 1.5 × 1.2 = 1.8, so the maximum zoom is 2.
            arFragment.setMaxZoom((float) Math.ceil(stops.get(stops.size() - 1).distance / 1000.0F * 1.2));
            if (firstResults) {
                arFragment.setZoomRatio(1);
            }
        }

        // Together with the removal at the top of this method, this means at most one fix is
        // handled every 60000 ms.
        handler.postDelayed(new Runnable() { // run again
            @Override
            public void run() {
                MySightLocationManager.getManager().addListener(FindStopActivity.this);
            }
        }, 60000);
    }
}
