/*
 * Immutable record of one unsent game result: every field is set once in the constructor and only
 * read afterwards. Which kind of result it is follows from which ids are non-null, the others
 * staying null. Score's submit, for example, builds one with only gameId, userId, leaderboardId
 * and value.
 */
package cn.telvebex.gamecommunity.resource;

/**
 * Game data that could not be sent for want of network, kept locally and sent when the community
 * resumes: an achievement unlock (achievementId), a challenge score (challengeId, gameCrossId, value)
 * or a leaderboard score (leaderboardId, value).
 */
public class PendingData {
	private String gameId;
	private String userId;
	private String achievementId;
	private String challengeId;
	private String gameCrossId;
	private String leaderboardId;
	/**
	 * The result as text; for example, a score of 1500 is kept as "1500".
	 */
	private String value;

	public PendingData(String gameId, String userId, String achievementId, String challengeId, String gameCrossId,
			String leaderboardId, String value) {
		this.gameId = gameId;
		this.userId = userId;
		this.achievementId = achievementId;
		this.challengeId = challengeId;
		this.gameCrossId = gameCrossId;
		this.leaderboardId = leaderboardId;
		this.value = value;
	}

	public String getGameId() {
		return gameId;
	}

	public String getUserId() {
		return userId;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public String getChallengeId() {
		return challengeId;
	}

	public String getGameCrossId() {
		return gameCrossId;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getValue() {
		return value;
	}
}
