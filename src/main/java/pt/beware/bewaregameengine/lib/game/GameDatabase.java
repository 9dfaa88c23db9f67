/*
 * Local ORMLite-backed SQLite store, schema version 2, for the current Game, Prizes, PrizeURL
 * records and ignored game ids. A single static instance, made by init, backs every static helper,
 * so init must run before any of them. DAOs are fetched lazily, cached, and cleared on close so
 * they are re-fetched afterwards.
 */
package pt.beware.bewaregameengine.lib.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class GameDatabase extends OrmLiteSqliteOpenHelper {
	private Context context;
	private RuntimeExceptionDao<Game, Integer> gameDao = null;
	private RuntimeExceptionDao<Prize, Integer> prizeDao = null;
	private RuntimeExceptionDao<PrizeURL, Integer> urlDao = null;
	private RuntimeExceptionDao<GameIgnored, Integer> ignoreDao = null;

	/**
	 * Shared helper that every static method dereferences; calling one before init throws a
	 * NullPointerException.
	 */
	private static GameDatabase instance;

	/**
	 * Only the first call creates the helper; later calls, even with another Context, are ignored.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new GameDatabase(context, "gamedb");
		}
	}

	public GameDatabase(Context context, String database_name) {
		// Version 2 is what decides whether onUpgrade runs when an older database file is found.
		super(context, database_name, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// The IfNotExists variants make a repeat call harmless, which onUpgrade relies on when
			// it calls this first.
			TableUtils.createTableIfNotExists(connectionSource, Game.class);
			TableUtils.createTableIfNotExists(connectionSource, Prize.class);
			TableUtils.createTableIfNotExists(connectionSource, PrizeURL.class);
			TableUtils.createTableIfNotExists(connectionSource, GameIgnored.class);

		} catch (SQLException e) {
			Log.e(GameDatabase.class.getName(), "Can't create database", e);
			// Rethrown unchecked so a failed schema setup stops the open instead of leaving tables
			// missing.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		onCreate(db, connectionSource);

		try {
			// Every table is dropped (errors such as a missing table ignored, via true) and
			// recreated empty, so an upgrade discards all stored games, prizes, URLs and ignore
			// marks.
			TableUtils.dropTable(connectionSource, Game.class, true);
			TableUtils.dropTable(connectionSource, Prize.class, true);
			TableUtils.dropTable(connectionSource, GameIgnored.class, true);
			TableUtils.dropTable(connectionSource, PrizeURL.class, true);
			TableUtils.createTable(connectionSource, Game.class);
			TableUtils.createTable(connectionSource, Prize.class);
			TableUtils.createTable(connectionSource, PrizeURL.class);
			TableUtils.createTable(connectionSource, GameIgnored.class);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	@Override
	public void close() {
		super.close();

		// Clearing the cached DAOs makes the getters fetch fresh ones bound to the reopened
		// connection.
		prizeDao = null;
		gameDao = null;
		urlDao = null;
		ignoreDao = null;
	}

	public RuntimeExceptionDao<Game, Integer> getGameDao() {
		// Created once on first use and reused until close resets it; the other three getters work
		// the same way.
		if (gameDao == null) {
			gameDao = getRuntimeExceptionDao(Game.class);
		}
		return gameDao;
	}

	public RuntimeExceptionDao<Prize, Integer> getPrizeDao() {
		if (prizeDao == null) {
			prizeDao = getRuntimeExceptionDao(Prize.class);
		}
		return prizeDao;
	}

	public RuntimeExceptionDao<PrizeURL, Integer> getPrizeURLDao() {
		if (urlDao == null) {
			urlDao = getRuntimeExceptionDao(PrizeURL.class);
		}
		return urlDao;
	}

	public RuntimeExceptionDao<GameIgnored, Integer> getIgnoreDao() {
		if (ignoreDao == null) {
			ignoreDao = getRuntimeExceptionDao(GameIgnored.class);
		}
		return ignoreDao;
	}

	///////////////////////////////////////
	// Game Ignored
	///////////////////////////////////////

	public static void ignoreGame(int gameid) {
		// A new row is inserted on every call, so ignoring the same id twice stores two rows;
		// isGameIgnored and deleteIgnoredGame still behave correctly because both match on gameid.
		GameIgnored g = new GameIgnored();
		g.setGameid(gameid);

		createIgnoredGame(g);
	}

	public static boolean isGameIgnored(int gameid) {

		List<GameIgnored> games = instance.getIgnoreDao().queryForEq("gameid", gameid);
		// True when at least one row has this gameid.
		return (games != null && games.size() > 0);
	}

	private static void createIgnoredGame(GameIgnored game) {
		instance.getIgnoreDao().create(game);
	}

	private static void deleteIgnoredGame(GameIgnored game) {
		// Removes every row sharing the gameid, not just the passed object, which also clears
		// duplicates.
		List<GameIgnored> games = instance.getIgnoreDao().queryForEq("gameid", game.getGameid());
		for (GameIgnored g : games) {
			instance.getIgnoreDao().delete(g);
		}
	}

	///////////////////////////////////////
	// Game
	///////////////////////////////////////

	private static ArrayList<Game> getAllGames() {

		return (ArrayList<Game>) instance.getGameDao().queryForAll();
	}

	public static Game getGame() {
		ArrayList<Game> games = getAllGames();
		// Only the first row counts as the current game; returns null when the table is empty.
		return games != null && games.size() > 0 ? games.get(0) : null;
	}

	public static void deleteAllGames() {
		ArrayList<Game> games = getAllGames();
		// Deletes row by row through deleteGame, each as its own DAO call.
		for (Game game : games)
			deleteGame(game);
	}

	public static void createGame(Game game) {
		instance.getGameDao().create(game);
	}

	public static void updateGame(Game game) {
		instance.getGameDao().update(game);
	}

	public static void deleteGame(Game game) {
		instance.getGameDao().delete(game);
	}

	public static void saveGame(Game game) {
		// Get current saved game
		ArrayList<Game> games = (ArrayList<Game>) instance.getGameDao().queryForAll();
		// Only the first stored row is replaced; if several rows exist, the rest stay alongside
		// the new one.
		Game existing = null;

		if (games != null && games.size() > 0)
			existing = games.get(0);

		// Se ja existe o jogo
		if (existing != null) {
			// Deletion goes through Game's own delete() before the insert, so the old and new game
			// are not both first in line.
			existing.delete();
		}
		// Save game

		createGame(game);

	}

	/**
	 * Refreshes the data from the database.
	 * 
	 * @param game
	 */
	public static void refreshGame(Game game) {

		// Overwrites the object's fields with the values stored for its id, discarding unsaved
		// in-memory changes.
		instance.getGameDao().refresh(game);
	}

	///////////////////////////////////////
	// Prizes
	///////////////////////////////////////

	private static void createPrize(Prize prize) {
		instance.getPrizeDao().create(prize);
	}

	public static void deletePrize(Prize prize) {
		instance.getPrizeDao().delete(prize);
	}

	private static void updatePrize(Prize prize) {

		instance.getPrizeDao().update(prize);
	}

	public static void savePrize(Prize prize) {

		// Upsert keyed on the prize id: an existing row is updated, otherwise a new one is
		// created.
		Prize p = instance.getPrizeDao().queryForId(prize.getId());

		if (p != null) {
			updatePrize(prize);
		} else {
			createPrize(prize);
		}
	}

	public static Prize getPrizeWithID(int id) {

		// Matches the "id" column and returns the first hit, or null when none is stored.
		ArrayList<Prize> prizes = (ArrayList<Prize>) instance.getPrizeDao().queryForEq("id", id);

		return prizes != null && prizes.size() > 0 ? prizes.get(0) : null;
	}


	/**
	 * 
	 * Prize URLs
	 * 
	 */

	public static void createPrizeURL(PrizeURL prize) {
		// check if PrizeURL already exists. If does, then update.
		if (exists(prize)) {
			// Same upsert pattern as savePrize, with existence decided by exists on the "id"
			// column.
			instance.getPrizeURLDao().update(prize);
		} else {
			// if not, create new (this is to avoid duplicates).
			instance.getPrizeURLDao().create(prize);
		}
	}

	public static boolean exists(PrizeURL prize) {
		List<PrizeURL> list = instance.getPrizeURLDao().queryForEq("id", prize.getId());
		return list != null && list.size() > 0;
	}

	public static void deletePrizeURL(PrizeURL prize) {
		instance.getPrizeURLDao().delete(prize);
	}

	public static void updatePrizeURL(PrizeURL prize) {
		instance.getPrizeURLDao().update(prize);
	}


	/**
	 * Returns the number of unclaimed prizes.
	 * 
	 * @param prizeID
	 * @return The number of unclaimed prizes
	 */
	public static int getNumberOfUnclaimedPrizes(int prizeID) {
		// Counts every row whose prizeID column equals the argument; the query applies no filter
		// on the redeemed column.
		List<PrizeURL> list = instance.getPrizeURLDao().queryForEq("prizeID", prizeID);
		return list.size();
	}

	public static ArrayList<PrizeURL> getAllPrizesWon() {
		// Returns every stored PrizeURL row, redeemed or not.
		return (ArrayList<PrizeURL>) instance.getPrizeURLDao().queryForAll();
	}

	public static ArrayList<PrizeURL> getAllRedeemedPrizes() {
		// Only rows whose redeemed column is true are returned.
		return  (ArrayList<PrizeURL>) instance.getPrizeURLDao().queryForEq("redeemed", true);
}
	/*
	 * 
	 * Other methods.
	 */

	public static void printGameInfo() {
		getGame();
	}
}
