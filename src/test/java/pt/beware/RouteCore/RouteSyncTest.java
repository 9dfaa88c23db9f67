/*
 * Runs a full route sync from an empty database against StubServer and compares what is stored
 * with the server's own content.json. The expected ids and counts are computed from that file
 * rather than written into the test, so the checks follow the data. After the sync, the test also
 * checks the valid-route listing, the cached prices and schedules, that an immediate update check
 * finds no changes, and that a route image gets downloaded. The await helper runs the main looper,
 * since replies arrive there.
 */
package pt.beware.RouteCore;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import bolts.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.beware.mysight.RouteCoreSetupHelper;
import pt.beware.mysight.services.Pricing;
import pt.beware.mysight.services.Schedule;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Full route sync from a clean install, against the content stand-in and its data. */
@RunWith(RobolectricTestRunner.class)
public class RouteSyncTest {

    @Test
    public void fullSyncFromCleanInstallFillsTheDatabaseWithTheData() throws Exception {
        StubServer.start();
        assertEquals(RouteCoreHelper.DbState.DB_EMPTY, RouteCoreSetupHelper.setupWithPrePopulatedDB());

        // Waits for the whole sync to finish, running the main looper, for up to 60 seconds.
        await(RouteCore.getCore().fullRouteSync());

        JsonObject data;
        // The same file the server serves, read directly to work out what the database should
        // hold.
        try (Reader reader = new FileReader(StubServer.data("content/content.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Set<Integer> routeIds = new HashSet<>();
        Set<Integer> stopIds = new HashSet<>();
        Set<Integer> poiIds = new HashSet<>();
        int scheduleCount = 0;
        for (JsonElement element : data.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            // Route ids, their points' ids and their POIs' ids are gathered across all routes;
            // every stored point is expected to be a stop.
            routeIds.add(route.get("id").getAsInt());
            for (JsonElement stop : route.getAsJsonArray("points")) {
                stopIds.add(stop.getAsJsonObject().get("id").getAsInt());
            }
            for (JsonElement poi : route.getAsJsonArray("pois")) {
                int id = poi.getAsJsonObject().get("id").getAsInt();
                // A POI with a coords array is counted once per entry; without the array it counts
                // as one.
                int coords = poi.getAsJsonObject().has("coords") ? poi.getAsJsonObject().getAsJsonArray("coords").size() : 1;
                for (int n = 0; n < coords; n++) {
                    // A POI with several coordinates gets the ids id * 1000 + index: POI 7 with 3
                    // coords gives 7000, 7001 and 7002. A single coordinate keeps the plain id,
                    // and an empty coords array adds no id.
                    poiIds.add(coords > 1 ? id * 1000 + n : id);
                }
            }
            // Only the total number of schedules across routes is compared, not the count per
            // route.
            scheduleCount += route.getAsJsonArray("schedules").size();
        }

        Set<Integer> stored = new HashSet<>();
        for (Route route : DatabaseHelper.getRouteDao().queryForAll()) {
            stored.add(route.getId());
            // Every synced route is expected to be at TEXT_DOWNLOADED.
            assertEquals(Route.DownloadStatus.TEXT_DOWNLOADED, route.downloadStatus);
        }
        // Comparing sets ignores order and duplicates.
        assertEquals(routeIds, stored);
        stored.clear();
        for (RoutePoint stop : DatabaseHelper.getRoutePointDao().queryForAll()) {
            assertTrue(stop.isStop());
            stored.add(stop.getId());
        }
        assertEquals(stopIds, stored);
        stored.clear();
        for (Point poi : DatabaseHelper.getPointRuntimeDao().queryForAll()) {
            stored.add(poi.getId());
        }
        assertEquals(poiIds, stored);
        // A POI's radius names its stop's original id: 1151 goes to stop 502 (1102).
        assertEquals(1102, RouteCore.getPointById(1151).closestPoint.getId());

        // The summer route (13) is out of its dates; the other two are listed by their names.
        List<Integer> valid = new ArrayList<>();
        for (Route route : RouteCore.getValidRoutesForLanguage("en")) {
            valid.add(route.getId());
        }
        assertEquals(List.of(11, 12), valid);

        List<Pricing> prices = Pricing.getCachedPrices();
        // One cached price is expected per element of the data's prices array, and the first price
        // should carry two tickets.
        assertEquals(data.getAsJsonArray("prices").size(), prices.size());
        assertEquals(2, prices.get(0).tickets.size());
        int schedules = 0;
        // Sums the schedules over every route's entry to match the total counted from the data.
        for (Schedule.RouteSchedules route : Schedule.getSchedules()) {
            schedules += route.schedules.size();
        }
        assertEquals(scheduleCount, schedules);

        // The next start's update check finds the same routes and versions: no update offered.
        assertFalse(await(RouteCore.getCore().checkForUpdates()).hasChanges());

        // Images come from the media URL the server gives.
        File picture = Utils.getFullPath("route_blue.png");
        // The image download ends apart from the awaited sync task, so the file is polled for up
        // to 20 seconds; the next assertion fails if it is still missing or empty.
        long end = System.currentTimeMillis() + 20000;
        while (!picture.isFile() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(picture + " downloaded", picture.length() > 0);
    }

    /** Runs the main looper (Volley answers on it) until the task ends. */
    private static <T> T await(Task<T> task) throws InterruptedException {
        // Sixty-second limit: each pass runs pending main-looper work, then sleeps 20 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!task.isCompleted() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here with a message if the limit passed, before the result is read.
        assertTrue("task finished", task.isCompleted());
        return task.getResult();
    }
}
