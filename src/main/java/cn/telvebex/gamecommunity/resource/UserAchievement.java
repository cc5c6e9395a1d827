package cn.telvebex.gamecommunity.resource;

/**
 * An achievement the user has unlocked, kept locally: user, achievement and unlock date.
 */
public class UserAchievement {
	private String userId;
	private String achievementId;
	private String date;

	public UserAchievement(String userId, String achievementId, String date) {
		this.userId = userId;
		this.achievementId = achievementId;
		this.date = date;
	}

	public String getUserId() {
		return userId;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public String getDate() {
		return date;
	}
}
