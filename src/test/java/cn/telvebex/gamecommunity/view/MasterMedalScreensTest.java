/*
 * Tests the player's games, the game-master lists and the medals, including choosing a title.
 * Tests edit the account records that newAccount returns, such as level and title, and record
 * scores through PlayerHandlers. Medals are unlocked through the game side's openAchievement. Each
 * test then opens a screen and compares list rows, toasts and the stored user.
 */
package cn.telvebex.gamecommunity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import communityserver.PlayerHandlers;
import communityserver.Store;

/** The player's games (USERGAME), game masters (GAMEMASTER, MASTER_LIST) and medals (USERMEDAL, MEDAL_PLAYER, set a title). */
public class MasterMedalScreensTest extends UserScreensHarness {

	@Test
	public void myGamesAreListed() throws Exception {
		startLoggedIn(newAccount("Alice"));
		CommunityActivity main = openMain("USERGAME", 0);
		assertEquals("My Game\n|", rows(view(main, "gcLvGames")));
	}

	@Test
	public void gameMastersAreListedByCategoryAndOpenTheirHomes() throws Exception {
		// Putting values on the returned record sets what the master lists show, here level and
		// title.
		JSONObject alice = newAccount("Alice").put("level", "98").put("userTitle", "Collector");
		JSONObject bob = newAccount("Bob").put("level", "97");
		PlayerHandlers.recordScore(bob, "0", 987654321);
		startLoggedIn(alice);
		CommunityActivity main = openMain("GAMEMASTER", 0);
		ListView categories = view(main, "gcLvCategories");
		assertEquals("Highest levels\n|Best scores\n|", rows(categories));
		// Drains earlier intents so the next one read is the list that the category click starts.
		while (nextStarted() != null)
			;
		clickRow(categories, 0);
		CommunityChildActivity list = open(CommunityChildActivity.class, nextStarted());
		assertTrue(texts(list).contains("Highest levels"));
		ListView masters = view(list, "gcLvMaster");
		// Level masters are listed highest first, 98 before 97, and a player without a title shows
		// No title.
		assertTrue(rows(masters), rows(masters).startsWith("Alice\nCollector\nLevel 98\n|Bob\nNo title\nLevel 97\n|"));
		clickRow(masters, 1);
		Intent home = nextStarted();
		assertEquals("USER_HOME", home.getStringExtra("viewKey"));
		assertEquals(bob.getString("userId"), home.getStringExtra("userId"));
	}

	@Test
	public void onlyLevelMastersShowTheirLevelAndAFailureIsShown() throws Exception {
		JSONObject bob = newAccount("Bob").put("level", "97");
		PlayerHandlers.recordScore(bob, "0", 987654322);
		startLoggedIn(newAccount("Alice"));
		CommunityChildActivity scores = openChild("MASTER_LIST", "master_type", "score", "master_type_name", "Best scores",
				"master_url", "masters?type=score");
		// Score masters show a name and a title with no level line.
		assertTrue(rows(view(scores, "gcLvMaster")), rows(view(scores, "gcLvMaster")).startsWith("Bob\nNo title\n|"));
		CommunityChildActivity bad = openChild("MASTER_LIST", "master_type", "fans", "master_type_name", "Fans",
				"master_url", "masters?type=fans");
		// The server's message for an unknown list type is toasted, and the list keeps a single
		// load-error row.
		assertEquals("No such master list.", lastToast());
		assertEquals(str("gc_util_load_error") + "\n|", rows(view(bad, "gcLvMaster")));
	}

	@Test
	public void medalsAreListedWithTheirPlayers() throws Exception {
		startLoggedIn(newAccount("Alice"));
		// Unlocks a medal through the game side before the medal list is opened.
		main().openAchievement("2001");
		idle();
		CommunityActivity main = openMain("USERMEDAL", 0);
		ListView medals = view(main, "gcLvMedals");
		// The won medal shows a line starting Won on; the other medal shows Not won yet.
		assertTrue(rows(medals), rows(medals).startsWith("First steps\nFinish the first level.\nWon on ")
				&& rows(medals).contains("|Collector\nCollect 100 coins.\nNot won yet\n|"));
		while (nextStarted() != null)
			;
		clickRow(medals, 0);
		CommunityChildActivity players = open(CommunityChildActivity.class, nextStarted());
		// The player-list screen is headed with the clicked medal's name and description.
		assertEquals("First steps", ((TextView) view(players, "gc_text1")).getText().toString());
		assertEquals("Finish the first level.", ((TextView) view(players, "gc_text2")).getText().toString());
		assertTrue(rows(view(players, "gcLvMedals")).contains("Alice\n"));
	}

	@Test
	public void aTitleIsChosenAmongTheUnlockedMedals() throws Exception {
		JSONObject alice = newAccount("Alice");
		startLoggedIn(alice);
		// Only this medal is unlocked, so the title dialog offers just Collector.
		main().openAchievement("2002");
		idle();
		CommunityChildActivity profile = openChild("USER_PROFILE", "categoryTitle", "My profile");
		click(profile.mCurrentView, "gcTvChangeTitle");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView medals = dialog.findViewById(ResourcesUtil.getId("gcLvMedals"));
		assertEquals("Collector\nCollect 100 coins.\n|", rows(medals));
		clickRow(medals, 0);
		assertEquals("Your title is now Collector.", lastToast());
		// The choice reaches the server's user record, the logged-in user and the profile text,
		// and the dialog closes.
		assertEquals("Collector", Store.USERS.get(alice.getString("userId")).getString("userTitle"));
		assertEquals("Collector", main().getCurrentUser().getUserTitle());
		assertTrue(texts(profile).contains("Medal\nCollector\n"));
		assertFalse(dialog.isShowing());
	}
}
