package pt.beware.RouteCore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.greenrobot.event.EventBus;
import pt.beware.common.SyncState;
import pt.beware.mysight.StartApp;
import pt.beware.mysight.app.Home;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The background update check: a start with content stored asks the content server for its route
 * listing and, when it differs from what is stored, offers to update; "yes" runs a full sync.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest {

    /** Blue Line's id and version in stubs/data/content/content.json. */
    private static final int ROUTE = 11;
    private static final int SERVED_VERSION = 3;

    @Test
    public void startWithOutdatedRouteOffersUpdateAndYesSyncsIt() throws Exception {
        // The first start on a clean install syncs, storing the served route at SERVED_VERSION;
        // asserting that version makes the downgrade below the only difference from the listing.
        StubServer.start();
        assertTrue(StartApp.launchToHome(false) instanceof Home);
        Route stored = DatabaseHelper.getRouteDao().queryForId(ROUTE);
        assertEquals(SERVED_VERSION, stored.version);

        // The server's listing stays as it is; the stored route becomes an older version of it.
        stored.version = SERVED_VERSION - 1;
        // The stored version is lowered, so the next start's check finds a mismatch with the
        // unchanged listing.
        DatabaseHelper.getRouteDao().update(stored);

        assertTrue(StartApp.launchToHome(false) instanceof Home);
        AlertDialog offer = waitForDialog();
        assertNotNull("no update offer", offer);
        assertTrue(offer.isShowing());
        assertEquals("New content is available. Update now?",
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The route is read once the sync has ended, so the check never reads it while the sync
        // is replacing it.
        for (int i = 0; i < 100 && !syncEnded(); i++) StartApp.run(200);
        // At most 100 rounds of StartApp.run(200); the assertion fails rather than hangs if the
        // sync never ends.
        assertTrue("the full sync did not store and load the served version", synced());

        // Now the listing matches what is stored: the next start offers nothing.
        ShadowAlertDialog.reset();
        assertTrue(StartApp.launchToHome(false) instanceof Home);
        assertNull(waitForDialog());
    }

    /**
     * The sticky SyncState is null until a sync has posted one, and only an END state counts as
     * finished.
     */
    private static boolean syncEnded() {
        SyncState last = EventBus.getDefault().getStickyEvent(SyncState.class);
        return last != null && last.state == SyncState.State.END;
    }

    private static boolean synced() {
        Route r = DatabaseHelper.getRouteDao().queryForId(ROUTE);
        if (r == null || r.version != SERVED_VERSION || !r.isDownloaded()) return false;
        // The app's route cache, emptied when the sync stored the listing, loads the new route.
        Route loaded = RouteCore.getCore().getRoute(ROUTE);
        return loaded != null && !loaded.getRoutePoints().isEmpty();
    }

    /**
     * Gives up after 50 rounds and returns null, which the last assertion needs when no offer is
     * expected.
     */
    private static AlertDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) StartApp.run(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
