/*
 * Holds the user-facing text as public string fields and keeps one shared current instance. The
 * no-argument constructor leaves each field equal to its own key name, while the Resources
 * constructor overwrites 27 of the 40 fields with string resources. Callers install an instance
 * through setTranslations and read it back through t().
 */
package pt.beware.bewaregameengine.lib.game;

import android.content.res.Resources;

import pt.beware.bewaregameengine.lib.R;

public final class Translations {

    /**
     * Shared by every caller of t(). It is null until setTranslations runs, because nothing
     * creates a default instance.
     */
    private static Translations currentInstance;

    /**
     * Each default is the field's own name, so an instance built without resources shows key-like
     * text such as "play".
     */
    public String play = "play";
    public String prizes = "prizes";
    public String winnings = "winnings";
    public String start_game = "start_game";
    public String starting_game = "starting_game";
    public String sorry = "sorry";
    public String game_not_available = "game_not_available";
    public String prizes_left = "prizes_left";
    public String obtain = "obtain";
    public String points = "points";
    public String updating_game = "updating_game";
    public String want_to_exit_game = "want_to_exit_game";
    public String getting_points = "getting_points";
    public String credits = "credits";
    public String exit = "exit";
    public String prize = "prize";
    public String point_with_prize = "point_with_prize";
    public String sending_data = "sending_data";
    public String data_sent_go_to_the_support = "data_sent_go_to_the_support";
    public String unable_send_data_try_again_screen = "unable_send_data_try_again_screen";
    public String try_again = "try_again";
    public String game_ended = "game_ended";
    public String close = "close";
    public String ticket_number = "ticket_number";
    public String start = "start";
    public String indicate_ticket_number = "indicate_ticket_number";
    public String enter_ticket_number = "enter_ticket_number";
    public String invalid_number = "invalid_number";
    public String claim_prize = "claim_prize";
    public String fill_personal_details = "fill_personal_details";
    public String name = "name";
    public String email = "email";
    public String phone = "phone";
    public String send = "send";
    public String cancel_the_prize_claim = "cancel_the_prize_claim";
    public String no_prizes_available = "no_prizes_available";
    public String cancel = "cancel";
    public String yes = "yes";
    public String no = "no";
    public String ok = "ok";

    /**
     * Returns the last instance passed to setTranslations, or null if none has been set yet.
     */
    public static Translations t() {
        return currentInstance;
    }

    /**
     * Later calls to t() see the new instance, but references fetched earlier keep pointing to the
     * old one.
     */
    public static void setTranslations(Translations t) {
        currentInstance = t;
    }

    public Translations() {

    }

    /**
     * Only 27 fields are replaced. The other 13 keep their key-name defaults; for example,
     * winnings, sorry, game_ended and no_prizes_available stay as their own names.
     */
    public Translations(Resources r) {
        cancel_the_prize_claim = r.getString(R.string.default_exit_confirmation_message);
        claim_prize = r.getString(R.string.default_claim_bt);
        close = r.getString(R.string.default_prize_popup_ok);
        credits = r.getString(R.string.default_game_credits);
        data_sent_go_to_the_support = r.getString(R.string.default_prize_claimed_ingame);
        email = r.getString(R.string.default_user_email_hint);
        // The same resource is read again for indicate_ticket_number below, so both fields start
        // with identical text.
        enter_ticket_number = r.getString(R.string.default_games_ticket_nr_label);
        exit = r.getString(R.string.default_game_exit);
        fill_personal_details = r.getString(R.string.default_user_details_title);
        getting_points = r.getString(R.string.default_game_places_msg);
        indicate_ticket_number = r.getString(R.string.default_games_ticket_nr_label);
        name = r.getString(R.string.default_user_name_hint);
        phone = r.getString(R.string.default_user_phone_hint);
        play = r.getString(R.string.default_game_play);
        points = r.getString(R.string.default_game_points);
        prizes = r.getString(R.string.default_game_prizes);
        prizes_left = r.getString(R.string.default_available_message);
        send = r.getString(R.string.default_confirm_claim_bt);
        // The same resource is also read for ok, so start and ok start with identical text.
        start = r.getString(R.string.default_games_choose_ticket_ok);
        start_game = r.getString(R.string.default_start_game_popup_label);
        ticket_number = r.getString(R.string.default_games_choose_ticket_hint);
        updating_game = r.getString(R.string.default_game_changed_info);
        want_to_exit_game = r.getString(R.string.default_exit_confirmation_message2);
        cancel = r.getString(R.string.default_games_choose_ticket_cancel);
        yes = r.getString(R.string.default_exit_confirmation_yes);
        no = r.getString(R.string.default_exit_confirmation_no);
        ok = r.getString(R.string.default_games_choose_ticket_ok);
    }

}
