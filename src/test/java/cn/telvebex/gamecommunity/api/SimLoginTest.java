/*
 * Drives the SDK's SIM login paths under Robolectric. A shadowed TelephonyManager supplies the
 * subscriber id, ShadowSmsManager captures each outgoing SMS, and carrier posts that SMS to the
 * community server the way a carrier would, which binds it to the SIM. The assertions then read
 * the server's Store maps directly. smsTokenLogin covers three starts in a row: first login, reuse
 * of the saved token, and removal of the token once the server forgets it. restartGame resets the
 * SDK's static state between those starts while the saved prefs survive. The other two tests fake
 * a CMWAP mobile connection and press the register screen's button.
 */
package cn.telvebex.gamecommunity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.SyncedStore;
import communityserver.Store;

/** Logins of a SIM device (SMS token, CMWAP auto-registration) and the registration SMS. */
public class SimLoginTest extends CommunityHarness {

	/**
	 * Looked up afresh on each call; shadowOf on the returned manager lets a test set the
	 * subscriber id or SIM state before the game starts or a button is clicked.
	 */
	private TelephonyManager phone() {
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Gives null when no text SMS went out since the last clearLastSentTextMessageParams, which is
	 * how the tests prove that nothing was sent.
	 */
	private static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The carrier hands a sent SMS of the SIM to the community server. */
	private void carrier(String simId, String text) throws Exception {
		// Posts a form body to the server's carrier_sms endpoint with the SIM id and the exact SMS
		// text, both URL-encoded so the '#' separators in the token text arrive as field data.
		HttpURLConnection c = (HttpURLConnection) new URL(str("gc_server_url") + "carrier_sms").openConnection();
		// Without setDoOutput, getOutputStream throws; with it, the request becomes a POST with a
		// body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("imsi=" + URLEncoder.encode(simId, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream completes the request, and a non-2xx answer throws here; status
		// 0 in the JSON reply is taken as accepted.
		assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("status"));
	}

	/** Waits longer than waitFor: the token is polled every 8 s. */
	private static void waitLong(BooleanSupplier condition) throws InterruptedException {
		// 120 rounds of idle plus a 100 ms sleep give about 12 s of wall time, enough for at least
		// one 8 s poll. The main looper is idled each round so posted callbacks, such as the poll
		// result, can run.
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Checks once more after the loop, so a condition that became true on the last round
		// passes and one still false fails with the message.
		assertTrue("timed out waiting", condition.getAsBoolean());
	}

	/** The token SMS goes out, the carrier binds it, the poll fetches the token, token_login logs in; a later start reuses the saved token, and removes it once the server rejects it. */
	@Test
	public void smsTokenLogin() throws Exception {
		// Set before startGame, because the token SMS is expected to go out during the start
		// itself.
		shadowOf(phone()).setSubscriberId("460001234567890");
		startGame();
		ShadowSmsManager.TextSmsParams sms = lastSms();
		assertNotNull("the token SMS is sent", sms);
		assertEquals("1065889915", sms.getDestinationAddress());
		// Read after the start, so the value is whatever the SDK derived from the SIM; the SMS
		// text must carry it between '#' separators.
		String simId = Const.sSimId;
		assertTrue(sms.getText().startsWith("#cmnetToken#" + simId + "#"));
		// Hands the SMS to the server, so the polling login waited for below has a token to fetch.
		carrier(simId, sms.getText());

		waitLong(() -> main().getCurrentUser() != null);
		// The logged-in user must be the one the server mapped to this SIM id.
		assertEquals(Store.SIM_USERS.get(simId), main().getCurrentUser().getUserId());
		waitFor(() -> lastToast() != null && lastToast().startsWith("Welcome"));

		// the next start of the game logs in with the saved token, without another SMS
		restartGame();
		waitFor(() -> main().getCurrentUser() != null);
		assertEquals(Store.SIM_USERS.get(simId), main().getCurrentUser().getUserId());
		// restartGame cleared the captured SMS, so null here proves the saved token was used and
		// no new SMS went out.
		assertNull(lastSms());

		// the server no longer takes the token: it is removed, and the start after sends a new token SMS
		Store.SMS_TOKENS.clear();
		restartGame();
		waitFor(() -> str("gc_login_with_token_fail").equals(lastToast()));
		// complete() runs in finally, so the reader is ended even when the assertion fails.
		SyncedStore.Reader prefs = main().getLoginControllor().getPrefs().read();
		try {
			// The key is the subscriber id set above plus "_TOKEN"; null means the rejected token
			// was removed from the prefs.
			assertNull(prefs.getString("460001234567890_TOKEN", null));
		} finally {
			prefs.complete();
		}
		restartGame();
		// With no saved token left, this start sends a fresh token SMS; restartGame cleared the
		// captured one, so this is a new message.
		assertTrue(lastSms().getText().startsWith("#cmnetToken#" + simId + "#"));
	}

	/** A new start of the game: the SDK's statics are new, the saved prefs stay. */
	private void restartGame() {
		// Cleared first, so assertions after the restart see only messages sent by the new start.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Dropping the instance and mValuesState and nulling the two Const statics lets the next
		// startGame run like a fresh start, while the saved prefs are left alone.
		GameCommunityMain.setInstance(null);
		GameCommunityMain.mValuesState.clear();
		Const.sSimId = null;
		Const.sLoginToken = null;
		startGame();
	}

	/** On a CMWAP connection the SDK registers and logs in an account of its own. */
	@Test
	public void cmwapAutoRegistration() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile NetworkInfo whose extra info is "cmwap" is made both the mobile
		// network and the active one, so either query the SDK makes sees the same connection.
		NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wap).setExtraInfo("cmwap");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, wap);
		shadowOf(cm).setActiveNetworkInfo(wap);
		// Counted before the start, so the later check proves exactly one account was registered.
		int users = Store.USERS.size();
		startGame();
		// Checked right after startGame, so the connection type is evaluated during the start.
		assertTrue(GameCommunityMain.isUseProxy());
		waitFor(() -> main().getCurrentUser() != null);
		assertEquals(users + 1, Store.USERS.size());
		// The new Store entry is found by the current user's id, which ties it to the session; its
		// account name begins with "wap".
		JSONObject registered = Store.USERS.get(main().getCurrentUser().getUserId());
		assertTrue(registered.getString("account").startsWith("wap"));
		// The welcome toast is the gc_login_success format filled with the registered name.
		assertEquals(String.format(str("gc_login_success"), registered.getString("name")), lastToast());
	}

	/** The register button sends the auto-registration SMS; its sent report closes the screen. Without a SIM it says so. */
	@Test
	public void registrationSms() throws Exception {
		startGame();
		// Cleared after startGame, so any SMS the start itself sent is dropped and lastSms below
		// is the register button's.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		CommunityChildActivity screen = openChild("USER_REGISTER");
		screen.findViewById(ResourcesUtil.getId("gcBtnOK")).performClick();
		ShadowSmsManager.TextSmsParams sms = lastSms();
		assertEquals("1065000000", sms.getDestinationAddress());
		// The text is the app key followed by "|smsAutoLogin".
		assertEquals(main().getAppKey() + "|smsAutoLogin", sms.getText());
		// Firing the sent PendingIntent with RESULT_OK delivers the report the screen waits for;
		// idle lets the receiver run before the toast and the finish are checked.
		sms.getSentIntent().send(Activity.RESULT_OK);
		idle();
		assertEquals(str("gc_register_user_ok"), lastToast());
		assertTrue(screen.isFinishing());

		// With the SIM absent, the click must stop before sending: the toast says so, and nothing
		// is captured because the SMS record was cleared just before.
		shadowOf(phone()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		screen = openChild("USER_REGISTER");
		screen.findViewById(ResourcesUtil.getId("gcBtnOK")).performClick();
		assertEquals(str("gc_error_no_sim_card"), lastToast());
		assertNull(lastSms());
	}
}
