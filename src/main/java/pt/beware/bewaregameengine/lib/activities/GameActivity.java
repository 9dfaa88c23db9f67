/*
 * Shows a game's places, status and extra-credit actions, and runs the play-and-claim dialogs.
 * onCreate registers with EventBus, then asks GameManager for places, status and extra-credit
 * values. Answers come back as messages handled by the onEventMainThread methods, which fill the
 * list, the status text and the dialogs. These handlers share the opening location, the last
 * status, and GameManager.points, whose order is the same as the list rows. A status for a newer
 * game version starts an update, and a finished update fetches places and status again.
 */
package pt.beware.bewaregameengine.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.game.ExtraCreditsActions;
import pt.beware.bewaregameengine.lib.game.GameDatabase;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.GamePlacesFetchMessage;
import pt.beware.bewaregameengine.lib.game.GamePoint;
import pt.beware.bewaregameengine.lib.game.GameStatus;
import pt.beware.bewaregameengine.lib.game.GameStatusMessage;
import pt.beware.bewaregameengine.lib.game.GameUpdateMessage;
import pt.beware.bewaregameengine.lib.game.PointRegistrationMessage;
import pt.beware.bewaregameengine.lib.game.Prize;
import pt.beware.bewaregameengine.lib.game.PrizeClaimedMessage;
import pt.beware.bewaregameengine.lib.game.PrizeResult;
import pt.beware.bewaregameengine.lib.game.PrizeURL;
import pt.beware.bewaregameengine.lib.game.SharedPreferencesManager;
import pt.beware.bewaregameengine.lib.game.Translations;

/**
 * The game, opened by GameManager after a valid ticket: the places with the user's distance to
 * them, a play at a place (one credit; the server tells whether it gives a prize), the prize claim
 * with the user's details, the status and the extra-credit actions. Every answer arrives as a
 * GameManager message.
 */
public class GameActivity extends Activity {

    /**
     * Shows progress messages while a request runs, then the summary built by showStatus.
     */
    private TextView status;
    private LinearLayout actions;
    /**
     * One row per entry of GameManager.points, in the same order.
     */
    private ArrayAdapter<String> places;
    /** Where the user was when the game opened; null when no location is known yet. */
    private Location location;
    /**
     * The latest status from the server; showStatus does nothing until one has arrived.
     */
    private GameStatus lastStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_activity);
        status = (TextView) findViewById(R.id.game_status);
        actions = (LinearLayout) findViewById(R.id.game_actions);
        places = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.game_places);
        list.setAdapter(places);
        // A row's position indexes GameManager.points directly, because the places handler adds
        // the rows from that list in order.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(GameManager.points.get(position));
            }
        });
        Button exit = (Button) findViewById(R.id.game_exit_bt);
        exit.setText(t().exit.toUpperCase());
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        showGame();

        // Registered before any request is sent, so that a reply posted soon after is delivered
        // here.
        EventBus.getDefault().register(this);
        // Places are only asked for when some provider already has a fix. Without one the list
        // stays empty, while status and actions are still fetched.
        location = lastKnownLocation();
        status.setText(t().getting_points);
        if (location != null) {
            GameManager.fetchGamePlaces(location.getLatitude(), location.getLongitude());
        }
        GameManager.getGameStatus();
        // On success the first runnable builds the action buttons; on failure the second clears
        // that row.
        GameManager.getExtraCreditsValues(new Runnable() {
            @Override
            public void run() {
                showActions();
            }
        }, new Runnable() {
            @Override
            public void run() {
                actions.removeAllViews();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends deliveries to this activity once it is destroyed, matching the registration in
        // onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for the same confirmation as the exit button instead of closing at once.
        confirmExit();
    }

    private static Translations t() {
        return Translations.t();
    }

    /**
     * Picks, among the enabled providers, the fix with the latest time. For example, a network fix
     * taken after a GPS fix wins. Returns null when no provider has a fix.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    private void showGame() {
        ((TextView) findViewById(R.id.game_title)).setText(GameManager.getGame().getName().toUpperCase());
        ((TextView) findViewById(R.id.game_instructions)).setText(GameManager.getGame().getInstructions());
    }

    public void onEventMainThread(GamePlacesFetchMessage message) {
        // Cleared first, so a failed fetch leaves an empty list rather than old rows.
        places.clear();
        if (!message.isSuccess()) {
            Toast.makeText(this, t().game_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        for (GamePoint p : GameManager.points) {
            Location l = new Location("");
            l.setLatitude(p.getLatitude());
            l.setLongitude(p.getLongitude());
            // Measured from where the user was when the game opened, not from a live position.
            float d = location.distanceTo(l);
            // Under a kilometre the distance is rounded to whole metres, e.g. 850.4 gives "850 m".
            // From a kilometre up it shows one decimal, e.g. 1234 gives "1.2 km". Locale.US keeps
            // the decimal point a dot.
            places.add(t().play + " #" + p.getId() + "  ·  "
                    + (d < 1000 ? Math.round(d) + " m" : String.format(Locale.US, "%.1f km", d / 1000)));
        }
    }

    /**
     * A play costs a credit here at once; the server's count replaces it with the next status.
     */
    private void play(GamePoint point) {
        // With no credits nothing is sent.
        if (GameManager.getCredits() <= 0) {
            Toast.makeText(this, t().sorry + " " + t().credits + ": 0", Toast.LENGTH_SHORT).show();
            return;
        }
        // Taken off before the request goes out; the status requested after the reply brings the
        // server's own count.
        GameManager.decreaseCredits();
        status.setText(t().sending_data);
        GameManager.registerPoint(String.valueOf(point.getId()));
    }

    /**
     * Failure shows a retry hint, a prize opens the prize dialog, and otherwise "sorry" unless the
     * message asks to be ignored. Status is requested in every case so the credit count is
     * refreshed.
     */
    public void onEventMainThread(PointRegistrationMessage message) {
        if (!message.isSuccess()) {
            Toast.makeText(this, t().unable_send_data_try_again_screen, Toast.LENGTH_SHORT).show();
        } else if (message.getPrize() != null) {
            showPrize(message.getPrize(), message.getPointID());
        } else if (!message.isShouldIgnore()) {
            Toast.makeText(this, t().sorry, Toast.LENGTH_SHORT).show();
        }
        GameManager.getGameStatus();
    }

    /**
     * Not cancelable, so the dialog ends either in the claim form or in the cancel confirmation.
     */
    private void showPrize(final Prize prize, final String pointID) {
        new AlertDialog.Builder(this)
                .setTitle(t().point_with_prize)
                .setMessage(prize.getName() + "\n" + prize.getDescription())
                .setCancelable(false)
                .setPositiveButton(t().claim_prize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showClaim(prize, pointID);
                    }
                })
                .setNegativeButton(t().close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmCancelClaim(prize, pointID);
                    }
                })
                .show();
    }

    /**
     * The details the user gave last time are filled in, and kept again on send.
     */
    private void showClaim(final Prize prize, final String pointID) {
        // Inflated with no parent because the dialog hosts the view.
        final View form = getLayoutInflater().inflate(R.layout.game_user_details, null);
        final EditText name = (EditText) form.findViewById(R.id.game_user_name);
        final EditText email = (EditText) form.findViewById(R.id.game_user_email);
        final EditText phone = (EditText) form.findViewById(R.id.game_user_phone);
        name.setHint(t().name);
        email.setHint(t().email);
        phone.setHint(t().phone);
        name.setText(SharedPreferencesManager.getGameUserName(this));
        email.setText(SharedPreferencesManager.getGameUserEmail(this));
        phone.setText(SharedPreferencesManager.getGameUserPhone(this));
        new AlertDialog.Builder(this)
                .setTitle(t().fill_personal_details)
                .setView(form)
                .setCancelable(false)
                .setPositiveButton(t().send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before sending so that the try-again path in the claim handler can
                        // resend with the same details.
                        SharedPreferencesManager.setGameUserDetails(GameActivity.this, name.getText().toString(),
                                email.getText().toString(), phone.getText().toString());
                        status.setText(t().sending_data);
                        // Passes null where the retry passes the stored claim, marking this as a
                        // new claim.
                        GameManager.registerPrizeWinner(name.getText().toString(), email.getText().toString(),
                                phone.getText().toString(), pointID, prize.getId(), null, GameManager.getUser().getId());
                    }
                })
                .setNegativeButton(t().cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmCancelClaim(prize, pointID);
                    }
                })
                .show();
    }

    /**
     * Yes only dismisses, and no claim is sent. No reopens the prize dialog, which is why prize
     * and pointID are passed round the whole loop.
     */
    private void confirmCancelClaim(final Prize prize, final String pointID) {
        new AlertDialog.Builder(this)
                .setMessage(t().cancel_the_prize_claim)
                .setCancelable(false)
                .setPositiveButton(t().yes, null)
                .setNegativeButton(t().no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPrize(prize, pointID);
                    }
                })
                .show();
    }

    /**
     * A claim that did not reach the server is stored unredeemed; trying again resends that one.
     */
    public void onEventMainThread(PrizeClaimedMessage message) {
        // Refreshed first so the summary is current behind the result dialog.
        showStatus();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (message.isSuccess()) {
            dialog.setMessage(t().data_sent_go_to_the_support).setPositiveButton(t().close, null);
        } else {
            dialog.setMessage(t().unable_send_data_try_again_screen).setNegativeButton(t().close, null)
                    .setPositiveButton(t().try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the first unredeemed stored claim is resent, with its own user
                            // id and the saved details; the return stops after that one.
                            for (PrizeURL claim : GameDatabase.getAllPrizesWon()) {
                                if (!claim.isRedeemed()) {
                                    GameManager.registerPrizeWinner(SharedPreferencesManager.getGameUserName(GameActivity.this),
                                            SharedPreferencesManager.getGameUserEmail(GameActivity.this),
                                            SharedPreferencesManager.getGameUserPhone(GameActivity.this),
                                            claim.getPointID(), claim.getPrizeID(), claim, claim.getUserID());
                                    return;
                                }
                            }
                        }
                    });
        }
        dialog.show();
    }

    /**
     * A status of another game version means the game changed: it is updated before it is shown.
     */
    public void onEventMainThread(GameStatusMessage message) {
        // A missing status counts as a failure.
        if (!message.isSuccess() || message.getStatus() == null) {
            Toast.makeText(this, t().sorry, Toast.LENGTH_SHORT).show();
            return;
        }
        lastStatus = message.getStatus();
        // The game is reloaded before any status is shown. When the update finishes, its handler
        // fetches status again, which then matches.
        if (lastStatus.getGameVersion() != GameManager.getGame().getVersion()) {
            status.setText(t().updating_game);
            GameManager.updatePublishedGame();
        } else {
            showStatus();
        }
    }

    public void onEventMainThread(GameUpdateMessage message) {
        if (!message.isSuccess()) {
            Toast.makeText(this, t().sorry, Toast.LENGTH_SHORT).show();
        } else if (message.isEndOfGame()) {
            // Not cancelable, and closing it finishes the activity, since the game has ended.
            new AlertDialog.Builder(this).setMessage(t().game_ended).setCancelable(false)
                    .setPositiveButton(t().close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {
            // Title and instructions are redrawn, then places and status are fetched for the
            // updated game.
            showGame();
            if (location != null) {
                GameManager.fetchGamePlaces(location.getLatitude(), location.getLongitude());
            }
            GameManager.getGameStatus();
        }
    }

    /**
     * Credits, places found, what is left of each prize and the prizes this user won.
     */
    private void showStatus() {
        if (lastStatus == null) {
            return;
        }
        StringBuilder s = new StringBuilder();
        s.append(t().credits).append(": ").append(GameManager.getCredits()).append('\n');
        s.append(t().points).append(": ").append(lastStatus.getNumberOfPointsDiscovered()).append('/')
                .append(lastStatus.getNumberOfPoints()).append('\n');
        s.append(t().prizes).append(':');
        // Counts prizes still available over all game prizes matched to a result by id. For
        // example, 5 prizes with 3 found leave 2. Results whose id matches no game prize are not
        // shown.
        int left = 0;
        for (Prize p : GameManager.getGame().getPrizes()) {
            for (PrizeResult r : lastStatus.getPrizeResults()) {
                if (r.getId() == p.getId()) {
                    int available = r.getNumberOfPrizes() - r.getNumberOfPrizesDiscovered();
                    left += available;
                    s.append("\n  ").append(p.getName()).append(": ").append(available).append(' ').append(t().prizes_left);
                }
            }
        }
        // Shown when every matched prize is used up, or when no prize matched any result.
        if (left == 0) {
            s.append("\n  ").append(t().no_prizes_available);
        }
        // Prizes won come from the local database, not from the status message.
        for (PrizeURL won : GameDatabase.getAllPrizesWon()) {
            s.append('\n').append(t().winnings).append(": ").append(won.getName());
        }
        status.setText(s.toString());
    }

    /**
     * One button per extra-credit action the user has not done yet (a user's flag is true while
     * the action is still open).
     */
    private void showActions() {
        // Cleared first, so calling this again after an action does not duplicate buttons.
        actions.removeAllViews();
        ExtraCreditsActions open = GameManager.getUser().getActions();
        addAction("LIKE", open.isLIKE(), GameManager.gameactions.getLikeCredits());
        addAction("SHARE", open.isSHARE(), GameManager.gameactions.getShareCredits());
        addAction("RFLEX", open.isRFLEX(), GameManager.gameactions.getRFLEXCredits());
        addAction("MYRNETICKET", open.isMYRNETICKET(), GameManager.gameactions.getDigitalTicketCredits());
    }

    private void addAction(final String code, boolean open, int credits) {
        // A done action, or one with negative credits, gets no button; zero credits still shows
        // one.
        if (!open || credits < 0) {
            return;
        }
        Button b = new Button(this);
        b.setText(t().obtain + " " + credits + " " + t().credits + " (" + code + ")");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one flag is true: the one named by this button's code.
                GameManager.registerAction(code.equals("LIKE"), code.equals("MYRNETICKET"), code.equals("RFLEX"),
                        code.equals("SHARE"), new Runnable() {
                            @Override
                            public void run() {
                                // On success the buttons are rebuilt so the finished action
                                // disappears, and the summary is redrawn.
                                showActions();
                                showStatus();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GameActivity.this, t().unable_send_data_try_again_screen, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        actions.addView(b);
    }

    /**
     * Only Yes finishes the activity; No just dismisses the dialog.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setMessage(t().want_to_exit_game)
                .setPositiveButton(t().yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(t().no, null)
                .show();
    }
}
