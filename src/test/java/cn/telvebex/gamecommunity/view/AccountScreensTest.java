/*
 * Exercises the account screens through their views under Robolectric. Each test logs in a fresh
 * account, opens a main or child activity, types into its fields and clicks. It then checks the
 * toast, the list rows and the server's Store or GameHandlers maps. mAcc holds the logged-in
 * account's server record, so its userId and password can be compared with what the server holds
 * after a change. The static helpers at the end are imported by the other screen tests of this
 * package; openMain and startChild idle the main looper so work posted at start is done before
 * they return.
 */
package cn.telvebex.gamecommunity.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import communityserver.GameHandlers;
import communityserver.Store;

/** The account screens (USERACCOUNT, USER_PROFILE, USER_PASSWORD_SETTING, CONFIG_LIST). */
public class AccountScreensTest extends CommunityHarness {

	/**
	 * Set by login() at the start of each test; a test must call login() before reading it.
	 */
	private JSONObject mAcc;

	@Test
	public void accountListOpensPasswordScreenAndChangesPassword() throws Exception {
		login();
		CommunityActivity home = openMain("USERACCOUNT");
		// Each category is followed by a newline, so all four must appear in this order, one after
		// another; passing texts as the message prints the whole screen on failure.
		assertTrue(texts(home), texts(home).contains("My profile\nChange password\nPrivacy settings\nSync settings\n"));

		clickRow(home, "gcLvCategories", "Change password");
		// The started intent is turned into a child activity by hand, because Robolectric records
		// started activities without launching them.
		Intent intent = nextStarted();
		assertEquals("USER_PASSWORD_SETTING", intent.getStringExtra("viewKey"));
		CommunityChildActivity pwd = startChild(intent);
		assertTrue(texts(pwd).contains("Change password"));
		// The old password comes from the server record, so the save is accepted; the new one is
		// then read back from Store.USERS.
		String old = mAcc.getString("password");
		savePassword(pwd, old, "newpw1", "newpw1");
		assertEquals("Password changed.", lastToast());
		assertEquals("newpw1", communityserver.Store.USERS.get(mAcc.getString("userId")).getString("password"));
	}

	@Test
	public void passwordChecksStopAtFirstFaultAndServerRefusalIsShown() throws Exception {
		login();
		CommunityChildActivity pwd = openChild("USER_PASSWORD_SETTING", "categoryTitle", "Change password");
		String old = mAcc.getString("password");
		// Each attempt holds a single fault, in the order the checks run: an empty new password,
		// new equal to old, a space, five and nine characters (while eight passes on to the
		// confirmation check), and mismatched confirmation. Last comes a wrong old password, which
		// passes every local check and is refused by the server with its own message.
		savePassword(pwd, old, "", "");
		assertEquals(str("gc_profile_password_null"), lastToast());
		savePassword(pwd, old, old, old);
		assertEquals(str("gc_profile_new_password_error"), lastToast());
		savePassword(pwd, old, "ab cdef", "ab cdef");
		assertEquals(str("gc_login_need_avail_password"), lastToast());
		savePassword(pwd, old, "abcde", "abcde");
		assertEquals(str("gc_profile_new_password_length"), lastToast());
		savePassword(pwd, old, "abcdefghi", "abcdefghi");
		assertEquals(str("gc_profile_new_password_length"), lastToast());
		savePassword(pwd, old, "abcdefgh", "abcdefgx");
		assertEquals(str("gc_profile_different_password"), lastToast());
		savePassword(pwd, "wrong", "abcdefgh", "abcdefgh");
		assertEquals("The old password is wrong.", lastToast());
		// After all attempts the server still holds the old password, so no refused attempt
		// changed it.
		assertEquals(old, communityserver.Store.USERS.get(mAcc.getString("userId")).getString("password"));
	}

	@Test
	public void nicknameChangeChecksAndSavesTheName() throws Exception {
		login();
		CommunityChildActivity profile = openChild("USER_PROFILE", "categoryTitle", "My profile");
		// The profile shows the current name and "No title" before any change.
		assertTrue(texts(profile).contains("Alice\nNo title\n"));
		// Two characters are too short and an inner space counts as a special character. An empty
		// name leaves the shown name as it was. Only the last change is saved, and it appears in
		// both name views, in the SDK's current user and in the server record.
		changeNick(profile, "ab");
		assertEquals(str("gc_friend_modify_nick_name_error"), lastToast());
		changeNick(profile, "Al ice");
		assertEquals(str("gc_friend_nickname_have_special_char"), lastToast());
		changeNick(profile, "");
		assertEquals("Alice", ((TextView) find(profile, "gcTvNickName")).getText().toString());
		changeNick(profile, "Alicia");
		assertEquals(str("gc_friend_nickname_modified_ok"), lastToast());
		assertEquals("Alicia", ((TextView) find(profile, "gcTvNickName")).getText().toString());
		assertEquals("Alicia", ((TextView) find(profile, "gcTvUserName")).getText().toString());
		assertEquals("Alicia", main().getCurrentUser().getName());
		assertEquals("Alicia", communityserver.Store.USERS.get(mAcc.getString("userId")).getString("name"));
	}

	@Test
	public void settingsListShowsStoredStateAndTogglesIt() throws Exception {
		login();
		CommunityActivity home = openMain("USERACCOUNT");
		clickRow(home, "gcLvCategories", "Privacy settings");
		CommunityChildActivity settings = startChild(nextStarted());
		assertTrue(texts(settings), texts(settings).contains(
				"Let others see my games\nAccept challenges from strangers\nTell me about new messages\n"));
		// Toggling this row stores 1 under config key "3" for the user. Toggling the first row
		// then stores 0 under "1", so that row started checked.
		clickRow(settings, "gcLvSetting", "Tell me about new messages");
		idle();
		assertEquals("Your setting has been saved.", lastToast());
		assertEquals(Integer.valueOf(1), GameHandlers.CONFIG_VALUES.get(mAcc.getString("userId")).get("3"));
		clickRow(settings, "gcLvSetting", "Let others see my games");
		idle();
		assertEquals(Integer.valueOf(0), GameHandlers.CONFIG_VALUES.get(mAcc.getString("userId")).get("1"));
	}

	@Test
	public void refusedSettingGoesBackAndShowsTheServersMessage() throws Exception {
		login();
		CommunityActivity home = openMain("USERACCOUNT");
		clickRow(home, "gcLvCategories", "Privacy settings");
		// Both child screens are opened before the session is dropped, so the refusal reaches
		// screens that are already loaded.
		CommunityChildActivity settings = startChild(nextStarted());
		clickRow(home, "gcLvCategories", "Sync settings");
		CommunityChildActivity sync = startChild(nextStarted());
		// Removes every session whose value is this user's id, logging the user out on the server
		// while the client still holds its login.
		Store.SESSIONS.values().removeIf(mAcc.getString("userId")::equals);
		clickRow(settings, "gcLvSetting", "Let others see my games");
		assertEquals("Please log in first.", lastToast());
		ListView list = (ListView) find(settings, "gcLvSetting");
		// After the refusal the first row is back to checked, so the toggle was reverted when the
		// server answered.
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(ResourcesUtil.getId("gcCkdChecked"))).isChecked());
		// a sync row without an account dialog is sent at once
		ShadowToast.reset();
		clickRow(sync, "gcLvSetting", "Install new games of my friends");
		assertEquals("Please log in first.", lastToast());
		list = (ListView) find(sync, "gcLvSetting");
		// Row 1 stays unchecked after the refusal.
		assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(ResourcesUtil.getId("gcCkdChecked"))).isChecked());
	}

	@Test
	public void syncBindSendsNothingOnInputMistakeAndThenBinds() throws Exception {
		login();
		CommunityActivity home = openMain("USERACCOUNT");
		clickRow(home, "gcLvCategories", "Sync settings");
		CommunityChildActivity sync = startChild(nextStarted());
		clickRow(sync, "gcLvSetting", "Sync my scores to Weibo");
		Dialog bind = ShadowDialog.getLatestDialog();
		((TextView) bind.findViewById(ResourcesUtil.getId("gcEdtAccount"))).setText("ali.weibo");
		bind.findViewById(ResourcesUtil.getId("gcBtnShare")).performClick();
		idle();
		// With the password still empty, the click shows gc_login_account_or_password_null, keeps
		// the dialog open and stores nothing under config key "101".
		assertEquals(str("gc_login_account_or_password_null"), lastToast());
		assertTrue(bind.isShowing());
		assertNull(GameHandlers.CONFIG_VALUES.get(mAcc.getString("userId")).get("101"));
		((TextView) bind.findViewById(ResourcesUtil.getId("gcEdtPassword"))).setText("secret");
		bind.findViewById(ResourcesUtil.getId("gcBtnShare")).performClick();
		idle();
		assertEquals("The weibo account ali.weibo has been bound.", lastToast());
		assertFalse(bind.isShowing());
		// Once both fields are filled and bound, config key "101" holds 1 and the dialog has
		// closed.
		assertEquals(Integer.valueOf(1), GameHandlers.CONFIG_VALUES.get(mAcc.getString("userId")).get("101"));
	}

	/**
	 * Creates a new server account and starts the game logged in as it; mAcc keeps the record for
	 * later comparisons.
	 */
	private void login() throws Exception {
		mAcc = newAccount("Alice");
		startLoggedIn(mAcc);
	}

	/**
	 * Fills the old, new and confirmation fields, clicks save, then idles so the server answer and
	 * its toast arrive before the caller asserts.
	 */
	private void savePassword(Activity a, String old, String pw, String again) {
		((TextView) find(a, "gcEdtOld")).setText(old);
		((TextView) find(a, "gcEdtNew")).setText(pw);
		((TextView) find(a, "gcEdtAffirm")).setText(again);
		find(a, "gcBtnSavePwd").performClick();
		idle();
	}

	private void changeNick(Activity a, String nick) {
		// The same view is clicked before and after the text is set: one click enters editing and
		// the next submits.
		find(a, "gcTvChangeNick").performClick();
		((TextView) find(a, "gcEdtNickName")).setText(nick);
		find(a, "gcTvChangeNick").performClick();
		idle();
	}

	// ---- shared by the other screen tests of this package ----

	static View find(Activity a, String id) {
		// Ids are resolved by name through ResourcesUtil, so views are found by their layout
		// names.
		return a.findViewById(ResourcesUtil.getId(id));
	}

	static CommunityActivity openMain(String key) {
		// DefaultFunctionKey selects the module the main activity opens with.
		CommunityActivity a = Robolectric.buildActivity(CommunityActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class).putExtra("DefaultFunctionKey", key)).setup().get();
		idle();
		return a;
	}

	static CommunityChildActivity startChild(Intent intent) {
		// setup() runs create, start and resume so the view is built; idle then runs work posted
		// during those steps.
		CommunityChildActivity a = Robolectric.buildActivity(CommunityChildActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** Clicks the shown row of the list that holds the text. */
	static void clickRow(Activity a, String listId, String text) {
		// Only rows currently laid out are searched, so a row scrolled out of view is reported as
		// missing.
		clickRow((ListView) find(a, listId), text);
	}

	static void clickRow(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text + "\n")) {
				// Child index i counts from the first visible row, so the adapter position adds
				// getFirstVisiblePosition; for example, the third child while row 5 is first gives
				// position 7.
				int pos = lv.getFirstVisiblePosition() + i;
				// performItemClick calls the list's item click listener with the row's view,
				// position and id, just as a tap would.
				lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
				idle();
				return;
			}
		// Fails with the list's visible text so the mismatch can be seen.
		fail("no row " + text + " in\n" + texts(lv));
	}
}
