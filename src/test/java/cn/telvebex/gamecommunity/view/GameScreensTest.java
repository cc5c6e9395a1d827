/*
 * Checks the game lists, a game's home, a friend's and a stranger's home, and the system help.
 * Each test seeds server state through PlayerHandlers, logs an account in, opens a screen and
 * reads its texts. Scores go on leaderboard "0", the same id the leaderboard screen is opened
 * with. Friend lists edited directly on the server decide which home and which games a user sees.
 * clickTab taps a tab by its visible label.
 */
package cn.telvebex.gamecommunity.view;

import static cn.telvebex.gamecommunity.view.AccountScreensTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import communityserver.GameHandlers;
import communityserver.PlayerHandlers;

/** Game lists and a game's home, another user's home, and the system help. */
public class GameScreensTest extends CommunityHarness {

	@Test
	public void gameListsShowTheirGamesAndOpenAGameHome() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		// Only Alice's list gains Bob, which is enough for her friends' games list; the
		// friend-home test adds both directions.
		PlayerHandlers.friendIds(alice.getString("userId")).add(bob.getString("userId"));
		PlayerHandlers.recordScore(bob, "0", 10);
		startLoggedIn(alice);
		String[][] lists = { { "GAMEBRAND", "Brand games", "Dungeon Trek Lite", "Tank Battle", "Star Racer" },
				{ "FRIENDGAME", "Friends' games", "My Game" },
				{ "GUESSUSERLOVE", "You may like", "Block Builder", "Word Hunt" },
				{ "USERLOVE", "Most loved", "My Game", "Star Racer", "Dungeon Trek Lite" },
				{ "NEWGAME", "New games", "Tank Battle", "Word Hunt", "Table Tennis Pro" },
				{ "GAMERECOMMEND", "Featured games", "My Game", "Dungeon Trek Lite", "Table Tennis Pro" } };
		// After the loop this holds the last list opened, the featured games, whose rows include
		// the game clicked below.
		CommunityActivity home = null;
		for (String[] list : lists) {
			home = openMain(list[0]);
			// Strips the count lines and the Help label, so a game name followed by a line such as
			// Players: 3 leaves just the name, and only the title and the names are compared.
			String shown = texts(home).replaceAll("(Players|Achievements): \\d+\n", "").replace("\nHelp\n", "\n");
			// The expected start is the list's title followed by its game names, one per line.
			assertTrue(shown, shown.startsWith(String.join("\n", java.util.Arrays.copyOfRange(list, 1, list.length))));
		}
		clickRow(home, "gcLvGames", "Dungeon Trek Lite");
		Intent intent = nextStarted();
		assertEquals("GAME_HOME", intent.getStringExtra("viewKey"));
		assertEquals("1004", intent.getStringExtra("gameId"));
		CommunityChildActivity game = startChild(intent);
		assertTrue(texts(game), texts(game).contains("Game home\nDungeon Trek Lite\nPlayers: 0\nAchievements: 0\n"));
	}

	@Test
	public void unknownGameHomeSaysSoAndCloses() throws Exception {
		startLoggedIn(newAccount("Alice"));
		// An id with no game on the server: the screen toasts and finishes.
		CommunityChildActivity game = openChild("GAME_HOME", "gameId", "999", "gameName", "Lost");
		assertEquals(str("gc_game_no_detail_info"), lastToast());
		assertTrue(game.isFinishing());
	}

	@Test
	public void friendsHomeShowsTheirFeedAndGames() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		PlayerHandlers.friendIds(alice.getString("userId")).add(bob.getString("userId"));
		PlayerHandlers.friendIds(bob.getString("userId")).add(alice.getString("userId"));
		PlayerHandlers.recordScore(bob, "0", 4200);
		startLoggedIn(alice);
		CommunityActivity home = openMain("FRIEND");
		clickRow(home, "gcLvUsers", "Bob");
		CommunityChildActivity bobs = startChild(nextStarted("USER_HOME"));
		String shown = texts(bobs);
		assertTrue(shown, shown.contains("Bob's home\nBob\n"));
		assertTrue(shown, shown.contains("Bob scored 4200"));
		// A friend's home offers no Add friend button.
		assertFalse(shown, shown.contains("Add friend"));
		clickTab(bobs, "Games");
		assertTrue(texts(bobs), texts(bobs).contains("My Game"));
	}

	@Test
	public void strangersHomeFromTheLeaderboardSendsAFriendRequest() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		PlayerHandlers.recordScore(bob, "0", 4200);
		startLoggedIn(alice);
		CommunityChildActivity scores = openChild("LEADERBOARD_SCORE", "leaderboard_type", 0, "leaderboard_id", "0");
		ListView lv = (ListView) find(scores, "gcLvScores");
		// Only rows laid out as children are searched, and every visible row naming Bob is
		// clicked.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains("Bob\n"))
				lv.getChildAt(i).performClick();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first option of the player dialog opens that player's home.
		options.getListView().performItemClick(null, 0, 0);
		CommunityChildActivity bobs = startChild(nextStarted("USER_HOME"));
		assertTrue(texts(bobs), texts(bobs).contains("Bob's home\nBob\n"));
		find(bobs, "gcBtnAddFriend").performClick();
		idle();
		assertEquals(str("gc_add_friend_success"), lastToast());
		assertTrue(GameHandlers.FRIEND_APPLIES.get(bob.getString("userId")).containsKey(alice.getString("userId")));
	}

	@Test
	public void helpButtonOfTheMainScreenOpensSystemHelp() throws Exception {
		startLoggedIn(newAccount("Alice"));
		CommunityActivity home = openMain("USERDYNAMIC");
		// Drains intents started while the screen opened, so the next one read is the help
		// screen's.
		while (nextStarted() != null)
			;
		assertTrue(find(home, "gcBtnTitleHelp").isShown());
		find(home, "gcBtnTitleHelp").performClick();
		CommunityChildActivity help = startChild(nextStarted());
		assertTrue(texts(help), texts(help).contains("Help\nGame community version 2.0.0.8\nGame community\nTopics: read and post topics"));
	}

	static void clickTab(android.app.Activity a, String label) {
		// Taps the first touchable TextView whose whole text equals the label, then idles so the
		// tab's content loads. Fails the test when no view matches.
		for (android.view.View v : a.getWindow().getDecorView().getTouchables())
			if (v instanceof android.widget.TextView && label.equals(((android.widget.TextView) v).getText().toString())) {
				v.performClick();
				idle();
				return;
			}
		fail("no tab " + label);
	}
}
