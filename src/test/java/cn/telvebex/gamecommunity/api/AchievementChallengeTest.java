/*
 * Drives the SDK's achievement and challenge calls against the community server, then checks the
 * callbacks, toasts, dialogs and the local database. Two helpers turn the asynchronous Challenge
 * API into blocking calls. newChallenge creates a challenge and returns its id, and situation
 * reads its standings as "name=score" rows. Both wait with waitFor until their callback has filled
 * a one-element array. Within a test the steps build on each other: a created challenge id is made
 * current before a score is committed, and the shared Got records outcomes in order as "ok:" or
 * "failed:" strings.
 */
package cn.telvebex.gamecommunity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.Score;

public class AchievementChallengeTest extends CommunityHarness {

	/**
	 * Shared by the steps of one test, so entries pile up across calls and later asserts index
	 * into it by position.
	 */
	private final Got got = new Got();

	/** Creates a challenge on the stand-in through the SDK; returns its id. */
	private static String newChallenge(int type, String receiverIds, String crossId) {
		Challenge c = new Challenge();
		c.setChallengeType(type);
		c.setPeopleNum(5);
		c.setTryCount(3);
		c.setTryTime("1");
		c.setHonorPointsUse(0);
		c.receiverIds = receiverIds;
		c.setChallengeCrossId(crossId);
		// A one-element array lets the anonymous callback hand the id back; null means no answer
		// has come yet, which is what the waitFor below tests.
		final String[] id = { null };
		Challenge.newChallengeArena(c, new Challenge.NewChallengeCallback() {
			@Override
			public void onSuccess(String prompt, Challenge returnChallenge) {
				id[0] = returnChallenge.getChallengeId();
			}

			@Override
			public void onFailure(String message) {
				fail(message);
			}
		});
		// Returns only after a successful answer, because only onSuccess sets the id.
		waitFor(() -> id[0] != null);
		return id[0];
	}

	/** The standings of a challenge as the stand-in answers them: "name=score". */
	private static List<String> situation(String challengeId) {
		final List<String> rows = new ArrayList<String>();
		final boolean[] done = { false };
		// Asks for page 1 with up to 20 rows.
		Challenge.getChallengeSituation(challengeId, 1, 20, new Score.GetScoresCallback() {
			@Override
			public void onSuccess(Score myScore, List<Score> scores, int pageCount, int currPage) {
				for (Score s : scores)
					rows.add(s.getName() + "=" + s.getScore());
				done[0] = true;
			}

			@Override
			public void onFailure(String msg) {
				fail(msg);
			}
		});
		waitFor(() -> done[0]);
		return rows;
	}

	@Test
	public void openAchievementUnlocksOnceAndKeepsItLocally() throws Exception {
		JSONObject gil = newAccount("Gil");
		startLoggedIn(gil);
		main().openAchievement("2001");
		waitFor(() -> "Achievement unlocked: First steps".equals(lastToast()));
		// A successful unlock is also written to the local database under the user's id and the
		// achievement id.
		assertNotNull(DBHelper.getHelper(app).getUserAchievement(gil.getString("userId"), "2001"));
		// kept locally: a second call is not sent (the stand-in would answer "You already have ...")
		int toasts = ShadowToast.shownToastCount();
		main().openAchievement("2001");
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		// An empty id is refused on the device with a toast.
		main().openAchievement("");
		assertEquals(str("gc_achievement_unlock_no_id"), lastToast());
		Got unlock = new Got();
		// With a callback the server's refusal goes there instead of to a toast, and nothing is
		// stored for the unknown id.
		main().openAchievement("9999", unlock);
		waitFor(() -> !unlock.all.isEmpty());
		assertEquals("[failed:No such achievement.]", unlock.all.toString());
		assertNull(DBHelper.getHelper(app).getUserAchievement(gil.getString("userId"), "9999"));
	}

	@Test
	public void commitChallengeScoreConfirmsTheNewChallengeThatComesBack() throws Exception {
		JSONObject hal = newAccount("Hal");
		startLoggedIn(hal);
		// An open challenge with no receivers and no cross id, which the player scores in below.
		String arena = newChallenge(2, null, null);
		main().setCurrentChallengeId(arena);
		main().commitChallengeScore(game, 500, got);
		waitFor(() -> !got.all.isEmpty());
		assertEquals("[ok:Your score 500 has been submitted.]", got.all.toString());
		// A successful commit clears the current challenge, so each later commit sets it again
		// first.
		assertNull(main().getCurrentChallengeId());
		assertEquals("[Hal=500]", situation(arena).toString());

		// a challenge sent to the player comes back with the next score: the game's callback is
		// not called, the confirm dialog sets the current challenge
		String next = newChallenge(0, hal.getString("userId"), "2");
		// The score still goes to the first challenge; the challenge just sent to this player with
		// cross id "2" is what comes back in the answer.
		main().setCurrentChallengeId(arena);
		main().commitChallengeScore(game, 600, got);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Your score 600 has been submitted. Another challenge is waiting for you: play it now?",
				shadowOf(dialog).getMessage().toString());
		// The current challenge stays cleared until the player confirms the dialog.
		assertNull(main().getCurrentChallengeId());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(next, main().getCurrentChallengeId());
		assertEquals("2", main().getCurrentChallengeCrossId());
		// The dialog path added nothing to got, which still holds only the first success.
		assertEquals(1, got.all.size());

		// a refused score reaches the game's callback
		main().setCurrentChallengeId("1");
		main().commitChallengeScore(game, 700, got);
		waitFor(() -> got.all.size() == 2);
		// The refusal is the second entry, after the success from the start of this test.
		assertEquals("failed:No such challenge.", got.all.get(1));
	}

	@Test
	public void gameDataFailingForWantOfNetworkIsSentWhenTheCommunityResumes() throws Exception {
		JSONObject ida = newAccount("Ida");
		String idaId = ida.getString("userId");
		startLoggedIn(ida);
		String arena = newChallenge(2, null, null);
		String lb = ScoreTest.freshBoard();
		// The active network is kept so it can be restored before the resume.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network every request fails for want of network.
		shadowOf(cm).setActiveNetworkInfo(null);

		// With saving off, the failed unlock leaves nothing pending; the flag is switched back on
		// for the three requests below.
		main().setNeedSavePendingData(false);
		main().openAchievement("2003");
		idle();
		assertTrue(DBHelper.getHelper(app).getPendingDatas().isEmpty());
		main().setNeedSavePendingData(true);

		main().commitScore(lb, 900);
		main().openAchievement("2002");
		main().setCurrentChallengeId(arena);
		main().commitChallengeScore(game, 77, got);
		idle();
		assertEquals("[failed:" + str("gc_error_network") + "]", got.all.toString());
		// One pending entry each for the score, the unlock and the challenge score, although the
		// challenge score also reported its failure to the game.
		assertEquals(3, DBHelper.getHelper(app).getPendingDatas().size());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Starting CommunityActivity with the network back sends the pending data.
		Robolectric.buildActivity(CommunityActivity.class).setup();
		waitFor(() -> DBHelper.getHelper(app).getUserAchievement(idaId, "2002") != null);
		waitFor(() -> situation(arena).contains("Ida=77"));
		waitFor(() -> ScoreTest.board(lb).contains("Ida=900"));
		// Nothing is left pending once all three have reached the server.
		assertTrue(DBHelper.getHelper(app).getPendingDatas().isEmpty());
	}
}
