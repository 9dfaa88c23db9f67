/*
 * Connects an app to a server-side location game and keeps the game's client state. Every request
 * goes through BewareClient.get as a bracketed list of key=value pairs with the customer id, and
 * Gson parses each reply. fetchPublishedGame and updatePublishedGame store the game in
 * GameDatabase. registerUser loads the player. Later calls use that game and user to record
 * actions, found points, prize winners and game status. Results come back through the two callback
 * interfaces, through Runnables or as EventBus messages. init or initDefault must run first, since
 * almost every method reads the static instance; the dialogs lead from a game prompt to ticket
 * entry, registration and GameActivity.
 */
package pt.beware.bewaregameengine.lib.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import pt.beware.bewaregameengine.lib.R;
import pt.beware.bewaregameengine.lib.activities.GameActivity;

/**
 * Everything is static. The instance object exists only to hold the registered user and the marker
 * bitmap.
 */
public class GameManager {
    public static String CUSTOMER_ID;
    public static String EQUIPMENT_UID;
    /**
     * Cleared to a new empty list at the start of each published-game fetch or update;
     * fetchGamePlaces replaces it with the server's point list.
     */
    public static ArrayList<GamePoint> points;
    /**
     * Set only by getExtraCreditsValues, and only when the reply parses to a non-null object; it
     * stays null until then.
     */
    public static GameActionResponse gameactions = null;
    /**
     * Reset to false only on the first init call. The friend parameter of registerAction hides
     * this field inside that method.
     */
    public static boolean friend;

    /**
     * Created by the first init call. getUser, getCredits, decreaseCredits and the marker
     * accessors dereference it, so calling them before init throws NullPointerException.
     */
    private static GameManager instance;
    private Bitmap gameMarker;

    /**
     * Null until registerUser succeeds. Each later successful registration replaces it with the
     * user object from the server reply.
     */
    private GameUser user;
    private static Context context;

    /**
     * Each call overwrites the context, debug flag and both ids. Image manager setup, instance
     * creation, database setup and the friend reset happen only on the first call, so a second
     * call with a new context does not set up the database again.
     */
    public static void init(Context context, String CustomerID, String EquipamentUID, boolean debug) {
        GameManager.context = context;
        GameConfig.debug = debug;
        CUSTOMER_ID = CustomerID;
        EQUIPMENT_UID = EquipamentUID;

        if (instance == null) {
            ImagesManager.init(GameManager.context);

            instance = new GameManager();
            GameDatabase.init(GameManager.context);
            friend = false;
        }
    }

    /**
     * Marks the game now stored in the database as ignored, by id. The No button of showGameDialog
     * calls it.
     */
    public static void ignoreGame() {
        GameDatabase.ignoreGame(getGame().getId());
    }

    /**
     * Changes only the local user object and sends nothing to the server. There is no lower bound,
     * so 0 credits becomes -1.
     */
    public static void decreaseCredits() {
        instance.user.setNumberCredits(instance.user.getNumberCredits() - 1);
    }

    public static int getCredits() {
        return instance.user.getNumberCredits();
    }

    public static void setTranslations(Translations t) {
        Translations.setTranslations(t);
    }

    /**
     * Reports the outcome through the callback. Any synchronous failure while starting the request
     * also ends in onError.
     */
    public static void fetchPublishedGame(final GameFetchCallback callback) {
        try {
            // The list is reset when the request starts, not when the reply arrives. Points from
            // an earlier game are dropped even if the fetch fails.
            points = new ArrayList<GamePoint>();
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";game=true;operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    Gson g = new Gson();
                    try {
                        GameResponse res = g.fromJson(response, GameResponse.class);
                        Game game = res.getGame();

                        if (game != null) {
                            // Credits are zeroed before saving. updatePublishedGame instead copies
                            // the server's credit count.
                            game.setNumberCredits(0);

                            // All stored games are deleted before the new one is saved, so the
                            // database ends up holding only this game. getGame and ignoreGame then
                            // act on it.
                            GameDatabase.deleteAllGames();
                            game.save();
                            GameDatabase.printGameInfo();

                            callback.onGameFetch(game);
                        } else {
                            callback.onNoGame();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GameUtils.print("Expected object, server answered with: " + response);
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onError();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }

    /**
     * Merges the server's current game into the stored one instead of replacing it. The stored
     * game's prizes are swapped for the reply's prizes and its fields are overwritten. It reports
     * through GameUpdateMessage: (true, false) after an update, (true, true) when the reply has no
     * game, and (false, false) on request failure. It requires a game already in the database,
     * since storedGame is dereferenced right away.
     */
    public static void updatePublishedGame() {
        try {
            points = new ArrayList<GamePoint>();
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";game=true;operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    Gson g = new Gson();
                    GameResponse res = g.fromJson(response, GameResponse.class);
                    GameUtils.print("New Game response: " + response);

                    Game game = res.getGame();
                    Game storedGame = GameDatabase.getGame();

                    // Stored prizes are deleted even when the reply carries no game. In that case
                    // the stored game is left with no prizes and the (true, true) message is
                    // posted.
                    Iterator<Prize> prizeIterator = storedGame.getPrizes().iterator();
                    Prize p;
                    while (prizeIterator.hasNext()) {
                        p = prizeIterator.next();
                        p.deletePrize();
                    }

                    if (game != null) {
                        // Each new prize is parented to the stored game, not to the parsed one, so
                        // the saved prizes point at the record that is kept.
                        prizeIterator = game.getPrizesFromJsonResponse().iterator();

                        while (prizeIterator.hasNext()) {
                            p = prizeIterator.next();
                            p.setParent(storedGame);
                            p.savePrize();
                        }
                    }

                    if (game != null) {
                        storedGame.setId(game.getId());
                        storedGame.setName(game.getName());
                        storedGame.setDescription(game.getDescription());
                        storedGame.setEndDate(game.getEndDate());
                        storedGame.setStartDate(game.getStartDate());
                        storedGame.setFileName(game.getFileName());
                        storedGame.setFileNameActiveIcon(game.getFileNameActiveIcon());
                        storedGame.setFileNameInactiveIcon(game.getFileNameInactiveIcon());
                        storedGame.setInstructions(game.getInstructions());
                        // Unlike fetchPublishedGame, this keeps the server's credit count.
                        storedGame.setNumberCredits(game.getNumberCredits());
                        storedGame.setVersion(game.getVersion());
                        storedGame.save();
                        EventBus.getDefault().post(new GameUpdateMessage(true, false));
                    } else {
                        EventBus.getDefault().post(new GameUpdateMessage(true, true));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    EventBus.getDefault().post(new GameUpdateMessage(false, false));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new GameUpdateMessage(false, false));
        }
    }

    /**
     * Asks the server for the current game's points within a fixed radius of 100000 around the
     * given coordinates. On success it replaces points and posts GamePlacesFetchMessage(true,
     * distance). distance is the largest straight-line distance, in meters from
     * Location.distanceTo, from the given position to any returned point. For example, points at
     * 120 m and 850 m give 850.
     */
    public static void fetchGamePlaces(final double lat, final double lon) {
        try {
            // This Location serves only as the origin for distanceTo. The final copies of the
            // coordinates let the response handler use it.
            final Location l = new Location("");
            l.setLatitude(lat);
            l.setLongitude(lon);

            String lat_str = String.valueOf(lat);
            String lon_str = String.valueOf(lon);

            BewareClient.get("[customerId=" + CUSTOMER_ID + ";points=true;gameid=" + getGame().getId() + ";latitude=" + lat_str + ";longitude=" + lon_str + ";radius=100000;operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    Gson g = new Gson();
                    // Starting at 0 means an empty point list reports a distance of 0.
                    double distance = 0;
                    GamePointsResponse res = g.fromJson(response, GamePointsResponse.class);
                    for (GamePoint p : res.getPoints()) {
                        Location l2 = new Location("");
                        l2.setLatitude(p.getLatitude());
                        l2.setLongitude(p.getLongitude());

                        double d = l.distanceTo(l2);

                        GameUtils.print("Marker distance: " + d);

                        if (d > distance)
                            distance = d;

                    }
                    // Assigned after the loop, so subscribers to the message see the new list
                    // together with its maximum distance.
                    points = res.getPoints();
                    EventBus.getDefault().post(new GamePlacesFetchMessage(true, distance));
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    EventBus.getDefault().post(new GamePlacesFetchMessage(false));
                }
            });
        } catch (Exception e) {
            EventBus.getDefault().post(new GamePlacesFetchMessage(false));
        }
    }

    /**
     * Tells the server which bonus actions the user performed, then mirrors them locally. Each
     * true flag adds one action name. Success marks each sent action as done on the user and runs
     * onComplete; any failure runs onError. The user must already be registered, since
     * getUser().getId() is read while building the request.
     */
    public static void registerAction(final boolean friend, final boolean eticket, final boolean rflex, final boolean share, final Runnable onComplete, final Runnable onError) {
        try {
            ArrayList<String> actions = new ArrayList<String>();
            if (friend)
                actions.add("like");
            if (eticket)
                actions.add("myrneticket");
            if (rflex)
                actions.add("rflex");
            if (share)
                actions.add("share");

            int size = actions.size();

            GameUtils.print("Registering ACTION!");

            String url =
                    "[customerId=" + CUSTOMER_ID
                            + ";registeraction=true"
                            + ";userid=" + getUser().getId()
                            + ";equipmentid=" + EQUIPMENT_UID
                            + ";operatingsystem=android"
                            + ";appversion=" + GameConfig.APP_VERSION
                            + ";action=[";
            // Joins the names with commas inside the brackets. Friend plus share gives
            // "action=[like,share]]", where the last bracket closes the whole query. With no flags
            // set it gives "action=[]]".
            for (int i = 0; i < size; i++) {
                if (i > 0)
                    url += "," + actions.get(i);
                else
                    url += actions.get(i);
            }
            url += "]]";

            BewareClient.get(url, null, new AsyncHttpResponseHandler() {
                public void onSuccess(String content) {
                    GameUtils.print("Action Res: " + content);
                    Gson gson = new Gson();
                    ActionResponse response = gson.fromJson(content, ActionResponse.class);

                    // A reply with a user copies both credit counters from the server before
                    // setting the action flags.
                    if (response != null && response.getUser() != null) {
                        getUser().setNumberActionCreditsWon(response.getUser().getNumberActionCreditsWon());
                        getUser().setNumberCredits(response.getUser().getNumberCredits());
                        if (friend)
                            getUser().getActions().setLIKE(true);
                        if (eticket)
                            getUser().getActions().setMYRNETICKET(true);
                        if (rflex)
                            getUser().getActions().setRFLEX(true);
                        if (share)
                            getUser().getActions().setSHARE(true);
                        onComplete.run();
                    } else {
                        // An empty body parses to null but still counts as success: the action
                        // flags are set, the credits are left as they were, and onComplete runs.
                        // Any other body without a user runs onError.
                        if (content.equals("")) {
                            if (friend)
                                getUser().getActions().setLIKE(true);
                            if (eticket)
                                getUser().getActions().setMYRNETICKET(true);
                            if (rflex)
                                getUser().getActions().setRFLEX(true);
                            if (share)
                                getUser().getActions().setSHARE(true);
                            onComplete.run();
                        } else {
                            onError.run();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    GameUtils.print("ERROR Action Res: " + content);
                    onError.run();
                }
            });
        } catch (Exception e) {
            GameUtils.print("Action Exception");
            e.printStackTrace();
            onError.run();
        }
    }

    /**
     * Loads the credit values offered for bonus actions into gameactions, then runs oncomplete. A
     * null parse or a request failure runs onerror.
     */
    public static void getExtraCreditsValues(final Runnable oncomplete, final Runnable onerror) {
        BewareClient.get("[customerId=" + CUSTOMER_ID + ";actionsavailable=true;operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
            public void onSuccess(String response) {
                GameUtils.print("Res: " + response);
                Gson g = new Gson();
                GameActionResponse r = g.fromJson(response, GameActionResponse.class);
                if (r != null) {
                    gameactions = r;
                    oncomplete.run();
                } else {
                    onerror.run();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                onerror.run();
            }
        });
    }

    /**
     * Registers a ticket number for the current game on this equipment. The ticket goes into the
     * query unencoded. On a non-null reply, the reply's user becomes the stored user, with the
     * reply's actions attached and inverted through invertActions before onUserRegistered is
     * called. A null reply, a request failure or a synchronous exception calls onError.
     */
    public static void registerUser(final String ticketNr, final UserRegistrationCallback callback) {
        try {
            GameUtils.print("Registering USER!");
            BewareClient.get("[customerId=" + CUSTOMER_ID + ";registeruser=true;ticket=" + ticketNr + ";gameid=" + getGame().getId() + ";equipmentid=" + EQUIPMENT_UID + ";operatingsystem=android;appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    GameUtils.print("Res: " + response);
                    Gson g = new Gson();
                    UserResponse r = g.fromJson(response, UserResponse.class);
                    if (r != null) {
                        instance.user = r.getUser();
                        instance.user.setActions(r.getActions());
                        instance.user.invertActions();
                        callback.onUserRegistered();
                    } else {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    callback.onError();
                }
            });
        } catch (Exception e) {
            callback.onError();
        }
    }

    /**
     * Returns the text after the last slash, so "a/b/prize.png" gives "prize.png". String.split
     * drops trailing empty parts, so "a/b/" gives "b". An input made only of slashes splits to an
     * empty array and returns null.
     */
    private static String getLastNameFromURL(String url) {
        String[] split = url.split("/");
        return split.length > 0 ? split[split.length - 1] : null;
    }

    /**
     * Counts whole 24-hour periods between the two instants in either order, rounding down. 36
     * hours gives 1 and 23 hours gives 0.
     */
    private static int differenceInDays(Calendar c1, Calendar c2) {
        long milis1 = c1.getTimeInMillis();
        long milis2 = c2.getTimeInMillis();

        // calculate difference in milliseconds
        long diff = Math.abs(milis1 - milis2);

        // calculate difference in days
        long diffDays = diff / (24 * 60 * 60 * 1000);

        return (int) Math.floor(diffDays);
    }

    /**
     * Works on a copy, so base is not changed. Calendar.add carries into the month, so day 30 of a
     * 31-day month plus 3 days lands on day 2 of the next month.
     */
    private static Calendar getCalendarPlusDays(Calendar base, int ndays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(base.getTime());
        cal.add(Calendar.DATE, ndays);
        return cal;
    }

    /**
     * URL-encodes the whole string as UTF-8, including the brackets, semicolons and equals signs,
     * and turns spaces into "+". If the charset is unsupported, it logs the error and returns the
     * input unchanged. Only registerPrizeWinner uses it.
     */
    private static String smallEncoding(String s) {
        String res = s;
        try {
            res = URLEncoder.encode(res, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Sends the winner's contact details for a prize found at a game point and keeps a local
     * PrizeURL record of the win. When prize is null, a new record is built from the local Prize
     * and saved. Otherwise only the given record's redeemed flag is updated. Every path ends by
     * posting PrizeClaimedMessage with the claim result and the prize's claim window in days.
     */
    public static void registerPrizeWinner(final String name, final String email, final String phone, final String idGamePoint, final int prizeID, final PrizeURL prize, final int userid) {
        String rawUrl =
                "[customerId=" + CUSTOMER_ID
                        + ";registerprizewinner=true"
                        + ";name=" + name
                        + ";email=" + email
                        + ";phonenumber=" + phone
                        + ";userid=" + userid
                        + ";idgamepoint=" + idGamePoint
                        + ";operatingsystem=android"
                        + ";appversion=" + GameConfig.APP_VERSION + "]";

        // The encoded string is both sent and stored, through getAbsoluteUrl, in any new record.
        final String url = smallEncoding(rawUrl);

        // Looked up before the request because every outcome below reads its image, name,
        // description or claim window.
        final Prize p = GameDatabase.getPrizeWithID(prizeID);

        try {
            BewareClient.get(url, null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    GameUtils.print("Res: " + response);
                    // The claim counts only when the whole body is "true" in any letter case. For
                    // example, "True" counts, while "1" or a JSON object does not.
                    final boolean claimed = response.toUpperCase().equals("TRUE");
                    PrizeURL pu;
                    if (prize == null) {
                        // The third argument marks this record as one the server confirmed. The
                        // failure paths pass false.
                        pu = new PrizeURL(BewareClient.getAbsoluteUrl(url), prizeID, claimed, userid);
                        pu.setPrizeImageUrl(p.getFileName());
                        pu.setWinDate(Calendar.getInstance());
                        pu.setPrizeImageName(getLastNameFromURL(p.getFileName()));
                        pu.setDescription(p.getDescription());
                        pu.setName(p.getName());
                        pu.setPointID(idGamePoint);
                        pu.setRedeemed(claimed);

                        // A negative claim window leaves the expiration unset. Zero sets it to the
                        // win moment.
                        if (p.getnDaysToClaim() >= 0)
                            pu.setExpirationDate(getCalendarPlusDays(Calendar.getInstance(), p.getnDaysToClaim()));

                        pu.save();
                    } else {
                        prize.setRedeemed(claimed);
                        prize.save();
                    }
                    if (claimed)
                        EventBus.getDefault().post(new PrizeClaimedMessage(true, p.getnDaysToClaim()));
                    else
                        EventBus.getDefault().post(new PrizeClaimedMessage(false, p.getnDaysToClaim()));
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // On failure a new record is still saved, unredeemed and without a win date,
                    // which only the success path sets. An existing record is left untouched.
                    PrizeURL pu;
                    if (prize == null) {
                        pu = new PrizeURL(BewareClient.getAbsoluteUrl(url), prizeID, false, userid);
                        pu.setPrizeImageUrl(p.getFileName());
                        pu.setPrizeImageName(getLastNameFromURL(p.getFileName()));
                        pu.setDescription(p.getDescription());
                        pu.setName(p.getName());
                        pu.setPointID(idGamePoint);
                        pu.setRedeemed(false);

                        if (p.getnDaysToClaim() >= 0)
                            pu.setExpirationDate(getCalendarPlusDays(Calendar.getInstance(), p.getnDaysToClaim()));

                        pu.save();
                    }
                    EventBus.getDefault().post(new PrizeClaimedMessage(false, p.getnDaysToClaim()));
                }
            });
        } catch (Exception e) {
            // A synchronous failure while starting the request is handled the same way as
            // onFailure.
            PrizeURL pu;
            if (prize == null) {
                pu = new PrizeURL(BewareClient.getAbsoluteUrl(url), prizeID, false, userid);
                pu.setPrizeImageUrl(p.getFileName());
                pu.setPrizeImageName(getLastNameFromURL(p.getFileName()));
                pu.setDescription(p.getDescription());
                pu.setName(p.getName());
                pu.setRedeemed(false);
                pu.setPointID(idGamePoint);

                if (p.getnDaysToClaim() >= 0)
                    pu.setExpirationDate(getCalendarPlusDays(Calendar.getInstance(), p.getnDaysToClaim()));

                pu.save();
            }
            EventBus.getDefault().post(new PrizeClaimedMessage(false, p.getnDaysToClaim()));
        }
    }

    /**
     * Reports that the user found a game point. The user must be registered and a game stored. The
     * reply sets which PointRegistrationMessage is posted: a prize in the reply sends it along
     * with the point id, and a parsed reply without a prize gives (true, false). A null parse, as
     * from an empty body, gives (true, true). A failure gives (false, false).
     */
    public static void registerPoint(final String pointID) {
        String url =
                "[customerId=" + CUSTOMER_ID
                        + ";pointfound=true"
                        + ";pointid=" + pointID
                        + ";gameid=" + getGame().getId()
                        + ";userid=" + getUser().getId()
                        + ";operatingsystem=android"
                        + ";appversion=" + GameConfig.APP_VERSION + "]";

        try {
            BewareClient.get(url, null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    GameUtils.print("Res from Register point: " + response);
                    Gson g = new Gson();

                    PointRegisterReponse res = g.fromJson(response, PointRegisterReponse.class);

                    if (res != null) {
                        if (res.getPrize() != null) { // Ganhou premio
                            EventBus.getDefault().post(new PointRegistrationMessage(true, res.getPrize(), pointID));
                        } else { // Diferente de Null mas nao tem premio
                            EventBus.getDefault().post(new PointRegistrationMessage(true, false));
                        }
                    } else { // Igual a null mas success
                        EventBus.getDefault().post(new PointRegistrationMessage(true, true));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    EventBus.getDefault().post(new PointRegistrationMessage(false, false));
                }
            });
        } catch (Exception e) {
            EventBus.getDefault().post(new PointRegistrationMessage(false, false));
        }
    }

    /**
     * Fetches the user's results for the current game. On a non-null reply it overwrites the local
     * credit count with the server's before posting GameStatusMessage with the results. Otherwise
     * it posts (false, null).
     */
    public static void getGameStatus() {
        try {
            BewareClient.get("[customerId=" + CUSTOMER_ID
                    + ";gameresultsresponse=true"
                    + ";gameid=" + getGame().getId()
                    + ";userid=" + getUser().getId()
                    + ";operatingsystem=android"
                    + ";appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    GameUtils.print("Res: " + response);
                    Gson g = new Gson();
                    GameStatusResponse r = g.fromJson(response, GameStatusResponse.class);
                    if (r != null) {
                        getUser().setNumberCredits(r.getNcredits());
                        EventBus.getDefault().post(new GameStatusMessage(true, r.getResults()));
                    } else {
                        EventBus.getDefault().post(new GameStatusMessage(false, null));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    EventBus.getDefault().post(new GameStatusMessage(false, null));
                }
            });
        } catch (Exception e) {
            EventBus.getDefault().post(new GameStatusMessage(false, null));
        }
    }

    /**
     * Sends the same request as getGameStatus and updates credits the same way. The results go out
     * as GameStatusForInfoListMessage, so subscribers can tell which caller asked.
     */
    public static void getGameStatusForInfoList() {
        try {
            BewareClient.get("[customerId=" + CUSTOMER_ID
                    + ";gameresultsresponse=true"
                    + ";gameid=" + getGame().getId()
                    + ";userid=" + getUser().getId()
                    + ";operatingsystem=android"
                    + ";appversion=" + GameConfig.APP_VERSION + "]", null, new AsyncHttpResponseHandler() {
                public void onSuccess(String response) {
                    GameUtils.print("Res: " + response);
                    Gson g = new Gson();
                    GameStatusResponse r = g.fromJson(response, GameStatusResponse.class);
                    if (r != null) {
                        getUser().setNumberCredits(r.getNcredits());
                        EventBus.getDefault().post(new GameStatusForInfoListMessage(true, r.getResults()));
                    } else {
                        GameUtils.print("Game status is null!!!!");
                        EventBus.getDefault().post(new GameStatusForInfoListMessage(false, null));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    GameUtils.print("Game status failure!!!!");
                    EventBus.getDefault().post(new GameStatusForInfoListMessage(false, null));
                }
            });
        } catch (Exception e) {
            GameUtils.print("Game status is exception!!!!");
            EventBus.getDefault().post(new GameStatusForInfoListMessage(false, null));
        }
    }

    /**
     * For each result, finds the prize with the same id among the current game's prizes. It sets
     * the quantity to the total and the availability to total minus discovered; 10 prizes with 3
     * discovered leaves 7. The search stops at the first match, and results with no matching prize
     * are skipped.
     */
    public static void refreshPrizesStatus(ArrayList<PrizeResult> res) {
        for (PrizeResult r : res) {
            for (Prize p : getGame().getPrizes()) {
                if (r.getId() == p.getId()) {
                    p.setQuantity(r.getNumberOfPrizes());
                    p.setAvailable(r.getNumberOfPrizes() - r.getNumberOfPrizesDiscovered());
                    break;
                }
            }
        }
    }

    /**
     * Reads from GameDatabase on each call instead of caching, so it reflects the last save by a
     * fetch or an update.
     */
    public static Game getGame() {
        return GameDatabase.getGame();
    }

    public static GameUser getUser() {
        return instance.user;
    }

    public static Bitmap getGameMarker() {
        return instance.gameMarker;
    }

    public static void setGameMarker(Bitmap gameMarker) {
        instance.gameMarker = gameMarker;
    }

    /**
     * Single-call setup that shows the game prompt when a game is published. Default translations
     * are created from the activity's resources only if none are set. init gets the application
     * context and debug is always false. A fetched game is shown through runOnUiThread, so the
     * dialog is built on the UI thread whichever thread the callback runs on. No game, or an
     * error, is only logged.
     */
    public static void initDefault(final Activity activity, String CustomerID, String EquipamentUID, boolean production) {

        if (Translations.t() == null)
            Translations.setTranslations(new Translations(activity.getResources()));
        GameConfig.production = production;
        init(activity.getApplicationContext(), CustomerID, EquipamentUID, false);
        GameManager.fetchPublishedGame(new GameManager.GameFetchCallback() {
            @Override
            public void onGameFetch(Game game) {
                Log.i(GameManager.class.getName(), "Game Fetched!");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGameDialog(activity);
                    }
                });
            }

            @Override
            public void onNoGame() {
                Log.i(GameManager.class.getName(), "No Games.");
            }

            @Override
            public void onError() {
                Log.w(GameManager.class.getName(), "Error while fetching game.");
            }
        });
    }

    /**
     * Shows the stored game's name, description and image, with the texts upper-cased. Yes opens
     * ticket entry with an empty field. No marks the game as ignored. Either choice closes the
     * prompt.
     */
    public static void showGameDialog(final Activity context) {
        final Dialog game_dialog = new Dialog(context);
        game_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        game_dialog.setContentView(R.layout.start_game_popup);
        TextView title = (TextView) game_dialog.findViewById(R.id.title);
        TextView description = (TextView) game_dialog.findViewById(R.id.description);
        title.setText(GameManager.getGame().getName().toUpperCase());
        description.setText(GameManager.getGame().getDescription().toUpperCase());
        ImageView image = (ImageView) game_dialog.findViewById(R.id.game_image);
        Picasso.with(context).load(GameManager.getGame().getFileName()).fit().into(image);
        TextView start_game_label = (TextView) game_dialog.findViewById(R.id.start_game_label);
        start_game_label.setText(Translations.t().start_game.toUpperCase());
        Button ok = (Button) game_dialog.findViewById(R.id.yes_bt);
        ok.setText(Translations.t().yes.toUpperCase());
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game_dialog.dismiss();
                showChooseTicketDialog("", context);
            }
        });
        Button cancel = (Button) game_dialog.findViewById(R.id.no_bt);
        cancel.setText(Translations.t().no.toUpperCase());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameManager.ignoreGame();
                game_dialog.dismiss();
            }
        });
        game_dialog.show();
    }


    /**
     * Asks for a ticket number, prefilled with code, and registers it. Pressing start with an
     * empty field does nothing. Both buttons are disabled while the request runs, so repeated taps
     * cannot send repeated registrations. Success opens GameActivity and then closes the dialog.
     * An error shows the invalid-number toast and enables the buttons again so the user can retry.
     */
    public static void showChooseTicketDialog(final String code, final Activity context) {
        final Dialog choose_ticket_dialog = new Dialog(context);
        choose_ticket_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        choose_ticket_dialog.setContentView(R.layout.choose_ticket);
        final EditText e = (EditText) choose_ticket_dialog.findViewById(R.id.ticket_nr_et);
        final Button ok = (Button) choose_ticket_dialog.findViewById(R.id.ok_bt);
        final Button cancel = (Button) choose_ticket_dialog.findViewById(R.id.cancel_bt);
        TextView label = (TextView) choose_ticket_dialog.findViewById(R.id.choose_ticket_nr_label);
        label.setText(Translations.t().enter_ticket_number);
        e.setHint(Translations.t().ticket_number);
        e.setText(code);
        ok.setText(Translations.t().start.toUpperCase());
        cancel.setText(Translations.t().cancel.toUpperCase());

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String ticket_selected = e.getText().toString();
                if (!ticket_selected.equals("")) {
                    SharedPreferencesManager.getGameUserName(context);
                    SharedPreferencesManager.getGameUserPhone(context);
                    SharedPreferencesManager.getGameUserEmail(context);

                    ok.setEnabled(false);
                    cancel.setEnabled(false);

                    GameManager.registerUser(ticket_selected, new UserRegistrationCallback() {
                        @Override
                        public void onUserRegistered() {
                            context.startActivity(new Intent(context, GameActivity.class));
                            choose_ticket_dialog.dismiss();
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(context, Translations.t().invalid_number, android.widget.Toast.LENGTH_SHORT).show();
                            ok.setEnabled(true);
                            cancel.setEnabled(true);
                        }
                    });
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_ticket_dialog.dismiss();
            }
        });
        choose_ticket_dialog.show();
    }


    /**
     * Used by fetchPublishedGame. onGameFetch receives the game after it has been saved, onNoGame
     * is called when the reply has no game, and onError on a request failure or an unparsable
     * reply.
     */
    public interface GameFetchCallback {
        public void onGameFetch(Game g);

        public void onNoGame();

        public void onError();

    }

    /**
     * Used by registerUser. onUserRegistered is called once the reply's user has been stored, so
     * getUser returns it from then on.
     */
    public interface UserRegistrationCallback {
        public void onUserRegistered();

        public void onError();
    }

}
