/*
 * Sets up the game engine and shows its game dialog when asked. setup() fills a Translations
 * object from Localization keys and hands it to GameManager, then initNoShow initialises
 * GameManager and wraps the asynchronous fetch of the published game in a Bolts task. The static
 * setup flag turns true once a fetch answers, whether with a game or with none. checkAndShowGame
 * uses the flag to show the already fetched game or to run the full setup first. A fetch error
 * fails the task and leaves the flag false, so the next call tries again.
 */
package pt.beware.mysight.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.bewaregameengine.lib.game.Game;
import pt.beware.bewaregameengine.lib.game.GameConfig;
import pt.beware.bewaregameengine.lib.game.GameManager;
import pt.beware.bewaregameengine.lib.game.Translations;
import pt.beware.common.Localization;

public final class GameSetup {
    private static final String TAG = CodeUtils.getTag(GameSetup.class);

    private GameSetup() { }

    /**
     * Becomes true from onGameFetch or onNoGame; onError leaves it unchanged.
     */
    static AtomicBoolean setup = new AtomicBoolean(false);

    /**
     * Each call installs fresh translations and passes a new random equipmentId to initNoShow.
     */
    public static Task<Game> setup() {
        Log.i(TAG, "Setting up Game");
        final Translations translations = new Translations();
        translations.play = Localization.t("Label_wdaa_game_play");
        translations.prizes = Localization.t("Label_wdaa_game_prizes");
        translations.winnings = Localization.t("Label_wdaa_game_winnings");
        translations.start_game = Localization.t("Label_wdaa_game_start_game");
        translations.starting_game = Localization.t("Label_wdaa_game_starting_game");
        translations.sorry = Localization.t("Label_wdaa_game_sorry");
        translations.game_not_available = Localization.t("Label_wdaa_game_game_not_available");
        translations.prizes_left = Localization.t("Label_wdaa_game_prizes_left");
        translations.obtain = Localization.t("Label_wdaa_game_obtain");
        translations.points = Localization.t("Label_wdaa_game_points");
        translations.updating_game = Localization.t("Label_wdaa_game_updating_game");
        translations.want_to_exit_game = Localization.t("Label_wdaa_game_want_to_exit_game");
        translations.getting_points = Localization.t("Label_wdaa_game_getting_points");
        translations.credits = Localization.t("Label_wdaa_game_credits");
        translations.exit = Localization.t("Label_wdaa_game_exit");
        translations.prize = Localization.t("Label_wdaa_game_prize");
        translations.point_with_prize = Localization.t("Label_wdaa_game_point_with_prize");
        translations.sending_data = Localization.t("Label_wdaa_game_sending_data");
        translations.data_sent_go_to_the_support = Localization.t("Label_wdaa_game_data_sent_go_to_the_support");
        translations.unable_send_data_try_again_screen = Localization.t("Label_wdaa_game_unable_send_data_try_again_screen");
        translations.try_again = Localization.t("Label_wdaa_game_try_again");
        translations.game_ended = Localization.t("Label_wdaa_game_game_ended");
        translations.close = Localization.t("Label_wdaa_game_close");
        translations.ticket_number = Localization.t("Label_wdaa_game_ticket_number");
        translations.start = Localization.t("Label_wdaa_game_start");
        translations.indicate_ticket_number = Localization.t("Label_wdaa_game_indicate_ticket_number");
        translations.enter_ticket_number = Localization.t("Label_wdaa_game_enter_ticket_number");
        translations.invalid_number = Localization.t("Label_wdaa_game_invalid_number");
        translations.claim_prize = Localization.t("Label_wdaa_game_claim_prize");
        translations.fill_personal_details = Localization.t("Label_wdaa_game_fill_personal_details");
        translations.name = Localization.t("Label_wdaa_game_name");
        translations.email = Localization.t("Label_wdaa_game_email");
        translations.phone = Localization.t("Label_wdaa_game_phone");
        translations.send = Localization.t("Label_wdaa_game_send");
        translations.cancel_the_prize_claim = Localization.t("Label_wdaa_game_cancel_the_prize_claim");
        translations.no_prizes_available = Localization.t("Label_wdaa_game_no_prizes_available");
        // These four labels use the app's general keys rather than the game-specific prefix.
        translations.yes = Localization.t("yes");
        translations.no = Localization.t("no");
        translations.ok = Localization.t("ok");
        translations.cancel = Localization.t("cancel");
        GameManager.setTranslations(translations);

        return initNoShow("00000000-0000-0000-0000-000000000000", UUID.randomUUID().toString(), true);
    }

    public static Task<Game> initNoShow(String customer, String equipmentId, boolean production) {
        // Translations are built from the app resources only when none are set yet.
        if (Translations.t() == null) {
            Translations.setTranslations(new Translations(CFApp.getContext().getResources()));
        }

        // The production flag is set before GameManager.init, so init runs with the chosen value.
        GameConfig.production = production;
        GameManager.init(CFApp.getContext(), customer, equipmentId, false);
        // The returned task completes when one of the three fetch callbacks fires: with a game,
        // with null, or with an error.
        final Task<Game>.TaskCompletionSource source = Task.create();
        GameManager.fetchPublishedGame(new GameManager.GameFetchCallback() {
            @Override
            public void onGameFetch(Game game) {
                Log.i(GameManager.class.getName(), "Game Fetched!");
                setup.set(true);
                source.setResult(game);
            }

            @Override
            public void onNoGame() {
                Log.i(GameManager.class.getName(), "No Games.");
                setup.set(true);
                // A null result means no game, which showGame turns into the optional "No game
                // available." alert.
                source.setResult(null);
            }

            @Override
            public void onError() {
                Log.w(GameManager.class.getName(), "Error while fetching game.");
                // The flag is not set here, so a later checkAndShowGame repeats the whole setup.
                source.setError(new Exception("Error"));
            }
        });
        return source.getTask();
    }


    public static void checkAndShowGame(final Activity activity, final boolean showNoGameAlert) {
        // Once set up, the game is taken from GameManager.getGame() rather than fetched again.
        if (setup.get()) {
            showGame(activity, showNoGameAlert);
        } else {
            setup().continueWith(new Continuation<Game, Void>() {
                @Override public Void then(Task<Game> task) throws Exception {
                    // If the setup task failed, an error alert is shown. Otherwise the fetched
                    // game, which may be null, goes to showGame.
                    if (TaskUtils.hasErrors(TAG, "Error setting up game", task)) {
                        new AlertDialog.Builder(activity).setMessage("Error fetching game.").setNeutralButton(Localization.t("ok"), null).show();
                    } else {
                        showGame(activity, task.getResult(), showNoGameAlert);
                    }
                    return null;
                }
            });
        }
    }

    private static void showGame(Activity activity, boolean showNoGameAlert) {
        Game game = GameManager.getGame();
        showGame(activity, game, showNoGameAlert);
    }

    /**
     * With a null game and showNoGameAlert false, nothing is shown.
     */
    private static void showGame(Activity activity, Game game, boolean showNoGameAlert) {
        if (game != null) {
            GameManager.showGameDialog(activity);
        } else {
            if (showNoGameAlert) {
                new AlertDialog.Builder(activity).setMessage("No game available.").setNeutralButton(Localization.t("ok"), null).show();
            }
        }
    }
}
