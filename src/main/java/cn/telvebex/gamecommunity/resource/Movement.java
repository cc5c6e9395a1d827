/*
 * Feed entries come from the "movements" path, filtered either by game or by user. Both public
 * lookups go through getMovements, which sets the single filter argument plus paging. It maps the
 * Response into movements along with page count and current page, and the request asks for login.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * An entry of the feed: what a user did in a game. type is the key of its "DynamicType" category;
 * message may hold a link (&lt;a&gt;) to the game.
 */
public class Movement {
	private String movementId;
	private String userId;
	private String profilePictureUrl;
	private String gameId;
	private String type;
	private String message;

	public String getMovementId() {
		return movementId;
	}

	public String getUserId() {
		return userId;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public String getGameId() {
		return gameId;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	/** The feed of one game. */
	public static void getGamerMovement(String gameId, int page, int pageSize, MovementListCallback cb) {
		getMovements("game_id", gameId, page, pageSize, cb);
	}

	/** The feed of one user. */
	public static void getUserMovement(String userId, int page, int pageSize, MovementListCallback cb) {
		getMovements("user_id", userId, page, pageSize, cb);
	}

	/**
	 * key picks the filter (game_id or user_id), and a null id sends no filter at all, only
	 * paging. For example, getGamerMovement("7", 1, 10, cb) sends game_id=7, page=1, page_size=10.
	 */
	private static void getMovements(String key, String id, int page, int pageSize, final MovementListCallback cb) {
		RequestArgs args = new RequestArgs();
		if (id != null) args.put(key, id);
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("movements");
			}

			@Override
			public String method() {
				return "GET";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				// The list and both paging numbers are read from the same Response and passed to
				// the callback together.
				cb.onSuccess(rsp.getList(Movement.class), rsp.getPageCount(), rsp.getCurrentPage());
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface MovementListCallback {
		void onSuccess(List<Movement> movements, int pageCount, int currPage);

		void onFailure(String msg);
	}
}
