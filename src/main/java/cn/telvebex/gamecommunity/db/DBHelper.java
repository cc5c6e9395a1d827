/*
 * Keeps one SQLite database per process through a synchronized singleton built on the application
 * context. onCreate creates every table and onUpgrade drops them all and builds them again.
 * Single-row records are written through save, an update-or-insert in a transaction keyed by a
 * business id; list tables take plain inserts and are emptied by type. Readers map cursor columns
 * back to resource objects with str and num and close the cursor in a finally block. lockDatabase
 * and unlockDatabase must be called as a pair on the same thread.
 */
package cn.telvebex.gamecommunity.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.resource.Module;
import cn.telvebex.gamecommunity.resource.PendingData;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.resource.UserAchievement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SDK's local cache: users, achievements, movements, scores, the login configuration
 * (categories, modules), games, game data waiting to be sent and the paging state of lists.
 * Columns are named after the fields of the resource classes. One helper serves all threads.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "gamecommunity.db";
	/**
	 * Raising this number runs onUpgrade, which drops every table listed in TABLES.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * onUpgrade drops every table named here and deleteData clears them, so a new table must be
	 * added to this list as well.
	 */
	private static final String[] TABLES = { "user", "achievement", "user_achievement", "movement", "score", "category",
			"module", "game", "pending_data", "list_status" };

	/**
	 * Created lazily by getHelper and kept for the life of the process.
	 */
	private static DBHelper sHelper;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that two threads cannot create two helpers. The application context is used
	 * so the helper never holds on to an activity.
	 */
	public static synchronized DBHelper getHelper(Context context) {
		if (sHelper == null) {
			sHelper = new DBHelper(context.getApplicationContext());
		}
		return sHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// listType marks the users of a cached list, for deleteUsers(int).
		db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, name TEXT, "
				+ "profilePictureUrl TEXT, profileBlob BLOB, region TEXT, userTitle TEXT, level TEXT, myFriend INTEGER, "
				+ "dateline INTEGER, tel TEXT, city TEXT, province TEXT, sex TEXT, currentExp INTEGER, levelExp INTEGER, "
				+ "listType INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE achievement (id INTEGER PRIMARY KEY AUTOINCREMENT, achievementId TEXT, gameId TEXT, "
				+ "title TEXT, description TEXT, iconUrl TEXT, iconBlob BLOB, unlocked INTEGER, unlockDate TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE user_achievement (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, achievementId TEXT, "
				+ "date TEXT)");
		db.execSQL("CREATE TABLE movement (id INTEGER PRIMARY KEY AUTOINCREMENT, movementId TEXT, userId TEXT, gameId TEXT, "
				+ "type TEXT, message TEXT, profilePictureUrl TEXT)");
		db.execSQL("CREATE TABLE score (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, name TEXT, "
				+ "profilePictureUrl TEXT, rank INTEGER, score INTEGER, completeDate TEXT)");
		db.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, categoryId TEXT, parentId TEXT, "
				+ "key TEXT, name TEXT, iconUrl TEXT, blob BLOB)");
		db.execSQL("CREATE TABLE module (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, name TEXT, parentKey TEXT, "
				+ "showOrder INTEGER)");
		db.execSQL("CREATE TABLE game (id INTEGER PRIMARY KEY AUTOINCREMENT, gameId TEXT, gameName TEXT, "
				+ "gameDetailsUrl TEXT, gameIconUrl TEXT, description TEXT, userNum INTEGER, achievementNum INTEGER, "
				+ "cacheType INTEGER, gameIconBlob BLOB)");
		db.execSQL("CREATE TABLE pending_data (id INTEGER PRIMARY KEY AUTOINCREMENT, gameId TEXT, userId TEXT, "
				+ "achievementId TEXT, challengeId TEXT, gameCrossId TEXT, leaderboardId TEXT, value TEXT)");
		// filterKey is the primary key, so each list filter has at most one paging row.
		db.execSQL("CREATE TABLE list_status (filterKey TEXT PRIMARY KEY, currentPage INTEGER, pageCount INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Everything here is a cache of the server's data, so it is rebuilt.
		for (String table : TABLES) {
			// IF EXISTS lets the drop run even when a table was never created.
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	/**
	 * Begins a transaction on the calling thread; unlockDatabase commits it.
	 */
	public void lockDatabase() {
		// Inside this transaction, each save call opens a nested transaction that is committed
		// only together with this outer one.
		getWritableDatabase().beginTransaction();
	}

	public void unlockDatabase() {
		SQLiteDatabase db = getWritableDatabase();
		// The transaction is always marked successful, so every write since lockDatabase is
		// committed.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Clears what belonged to the previous user; the login configuration stays.
	 */
	public void deleteData(Context context) {
		SQLiteDatabase db = getWritableDatabase();
		for (String table : TABLES) {
			// Categories and modules are skipped, so they survive a change of user; every other
			// table is emptied.
			if (!"category".equals(table) && !"module".equals(table)) {
				db.delete(table, null, null);
			}
		}
	}

	// users

	public User getUserById(String userId) {
		// Returns the first row for the id, or null when the user is not stored.
		Cursor c = query("user", "userId = ?", null, userId);
		try {
			return c.moveToFirst() ? readUser(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts or updates the user's row by userId and returns its row id. A user without a
	 * picture keeps the stored one. Account and password are not stored here.
	 */
	public long saveUser(User user) {
		ContentValues v = new ContentValues();
		v.put("userId", user.getUserId());
		v.put("name", user.getName());
		v.put("profilePictureUrl", user.getProfilePictureUrl());
		// When profileBlob is left out of the values, an update keeps the stored picture and an
		// insert leaves it NULL.
		if (user.getProfileBlob() != null) {
			v.put("profileBlob", user.getProfileBlob());
		}
		v.put("region", user.getRegion());
		v.put("userTitle", user.getUserTitle());
		v.put("level", user.getLevel());
		v.put("myFriend", user.isMyFriend());
		// The date is stored as epoch milliseconds and a null date as SQL NULL; readUser reverses
		// this with isNull.
		v.put("dateline", user.getDateline() == null ? null : user.getDateline().getTime());
		v.put("tel", user.getTel());
		v.put("city", user.getCity());
		v.put("province", user.getProvince());
		v.put("sex", user.getSex());
		v.put("currentExp", user.getCurrentExp());
		v.put("levelExp", user.getLevelExp());
		// listType is never put here, so a new row gets the default 0 and an update keeps whatever
		// value the row already had.
		return save("user", v, "userId = ?", user.getUserId());
	}

	/**
	 * Removes only the users tagged with the given listType; rows written by saveUser keep
	 * listType 0.
	 */
	public void deleteUsers(int type) {
		getWritableDatabase().delete("user", "listType = ?", new String[] { String.valueOf(type) });
	}

	private User readUser(Cursor c) {
		// The constructor takes the user id and picture URL; the row id and the other fields are
		// set afterwards from the same row.
		User user = new User(str(c, "userId"), str(c, "profilePictureUrl"));
		user.setId(c.getLong(c.getColumnIndexOrThrow("id")));
		user.setName(str(c, "name"));
		user.setProfileBlob(c.getBlob(c.getColumnIndexOrThrow("profileBlob")));
		user.setRegion(str(c, "region"));
		user.setUserTitle(str(c, "userTitle"));
		user.setLevel(str(c, "level"));
		// Booleans are stored as 1 or 0, so any value other than 0 reads as true.
		user.setMyFriend(num(c, "myFriend") != 0);
		int dateline = c.getColumnIndexOrThrow("dateline");
		user.setDateline(c.isNull(dateline) ? null : new Date(c.getLong(dateline)));
		user.setTel(str(c, "tel"));
		user.setCity(str(c, "city"));
		user.setProvince(str(c, "province"));
		user.setSex(str(c, "sex"));
		user.setCurrentExp((int) num(c, "currentExp"));
		user.setLevelExp((int) num(c, "levelExp"));
		return user;
	}

	// achievements

	/**
	 * Inserts or updates by achievementId. An achievement without an icon keeps the stored one.
	 */
	public void saveAchievement(Achievement achievement) {
		ContentValues v = new ContentValues();
		v.put("achievementId", achievement.getAchievementId());
		v.put("gameId", achievement.getGameId());
		v.put("title", achievement.getTitle());
		v.put("description", achievement.getDescription());
		v.put("iconUrl", achievement.getIconUrl());
		// Leaving iconBlob out keeps the stored icon on an update.
		if (achievement.getIconBlob() != null) {
			v.put("iconBlob", achievement.getIconBlob());
		}
		v.put("unlocked", achievement.isUnlocked());
		v.put("unlockDate", achievement.getUnlockDate());
		v.put("type", achievement.getType());
		// Keyed by achievementId, so saving the same achievement twice updates its one row.
		save("achievement", v, "achievementId = ?", achievement.getAchievementId());
	}

	public Achievement getAchievementById(String achievementId) {
		// Gives null when the achievement is not stored; the cursor is closed on every path.
		Cursor c = query("achievement", "achievementId = ?", null, achievementId);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Achievement achievement = new Achievement();
			achievement.setAchievementId(str(c, "achievementId"));
			achievement.setGameId(str(c, "gameId"));
			achievement.setTitle(str(c, "title"));
			achievement.setDescription(str(c, "description"));
			achievement.setIconUrl(str(c, "iconUrl"));
			achievement.setIconBlob(c.getBlob(c.getColumnIndexOrThrow("iconBlob")));
			achievement.setUnlocked(num(c, "unlocked") != 0);
			achievement.setUnlockDate(str(c, "unlockDate"));
			achievement.setType((int) num(c, "type"));
			return achievement;
		} finally {
			c.close();
		}
	}

	public UserAchievement getUserAchievement(String userId, String achievementId) {
		// Both ids must match; the first matching row is returned, or null.
		Cursor c = query("user_achievement", "userId = ? AND achievementId = ?", null, userId, achievementId);
		try {
			return c.moveToFirst() ? new UserAchievement(str(c, "userId"), str(c, "achievementId"), str(c, "date")) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Records an unlock once per user and achievement.
	 */
	public void saveUserAchievement(UserAchievement ua) {
		// An unlock already recorded for this pair gets its date overwritten instead of being
		// added as a second row.
		save("user_achievement", values(ua), "userId = ? AND achievementId = ?", ua.getUserId(), ua.getAchievementId());
	}

	public void insertUserAchievement(UserAchievement ua) {
		// Inserts without any lookup, so calling it twice for the same pair leaves two rows.
		getWritableDatabase().insert("user_achievement", null, values(ua));
	}

	/**
	 * Deletes the user's unlocks of the stored achievements of one type (0 game achievements,
	 * 1 medals).
	 */
	public void deleteUserAchievements(String userId, int type) {
		// The type is read from the stored achievement rows, so unlocks of achievements that are
		// not stored in the achievement table are never deleted here.
		getWritableDatabase().delete("user_achievement",
				"userId = ? AND achievementId IN (SELECT achievementId FROM achievement WHERE type = ?)",
				new String[] { userId, String.valueOf(type) });
	}

	private ContentValues values(UserAchievement ua) {
		ContentValues v = new ContentValues();
		v.put("userId", ua.getUserId());
		v.put("achievementId", ua.getAchievementId());
		v.put("date", ua.getDate());
		return v;
	}

	// movements and scores

	public void deleteMovements() {
		getWritableDatabase().delete("movement", null, null);
	}

	public void deleteScores() {
		getWritableDatabase().delete("score", null, null);
	}

	// categories

	public List<Category> getCategories() {
		// Ordered by id, which is the order in which the categories were inserted.
		return readCategories(query("category", null, "id"));
	}

	public List<Category> getCategories(String parentId) {
		return readCategories(query("category", "parentId = ?", "id", parentId));
	}

	public Category getCategory(String key) {
		// Keys are not unique in the schema; the earliest inserted row with the key wins, and null
		// is returned when there is none.
		List<Category> categories = readCategories(query("category", "key = ?", "id", key));
		return categories.isEmpty() ? null : categories.get(0);
	}

	public void insertCategory(Category category) {
		ContentValues v = new ContentValues();
		v.put("categoryId", category.getCategoryId());
		v.put("parentId", category.getParentId());
		v.put("key", category.getKey());
		v.put("name", category.getName());
		v.put("iconUrl", category.getIconUrl());
		v.put("blob", category.getBlob());
		// A plain insert, so reloading the categories without deleteCategories first would
		// duplicate them.
		getWritableDatabase().insert("category", null, v);
	}

	public void deleteCategories() {
		getWritableDatabase().delete("category", null, null);
	}

	/**
	 * Reads every row into a new list, giving an empty list for no rows, and always closes the
	 * cursor.
	 */
	private List<Category> readCategories(Cursor c) {
		List<Category> categories = new ArrayList<Category>();
		try {
			while (c.moveToNext()) {
				Category category = new Category();
				category.setCategoryId(str(c, "categoryId"));
				category.setParentId(str(c, "parentId"));
				category.setKey(str(c, "key"));
				category.setName(str(c, "name"));
				category.setIconUrl(str(c, "iconUrl"));
				category.setBlob(c.getBlob(c.getColumnIndexOrThrow("blob")));
				categories.add(category);
			}
		} finally {
			c.close();
		}
		return categories;
	}

	// modules (the menus; the three roots have parentKey "0")

	public long insertModule(Module module) {
		ContentValues v = new ContentValues();
		v.put("key", module.getKey());
		v.put("name", module.getName());
		v.put("parentKey", module.getParentKey());
		v.put("showOrder", module.getShowOrder());
		// Returns the new row id, or -1 when SQLite could not insert the row.
		return getWritableDatabase().insert("module", null, v);
	}

	public List<Module> getModules(String parentKey) {
		// Children are ordered by showOrder, not by insertion.
		return readModules(query("module", "parentKey = ?", "showOrder", parentKey));
	}

	/**
	 * The module whose key is the parent key of the module with the given key, or null.
	 */
	public Module getParentModule(String key) {
		// The subquery finds the parentKey of the first module with the key, and the outer query
		// finds the module carrying that key. For example, if module b has parentKey a, the result
		// is module a; a root's parentKey "0" matches no module unless one has key "0", so the
		// result is null.
		List<Module> modules = readModules(query("module",
				"key = (SELECT parentKey FROM module WHERE key = ? LIMIT 1)", "id", key));
		return modules.isEmpty() ? null : modules.get(0);
	}

	public void deleteModules() {
		getWritableDatabase().delete("module", null, null);
	}

	private List<Module> readModules(Cursor c) {
		List<Module> modules = new ArrayList<Module>();
		try {
			while (c.moveToNext()) {
				Module module = new Module();
				module.setId(c.getLong(c.getColumnIndexOrThrow("id")));
				module.setKey(str(c, "key"));
				module.setName(str(c, "name"));
				module.setParentKey(str(c, "parentKey"));
				module.setShowOrder((int) num(c, "showOrder"));
				modules.add(module);
			}
		} finally {
			c.close();
		}
		return modules;
	}

	// games: list rows carry the list type (cacheType); saveGame keeps one row per game with type 0

	/**
	 * The game's own row when there is one, else a row of a list.
	 */
	public Game getGameById(String gameId) {
		// Rows are ordered by cacheType and then id, so the row with the lowest type wins, and
		// among rows of the same type the oldest one wins.
		List<Game> games = readGames(query("game", "gameId = ?", "cacheType, id", gameId));
		return games.isEmpty() ? null : games.get(0);
	}

	/**
	 * Inserts or updates the game's own row. A game without an icon keeps the stored one.
	 */
	public void saveGame(Game game) {
		ContentValues v = values(game);
		// The game's own cacheType from values is overridden with 0, so list rows of the same game
		// are never touched.
		v.put("cacheType", 0);
		// Only a row with this gameId and cacheType 0 is updated, or one is inserted.
		save("game", v, "gameId = ? AND cacheType = 0", game.getGameId());
	}

	public long insertGame(Game game) {
		// Keeps the game's own cacheType and does not check for duplicates; list rows are removed
		// with deleteGames.
		return getWritableDatabase().insert("game", null, values(game));
	}

	public List<Game> getGames(int cacheType) {
		return readGames(query("game", "cacheType = ?", "id", String.valueOf(cacheType)));
	}

	public void deleteGames(int cacheType) {
		getWritableDatabase().delete("game", "cacheType = ?", new String[] { String.valueOf(cacheType) });
	}

	private ContentValues values(Game game) {
		ContentValues v = new ContentValues();
		v.put("gameId", game.getGameId());
		v.put("gameName", game.getGameName());
		v.put("gameDetailsUrl", game.getGameDetailsUrl());
		v.put("gameIconUrl", game.getGameIconUrl());
		v.put("description", game.getDescription());
		v.put("userNum", game.getUserNum());
		v.put("achievementNum", game.getAchievementNum());
		v.put("cacheType", game.getCacheType());
		// Without this key, an update keeps the stored icon blob.
		if (game.getGameIconBlob() != null) {
			v.put("gameIconBlob", game.getGameIconBlob());
		}
		return v;
	}

	private List<Game> readGames(Cursor c) {
		List<Game> games = new ArrayList<Game>();
		try {
			while (c.moveToNext()) {
				Game game = new Game();
				game.setId(c.getLong(c.getColumnIndexOrThrow("id")));
				game.setGameId(str(c, "gameId"));
				game.setGameName(str(c, "gameName"));
				game.setGameDetailsUrl(str(c, "gameDetailsUrl"));
				game.setGameIconUrl(str(c, "gameIconUrl"));
				game.setDescription(str(c, "description"));
				game.setUserNum((int) num(c, "userNum"));
				game.setAchievementNum((int) num(c, "achievementNum"));
				game.setCacheType((int) num(c, "cacheType"));
				game.setGameIconBlob(c.getBlob(c.getColumnIndexOrThrow("gameIconBlob")));
				games.add(game);
			}
		} finally {
			c.close();
		}
		return games;
	}

	// game data waiting to be sent

	public void savePendingData(PendingData data) {
		// Every call appends a new row; nothing is merged, so the same score saved twice waits
		// twice.
		ContentValues v = new ContentValues();
		v.put("gameId", data.getGameId());
		v.put("userId", data.getUserId());
		v.put("achievementId", data.getAchievementId());
		v.put("challengeId", data.getChallengeId());
		v.put("gameCrossId", data.getGameCrossId());
		v.put("leaderboardId", data.getLeaderboardId());
		v.put("value", data.getValue());
		getWritableDatabase().insert("pending_data", null, v);
	}

	public List<PendingData> getPendingDatas() {
		List<PendingData> datas = new ArrayList<PendingData>();
		// Oldest first, in the order the rows were saved.
		Cursor c = query("pending_data", null, "id");
		try {
			while (c.moveToNext()) {
				datas.add(new PendingData(str(c, "gameId"), str(c, "userId"), str(c, "achievementId"),
						str(c, "challengeId"), str(c, "gameCrossId"), str(c, "leaderboardId"), str(c, "value")));
			}
		} finally {
			c.close();
		}
		return datas;
	}

	public void deletePendingDatas() {
		// Deletes every waiting row, whatever its game or user.
		getWritableDatabase().delete("pending_data", null, null);
	}

	// paging state of lists, by filter key

	/**
	 * Returns {currentPage, pageCount}, or null when none is stored.
	 */
	public int[] getListStatus(String filterKey) {
		Cursor c = query("list_status", "filterKey = ?", null, filterKey);
		try {
			// For example, a row with currentPage 2 and pageCount 5 gives {2, 5}.
			return c.moveToFirst() ? new int[] { (int) num(c, "currentPage"), (int) num(c, "pageCount") } : null;
		} finally {
			c.close();
		}
	}

	public void deleteListStatus(String filterKey) {
		getWritableDatabase().delete("list_status", "filterKey = ?", new String[] { filterKey });
	}

	// helpers

	private Cursor query(String table, String where, String orderBy, String... args) {
		// Returns every column; the caller must close the cursor.
		return getReadableDatabase().query(table, null, where, args, null, null, orderBy);
	}

	/**
	 * Updates the row matched by where, or inserts one; returns the row id. The lookup and the
	 * write are one transaction, so two threads cannot insert the same row twice.
	 */
	private long save(String table, ContentValues v, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		// The lookup and the write share one transaction; inside lockDatabase it becomes a nested
		// part of the outer transaction.
		db.beginTransaction();
		try {
			// Only the first matching row is updated; if plain inserts have left several matching
			// rows, the others stay as they are.
			Cursor c = db.query(table, new String[] { "id" }, where, args, null, null, null);
			long id = c.moveToFirst() ? c.getLong(0) : -1;
			c.close();
			// -1 means no row matched, and is also what insert returns when it fails.
			if (id == -1) {
				id = db.insert(table, null, v);
			} else {
				// On an update the returned value is the id of the row that was found.
				db.update(table, v, "id = ?", new String[] { String.valueOf(id) });
			}
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	private static String str(Cursor c, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
		// schema typo fails loudly.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static long num(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}
}
