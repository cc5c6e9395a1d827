/*
 * Holds one achievement's data and wraps the server calls about achievements: unlocking, listing
 * them per user or game, and listing the players behind them. Each call fills a RequestArgs,
 * launches an anonymous NetRequest that names the path, the HTTP method and whether login is
 * needed, and turns the Response into the caller's callback. When an unlock gets a response error,
 * it is stored through savePendingData, which Challenge.submitScore also uses. Icons come from the
 * bytes kept on the object, or else are fetched by Category.loadIcon and then saved through
 * DBHelper.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.Util;

/**
 * An achievement of a game, with the user's unlock state. Type 0 marks the user's achievements of
 * the current game, type 1 the user's medals.
 */
public class Achievement {
	private String achievementId;
	private String gameId;
	private String title;
	private String description;
	private String iconUrl;
	private boolean unlocked;
	private String unlockDate;
	private int type;
	/**
	 * Raw bytes of the icon; once non-null, getAchievementIcon decodes these instead of fetching
	 * again.
	 */
	private byte[] iconBlob;

	public String getAchievementId() {
		return achievementId;
	}

	public void setAchievementId(String achievementId) {
		this.achievementId = achievementId;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public String getUnlockDate() {
		return unlockDate;
	}

	public void setUnlockDate(String unlockDate) {
		this.unlockDate = unlockDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getIconBlob() {
		return iconBlob;
	}

	public void setIconBlob(byte[] iconBlob) {
		this.iconBlob = iconBlob;
	}

	/**
	 * On success the message is the Response's message text, not the achievement; on failure it is
	 * the request's error text.
	 */
	public interface UnlockCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface ListCallback {
		void onSuccess(List<Achievement> dataList);

		void onFailure(String errorInfo);
	}

	/**
	 * pageCount and currentPage come straight from the Response's paging fields.
	 */
	public interface GetPlayersCallback {
		void onSuccess(List<User> users, int pageCount, int currentPage);

		void onFailure(String msg);
	}

	/**
	 * Unlocks the achievement for the current user. Offline, the unlock is kept as pending data
	 * when the SDK asks for that.
	 */
	public static void unlock(final String achievementId, final UnlockCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("achievementId", achievementId);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("achievement_unlock"); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			// Only the server's message is handed on; the achievement object is not updated here.
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getMessage()); }
			@Override public void onFailure(String errorInfo) {
				// not unlocked: the same achievement must pass the repeat check when it is sent again
				GameCommunityMain.mValuesState.remove("key_of_values_state_achievement");
				cb.onFailure(errorInfo);
			}
			// Stores only the achievement id, with the challenge fields null, then routes through
			// onFailure, so the repeat-check key is cleared as well before cb hears of it. The
			// call is posted through the main handler, so both steps run on the thread that
			// handler serves.
			@Override public void onResponseError(final String message) {
				savePendingData(achievementId, null, null, null);
				GameCommunityMain.getMainHandler().post(new Runnable() {
					public void run() {
						onFailure(message);
					}
				});
			}
		}.launch();
	}

	/**
	 * Keeps a submission that failed for want of network, for CommunityActivity to send later.
	 */
	static void savePendingData(String achievementId, String challengeId, String gameCrossId, String value) {
		// Nothing is stored when there is no GameCommunityMain instance or when it does not ask
		// for pending data; the caller still reports the failure.
		GameCommunityMain main = GameCommunityMain.getInstance();
		if (main == null || !main.isNeedSavePendingData()) {
			return;
		}
		// With no logged-in user the row is still saved, with a null user id and the app id.
		CurrentUser user = main.getCurrentUser();
		// PendingData takes the arguments in the order app id, user id, achievement id, challenge
		// id, cross id, an argument this method always passes as null, and value.
		DBHelper.getHelper(main.getContext()).savePendingData(new PendingData(main.getAppID(),
				user == null ? null : user.getUserId(), achievementId, challengeId, gameCrossId, null, value));
	}

	/**
	 * The current game's achievements with the user's unlock state.
	 */
	public static void getUserAchievements(String userId, ListCallback cb) {
		// Same path as getUserGameAchievements but with no game_id, so only user_id is sent, if it
		// is given.
		list("user_achievements", userId, null, cb);
	}

	/**
	 * The user's medals (achievements of all games with their unlock state); a null user id means the
	 * current user.
	 */
	public static void getUserMedals(String userId, ListCallback cb) {
		list("user_medals", userId, null, cb);
	}

	/**
	 * The achievements of one game with the unlock state of the given user.
	 */
	public static void getUserGameAchievements(String userId, String gameId, ListCallback cb) {
		list("user_achievements", userId, gameId, cb);
	}

	/**
	 * A null userId or gameId is left out of the fields rather than sent empty; for example
	 * getUserMedals(null, cb) sends a GET with no fields at all. Every list here asks for login.
	 */
	private static void list(final String name, String userId, String gameId, final ListCallback cb) {
		RequestArgs args = new RequestArgs();
		if (userId != null) args.put("user_id", userId);
		if (gameId != null) args.put("game_id", gameId);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "GET"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getList(Achievement.class)); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * The users who unlocked the achievement.
	 */
	public static void getMedalPlayers(String achievementId, int page, int pageSize, GetPlayersCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("achievement_id", achievementId);
		players("achievement_players", args, page, pageSize, cb);
	}

	/**
	 * The game's players ranked by the number of achievements unlocked; isFriend keeps only the
	 * current user's friends.
	 */
	public static void getPlayersLeaderboard(String gameId, boolean isFriend, int page, int pageSize, GetPlayersCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("game_id", gameId);
		// The flag goes over the wire as "1" or "0".
		args.put("is_friend", isFriend ? "1" : "0");
		players("achievement_leaders", args, page, pageSize, cb);
	}

	/**
	 * page and page_size are appended after the caller's own fields, for example game_id,
	 * is_friend, page, page_size. Unlike list, this does not override wantsLogin, so NetRequest's
	 * default applies.
	 */
	private static void players(final String name, RequestArgs args, int page, int pageSize, final GetPlayersCallback cb) {
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				cb.onSuccess(rsp.getList(User.class), rsp.getPageCount(), rsp.getCurrentPage());
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * Shows the achievement's icon: the stored one, or else the placeholder until the icon is loaded,
	 * kept on the achievement and saved.
	 */
	public static void getAchievementIcon(final Context ctx, final Achievement achievement, final ImageView iv) {
		// A stored icon is shown at once, with no network call.
		if (achievement.getIconBlob() != null) {
			iv.setImageBitmap(Util.getBitmapFromBytes(achievement.getIconBlob()));
			return;
		}
		// The placeholder stays when the URL is empty or the fetch fails, because the receiver is
		// then never called.
		iv.setImageResource(Const.IMG_MEDAL);
		Category.loadIcon(ctx, achievement.getIconUrl(), new Category.IconReceiver() {
			public void onIcon(byte[] blob, Bitmap bitmap) {
				// The bytes are kept on the object and saved before the view is set, so later
				// calls take the stored-icon branch above.
				achievement.setIconBlob(blob);
				DBHelper.getHelper(ctx).saveAchievement(achievement);
				iv.setImageBitmap(bitmap);
			}
		});
	}
}
