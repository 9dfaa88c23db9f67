/*
 * Plays the game flow end to end under Robolectric. It starts the stub server, loads the app's
 * database and translations, and fakes a GPS fix. It then drives the game-offer dialog, the ticket
 * dialog and the GameActivity that an accepted ticket starts. Every step waits through waitFor,
 * which idles the main looper between polls so that background work can post its results. The
 * order matters because each screen is only reached from the one before it.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.CFApp;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bolts.Task;
import pt.beware.RouteCore.RouteCore;
import pt.beware.bewaregameengine.lib.activities.GameActivity;
import pt.beware.bewaregameengine.lib.game.GameConfig;
import pt.beware.common.Localization;
import pt.beware.mysight.RouteCoreSetupHelper;
import pt.beware.mysight.app.GameSetup;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game as the app would offer it (its Info row is off in this flavour), against the game's
 * stand-in: GameSetup fetches the published game, the user accepts it, enters a ticket, finds a
 * place near them and sees the status. Run: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        StubServer.start();
        // Both URL fields are static and are overwritten before any game code runs, so every later
        // call in this JVM sees these hosts.
        GameConfig.prod_url = "http://api.vendor.example/handlers/JsonProtocolHandler.ashx?Request=";
        GameConfig.dev_url = "http://staging.vendor.example/handlers/JsonProtocolHandler.ashx?Request=";

        // The app's part before the game: its database and labels (GameSetup translates through them).
        RouteCoreSetupHelper.setupWithPrePopulatedDB();
        Task<Object> labels = RouteCore.getCore().getAppTranslations(true);
        // The translations load asynchronously; waiting for completion keeps GameSetup from
        // running before the labels exist.
        waitFor(labels::isCompleted);
        Localization.setLanguage("en");

        // The user stands on the seafront, near the game's places.
        LocationManager lm = (LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9620);
        here.setLongitude(-9.4160);
        here.setTime(System.currentTimeMillis());
        // Both calls are needed: the shadow manager must report the GPS provider as enabled and
        // return this fix as its last known location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity info = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain activity hosts the dialogs, and its shadow records the activity the flow
        // starts later, which is read back when the game screen is built.
        GameSetup.checkAndShowGame(info, true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog start = ShadowDialog.getLatestDialog();
        System.out.println("Game offered: " + text(start, R.id.title) + " - " + text(start, R.id.description)
                + " [" + text(start, R.id.start_game_label) + "]");
        start.findViewById(R.id.yes_bt).performClick();

        Dialog ticket = ShadowDialog.getLatestDialog();
        ((EditText) ticket.findViewById(R.id.ticket_nr_et)).setText("482913750164");
        System.out.println("Ticket: 482913750164");
        ticket.findViewById(R.id.ok_bt).performClick();
        // Waits until the dialog closes or until its OK button is enabled while the dialog still
        // shows. The second case counts as a refusal, and the latest toast gives the reason.
        waitFor(() -> !ticket.isShowing() || ticket.findViewById(R.id.ok_bt).isEnabled());
        if (ticket.isShowing()) {
            throw new AssertionError("Ticket refused: " + ShadowToast.getTextOfLatestToast());
        }

        Intent intent = shadowOf(info).getNextStartedActivity();
        // The game screen is built from the recorded intent, so it receives whatever extras the
        // setup flow put into it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        ListView places = game.findViewById(R.id.game_places);
        waitFor(() -> places.getCount() > 0);
        for (int i = 0; i < places.getCount(); i++) {
            System.out.println("Place: " + places.getItemAtPosition(i));
        }

        System.out.println("Found: " + places.getItemAtPosition(0));
        // Clicks the first row; a null view and zero ids are enough to fire the list's item-click
        // listener.
        places.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prize = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(prize).getTitle() + ": " + shadowOf(prize).getMessage());

        TextView status = game.findViewById(R.id.game_status);
        waitFor(() -> status.getText().toString().contains(": 1/")); // one place of the game found
        System.out.println("Status:\n" + status.getText());
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the id names a TextView inside the dialog; any other view fails the cast.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Polls about every 10 ms for up to 60,000 ms. The condition is checked before the first idle,
     * so one that already holds returns at once; each later pass runs queued main-looper work and
     * sleeps so background threads can progress.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
