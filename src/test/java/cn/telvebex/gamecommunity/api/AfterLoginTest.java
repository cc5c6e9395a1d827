/*
 * Covers what the SDK does around a login. Requests made while logged out wait and are sent after
 * the login, and reminds and achievements are fetched on timers once the user is in. The request
 * layer reports a missing start or a missing network to the caller. Delays are driven by moving
 * Robolectric's main looper clock, and results are read from Got callbacks, shown dialogs, started
 * intents and the local database.
 */
package cn.telvebex.gamecommunity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.view.RemindView;
import com.briritor.mygame.GameActivity;
import communityserver.PlayerHandlers;

/** What waits for the login and what follows it; and the request layer's failures. */
public class AfterLoginTest extends CommunityHarness {

	/** Logged out, the best of the queued scores and one unlock of an achievement go after the login. */
	@Test
	public void requestsWaitForLogin() throws Exception {
		JSONObject acc = newAccount("Queue");
		startGame();
		// A separate callback for each call shows which of the waiting requests were actually
		// sent.
		Got s100 = new Got(), s300 = new Got(), s200 = new Got(), a1 = new Got(), a2 = new Got();
		main().commitScore("0", 100, s100);
		// The first logged-out call asks the player to log in.
		assertEquals(str("gc_login_need"), lastToast());
		main().commitScore("0", 300, s300);
		main().commitScore("0", 200, s200);
		main().openAchievement("2002", a1);
		main().openAchievement("2002", a2);
		idle();
		// Five calls leave two waiting requests, one score and one unlock.
		assertEquals(2, main().getLoginControllor().getQueuedRequests().size());
		// Nothing is sent before the login.
		assertTrue(s300.ok.isEmpty());

		login(acc);
		waitFor(() -> s300.ok.size() == 1 && a1.ok.size() == 1);
		idle();
		// Only the highest waiting score, 300, and the first unlock were sent; the callbacks of
		// the others never fire.
		assertTrue(s100.ok.isEmpty() && s200.ok.isEmpty() && a2.ok.isEmpty());
		assertEquals("Achievement unlocked: Collector", a1.ok.get(0));
		// After sending, the queue is null rather than empty.
		assertNull(main().getLoginControllor().getQueuedRequests());
		// the server holds 300 as the player's score
		final Score[] own = new Score[1];
		// A submit of 1 to board "0" reads back the player's standing through its current
		// argument.
		Score.submit("0", 1, new Score.SubmitScoreCallback() {
			@Override
			public void onSuccess(String msg, List<Score> leaderboards, Score current) {
				own[0] = current;
			}

			@Override
			public void onFailure(String msg) {
			}
		});
		waitFor(() -> own[0] != null);
		assertEquals(300, own[0].getScore());
	}

	/** Two seconds after the login the user's reminds show; tapping one opens its community page. */
	@Test
	public void remindsShownAfterLogin() throws Exception {
		JSONObject acc = newAccount("Rem");
		// The remind is stored on the server for this user before the game starts.
		PlayerHandlers.addRemind(acc.getString("userId"), "Dee accepted your friend request.", "FRIEND");
		startGame();
		login(acc);
		// Right after the login the remind dialog is not shown yet.
		assertFalse("not before two seconds", ShadowDialog.getLatestDialog() instanceof RemindView);
		// Moving the main looper two seconds on runs the delayed remind fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof RemindView && ShadowDialog.getLatestDialog().isShowing());
		RemindView reminds = (RemindView) ShadowDialog.getLatestDialog();
		assertTrue(texts(reminds.getWindow().getDecorView()).contains("Dee accepted your friend request."));

		ListView list = reminds.findViewById(ResourcesUtil.getId("gcLvRemind"));
		// Tapping the first row closes the dialog and starts CommunityActivity with the remind's
		// type as DefaultFunctionKey and tab 1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = nextStarted();
		assertEquals(CommunityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("FRIEND", next.getStringExtra("DefaultFunctionKey"));
		assertEquals(1, next.getIntExtra("tabPageIndex", 0));
		assertFalse(reminds.isShowing());
	}

	/** Five seconds after the login the user's achievements are fetched from the server and stored. */
	@Test
	public void myAchievementsStoredAfterLogin() throws Exception {
		JSONObject acc = newAccount("Ach");
		startLoggedIn(acc);
		Got got = new Got();
		main().openAchievement("2003", got);
		waitFor(() -> got.ok.size() == 1);
		// the device forgets what it had stored
		DBHelper db = DBHelper.getHelper(app);
		// Clears the local database, so the entries checked below can only come from the server
		// fetch.
		db.deleteData(app);
		String userId = acc.getString("userId");
		assertNull(db.getUserAchievement(userId, "2003"));

		// Five seconds on the main looper run the delayed achievement fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> db.getUserAchievement(userId, "2003") != null);
		// The fetch stores every achievement with its title, but stores as unlocked only those the
		// user has.
		assertEquals("Unbeaten", db.getAchievementById("2003").getTitle());
		assertEquals("First steps", db.getAchievementById("2001").getTitle());
		assertNull("not unlocked", db.getUserAchievement(userId, "2001"));
	}

	/** Request layer: a request without network, and one before the SDK is initialised, reach onFailure; an offline start says so. */
	@Test
	public void requestFailuresReachTheCaller() throws Exception {
		Got early = new Got();
		// Nothing has started the SDK yet, so the submit fails at once.
		Score.submit("0", 5, early);
		idle();
		assertEquals("OpenGame has not been initialized.", early.failed.get(0));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Both Wi-Fi and mobile are marked disconnected, so the start finds no network at all.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		Robolectric.buildActivity(GameActivity.class).setup();
		waitFor(() -> str("gc_error_network").equals(lastToast()));
		// Offline, the start shows the network error and opens no login screen.
		assertNull("no login flow offline", nextStarted());

		Got offline = new Got();
		// Logged out and without network, the commit fails at once and is not kept for the login.
		main().commitScore("0", 7, offline);
		waitFor(() -> offline.failed.size() == 1);
		assertEquals(str("gc_error_network"), offline.failed.get(0));
		assertNull(main().getLoginControllor().getQueuedRequests());
	}
}
