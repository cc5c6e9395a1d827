/*
 * Exercises the SDK's start and its account login screen. It checks how the launcher's start opens
 * USER_LOGIN, how typed credentials are checked and sent, how the logged-in user is saved and
 * reused on a later start, and how logout and exit undo the login. The helpers drive the screens
 * by hand: nextScreen idles until an activity is started, loginScreen builds
 * CommunityChildActivity from that intent, and typeAndLogin fills the fields and taps the button.
 * savedUserJson reads the stored user back from the login controller's prefs. Tests reach into
 * GameCommunityMain statics, so a test that plays a new start resets them first.
 */
package cn.telvebex.gamecommunity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.callback.ILogin;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.DESUtils;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.SyncedStore;
import cn.telvebex.gamecommunity.utility.Util;
import com.briritor.mygame.GameActivity;
import communityserver.Store;

/** The SDK's start, the account login screen, the saved user, logout, exit. */
public class GameCommunityLoginTest extends CommunityHarness {

	/**
	 * Called before startGame in the tests that expect the start to open USER_LOGIN.
	 */
	private void noSim() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
	}

	private Intent nextScreen() {
		Intent next = null;
		// Idles up to 40 times and gives null if nothing starts, since the screen is opened only
		// after asynchronous steps.
		for (int i = 0; i < 40 && next == null; i++) {
			idle();
			next = nextStarted();
		}
		return next;
	}

	private CommunityChildActivity loginScreen(Intent intent) {
		// Built from the started intent so the screen gets its viewKey extra.
		CommunityChildActivity screen = Robolectric.buildActivity(CommunityChildActivity.class, intent).setup().get();
		idle();
		return screen;
	}

	private void typeAndLogin(CommunityChildActivity screen, String account, String password) {
		((EditText) screen.findViewById(ResourcesUtil.getId("gcEdtAccount"))).setText(account);
		((EditText) screen.findViewById(ResourcesUtil.getId("gcEdtPassword"))).setText(password);
		screen.findViewById(ResourcesUtil.getId("gcBtnLogin")).performClick();
		// Idling lets the click's checks and any request run before the caller asserts.
		idle();
	}

	private String savedUserJson() {
		// The Reader is completed in finally, whether or not the read or decryption throws.
		SyncedStore.Reader r = main().getLoginControllor().getPrefs().read();
		try {
			String s = r.getString("last_logged_in_user", null);
			// The stored value is hex text of DES-encrypted bytes: it is turned back into bytes,
			// then decrypted into the user's JSON.
			return s == null ? null : DESUtils.decryptToString(DESUtils.hexStringToBytes(s));
		} finally {
			r.complete();
		}
	}

	/** With no SIM the launcher's init opens USER_LOGIN; logging in there makes the user current. */
	@Test
	public void initOpensLoginScreenWhereAccountLogsIn() throws Exception {
		JSONObject acc = newAccount("Lin");
		noSim();
		startGame();
		Intent next = nextScreen();
		assertNotNull("the login screen opens", next);
		assertEquals("USER_LOGIN", next.getStringExtra("viewKey"));

		CommunityChildActivity screen = loginScreen(next);
		((CheckBox) screen.findViewById(ResourcesUtil.getId("gcCkdRememberPwd"))).setChecked(true);
		typeAndLogin(screen, acc.getString("account"), acc.getString("password"));
		waitFor(() -> main().getCurrentUser() != null);
		assertEquals(acc.getString("userId"), main().getCurrentUser().getUserId());
		assertEquals(String.format(str("gc_login_success"), "Lin"), lastToast());
		// the saved user survives SyncedStore + DES + Util.userFromString with what was typed
		User saved = Util.userFromString(savedUserJson());
		assertEquals(acc.getString("account"), saved.getAccount());
		assertEquals(acc.getString("password"), saved.getPassword());
		assertTrue(saved.isRememberPassword());
		// the categories of the login answer are stored and read back from the database
		assertFalse(GameCommunityMain.sCategory.isEmpty());
	}

	/** The input checks, a wrong password reaching the screen from the server, then a retry. */
	@Test
	public void loginScreenChecksInputAndShowsServerFailure() throws Exception {
		JSONObject acc = newAccount("Mo");
		startGame();
		CommunityChildActivity screen = openChild("USER_LOGIN");
		// Three bad inputs, each refused by toast: an empty account, an account with a space, and
		// a password with a line break.
		typeAndLogin(screen, "", "x");
		assertEquals(str("gc_login_account_or_password_null"), lastToast());
		typeAndLogin(screen, "a b", "x");
		assertEquals(str("gc_login_need_avail_account"), lastToast());
		typeAndLogin(screen, "ab", "x\ny");
		assertEquals(str("gc_login_need_avail_password"), lastToast());
		// None of the refused inputs started a login.
		assertFalse(main().getLoginControllor().isLoging());

		// A wrong password reaches the server, its message comes back as a toast, and the screen
		// stays open.
		typeAndLogin(screen, acc.getString("account"), "wrong");
		waitFor(() -> "Wrong account or password.".equals(lastToast()));
		assertNull(main().getCurrentUser());
		assertFalse(screen.isFinishing());
		// the failed answer lets the same account try again with the right password
		typeAndLogin(screen, acc.getString("account"), acc.getString("password"));
		waitFor(() -> main().getCurrentUser() != null);
	}

	/** On a device without a mobile radio, with Wi-Fi off, the start says there is no network. */
	@Test
	public void startWithoutMobileRadioFindsNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With no mobile entry at all and Wi-Fi disconnected, checkNetwork returns false.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Robolectric.buildActivity(GameActivity.class).setup();
		assertFalse(main().checkNetwork());
		waitFor(() -> str("gc_error_network").equals(lastToast()));
	}

	/** Entering the community with nobody logged in logs in first, then goes to CommunityActivity. */
	@Test
	public void enterCommunityLogsInFirst() throws Exception {
		JSONObject acc = newAccount("Ann");
		noSim();
		startGame();
		assertEquals("USER_LOGIN", nextScreen().getStringExtra("viewKey"));
		// Resets the controller's in-login-activity flag, since the first login screen is never
		// used or closed in this test.
		main().getLoginControllor().setInLoginActivity(false);

		GameCommunityMain.enterGameCommunity(game);
		Intent next = nextScreen();
		assertEquals("USER_LOGIN", next.getStringExtra("viewKey"));
		typeAndLogin(loginScreen(next), acc.getString("account"), acc.getString("password"));
		waitFor(() -> main().getCurrentUser() != null);
		// After the login the entry goes on to CommunityActivity.
		assertEquals(CommunityActivity.class.getName(), nextScreen().getComponent().getClassName());

		// logged in: straight to the community
		GameCommunityMain.enterGameCommunity(game);
		assertEquals(CommunityActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A later start logs the saved user in again, without any screen. */
	@Test
	public void loginAgainWithSavedUser() throws Exception {
		JSONObject acc = newAccount("Bo");
		startLoggedIn(acc);
		// Drains the intents from the first start so later checks see only new ones.
		while (nextStarted() != null)
			;
		// a new start of the game: the SDK's statics are new, the saved prefs stay
		GameCommunityMain.setInstance(null);
		GameCommunityMain.mValuesState.clear();
		noSim();
		startGame();
		assertEquals("USER_LOGIN", nextScreen().getStringExtra("viewKey"));
		assertNull(main().getCurrentUser());

		// With no arguments the login uses the user saved in the prefs.
		main().getLoginControllor().login();
		waitFor(() -> main().getCurrentUser() != null);
		assertEquals(acc.getString("userId"), main().getCurrentUser().getUserId());
		assertEquals(String.format(str("gc_login_success"), "Bo"), lastToast());
		// A login from the saved user starts no screen.
		assertNull("no redirect to the community", nextStarted());
	}

	/** Logout tells the game and ends the server session; exit logs out. */
	@Test
	public void logoutAndExit() throws Exception {
		JSONObject acc = newAccount("Cy");
		startLoggedIn(acc);
		final User[] out = new User[1];
		main().setLoginDelegate(new ILogin() {
			@Override
			public void userLoggedIn(CurrentUser user) {
			}

			@Override
			public void userLoggedOut(User user) {
				out[0] = user;
			}
		});
		// Session count before logout, to see that logout ends exactly one server session.
		int sessions = Store.SESSIONS.size();
		// the login's delayed reminds (2 s) and achievements (5 s) are still waiting
		Handler handler = GameCommunityMain.getMainHandler();
		GameCommunityLogin login = main().getLoginControllor();
		assertTrue(handler.hasCallbacks(login.mRemindRunnable) && handler.hasCallbacks(login.mAchievementRunnable));
		// Called with null here, it still clears the user, removes both delayed runnables and
		// passes the old user to the delegate.
		login.logout(null);
		assertNull(main().getCurrentUser());
		assertFalse("they need a user", handler.hasCallbacks(login.mRemindRunnable) || handler.hasCallbacks(login.mAchievementRunnable));
		assertEquals(acc.getString("userId"), out[0].getUserId());
		waitFor(() -> Store.SESSIONS.size() == sessions - 1);
		assertEquals("password remembered: the saved user stays", acc.getString("password"),
				Util.userFromString(savedUserJson()).getPassword());

		// exit: logs the user out and lets the same init pass again
		startLoggedIn(acc);
		// Emptying mValuesState means values refused as repeats before the exit are accepted
		// again.
		GameCommunityMain.exit();
		assertNull(main().getCurrentUser());
		assertTrue(GameCommunityMain.mValuesState.isEmpty());
	}
}
