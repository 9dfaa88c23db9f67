/*
 * Stores links between a route stop and the points attached to it, one row per stop/point pair,
 * tagged with the route's id. set writes a link, and clearRoute deletes every link of a route.
 * getPointsForStop reads back the Point rows for one stop through a subquery on this table.
 */
package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.util.Log;

import com.renleren.common.utils.CodeUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.beware.common.BaseSync;

@DatabaseTable(tableName = StopPoint.TABLE_NAME)
public class StopPoint extends BaseSync<StopPoint, String> {
    private static final String TAG = CodeUtils.getTag(StopPoint.class);

    public static final String TABLE_NAME = "StopPoint";

    private static final String STOP_ID_FIELD_NAME = "stopId";
    private static final String POINT_ID_FIELD_NAME = "pointId";

    @DatabaseField(id = true) String id;

    @DatabaseField(columnName = STOP_ID_FIELD_NAME) Integer stopId;
    @DatabaseField(columnName = POINT_ID_FIELD_NAME) Integer pointId;
    @DatabaseField Integer routeId;

    public StopPoint(Integer stopId, Integer pointId, Integer routeId) {
        this.stopId = stopId;
        this.pointId = pointId;
        this.routeId = routeId;
        // The primary key is built from the pair, so stop 12 and point 7 give "12-7", and linking
        // the same pair twice targets the same row.
        this.id = getId();
    }

    /**
     * ORMLite uses this to build the rows it reads from the table.
     */
    public StopPoint() {
    }

    @Override
    public String getId() {
        return stopId + "-" + pointId;
    }

    public static void set(RoutePoint stop, Point point) {
        new StopPoint(stop.id, point.id, stop.route.getId()).store();
    }

    public static void clearRoute(Route route) {
        Integer routeId = route.getId();
        try {
            RuntimeExceptionDao<StopPoint, Integer> dao = DatabaseHelper.getStopPointDao();
            DeleteBuilder<StopPoint, Integer> deleteBuilder = dao.deleteBuilder();
            Where<StopPoint, Integer> where = deleteBuilder.where();
            where.eq("routeId", routeId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    @NonNull public static List<Point> getPointsForStop(RoutePoint routePoint) {
        List<Point> list;
        try {

            // "select pointId where stopId = ..."
            QueryBuilder<StopPoint, Integer> stopPointQuery = DatabaseHelper.getStopPointDao().queryBuilder();
            // Selecting only pointId lets this query serve as the IN subquery below.
            stopPointQuery.selectColumns(POINT_ID_FIELD_NAME);
            stopPointQuery.where().eq(STOP_ID_FIELD_NAME, routePoint.getId());

            // "... where id IN (select...)"
            QueryBuilder<Point, Integer> queryBuilder = DatabaseHelper.getPointRuntimeDao().queryBuilder();
            queryBuilder.where().in("id", stopPointQuery);

            list = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // On an SQLException an empty list is returned, so callers never get null.
            list = new ArrayList<>();
        }

        return list;
    }
}
