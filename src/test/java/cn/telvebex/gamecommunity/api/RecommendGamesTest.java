/*
 * Checks the recommended-games screen. viewRecommendGames starts CommunityChildActivity with
 * GAME_NESTING, the screen loads its list from the server, and airplane mode stops the call with a
 * toast. The rows helper fills the ListView and joins the text of each row with ';' so the list
 * can be compared as one string.
 */
package cn.telvebex.gamecommunity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;

public class RecommendGamesTest extends CommunityHarness {

	private static String rows(CommunityChildActivity screen) {
		ListView list = (ListView) screen.findViewById(ResourcesUtil.getId("gcLvGames"));
		// Makes the list create its rows, so the children exist to be read.
		shadowOf(list).populateItems();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append(texts(list.getChildAt(i)).trim()).append(';');
		return sb.toString();
	}

	@Test
	public void viewRecommendGamesListsTheRecommendedGames() throws Exception {
		startLoggedIn(newAccount("Jo"));
		GameCommunityMain.viewRecommendGames(game);
		Intent intent = nextStarted();
		assertEquals("GAME_NESTING", intent.getStringExtra("viewKey"));
		CommunityChildActivity screen = Robolectric.buildActivity(CommunityChildActivity.class, intent).setup().get();
		// The list arrives asynchronously; waiting for the last expected title means it is
		// complete.
		waitFor(() -> rows(screen).contains("Word Hunt"));
		// the logged-in player's own game is left out
		assertEquals("Block Builder;Fruit Link;Word Hunt;", rows(screen));

		// In airplane mode the call stops before any screen is started.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// Drains earlier intents so nextStarted below sees only this call's.
		while (nextStarted() != null)
			;
		GameCommunityMain.viewRecommendGames(game);
		assertEquals(str("gc_network_is_airplane_mode"), lastToast());
		assertNull(nextStarted());
	}
}
