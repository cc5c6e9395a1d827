/*
 * Exercises the achievement, challenge and leaderboard screens end to end against the in-process
 * community server, using the InteractionHarness helpers. main() is the object through which the
 * game unlocks achievements and commits scores. find, open and nextStarted walk views and started
 * intents. waitFor and waitForRow poll until asynchronous server answers reach the screen. Scores
 * arrive either through the game-side commit calls, which answer through a callback, or through
 * PlayerHandlers.recordScore for other accounts. The checks read list rows as text, with one line
 * per row and " | " between a row's parts.
 */
package cn.telvebex.gamecommunity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import communityserver.CommunityServer;
import communityserver.PlayerHandlers;

/** Achievements, challenges and leaderboards. */
public class ScoreboardScreensTest extends InteractionHarness {

	/**
	 * Achievements the game unlocks show as won on ACHIEVEMENT; its button opens the game's players
	 * (ACHIEVEMENT_OF_PLAYER), and a player opens that player's achievements (ACHIEVEMENT_OF_USER).
	 */
	@Test
	public void achievementsOfTheGameItsPlayersAndAPlayersAchievements() throws Exception {
		startLoggedIn(newAccount("Ida"));
		// Each unlock waits for its toast before the next, so the three reach the server in turn
		// and none is still on its way when the list loads.
		for (String id : new String[] { "2001", "2002", "2003" }) {
			main().openAchievement(id);
			waitFor(() -> lastToast() != null && lastToast().startsWith("Achievement unlocked"));
		}
		CommunityActivity activity = openMain("ACHIEVEMENT");
		// waitForRow returns all rows once one contains "Master". The pattern then wants the first
		// three of the five achievements won and the last two not won.
		String rows = waitForRow(find(activity, "gcLvAchievements"), "Master");
		assertTrue(rows, rows.matches("First steps \\| Finish the first level\\. \\| Won on .*\n"
				+ "Collector \\| .* \\| Won on .*\nUnbeaten \\| .* \\| Won on .*\n"
				+ "Challenger \\| Win a challenge\\. \\| Not won yet\nMaster \\| .* \\| Not won yet\n"));

		find(activity, "gcBtnAchievementPlayer").performClick();
		Intent players = nextStarted();
		assertEquals("ACHIEVEMENT_OF_PLAYER", players.getStringExtra("viewKey"));
		ListView list = find(open(players), "gcLvUsers");
		waitForRow(list, "Ida | ");
		// The row is located by its text, so the check does not depend on where this player lands
		// among the others.
		int row = rowOf(list, "Ida | ");
		list.performItemClick(null, row, row);
		CommunityChildActivity ofUser = open(nextStarted());
		assertTrue(texts(ofUser).contains("Ida's achievements\n"));
		// The per-user screen must render exactly the rows ACHIEVEMENT rendered for the same
		// player.
		assertEquals(rows, waitForRow(find(ofUser, "gcLvAchievements"), "Master"));
	}

	/**
	 * An open arena made on CHALLENGE_CREATE_ARENA is listed on CHALLENGER; the player starts it, the game
	 * submits a score, and the arena's CHALLENGE_SITUATION shows it.
	 */
	@Test
	public void createAnArenaAndSeeItsStandings() throws Exception {
		startLoggedIn(newAccount("Jon"));
		CommunityChildActivity create = openChild("CHALLENGE_CREATE_ARENA");
		// The name field starts filled with the player's name plus "'s arena".
		assertEquals("Jon's arena", ((EditText) find(create, "gcEdtArenaName")).getText().toString());
		((Spinner) find(create, "gcSpinnerChallengeType")).setSelection(2); // an arena
		// idle after each selection lets the spinner's selection listener run before the next
		// field is set.
		idle();
		((Spinner) find(create, "gcSpinnerArenaPeople")).setSelection(1); // open to everyone
		idle();
		((EditText) find(create, "gcEdtTryCount")).setText("3");
		find(create, "gcBtnCreate").performClick();
		// Creating answers asynchronously. The test waits until the newest dialog carries the
		// arena message, and only after it is confirmed does main() hold a current challenge id.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& str("gc_challenge_dialog_arena").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		confirmDialog();
		assertTrue(main().getCurrentChallengeId() != null);

		String[] answer = new String[1];
		// The one-element array lets the anonymous callback hand its answer to the polling lambda.
		// A failure is prefixed, so the assertion shows the server's text.
		main().commitChallengeScore(create, 900, new Challenge.SubmitScoreCallback() {
			public void onSuccess(String msg) {
				answer[0] = msg;
			}

			public void onFailure(String msg) {
				answer[0] = "failed " + msg;
			}
		});
		waitFor(() -> answer[0] != null);
		assertEquals("Your score 900 has been submitted.", answer[0]);

		ListView list = find(openMain("CHALLENGER"), "gcLvChallenges");
		// The arena row shows the three attempts set on the form.
		assertEquals(str("gc_challenge_title_arena") + " | 2 players, 3 attempts\n", waitForRow(list, "attempts"));
		list.performItemClick(null, 0, 0);
		CommunityChildActivity situation = open(nextStarted());
		assertTrue(texts(situation).contains(str("gc_challenge_title_arena") + "\n"));
		String rows = waitForRow(find(situation, "gcLvScores"), "Score: 900");
		// Exactly two identical rows for the single score, each ending in a time made of digits,
		// dashes, colons and spaces.
		assertTrue(rows, rows.matches("(Jon \\| Score: 900 \\| [-0-9: ]+\n){2}"));
	}

	/** LEADERBOARD lists the categories, a category expands, and a board opens its scores, the player's on top. */
	@Test
	public void leaderboardCategoriesAndScores() throws Exception {
		startLoggedIn(newAccount("Kay"));
		submitScore("12", 777);
		ListView list = find(openMain("LEADERBOARD"), "gcLvCategories");
		// A collapsed category row shows "+". Clicking row 1 expands it in place, so the rows read
		// right after already show "-" and its two boards, with no wait.
		assertEquals("High score\nLevels | +\nSpeed run\n", waitForRow(list, "Levels"));
		list.performItemClick(null, 1, 1);
		assertEquals("High score\nLevels | - | Level 1 | Level 2\nSpeed run\n", rows(list));
		// Boards are children of gcLnlChildren inside the expanded row, not list rows. So a fresh
		// row view is built from the adapter, and its child at index 1 is clicked, which carries
		// board "12", the board scored above.
		View levels = list.getAdapter().getView(1, null, list);
		((ViewGroup) levels.findViewById(ResourcesUtil.getId("gcLnlChildren"))).getChildAt(1).performClick();
		Intent scores = nextStarted();
		assertEquals("12", scores.getStringExtra("leaderboard_id"));
		CommunityChildActivity screen = open(scores);
		String rows = waitForRow(find(screen, "gcLvScores"), "Score: 777");
		// The single score appears twice: once as the player's own score on top, and once in the
		// ranking.
		assertTrue(rows, rows.matches("(Kay \\| Score: 777 \\| [-0-9: ]+\n){2}"));
	}

	/** The arena form's input checks: a valid number of attempts, a receiver where one is needed, an arena name. */
	@Test
	public void arenaFormChecksItsInputBeforeSending() throws Exception {
		startLoggedIn(newAccount("Lea"));
		CommunityChildActivity create = openChild("CHALLENGE_CREATE_ARENA");
		EditText tries = find(create, "gcEdtTryCount");
		// An empty count and 0 give the same toast, so the count must be a positive number.
		tries.setText("");
		find(create, "gcBtnCreate").performClick();
		assertEquals(str("gc_challenge_need_avail_times"), lastToast());
		tries.setText("0");
		find(create, "gcBtnCreate").performClick();
		assertEquals(str("gc_challenge_need_avail_times"), lastToast());
		tries.setText("2");
		find(create, "gcBtnCreate").performClick(); // one against one, nobody chosen
		assertEquals(str("gc_challenge_people_empty"), lastToast());
		((Spinner) find(create, "gcSpinnerChallengeType")).setSelection(2);
		idle();
		((Spinner) find(create, "gcSpinnerArenaPeople")).setSelection(1);
		idle();
		((EditText) find(create, "gcEdtArenaName")).setText("");
		find(create, "gcBtnCreate").performClick();
		assertEquals(str("gc_challenge_arena_name_empty"), lastToast());
		idle();
		// None of the rejected forms created a challenge, so CHALLENGER shows only its
		// empty-content row.
		ListView list = find(openMain("CHALLENGER"), "gcLvChallenges");
		assertEquals(str("gc_challenge_empty_content") + "\n", waitForRow(list, str("gc_challenge_empty_content")));
	}

	/** A server failure reaches CHALLENGE_SITUATION (message shown, list tells loading failed); type 1 gets its title. */
	@Test
	public void serverFailureReachesTheStandings() throws Exception {
		startLoggedIn(newAccount("Max"));
		// The server has no challenge "0". challengeType is passed as the int 1, which selects the
		// gc_challenge_title_1vn title.
		CommunityChildActivity situation = openChild("CHALLENGE_SITUATION", "challengeId", "0", "challengeType", 1);
		assertTrue(texts(situation).contains(str("gc_challenge_title_1vn") + "\n"));
		ListView list = find(situation, "gcLvScores");
		// On failure the list shows a single load-error row, and the server's own message is
		// toasted.
		assertEquals(str("gc_util_load_error") + "\n", waitForRow(list, str("gc_util_load_error")));
		assertEquals("No such challenge.", lastToast());
	}

	/** Scores load 8 a page; the player's own score heads the first page only, and the end of the list loads the next. */
	@Test
	public void scoresPageToTheNextPage() throws Exception {
		JSONObject me = newAccount("Ned");
		String board = "paged-" + CommunityServer.nextId();
		// Nine other accounts score 100 to 900 and the player scores 50 below, so the player ranks
		// 10th of 10.
		for (int i = 1; i <= 9; i++)
			PlayerHandlers.recordScore(newAccount("P" + i), board, i * 100);
		startLoggedIn(me);
		submitScore(board, 50);
		CommunityChildActivity screen = openChild("LEADERBOARD_SCORE", "leaderboard_id", board);
		ListView list = find(screen, "gcLvScores");
		String rows = waitForRow(list, "P9");
		// The own score heads the first page with its rank, 10.
		assertTrue(rows, rows.startsWith("10 | Ned | Score: 50 | "));
		// When a further page is pending, the first page has ten rows: the own score, 8 ranked
		// scores and the loading-more row.
		if (rows.contains(str("gc_util_loading_more"))) {
			assertEquals(10, rows.split("\n").length);
			// Selecting position 9, the loading row, brings the end of the list into view before
			// the scroll state is reported.
			list.setSelection(9);
			idle();
			// the end of the list is seen twice before the next page comes: it is asked for once
			((ScoreView) screen.mCurrentView).onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
			((ScoreView) screen.mCurrentView).onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		}
		waitForRow(list, "P1 | ");
		idle();
		rows = rows(list);
		String[] lines = rows.split("\n");
		// The full list has 11 rows: the own score on top, the nine others from 900 down, and the
		// player ranked 10th at the bottom. The own score is not repeated on top of the second
		// page, and the loading row is gone.
		assertEquals(rows, 11, lines.length);
		assertTrue(rows, lines[1].startsWith("P9 | Score: 900") && lines[9].startsWith("9 | P1 | Score: 100"));
		assertTrue(rows, lines[10].startsWith("10 | Ned | Score: 50 | "));
	}

	/** A tab left while its scores were on their way loads them anew when it is shown again. */
	@Test
	public void tabLeftWhileLoadingReloadsWhenShownAgain() throws Exception {
		// A fresh board name from nextId keeps other tests' scores out of this board.
		String board = "tabs-" + CommunityServer.nextId();
		PlayerHandlers.recordScore(newAccount("Ola"), board, 300);
		startLoggedIn(newAccount("Pia"));
		CommunityChildActivity screen = openChild("LEADERBOARD_SCORE", "leaderboard_id", board);
		ListView list = find(screen, "gcLvScores");
		ViewGroup tabs = find(screen, "gcTabView");
		waitForRow(list, "Ola");
		// today's scores are asked for, and the total is shown again before they come
		tabs.getChildAt(1).performClick();
		tabs.getChildAt(0).performClick();
		idle();
		// This score exists only after the first request for tab 1 was left. Seeing it after
		// returning proves that the tab asked the server again.
		PlayerHandlers.recordScore(newAccount("Quin"), board, 500);
		tabs.getChildAt(1).performClick();
		idle();
		assertTrue(rows(list), rows(list).contains("Quin | Score: 500"));
	}

	private void submitScore(String board, long score) {
		String[] answer = new String[1];
		// Same callback pattern as the challenge score. Only the success text passes, so a failure
		// shows up in the assertion message.
		main().commitScore(board, score, new Score.SubmitToCallback() {
			public void onSuccess(String msg) {
				answer[0] = msg;
			}

			public void onFailure(String msg) {
				answer[0] = "failed " + msg;
			}
		});
		waitFor(() -> answer[0] != null);
		assertEquals("Your score has been submitted.", answer[0]);
	}
}
