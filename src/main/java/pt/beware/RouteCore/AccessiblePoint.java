package pt.beware.RouteCore;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Establishes an arc from a RoutePoint to its next possible RoutePoint in a Route
 */
@DatabaseTable(tableName = "accessible_points")
public class AccessiblePoint extends BaseDaoEnabled {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(foreign = true)
    RoutePoint startingPoint;
    @DatabaseField(foreign = true)
    RoutePoint destinationPoint;

    /**
     * No-argument constructor for ORMLite, which builds rows by reflection.
     */
    AccessiblePoint() {
    }

    /**
     * Both ends are stored as foreign references, so only their ids are saved in this table.
     */
    public AccessiblePoint(RoutePoint startingPoint, RoutePoint destinationPoint) {
        this.startingPoint = startingPoint;
        this.destinationPoint = destinationPoint;
    }
}
