/*
 * Holds the five strings that identify the game to the community server: name, package name, id,
 * key and secret. The constructor stores them unchecked, verify rejects a set with any blank
 * field, and the getters hand the values out unchanged.
 */
package cn.telvebex.gamecommunity.api;

import android.text.TextUtils;

/**
 * The game's settings given to GameCommunityMain.initializeSDK.
 */
public class GameCommunitySettings {
	/**
	 * None of these is checked until verify runs.
	 */
	private String mName;
	private String mPackageName;
	private String mId;
	private String mKey;
	private String mSecret;

	public GameCommunitySettings(String appName, String packageName, String appId, String appKey, String appSecret) {
		mName = appName;
		mPackageName = packageName;
		mId = appId;
		mKey = appKey;
		mSecret = appSecret;
	}

	/**
	 * Every setting is needed: the key and secret go with each request, the id and package name identify the game.
	 */
	public void verify() {
		// TextUtils.isEmpty counts null and empty text alike, so a single blank field fails the
		// whole check.
		if (TextUtils.isEmpty(mName) || TextUtils.isEmpty(mPackageName) || TextUtils.isEmpty(mId)
				|| TextUtils.isEmpty(mKey) || TextUtils.isEmpty(mSecret)) {
			throw new IllegalArgumentException("GameCommunitySettings needs name, package name, id, key and secret.");
		}
	}

	public String getName() {
		return mName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getId() {
		return mId;
	}

	public String getKey() {
		return mKey;
	}

	public String getSecret() {
		return mSecret;
	}
}
