package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A game a user plays.
 */
public class UserGame extends Game {

	/** All games of a user (null: the current user), not paged. */
	public static void getUserGames(String userId, final UserGameListCallback cb) {
		RequestArgs args = new RequestArgs();
		if (userId != null) args.put("user_id", userId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("user_games");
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
				cb.onSuccess(((Response) rspObj).getList(UserGame.class));
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface UserGameListCallback {
		void onSuccess(List<UserGame> list);

		void onFailure(String message);
	}
}
