/*
 * Tests the share flow. Before each test an account is logged in, and the main screen's GAMESHARE
 * view shows a dialog of channels, which channels reads from the latest dialog. Each test taps a
 * channel, fills the screen or dialog it opens, and checks toasts and the server's SHARES list.
 * SHARES is read by reflection, to see what was sent and that nothing was sent twice. Contacts is
 * a content provider registered under the contacts authority, so the SMS screen reads two fixed
 * contacts.
 */
package cn.telvebex.gamecommunity.view;

import static cn.telvebex.gamecommunity.view.AccountScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import communityserver.GameHandlers;

/** Sharing the game (GAMESHARE channels, SHARE_CREATE, share login, SEARCH_USER_SHARE). */
public class GameShareScreensTest extends CommunityHarness {

	/**
	 * The logged-in account and its main screen, set up before each test; shareLogin uses mHome to
	 * reopen the channel dialog.
	 */
	private JSONObject mAlice;
	private CommunityActivity mHome;

	@Before
	public void openShareChannels() throws Exception {
		mAlice = newAccount("Alice");
		startLoggedIn(mAlice);
		mHome = openMain("USERDYNAMIC");
		// Switching to GAMESHARE shows the channel dialog on top of the main screen.
		mHome.changeView("GAMESHARE");
		idle();
	}

	@Test
	public void shareTextGoesToTheChosenFriend() throws Exception {
		JSONObject bob = newAccount("Bob");
		assertEquals("Friends in the community\nPhone contacts\nSina Weibo\nRenren\n", texts(channels()));
		clickRow(channels(), "Friends in the community");
		Intent intent = nextStarted();
		assertEquals("SHARE_CREATE", intent.getStringExtra("viewKey"));
		CommunityChildActivity share = startChild(intent);
		assertTrue(texts(share), texts(share).contains("I am playing My Game. Come and play with me! Get it here: https://games.example.com/1001\n"));
		find(share, "gcBtnShare").performClick();
		assertEquals(str("gc_share_to_is_not_null"), lastToast());

		// the receiver comes back from the user picker
		find(share, "gcEdtShareTo").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals("SEARCH_USER", pick.getStringExtra("viewKey"));
		// Result code 11 equals RESULT_FIRST_USER + 10, which is what the picker returns in the
		// friend-picking test.
		shadowOf(share).receiveResult(pick, 11, new Intent().putExtra("userIds", bob.getString("userId")).putExtra("userNames", "Bob"));
		assertEquals("Bob", ((TextView) find(share, "gcEdtShareTo")).getText().toString());
		find(share, "gcBtnShare").performClick();
		assertEquals(str("gc_share_content_is_not_null"), lastToast());
		((TextView) find(share, "gcEdtShareContent")).setText("Try it!");
		find(share, "gcBtnShare").performClick();
		idle();
		assertEquals("Shared with 1 friend(s).", lastToast());
		JSONObject held = lastShare();
		assertEquals("internal", held.getString("channel"));
		assertEquals(bob.getString("userId"), held.getString("to"));
		assertEquals("Try it!", held.getString("content"));
		// the receiver field is empty now: new content alone is not shared again
		int shares = shares().size();
		assertEquals("", ((TextView) find(share, "gcEdtShareTo")).getText().toString());
		((TextView) find(share, "gcEdtShareContent")).setText("Still there?");
		find(share, "gcBtnShare").performClick();
		idle();
		assertEquals(str("gc_share_to_is_not_null"), lastToast());
		assertEquals(shares, shares().size());
	}

	@Test
	public void shareLoginRemembersTheAccountSendsOnceAndChecksInput() throws Exception {
		Dialog login = shareLogin();
		assertTrue(texts(login.getWindow().getDecorView()), texts(login.getWindow().getDecorView()).contains("Sina Weibo account\nPassword\n"));
		((TextView) login.findViewById(ResourcesUtil.getId("gcEdtAccount"))).setText("weibo_al");
		login.findViewById(ResourcesUtil.getId("gcBtnShare")).performClick();
		assertEquals(str("gc_login_account_or_password_null"), lastToast());
		// the mistake is corrected in the same dialog
		((TextView) login.findViewById(ResourcesUtil.getId("gcEdtPassword"))).setText("secret");
		((android.widget.CheckBox) login.findViewById(ResourcesUtil.getId("gcCkdRememberPwd"))).setChecked(true);
		// With remember ticked, the account and password are kept for the next dialog.
		login.findViewById(ResourcesUtil.getId("gcBtnShare")).performClick();
		idle();
		assertEquals("Shared to share_sina as weibo_al.", lastToast());
		assertEquals("share_sina", lastShare().getString("channel"));
		// The count after the first send lets the second dialog's tap prove that it sent nothing
		// more.
		int shares = shares().size();

		// the saved account fills the next dialog; the same share is not sent again
		login = shareLogin();
		assertEquals("weibo_al", ((TextView) login.findViewById(ResourcesUtil.getId("gcEdtAccount"))).getText().toString());
		assertEquals("secret", ((TextView) login.findViewById(ResourcesUtil.getId("gcEdtPassword"))).getText().toString());
		login.findViewById(ResourcesUtil.getId("gcBtnShare")).performClick();
		idle();
		assertEquals(shares, shares().size());
		((TextView) login.findViewById(ResourcesUtil.getId("gcEdtAccount"))).setText("");
		// Clearing the account brings the same refusal, so input is checked even when the fields
		// were filled from saved values.
		login.findViewById(ResourcesUtil.getId("gcBtnShare")).performClick();
		assertEquals(str("gc_login_account_or_password_null"), lastToast());
	}

	private Dialog shareLogin() {
		// Each call reopens the channel dialog, so channels finds the list again, and returns the
		// dialog that the login channel's row shows.
		mHome.changeView("GAMESHARE");
		idle();
		clickRow(channels(), "Sina Weibo");
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void smsShareGoesToTheTickedContacts() throws Exception {
		// Registers Contacts under the contacts authority, so the SMS screen's contact queries
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		clickRow(channels(), "Phone contacts");
		Intent intent = nextStarted();
		assertEquals("SEARCH_USER_SHARE", intent.getStringExtra("viewKey"));
		CommunityChildActivity sms = startChild(intent);
		assertTrue(texts(sms), texts(sms).contains("Ann\n5550101\n") && texts(sms).contains("Ben\n5550202\n"));
		// Confirming with nothing ticked is refused.
		find(sms, "gcBtnOK").performClick();
		assertEquals(str("gc_share_to_is_not_null"), lastToast());
		clickRow(sms, "gcLvGameUsers", "Ben");
		find(sms, "gcBtnOK").performClick();
		idle();
		assertEquals("Invitation sent to 1 number(s).", lastToast());
		assertEquals("sms", lastShare().getString("channel"));
		// Only the ticked contact's number becomes the recipient.
		assertEquals("5550202", lastShare().getString("to"));
	}

	/** The phone's contacts. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, selection and sort order and always returns the same two rows.
		 * MatrixCursor.addRow throws unless the row's length equals the column count, so the
		 * screen must ask for exactly two columns, name first and number second.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { "Ann", "5550101" });
			c.addRow(new Object[] { "Ben", "5550202" });
			return c;
		}
		/**
		 * The remaining operations change nothing and report no change.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static ListView channels() {
		// Reads the list from whichever dialog was shown last, so it works only while the channel
		// dialog is the latest one.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(ResourcesUtil.getId("gcLvShareCategory"));
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> shares() throws Exception {
		// SHARES is a private static list on the server handlers; reflection returns the live
		// list, so counts taken earlier can be compared with later ones.
		Field f = GameHandlers.class.getDeclaredField("SHARES");
		f.setAccessible(true);
		return (List<JSONObject>) f.get(null);
	}

	private static JSONObject lastShare() throws Exception {
		List<JSONObject> all = shares();
		// Throws IndexOutOfBoundsException when nothing has been shared yet.
		return all.get(all.size() - 1);
	}
}
