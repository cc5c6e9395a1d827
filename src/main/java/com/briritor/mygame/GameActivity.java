/*
 * Sets up the launcher screen, starts the community SDK with five values read from string
 * resources, and opens the community when the button is pressed. initializeSDK runs before the
 * click listener is set, so the button acts only after the SDK has been started.
 */
package com.briritor.mygame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.telvebex.gamecommunity.api.GameCommunityMain;

/**
 * The game's start: initializes the community SDK with the game's settings and lets the player enter the community.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(res("mygame_launcher", "layout"));
		GameCommunityMain.initializeSDK(this, setting("name"), setting("package"), setting("id"), setting("key"), setting("secret"));
		findViewById(res("mygameBtnEnterCommunity", "id")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GameCommunityMain.enterGameCommunity(GameActivity.this);
			}
		});
	}

	private String setting(String name) {
		// For example setting("key") reads the string resource named mygame_setting_key.
		return getString(res("mygame_setting_" + name, "string"));
	}

	// these resources are not in R.java, so they are looked up by name
	private int res(String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists.
		return getResources().getIdentifier(name, type, getPackageName());
	}
}
