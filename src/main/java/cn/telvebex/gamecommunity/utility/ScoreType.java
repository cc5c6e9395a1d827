/*
 * Holds the four query parameters; the constructor sets them once and the getters only read them
 * back.
 */
package cn.telvebex.gamecommunity.utility;

/**
 * Which scores a leaderboard query asks for: game, leaderboard ("0" is the default board),
 * leaderboard type and data span (0 total, 1 day, 2 week, 3 month).
 */
public class ScoreType {
	private String gameId;
	private String leaderboardId;
	private int leaderboardType;
	private int dataSpan;

	/**
	 * No argument is checked: null ids and out-of-range type or span values are stored as given.
	 */
	public ScoreType(String gameId, String leaderboardId, int leaderboardType, int dataSpan) {
		this.gameId = gameId;
		this.leaderboardId = leaderboardId;
		this.leaderboardType = leaderboardType;
		this.dataSpan = dataSpan;
	}

	public String getGameId() {
		return gameId;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public int getLeaderboardType() {
		return leaderboardType;
	}

	public int getDataSpan() {
		return dataSpan;
	}
}
