/*
 * Tests every way to submit a score: commitScore with and without a leaderboard id or callback,
 * the rank dialog of commitScoreWithRank, the check against repeated values, server refusals and
 * sending a score by SMS. board and freshBoard are package-visible because other tests use them.
 * board blocks on Score.getScores and returns "name=score" rows, and freshBoard takes a new id
 * from CommunityServer so boards never mix between tests. The SMS tests fire the SmsManager sent
 * intent by hand to choose success or failure, then post the text to the server's carrier_sms
 * endpoint as a carrier would.
 */
package cn.telvebex.gamecommunity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.resource.ValueState;
import cn.telvebex.gamecommunity.sms.SmsSendCallback;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.ScoreType;
import communityserver.CommunityServer;
import communityserver.PlayerHandlers;
import communityserver.Store;

public class ScoreTest extends CommunityHarness {

	private final Got got = new Got();

	/** The leaderboard as the stand-in answers it to the logged-in user: "name=score" by rank. */
	static List<String> board(String leaderboardId) {
		final List<String> rows = new ArrayList<String>();
		final boolean[] done = { false };
		// A ScoreType with only the leaderboard id set; page 1 with up to 20 rows.
		Score.getScores(new ScoreType(null, leaderboardId, 0, 0), 1, 20, new Score.GetScoresCallback() {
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

	/** A leaderboard id no other test submits to (the stand-in runs for the whole test run). */
	static String freshBoard() {
		// Ids come from the server's counter, which the whole test run shares.
		return String.valueOf(CommunityServer.nextId());
	}

	@Test
	public void commitScoreFormsReachTheLeaderboardWithToastOrCallback() throws Exception {
		startLoggedIn(newAccount("Ann"));
		String lb = freshBoard();
		// Without a callback, success is shown as a toast.
		main().commitScore(lb, 3500);
		waitFor(() -> str("gc_commit_score_ok").equals(lastToast()));
		// Without a leaderboard id the score goes to board "0", as the check at the end shows.
		main().commitScore(420, got);
		waitFor(() -> !got.all.isEmpty());
		assertEquals("[ok:Your score has been submitted.]", got.all.toString());
		// Clears the toasts so the wait below cannot match the earlier success toast.
		ShadowToast.reset();
		main().commitScore(510);
		waitFor(() -> str("gc_commit_score_ok").equals(lastToast()));
		assertTrue(board("0").contains("Ann=510"));
		// The named board holds only the first score; the two scores without an id went to board
		// "0".
		assertEquals("[Ann=3500]", board(lb).toString());
	}

	@Test
	public void scoreCommittedWhileLoggedOutIsSentAfterLogin() throws Exception {
		JSONObject bob = newAccount("Bob");
		startGame();
		String lb = freshBoard();
		// Logged out, the score is held and the callback stays silent until the login.
		main().commitScore(lb, 700, got);
		idle();
		assertEquals(str("gc_login_need"), lastToast());
		assertTrue(got.all.isEmpty());
		login(bob);
		waitFor(() -> !got.all.isEmpty());
		assertEquals("[ok:Your score has been submitted.]", got.all.toString());
		assertEquals("[Bob=700]", board(lb).toString());
	}

	@Test
	public void commitScoreWithRankShowsTheRankDialog() throws Exception {
		JSONObject top = newAccount("Topper");
		String lb = freshBoard();
		// Topper's 1200 is written straight into the server's store, so the board has a score
		// above the player's.
		PlayerHandlers.recordScore(Store.USERS.get(top.getString("userId")), lb, 1200);
		startLoggedIn(newAccount("Cy"));
		main().commitScoreWithRank(game, lb, 900);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(ResourcesUtil.getId("gcLvScores"));
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)).replaceAll("\n[^\n]*\n$", ""));
		// the player's own score on top, then the leaderboard
		assertEquals("[Cy\nScore: 900, Topper\nScore: 1200, Cy\nScore: 900]", rows.toString());
	}

	@Test
	public void sameScoreToSameLeaderboardIsNotSentTwice() throws Exception {
		startLoggedIn(newAccount("Dee"));
		String lb = freshBoard();
		main().commitScore(lb, 50, got);
		waitFor(() -> got.all.size() == 1);
		// The same leaderboard and score again is skipped on the device, so no callback follows.
		main().commitScore(lb, 50, got);
		idle();
		assertEquals(1, got.all.size());
		main().commitScore(lb, 80, got);
		waitFor(() -> got.all.size() == 2);
		// the last state is kept: the first values pass again after a change
		main().commitScore(lb, 50, got);
		waitFor(() -> got.all.size() == 3);
		// The board shows 80 although 50 was sent last.
		assertEquals("[Dee=80]", board(lb).toString());

		String key = "key_of_values_state_test";
		// A null state is accepted and nothing is stored under the key.
		assertTrue(GameCommunityMain.isAvailableValueState(key, null));
		assertFalse(GameCommunityMain.mValuesState.containsKey(key));
		assertTrue(GameCommunityMain.isAvailableValueState(key, new ValueState("a", null, "c", "d")));
		// The same four values again are refused, a change in the second value passes, and going
		// back to null passes too, because only the last state is compared.
		assertFalse(GameCommunityMain.isAvailableValueState(key, new ValueState("a", null, "c", "d")));
		assertTrue(GameCommunityMain.isAvailableValueState(key, new ValueState("a", "b", "c", "d")));
		assertTrue(GameCommunityMain.isAvailableValueState(key, new ValueState("a", null, "c", "d")));
		assertTrue(GameCommunityMain.isAvailableValueState(key, new ValueState("a", null, "c", null)));
	}

	@Test
	public void serverFailureReachesTheGamesCallbackAndToast() throws Exception {
		JSONObject eve = newAccount("Eve");
		startLoggedIn(eve);
		String lb = freshBoard();
		// the server no longer knows the session
		Store.SESSIONS.values().removeIf(eve.getString("userId")::equals);
		main().commitScore(lb, 10, got);
		waitFor(() -> !got.all.isEmpty());
		assertEquals("[failed:Please log in first.]", got.all.toString());
		main().commitScore(lb, 20);
		// Without a callback, the failure toast joins the local text and the server's message with
		// CRLF.
		waitFor(() -> (str("gc_commit_score_failed") + "\r\nPlease log in first.").equals(lastToast()));
		// logged in again, the game sends the score that failed once more
		main().getLoginControllor().logout(null);
		login(eve);
		main().commitScore(lb, 20, got);
		waitFor(() -> got.all.size() == 2);
		assertEquals("[Eve=20]", board(lb).toString());
	}

	@Test
	public void sendScoreMessageSendsTheScoreBySmsToTheCarrier() throws Exception {
		startLoggedIn(newAccount("Fay"));
		String lb = freshBoard();
		// The same subscriber id is passed to carrier_sms below, so the server can tie the text to
		// this player.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460001234500001");
		main().sendScoreMessage(lb, 3500);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1065000000", sms.getDestinationAddress());
		// The text is the leaderboard id and the score joined by '|'.
		assertEquals(lb + "|3500", sms.getText());
		// Firing the sent intent with RESULT_OK is what reports success to the SDK.
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		idle();
		assertEquals(str("gc_send_score_with_message_ok"), lastToast());
		carrierSms("460001234500001", sms.getText());
		List<String> rows = board(lb);
		assertEquals(1, rows.size());
		// Only the score is checked, not the name on the row.
		assertTrue(rows.get(0), rows.get(0).endsWith("=3500"));
	}

	@Test
	public void smsScoreFailureReachesCallbackOrToastAndNeedsASim() throws Exception {
		// Not logged in: sending a score by SMS needs no user.
		startGame();
		final List<String> sent = new ArrayList<String>();
		main().sendScoreMessage("7", 40, new SmsSendCallback(app) {
			@Override
			public void onSendSuccess(String address, String message) {
				sent.add("ok:" + message);
			}

			@Override
			public void onSendFailure(String address, String message) {
				sent.add("failed:" + address + ":" + message);
			}

			@Override
			public void onTimeout() {
				sent.add("timeout");
			}
		});
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app,
				SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idle();
		// The failure callback gets the destination and the full text.
		assertEquals("[failed:1065000000:7|40]", sent.toString());
		main().sendScoreMessage("7", 41);
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app,
				SmsManager.RESULT_ERROR_NO_SERVICE, null);
		idle();
		assertEquals(str("gc_send_score_with_message_failure"), lastToast());

		// With no SIM the send is refused by toast, and clearing the last message shows that
		// nothing new reached SmsManager.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		main().sendScoreMessage("7", 42);
		idle();
		assertEquals(str("gc_error_no_sim_card"), lastToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	/** The carrier hands an SMS that a SIM sent to the stand-in. */
	static void carrierSms(String imsi, String text) throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(ResourcesUtil.getString("gc_server_url"));
		HttpURLConnection c = (HttpURLConnection) new URL(url + "carrier_sms").openConnection();
		c.setDoOutput(true);
		// A form-encoded body with both values URL-encoded as UTF-8.
		c.getOutputStream().write(("imsi=" + URLEncoder.encode(imsi, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8"))
				.getBytes("UTF-8"));
		// Reading the response completes the request, and the JSON answer must carry status 0.
		assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("status"));
	}
}
