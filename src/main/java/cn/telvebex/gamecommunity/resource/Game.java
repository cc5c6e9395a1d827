/*
 * Holds a game's data, which the local database keeps per list type, and wraps the server calls
 * for game details, paged and unpaged game lists, and sharing. Each call fills a RequestArgs and
 * launches an anonymous NetRequest. The three share calls go through post, which needs login,
 * while the lookups and lists do not ask for it. Icons work as in Achievement: bytes stored on the
 * object are shown at once, or else Category.loadIcon fetches them and they are saved through
 * DBHelper.saveGame.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import cn.telvebex.gamecommunity.callback.SimpleCallback;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.Util;

/**
 * A game of the community, kept in the local database per list type (cacheType).
 */
public class Game {
	/**
	 * Set-only here; nothing in this class reads it.
	 */
	private long id;
	private String gameId;
	private String gameName;
	private String gameDetailsUrl;
	private String gameIconUrl;
	private String description;
	private int userNum;
	private int achievementNum;
	/**
	 * The list type the game was cached under, so that the same game can sit in several cached
	 * lists.
	 */
	private int cacheType;
	/**
	 * Raw icon bytes; once non-null, getGameIcon decodes these instead of fetching again.
	 */
	private byte[] gameIconBlob;

	public void setId(long id) {
		this.id = id;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameDetailsUrl() {
		return gameDetailsUrl;
	}

	public void setGameDetailsUrl(String gameDetailsUrl) {
		this.gameDetailsUrl = gameDetailsUrl;
	}

	public String getGameIconUrl() {
		return gameIconUrl;
	}

	public void setGameIconUrl(String gameIconUrl) {
		this.gameIconUrl = gameIconUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getUserNum() {
		return userNum;
	}

	public void setUserNum(int userNum) {
		this.userNum = userNum;
	}

	public int getAchievementNum() {
		return achievementNum;
	}

	public void setAchievementNum(int achievementNum) {
		this.achievementNum = achievementNum;
	}

	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public byte[] getGameIconBlob() {
		return gameIconBlob;
	}

	public void setGameIconBlob(byte[] gameIconBlob) {
		this.gameIconBlob = gameIconBlob;
	}

	public interface LoadCallback {
		void onFailure(String msg);

		void onSuccess(Game game);
	}

	public interface GameTypicalCallback {
		void onSuccess(List<Game> games, int pageCount, int pageNum);

		void onFailure(String message);
	}

	public interface GameListCallback {
		void onSuccess(List<Game> games);

		void onFailure(String message);
	}

	/**
	 * Needs no login. A reply that parses to no game is reported as a failure carrying the
	 * server's message, so onSuccess never gets null.
	 */
	public static void getGameInfo(String gameId, final LoadCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("game_id", gameId);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("game_info"); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				Game game = rsp.getData(Game.class);
				if (game == null) {
					cb.onFailure(rsp.getMessage());
				} else {
					cb.onSuccess(game);
				}
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * One page of a games list: 2 friends' games, 3 popular, 4 brand, 5 newest, 6 guessed, 7 recommended.
	 */
	public static void getGameList(int gameType, int page, int pageSize, final GameTypicalCallback cb) {
		// gameType is sent as a number; the values are those listed in the comment above the
		// method.
		RequestArgs args = new RequestArgs();
		args.put("game_type", String.valueOf(gameType));
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("game_list"); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				cb.onSuccess(rsp.getList(Game.class), rsp.getPageCount(), rsp.getCurrentPage());
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * The recommended games; isAuthFetch says whether a user is logged in (the server then leaves out
	 * the user's own games). Needs no login.
	 */
	public static void getNestedGames(boolean isAuthFetch, GameListCallback cb) {
		games("game_nested", isAuthFetch, cb);
	}

	/**
	 * The games the advertisement banner promotes.
	 */
	public static void getAdvertisements(GameListCallback cb) {
		// Always sends auth as "0", whatever the login state.
		games("advertisements", false, cb);
	}

	/**
	 * Shared by the unpaged lists: the flag goes as "1" or "0", and the reply's list goes to the
	 * callback with no paging data.
	 */
	private static void games(final String name, boolean isAuthFetch, final GameListCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("auth", isAuthFetch ? "1" : "0");
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getList(Game.class)); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * Shares the game in the community with the comma-separated users.
	 */
	public static void share(String gameId, String userIds, String content, SimpleCallback cb) {
		// The share text and the user ids are sent as given; post makes it a POST that needs
		// login.
		RequestArgs args = new RequestArgs();
		args.put("game_id", gameId);
		args.put("user_ids", userIds);
		args.put("content", content);
		post("game_share", args, cb);
	}

	/**
	 * Shares the game through a third party (source), logging in there with account and password;
	 * action is the server path of the prompt dialog.
	 */
	public static void shareGame(String action, String account, String password, String source, String gameId, SimpleCallback cb) {
		// The third-party account and password go as form fields together with source; action is
		// used as the path name directly.
		RequestArgs args = new RequestArgs();
		args.put("account", account);
		args.put("password", password);
		args.put("source", source);
		args.put("game_id", gameId);
		post(action, args, cb);
	}

	/**
	 * Shares the game by SMS to the comma-separated phone numbers, through the channel's server path.
	 */
	public static void shareGame(Context ctx, String requestPath, String gameId, String tels, SimpleCallback cb) {
		// ctx is not used; requestPath is the channel's own server path, as ClientMenu gives it.
		RequestArgs args = new RequestArgs();
		args.put("game_id", gameId);
		args.put("tels", tels);
		post(requestPath, args, cb);
	}

	/**
	 * The common tail of all share calls: POST with login, with the reply's message handed to the
	 * SimpleCallback.
	 */
	private static void post(final String name, RequestArgs args, final SimpleCallback cb) {
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getMessage()); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * Shows the game's icon: the stored one, or else the placeholder until the icon is loaded, kept on
	 * the game and saved.
	 */
	public static void getGameIcon(final Context ctx, final Game game, final ImageView iv) {
		// A stored icon is shown at once, with no network call.
		if (game.getGameIconBlob() != null) {
			iv.setImageBitmap(Util.getBitmapFromBytes(game.getGameIconBlob()));
			return;
		}
		// The placeholder stays when the URL is empty or the fetch fails, because the receiver is
		// then never called.
		iv.setImageResource(Const.IMG_GAME);
		Category.loadIcon(ctx, game.getGameIconUrl(), new Category.IconReceiver() {
			public void onIcon(byte[] blob, Bitmap bitmap) {
				// The bytes are kept and saved before the view is set, so later calls take the
				// stored-icon branch above.
				game.setGameIconBlob(blob);
				DBHelper.getHelper(ctx).saveGame(game);
				iv.setImageBitmap(bitmap);
			}
		});
	}
}
