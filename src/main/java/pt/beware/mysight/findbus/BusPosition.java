/*
 * Holds one bus position from API.getBusPositions and wraps that request in a task that yields the
 * list of positions. Coordinates arrive as strings and are parsed on demand into two cached forms:
 * RCLocation for RouteCore and LatLng for the map.
 */
package pt.beware.mysight.findbus;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import pt.beware.RouteCore.RCLocation;
import pt.beware.mysight.services.API;

public class BusPosition {
    private static final String TAG = CodeUtils.getTag(BusPosition.class);

    /**
     * These fields are package-private and have no setters here; FindBusActivity reads AssetId and
     * LineId directly.
     */
    String AssetId;
    int LineId;
    int LastStopId;
    String EquipmentName;
    String LastTimestamp;
    String Latitude;
    String Longitude;
    String DeviceModelName;

    private RCLocation mCacheLocation;
    private LatLng mCacheLatLng;

    public String getName() {
        return EquipmentName;
    }

    public RCLocation getLocation() {
        // Parsed on the first call and cached afterwards. A null or non-numeric string makes
        // parseDouble throw.
        if (mCacheLocation == null) mCacheLocation = new RCLocation(Double.parseDouble(Latitude),
                Double.parseDouble(Longitude));
        return mCacheLocation;
    }

    public LatLng getLatLng() {
        if (mCacheLatLng == null) mCacheLatLng = new LatLng(Double.parseDouble
                (Latitude), Double.parseDouble(Longitude));
        return mCacheLatLng;
    }

    /**
     * A concrete subclass, so BusPosition stays available as the list's type argument at runtime
     * despite erasure.
     */
    public static class BusPositionJSON extends ArrayList<BusPosition> {}

    @Override public String toString() {
        return "[EqPos " + EquipmentName + " @ " + getLocation() + " ]";
    }

    public static Task<ArrayList<BusPosition>> fetchPositionsTask() {
        return API.getBusPositions().continueWith(new Continuation<BusPositionJSON,
                        ArrayList<BusPosition>>() {
                    @Override
                    public ArrayList<BusPosition> then(Task<BusPositionJSON> task)
                            throws Exception {
                        // On failure the error is rethrown, so the returned task faults with it;
                        // on success the response list itself is the result.
                        if (TaskUtils.hasErrors(TAG, "Error fetching Bus Positions",
                                task)) {
                            throw task.getError();
                        }
                        return task.getResult();
                    }
                }
        );
    }
}
