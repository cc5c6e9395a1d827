/*
 * Base class for Robolectric tests that drive the game app and the community SDK against a local
 * CommunityServer. startServer runs before each test: it starts the server on the port of the
 * app's gc_server_url and empties the SDK's static state. Tests then call startGame or
 * startLoggedIn, open screens with openChild, and use waitFor and idle to run the main looper
 * while answers arrive from background threads. The remaining helpers read toasts, started
 * activities and on-screen text.
 */
package cn.telvebex.gamecommunity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.callback.IHttpRsp;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.view.ShareCategoryView;
import com.briritor.mygame.GameActivity;
import communityserver.CommunityServer;
import communityserver.Store;

/**
 * Runs the game app under Robolectric against the community server stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class CommunityHarness {

	protected Application app;

	protected GameActivity game;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String url = app.getString(app.getResources().getIdentifier("gc_server_url", "string", app.getPackageName()));
		// Only the port is taken from the app's configured server URL.
		CommunityServer.start(URI.create(url).getPort());
		// one JVM runs every test: the SDK's statics start empty for each
		GameCommunityMain.setInstance(null);
		GameCommunityMain.setCurrentNetwork(null);
		GameCommunityMain.mValuesState.clear();
		GameCommunityMain.sCategory.clear();
		ShareCategoryView.sClientMenus.clear();
		// a finished CommunityActivity empties its view cache; in tests none finishes
		CommunityActivity.sStateView.clear();
		// sHelper is private, so reflection clears it.
		setStatic(DBHelper.class, "sHelper", null);
		((List<?>) getField(BaseActivity.class, "sActivities", null)).clear();
		// Resources are bound to this test's application again.
		ResourcesUtil.init(app);
		Const.sSimId = null;
		Const.sLoginToken = null;
		Const.sRandomId = null;
	}

	/** The game's launcher starts the SDK, which checks the network. */
	protected GameActivity startGame() {
		// setup() takes the activity through create, start and resume, so onCreate has already
		// started the SDK.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The network is recorded asynchronously; idle then lets any requests that follow finish.
		waitFor(() -> GameCommunityMain.getCurrentNetwork() != null);
		idle();
		return game;
	}

	protected static GameCommunityMain main() {
		return GameCommunityMain.getInstance();
	}

	/** An account the server knows: {account, password, userId, name}. */
	protected static JSONObject newAccount(String name) throws Exception {
		// Ids from nextId keep accounts distinct across tests in the same JVM: id 7 gives acc7 and
		// pw7.
		long id = CommunityServer.nextId();
		return Store.newUser("acc" + id, "pw" + id, name);
	}

	/** Starts the game and logs the account in through the SDK's account login. */
	protected void startLoggedIn(JSONObject account) throws Exception {
		startGame();
		login(account);
	}

	/** Logs the account in through the SDK's account login, in the running game. */
	protected static void login(JSONObject account) throws Exception {
		String userId = account.getString("userId");
		main().getLoginControllor().loginByWlan(account.getString("account"), account.getString("password"), null,
				true, new IHttpRsp() {
					@Override
					public void onSuccess(Object rspObj) {
					}

					@Override
					public void onFailure(String errorInfo) {
						fail(errorInfo);
					}
				});
		// Matching on the id, not just a non-null user, keeps a user from an earlier login from
		// ending the wait.
		waitFor(() -> main().getCurrentUser() != null && userId.equals(main().getCurrentUser().getUserId()));
	}

	/** Opens a screen of CommunityChildActivity the way the SDK does, with its extras (name, value, ...). */
	protected CommunityChildActivity openChild(String viewKey, Object... extras) {
		Intent intent = new Intent(app, CommunityChildActivity.class).putExtra("viewKey", viewKey);
		// Extras come in name, value pairs: Integer and Boolean keep their type and anything else
		// is cast to String, so openChild("USER_HOME", "userId", "5", "flag", true) adds a string
		// and a boolean. An odd count throws, since the last name has no value.
		for (int i = 0; i < extras.length; i += 2) {
			Object v = extras[i + 1];
			if (v instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) v);
			else if (v instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) v);
			else
				intent.putExtra((String) extras[i], (String) v);
		}
		CommunityChildActivity activity = Robolectric.buildActivity(CommunityChildActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper until the condition holds (requests come back from the server on it). */
	protected static void waitFor(BooleanSupplier condition) {
		// Up to 1200 rounds of 25 ms, about 30 seconds, before the test fails.
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}

	/** Lets pending requests and their answers run for a while, and until no request is on its way. */
	protected static void idle() {
		// At least 12 rounds, about 300 ms, then more while the SDK's executor reports active
		// tasks, up to 400 rounds or about 10 seconds in all.
		for (int i = 0; i < 12 || (i < 400 && requestsRunning()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final pass runs whatever the last requests posted to the looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean requestsRunning() {
		try {
			// Reads the private executor of the SDK's client and counts its active threads.
			Object client = getField(GameCommunityMain.class, "mClient", main());
			return ((ThreadPoolExecutor) getField(client.getClass(), "mExecutor", client)).getActiveCount() > 0;
		} catch (Exception e) {
			return false; // no SDK started
		}
	}

	protected String str(String name) {
		// Looks the string up by resource name, the way the SDK does.
		return app.getString(ResourcesUtil.getString(name));
	}

	/** Collects what the game's callbacks receive; all holds both in order, as "ok:msg" or "failed:msg". */
	public static class Got implements Score.SubmitToCallback, Challenge.SubmitScoreCallback, Achievement.UnlockCallback {
		public final List<String> ok = new ArrayList<>();
		public final List<String> failed = new ArrayList<>();
		public final List<String> all = new ArrayList<>();

		@Override
		public void onSuccess(String msg) {
			ok.add(msg);
			// For example a success "a" then a failure "b" leave all as [ok:a, failed:b].
			all.add("ok:" + msg);
		}

		@Override
		public void onFailure(String msg) {
			failed.add(msg);
			all.add("failed:" + msg);
		}
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected Intent nextStarted() {
		// Consumes the started intent, so each call returns a different one.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the screen that an answer from the server opens (the login screen of the start may lie below it). */
	protected Intent nextStarted(String viewKey) {
		waitFor(() -> {
			// peek leaves the intent in place, so polling consumes nothing; nextStarted() takes it
			// afterwards.
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && viewKey.equals(next.getStringExtra("viewKey"));
		});
		return nextStarted();
	}

	/** The texts of the shown text views below the view, one a line. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is not visible hides its whole subtree; buttons are text views, so their
		// labels are included.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, and children are visited depth first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static Object getField(Class<?> type, String name, Object owner) throws Exception {
		Field f = type.getDeclaredField(name);
		// setAccessible opens private fields; with a null owner a static field is read.
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
