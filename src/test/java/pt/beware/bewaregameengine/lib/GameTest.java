/*
 * Drives the game library end to end under Robolectric. setUp clears the library's static
 * singletons by reflection, points GameConfig at the hosts the stub server answers, initialises
 * GameManager and blocks until fetchPublishedGame has delivered a Game into fetched. The tests
 * then go through the ticket dialogs (enterTicket), GameActivity's list of places, the prize and
 * winner-form dialogs, and what GameDatabase stores afterwards. Every wait goes through waitFor,
 * which drains the main looper and sleeps until a condition holds, so results that other threads
 * post back to the main thread get run before the next assertion.
 */
package pt.beware.bewaregameengine.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import com.sun.net.httpserver.HttpHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.beware.bewaregameengine.lib.activities.GameActivity;
import pt.beware.bewaregameengine.lib.game.Game;
import pt.beware.bewaregameengine.lib.game.GameConfig;
import pt.beware.bewaregameengine.lib.game.GameDatabase;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.Prize;
import pt.beware.bewaregameengine.lib.game.Translations;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game through GameManager and GameActivity, against the game's stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The tests rely only on how the game's server answers these numbers: the first must open
     * GameActivity, the second must be refused.
     */
    static final String ACCEPTED_TICKET = "482913750164";
    static final String REFUSED_TICKET = "482913750999";

    private Activity host;
    private Game fetched;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The refusal test later replaces the handler for the dev_url host, so prize claims in
        // these tests are expected to go to dev_url.
        GameConfig.prod_url = "http://api.vendor.example/handlers/JsonProtocolHandler.ashx?Request=";
        GameConfig.dev_url = "http://staging.vendor.example/handlers/JsonProtocolHandler.ashx?Request=";
        // The library keeps its database and manager in statics; each test has a new app.
        for (Class<?> c : new Class<?>[] {GameManager.class, GameDatabase.class}) {
            // Nulling the static instance makes the next use build a fresh manager and database.
            // aGameIgnoredByTheUserStaysIgnored calls setUp a second time, so what it checks must
            // survive this reset.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Installed before any dialog is built, because the assertions compare texts against
        // fields of Translations.t().
        Translations.setTranslations(new Translations(RuntimeEnvironment.getApplication().getResources()));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        GameManager.init(host.getApplicationContext(), "00000000-0000-0000-0000-000000000000", "equipment-1", false);
        // Only onGameFetch records anything. If the fetch reports no game or an error, the waitFor
        // below fails with its timeout rather than at once.
        GameManager.fetchPublishedGame(new GameManager.GameFetchCallback() {
            @Override public void onGameFetch(Game g) {
                fetched = g;
            }

            @Override public void onNoGame() {
            }

            @Override public void onError() {
            }
        });
        waitFor(() -> fetched != null);
    }

    @Test
    public void validTicketOpensTheGameWhereAFoundPlaceGivesAPrize() throws Exception {
        Intent game = enterTicket(ACCEPTED_TICKET);
        assertNotNull("GameActivity started", game);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        // GPS is enabled and given a last known fix before GameActivity is built, so the place
        // rows can carry a distance; the " m" suffix check depends on it.
        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9620);
        here.setLongitude(-9.4160);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        ListView places = activity.findViewById(R.id.game_places);
        waitFor(() -> places.getCount() == 4);
        assertTrue(places.getAdapter().getItem(0).toString().endsWith(" m"));

        // No row view is passed; position 0 must be the place whose id is "1", as the stored prize
        // is later checked to show.
        places.performItemClick(null, 0, 0); // place 1 holds the ice cream
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prize = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prize).getMessage().toString().startsWith("Ice cream"));

        prize.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getLatestAlertDialog keeps returning the last dialog created, so the wait is for a
        // different dialog than the prize one, which is the winner form.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prize);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.game_user_name)).setText("Ana Silva");
        ((EditText) form.findViewById(R.id.game_user_email)).setText("ana@example.org");
        ((EditText) form.findViewById(R.id.game_user_phone)).setText("912345678");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the prize row is stored and the confirmation dialog appears,
        // and waiting on just one could assert before the other has happened.
        waitFor(() -> GameDatabase.getAllPrizesWon().size() == 1 && ShadowAlertDialog.getLatestAlertDialog() != form);
        assertEquals("1", GameDatabase.getAllPrizesWon().get(0).getPointID());
        // An accepted claim leaves the stored prize redeemed; the refusal test checks the
        // opposite.
        assertTrue(GameDatabase.getAllPrizesWon().get(0).isRedeemed());
        assertEquals(Translations.t().data_sent_go_to_the_support,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPrizeClaimTheServerRefusesIsKeptAsNotRedeemed() throws Exception {
        // The game's server answers the claim with a refusal; the next setUp puts its stand-in back.
        ((Map<String, HttpHandler>) System.getProperties().get("stubs.hosts")).put("staging.vendor.example",
                exchange -> StubServer.reply(exchange, 200, "text/plain", "FALSE"));
        // Called directly, without the dialogs. Prize id 71 is also one of the prizes in the
        // published game that the update test expects.
        GameManager.registerPrizeWinner("Ana Silva", "ana@example.org", "912345678", "1", 71, null, 1);
        waitFor(() -> GameDatabase.getAllPrizesWon().size() == 1);
        assertFalse(GameDatabase.getAllPrizesWon().get(0).isRedeemed());
    }

    @Test
    public void aRefusedTicketDoesNotOpenTheGame() throws Exception {
        // A refused ticket starts no activity, shows the invalid_number toast and leaves the
        // ticket dialog open for another try.
        assertNull(enterTicket(REFUSED_TICKET));
        assertEquals(Translations.t().invalid_number, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aGameIgnoredByTheUserStaysIgnored() throws Exception {
        GameManager.showGameDialog(host);
        // The no button of the game dialog is what records the game as ignored.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_bt).performClick();
        assertTrue(GameDatabase.isGameIgnored(fetched.getId()));

        fetched = null;
        setUp(); // a later start fetches and stores the same published game again
        // The refetched game is stored again, and the ignore flag set before must survive that.
        assertTrue(GameDatabase.isGameIgnored(fetched.getId()));
    }

    @Test
    public void anUpdatedPublishedGameReplacesItsStoredPrizes() throws Exception {
        // A stored version 1 with prizes 70 and 71. After the update to version 2 the prizes must
        // be exactly 71 and 72, and 70 must be gone from the database, not merely left out of the
        // game.
        Game older = new Gson().fromJson("{\"id\":7,\"name\":\"Treasures of the bay\",\"description\":\"d\",\"version\":1,"
                + "\"prizes\":[{\"id\":70,\"name\":\"Postcard\"},{\"id\":71,\"name\":\"Ice cream\"}]}", Game.class);
        GameDatabase.deleteAllGames();
        older.save();

        GameManager.updatePublishedGame();
        waitFor(() -> GameManager.getGame().getVersion() == 2);
        Set<Integer> ids = new HashSet<>();
        for (Prize p : GameManager.getGame().getPrizes()) {
            ids.add(p.getId());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(71, 72)), ids);
        assertNull(GameDatabase.getPrizeWithID(70));
    }

    /** The published game's dialogs up to the ticket; the started activity's intent, or null. */
    private Intent enterTicket(String ticket) throws Exception {
        GameManager.showGameDialog(host);
        // The yes button of the game dialog opens the ticket dialog, which is then the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_bt).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ((EditText) choose.findViewById(R.id.ticket_nr_et)).setText(ticket);
        Button ok = choose.findViewById(R.id.ok_bt);
        ok.performClick();
        // The ok button is disabled as soon as it is clicked, while the check is out. It comes
        // back enabled on refusal, and the dialog closes on acceptance, so the wait covers both
        // outcomes.
        assertFalse(ok.isEnabled());
        waitFor(() -> ok.isEnabled() || !choose.isShowing());
        // Returns null when nothing was started, which is how aRefusedTicketDoesNotOpenTheGame
        // detects a refusal.
        return shadowOf(host).getNextStartedActivity();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives a slow condition 60 s before the test fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs everything queued on the main looper; the 10 ms sleep then gives other threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
