/*
 * Exercises the start-up database setup and route bookkeeping on a real SQLite database under
 * Robolectric. Before and after each test, the static helper and the cached Metadata row are
 * reset. Each test then calls setupWithPrePopulatedDB, whose returned DbState depends on what the
 * database holds. The tests cover table creation, the DB_EMPTY, DOWNLOAD_INCOMPLETE and ALL_SET
 * sequence, the merge of served routes with stored ones, and season and custom-day validity.
 */
package pt.beware.RouteCore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.renleren.common.BaseDatabase;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.mysight.RouteCoreSetupHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Database setup at start and the comparison of stored with served routes. */
@RunWith(RobolectricTestRunner.class)
public class RouteCoreHelperTest {

    /** The helper and the metadata row are static: each test starts on its own clean database. */
    @Before
    @After
    public void forgetTheDatabase() throws Exception {
        BaseDatabase.clear();
        // The Metadata singleton lives in a private static field, so it is reached by reflection
        // and set to null; no row cached by an earlier test carries over.
        Field metadata = Metadata.class.getDeclaredField("instance");
        metadata.setAccessible(true);
        metadata.set(null, null);
    }

    @Test
    public void cleanInstallCreatesEveryTableAndTheStoredStateDecidesTheNextStart() {
        // Nothing is stored yet, so setup reports DB_EMPTY.
        assertEquals(RouteCoreHelper.DbState.DB_EMPTY, RouteCoreSetupHelper.setupWithPrePopulatedDB());

        SQLiteDatabase db = DatabaseHelper.getHelper().getReadableDatabase();
        List<String> tables = new ArrayList<>();
        // Lists the tables SQLite itself records, so the check doesn't depend on ORMLite's view.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // Every entity class the helper registers must have its table, under the name ORMLite
        // derives from the class.
        for (Class<? extends BaseDaoEnabled> entity : DatabaseHelper.getHelper().getClassList()) {
            assertTrue(entity + " in " + tables, tables.contains(DatabaseTableConfig.extractTableName(entity)));
        }

        DatabaseHelper.getRouteDao().create(route(1, 1));
        // One route but no Downloaded flag gives DOWNLOAD_INCOMPLETE; once the flag is set in
        // Metadata, setup gives ALL_SET.
        assertEquals(RouteCoreHelper.DbState.DOWNLOAD_INCOMPLETE, RouteCoreSetupHelper.setupWithPrePopulatedDB());
        Metadata.getMetadata().put("Downloaded", true);
        assertEquals(RouteCoreHelper.DbState.ALL_SET, RouteCoreSetupHelper.setupWithPrePopulatedDB());
    }

    @Test
    public void servedRoutesAreComparedWithStoredOnesByIdAndVersion() {
        RouteCoreSetupHelper.setupWithPrePopulatedDB();
        Route kept = route(1, 1);
        kept.setDownloadStatus(Route.DownloadStatus.TEXT_DOWNLOADED);
        DatabaseHelper.getRouteDao().create(kept);
        DatabaseHelper.getRouteDao().create(route(2, 1));
        DatabaseHelper.getRouteDao().create(route(4, 1));

        List<Route> served = new ArrayList<>();
        served.add(route(1, 1));
        served.add(route(2, 2));
        served.add(route(3, 1));
        // Stored are 1 v1, 2 v1 and 4 v1, and served are 1 v1, 2 v2 and 3 v1; only route 1 matches
        // on both id and version, so sameObjects holds just that route.
        List<Route> stored = new ArrayList<>(RouteCore.getCore().processRoutesFromServer(served).sameObjects);

        assertEquals(1, stored.size());
        // The matched route keeps the stored download status, not the fresh object's default.
        assertEquals(Route.DownloadStatus.TEXT_DOWNLOADED, stored.get(0).getDownloadStatus());
        List<Integer> ids = new ArrayList<>();
        // Route 2 is expected to be stored at version 2 with its status reset to NOT_DOWNLOADED.
        // Route 3 is expected to be added, and route 4, which the server no longer lists, to be
        // removed, leaving ids 1, 2, 3.
        for (Route r : DatabaseHelper.getRouteDao().queryForAll()) {
            ids.add(r.getId());
            if (r.getId() == 2) {
                assertEquals(2, r.version);
                assertEquals(Route.DownloadStatus.NOT_DOWNLOADED, r.getDownloadStatus());
            }
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList(1, 2, 3), ids);
    }

    @Test
    public void aSeasonHoldsOnItsLastDayAndACustomDayOnItsDate() {
        RouteCoreSetupHelper.setupWithPrePopulatedDB();
        // Midnight today, so the season's end date equals today's date exactly.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        // The season runs from 30 days ago up to today, and the check at the current moment, later
        // than midnight, must still count today.
        DatabaseHelper.getSeasonDao().create(new Season("summer", DateUtils.addDays(today, -30), today));
        DatabaseHelper.getCustomDayDao().create(new CustomDay(today, "holiday"));
        // As the route listing gives them, checked at the current moment as the route list does.
        Route summer = new Gson().fromJson("{\"id_route\":1,\"seasons\":[\"summer\"]}", Route.class);
        // Route 1 refers to the season by its name and route 2 to the custom day by its label.
        Route holidays = new Gson().fromJson("{\"id_route\":2,\"valid_days\":[\"holiday\"]}", Route.class);

        assertTrue(CalendarManager.isRouteValidOnDate(summer, new Date()));
        assertTrue(CalendarManager.isRouteValidOnDate(holidays, new Date()));
    }

    /**
     * A minimal route with id, version and a code name built from the id; other fields keep their
     * defaults.
     */
    private static Route route(int id, int version) {
        Route r = new Route();
        r.id_route = id;
        r.version = version;
        r.code_name = "Route_name_" + id;
        return r;
    }
}
