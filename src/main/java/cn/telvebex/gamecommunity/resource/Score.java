/*
 * Leaderboard scores: getScores fetches one page plus the player's own entry, and submit posts a
 * score. The short submit wraps the full one and keeps only the message. A failed submit clears
 * the score entry of GameCommunityMain's mValuesState. When no answer comes back, onResponseError
 * may first store the score as PendingData through DBHelper, then runs the same failure path
 * through the main handler.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;
import cn.telvebex.gamecommunity.utility.ScoreType;

/**
 * A player's score on a leaderboard, with its rank.
 */
public class Score {
	private String userId;
	private String name;
	private String profilePictureUrl;
	private int rank;
	private long score;
	private String completeDate;
	/** Set by the screens on the player's own score. */
	public boolean isMyScore;

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	public int getRank() {
		return rank;
	}

	public long getScore() {
		return score;
	}

	public String getCompleteDate() {
		return completeDate;
	}

	/**
	 * Submits a score to a leaderboard ("0": the game's default one).
	 */
	public static void submit(String leaderboardId, long score, final SubmitToCallback cb) {
		// Adapts SubmitToCallback to SubmitScoreCallback, dropping the leaderboard list and the
		// player's score from the answer.
		submit(leaderboardId, score, new SubmitScoreCallback() {
			@Override
			public void onSuccess(String msg, List<Score> leaderboards, Score currentUserScore) {
				cb.onSuccess(msg);
			}

			@Override
			public void onFailure(String msg) {
				cb.onFailure(msg);
			}
		});
	}

	/**
	 * Submits a score; the answer brings the top of the leaderboard and the player's own score.
	 * Sent only for a logged-in user (queued until login). Without network the score is kept as
	 * pending data, when the community wants that, to be sent later.
	 */
	public static void submit(final String leaderboardId, final long score, final SubmitScoreCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("leaderboard_id", leaderboardId);
		// The long score goes out as decimal text; for example, 120000 becomes "120000".
		args.put("score", String.valueOf(score));
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("score_submit");
			}

			@Override
			public String method() {
				return "POST";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				// The message, the top list and the player's own score all come from one Response:
				// list holds the leaderboard entries and data the player's score.
				cb.onSuccess(rsp.getMessage(), rsp.getList(Score.class), rsp.getData(Score.class));
			}

			@Override
			public void onFailure(String errorInfo) {
				// not taken or not sent: the same score must pass commitScore's repeat check when it
				// is sent again
				GameCommunityMain.mValuesState.remove("key_of_values_state_score");
				cb.onFailure(errorInfo);
			}

			@Override
			public void onResponseError(final String message) {
				GameCommunityMain main = GameCommunityMain.getInstance();
				// The score is kept only when isNeedSavePendingData says so. A missing current
				// user stores a null user id rather than skipping the save. Only leaderboardId and
				// value are filled; the achievement and challenge fields stay null.
				if (main.isNeedSavePendingData()) {
					CurrentUser user = main.getCurrentUser();
					DBHelper.getHelper(main.getContext()).savePendingData(new PendingData(main.getAppID(),
							user == null ? null : user.getUserId(), null, null, null, leaderboardId, String.valueOf(score)));
				}
				// This request's own onFailure is posted rather than called directly, so the state
				// removal and the caller's onFailure both run through the main handler.
				GameCommunityMain.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						onFailure(message);
					}
				});
			}
		}.launch();
	}

	/**
	 * One page of a leaderboard and, with it, the player's own score (null when none).
	 */
	public static void getScores(ScoreType type, int page, int pageSize, final GetScoresCallback cb) {
		RequestArgs args = new RequestArgs();
		// With a null type only paging is sent. Otherwise leaderboard_id, leaderboard_type and
		// data_span are always added, and game_id only when the type names a game.
		if (type != null) {
			if (type.getGameId() != null) args.put("game_id", type.getGameId());
			args.put("leaderboard_id", type.getLeaderboardId());
			args.put("leaderboard_type", String.valueOf(type.getLeaderboardType()));
			args.put("data_span", String.valueOf(type.getDataSpan()));
		}
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("scores");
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
				// data is the player's own score and list the page, in the order GetScoresCallback
				// expects, myScore first.
				cb.onSuccess(rsp.getData(Score.class), rsp.getList(Score.class), rsp.getPageCount(), rsp.getCurrentPage());
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface SubmitToCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface SubmitScoreCallback {
		void onSuccess(String msg, List<Score> leaderboards, Score currentUserScore);

		void onFailure(String msg);
	}

	public interface GetScoresCallback {
		void onSuccess(Score myScore, List<Score> scores, int pageCount, int currPage);

		void onFailure(String msg);
	}
}
