/*
 * Holds a challenge's data and wraps the server calls for submitting scores, creating challenges
 * or arenas, listing them and reading their standings. submitScore follows the pattern of
 * Achievement.unlock: a response error stores the score through Achievement.savePendingData and is
 * then reported as a failure through the main handler. newChallengeArena copies the object's
 * fields into form fields, and replies are parsed into new Challenge objects rather than written
 * back into the one passed in. Paged calls hand the Response's page count and current page to
 * their callbacks.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A challenge: type 0 one against one, 1 one against many, above 1 an arena. The cross id is the key
 * of a game-cross category (parent "-2").
 */
public class Challenge {
	/** Comma-separated ids of the challenged users. */
	public String receiverIds;
	/**
	 * Has a getter only; newChallengeArena never sends it.
	 */
	private String challengeId;
	private String challengeCrossId;
	private int challengeType;
	private int peopleNum;
	private int tryCount;
	/**
	 * Sent as given, so an unset value goes into the fields as null.
	 */
	private String tryTime;
	/**
	 * Always sent, so an unset value goes as "0".
	 */
	private int honorPointsUse;

	public String getChallengeId() {
		return challengeId;
	}

	public String getChallengeCrossId() {
		return challengeCrossId;
	}

	public void setChallengeCrossId(String challengeCrossId) {
		this.challengeCrossId = challengeCrossId;
	}

	public int getChallengeType() {
		return challengeType;
	}

	public void setChallengeType(int challengeType) {
		this.challengeType = challengeType;
	}

	public int getPeopleNum() {
		return peopleNum;
	}

	public void setPeopleNum(int peopleNum) {
		this.peopleNum = peopleNum;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	public void setTryTime(String tryTime) {
		this.tryTime = tryTime;
	}

	public void setHonorPointsUse(int honorPointsUse) {
		this.honorPointsUse = honorPointsUse;
	}

	public interface SubmitScoreCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface SubmitScoreChallengeCallback {
		void onSuccess(String msg, Challenge challenge);

		void onFailure(String msg);
	}

	public interface NewChallengeCallback {
		void onFailure(String message);

		void onSuccess(String prompt, Challenge returnChallenge);
	}

	public interface ChallengeListCallback {
		void onSuccess(List<Challenge> challenges, int pageCount, int currentPage);

		void onFailure(String msg);
	}

	/**
	 * Submits the current user's score to the challenge; the server may answer a follow-up challenge.
	 * cb may be null. Offline, the score is kept as pending data when the SDK asks for that.
	 */
	public static void submitScore(final String challengeId, final String challengeCrossId, final long score, final SubmitScoreChallengeCallback cb) {
		// The long score is sent in decimal, for example 1234567890123 as "1234567890123".
		RequestArgs args = new RequestArgs();
		args.put("challenge_id", challengeId);
		// The cross id is left out entirely when it is null.
		if (challengeCrossId != null) args.put("challenge_cross_id", challengeCrossId);
		args.put("challenge_score", String.valueOf(score));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("challenge_score_submit"); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				// A null cb makes this a send-and-forget call; the null checks hold on both paths.
				if (cb != null) cb.onSuccess(rsp.getMessage(), rsp.getData(Challenge.class));
			}
			@Override public void onFailure(String errorInfo) {
				// not taken: the same score must pass the repeat check when it is sent again
				GameCommunityMain.mValuesState.remove("key_of_values_state_challenge");
				if (cb != null) cb.onFailure(errorInfo);
			}
			// Stores the challenge id, the cross id and the score as a string, with the
			// achievement id null. It then goes through onFailure, which clears the repeat-check
			// key and tells cb if cb is given.
			@Override public void onResponseError(final String message) {
				Achievement.savePendingData(null, challengeId, challengeCrossId, String.valueOf(score));
				GameCommunityMain.getMainHandler().post(new Runnable() {
					public void run() {
						onFailure(message);
					}
				});
			}
		}.launch();
	}

	/**
	 * Creates the challenge or arena; the server answers it with its id.
	 */
	public static void newChallengeArena(Challenge challenge, final NewChallengeCallback cb) {
		RequestArgs args = new RequestArgs();
		// Every int field is sent even when unset, so defaults go as "0"; only receiver_ids and
		// challenge_cross_id are optional.
		args.put("challenge_type", String.valueOf(challenge.challengeType));
		args.put("people_num", String.valueOf(challenge.peopleNum));
		args.put("try_count", String.valueOf(challenge.tryCount));
		args.put("try_time", challenge.tryTime);
		if (challenge.receiverIds != null) args.put("receiver_ids", challenge.receiverIds);
		if (challenge.challengeCrossId != null) args.put("challenge_cross_id", challenge.challengeCrossId);
		args.put("honor_points_use", String.valueOf(challenge.honorPointsUse));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("challenge_create"); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				// The created challenge comes back as a new object parsed from the reply; the
				// argument object is not given its id.
				cb.onSuccess(rsp.getMessage(), rsp.getData(Challenge.class));
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * The current user's challenges of the current game by tab: 0 those the user started, 1 those sent
	 * to the user.
	 */
	public static void getChallenges(int tab, int page, int pageSize, final ChallengeListCallback cb) {
		RequestArgs args = new RequestArgs();
		// tab picks the side of the list (0 those the user started, 1 those sent to the user), as
		// the comment above the method says.
		args.put("tab", String.valueOf(tab));
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("challenge_list"); }
			@Override public String method() { return "GET"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				cb.onSuccess(rsp.getList(Challenge.class), rsp.getPageCount(), rsp.getCurrentPage());
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * The standings of a challenge: each participant's best score, ranked, with the current user's own
	 * (null when none).
	 */
	public static void getChallengeSituation(String challengeId, int page, int pageSize, final Score.GetScoresCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("challenge_id", challengeId);
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("challenge_situation"); }
			@Override public String method() { return "GET"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				// The first argument is the single Score from the reply's data (the current user's
				// own), then the ranked list of participants' scores.
				cb.onSuccess(rsp.getData(Score.class), rsp.getList(Score.class), rsp.getPageCount(), rsp.getCurrentPage());
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
