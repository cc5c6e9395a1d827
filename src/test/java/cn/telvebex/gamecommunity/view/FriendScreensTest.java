/*
 * Drives the friend screens against the community server running in the same JVM. Each test
 * creates accounts and plants server state, such as pending requests or friendships. It then logs
 * one account in, taps the screen's widgets, and checks toasts, row texts and the server's maps.
 * appliesTo exposes the server's pending-request map for a user, so a test can plant requests and
 * also see that accepting, ignoring or sending one changed it. row finds a player's list position
 * by name, because several lists don't promise an order.
 */
package cn.telvebex.gamecommunity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.BaseListAdapter;
import communityserver.CommunityServer;
import communityserver.GameHandlers;
import communityserver.PlayerHandlers;

/** Friends (FRIEND, SEARCH_USER, SEARCH_USER_CONDITION, SEARCH_USER_RESULT, add a friend). */
public class FriendScreensTest extends UserScreensHarness {

	/**
	 * Returns the server's live map of requests sent to the user, keyed by applicant id. The entry
	 * is created empty on first use and is insertion-ordered, so requests planted here keep their
	 * order, which the first assertion relies on.
	 */
	private static Map<String, Long> appliesTo(JSONObject user) throws Exception {
		return GameHandlers.FRIEND_APPLIES.computeIfAbsent(user.getString("userId"), k -> new java.util.LinkedHashMap<>());
	}

	@Test
	public void friendRequestsAreAcceptedOrIgnoredAndFriendsListed() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob"), carol = newAccount("Carol");
		appliesTo(alice).put(bob.getString("userId"), System.currentTimeMillis());
		appliesTo(alice).put(carol.getString("userId"), System.currentTimeMillis());
		startLoggedIn(alice);
		// The second argument picks the tab: 1 shows the pending requests here, and tab 0, clicked
		// further down, shows the friends list.
		CommunityActivity main = openMain("FRIEND", 1);
		ListView users = view(main, "gcLvUsers");
		assertTrue(rows(users), rows(users).startsWith("Bob wants to be your friend.\n")
				&& rows(users).contains("|Carol wants to be your friend.\n"));

		// getView(0, null, users) builds a fresh view of the first row, so its button acts on the
		// first request; after the accept the list is rebuilt, and row 0 is then the remaining
		// request.
		click(users.getAdapter().getView(0, null, users), "gcBtnAccept");
		assertEquals("Bob is now your friend.", lastToast());
		assertTrue(PlayerHandlers.isFriend(alice.getString("userId"), bob.getString("userId")));
		click(users.getAdapter().getView(0, null, users), "gcBtnIgnore");
		// Ignoring asks for confirmation first; the positive button confirms, and idle lets the
		// server's reply reach the screen before the toast is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(str("gc_friend_reject_ok"), lastToast());
		assertTrue(appliesTo(alice).isEmpty());
		assertFalse(PlayerHandlers.isFriend(alice.getString("userId"), carol.getString("userId")));
		// With no requests left, the list holds a single empty-content row.
		assertEquals(str("gc_friend_apply_empty_content") + "\n|", rows(users));

		((TabView) view(main, "gcTabView")).click(0);
		idle();
		assertTrue(rows(users), rows(users).startsWith("Bob\n"));
	}

	@Test
	public void playersFoundByConditionsCanBeAskedToBeFriends() throws Exception {
		JSONObject alice = newAccount("Alice");
		// The counter suffix makes the nickname unique, so the search returns exactly one row.
		String name = "Dave" + CommunityServer.nextId();
		// no sex held, as for every newly registered player: the search's first choice, Any, finds him
		JSONObject dave = newAccount(name).put("region", "Guangdong Shenzhen");
		startLoggedIn(alice);
		CommunityChildActivity condition = openChild("SEARCH_USER_CONDITION");
		type(condition.mCurrentView, "gcEdtNickName", name);
		// Drains intents started while the screen opened, so the next nextStarted gives the one
		// the search button starts.
		while (nextStarted() != null)
			;
		click(condition.mCurrentView, "gcBtnSearch");
		Intent search = nextStarted();
		assertEquals("SEARCH_USER_RESULT", search.getStringExtra("viewKey"));

		CommunityChildActivity result = open(CommunityChildActivity.class, search);
		ListView users = view(result, "gcLvResults");
		assertEquals(name + "\nGuangdong Shenzhen\n" + str("gc_label_add_friend") + "\n|", rows(users));
		click(users.getAdapter().getView(0, null, users), "gcBtnAddFriend");
		assertEquals(str("gc_add_friend_success"), lastToast());
		assertTrue(appliesTo(dave).containsKey(alice.getString("userId")));
	}

	@Test
	public void anEmptySearchClosesTheScreenAndOnlyStrangersCanBeAsked() throws Exception {
		JSONObject alice = newAccount("Alice");
		String kin = "Kin" + CommunityServer.nextId();
		// Both names share a unique prefix and the same sex, so one search by prefix and sex finds
		// exactly these two players.
		JSONObject erin = newAccount(kin + "Erin").put("sex", "female"), frank = newAccount(kin + "Frank").put("sex", "female");
		befriend(alice, erin);
		startLoggedIn(alice);
		// A name no account has: the screen toasts and finishes instead of showing an empty list.
		CommunityChildActivity result = openChild("SEARCH_USER_RESULT", "name", kin + "Nobody", "sex", "female");
		assertEquals(str("gc_search_user_empty"), lastToast());
		assertTrue(result.isFinishing());

		result = openChild("SEARCH_USER_RESULT", "name", kin, "sex", "female");
		ListView users = view(result, "gcLvResults");
		// Positions are looked up by name because the result order is not asserted.
		View erinRow = users.getAdapter().getView(row(users, kin + "Erin"), null, users);
		View frankRow = users.getAdapter().getView(row(users, kin + "Frank"), null, users);
		assertEquals(View.GONE, view(erinRow, "gcBtnAddFriend").getVisibility());
		assertEquals(View.VISIBLE, view(frankRow, "gcBtnAddFriend").getVisibility());
		// the server refuses once they became friends meanwhile; its message reaches the screen
		befriend(alice, frank);
		// frankRow was built before the friendship, so its button still shows and the tap reaches
		// the server, which refuses it.
		click(frankRow, "gcBtnAddFriend");
		assertEquals("You are friends already.", lastToast());
		assertTrue(appliesTo(frank).isEmpty());
	}

	@Test
	public void friendsArePickedUpToTheLimitAndHandedBack() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob"), carol = newAccount("Carol");
		befriend(alice, bob);
		befriend(alice, carol);
		// the nickname search finds players of the game only
		PlayerHandlers.recordScore(bob, "0", 100);
		startLoggedIn(alice);
		// searchUserCount 1 caps the picks, so ticking two friends below must be refused.
		CommunityChildActivity pick = openChild("SEARCH_USER", "userFuncType", 2, "searchUserCount", 1);
		click(pick.mCurrentView, "gcBtnSearch");
		assertEquals(str("gc_search_need_name"), lastToast());
		ListView users = view(pick, "gcLvGameUsers");
		clickRow(users, row(users, "Bob"));
		clickRow(users, row(users, "Carol"));
		click(pick.mCurrentView, "gcBtnOK");
		assertEquals(String.format(str("gc_challenge_people_limit"), 1), lastToast());
		// Over the limit, the screen stays open so a pick can be unticked.
		assertFalse(pick.isFinishing());

		clickRow(users, row(users, "Carol"));
		// the picked friend, searched by name, shows picked
		type(pick.mCurrentView, "gcEdtName", "Bob");
		view(pick.mCurrentView, "gcBtnSearch").performClick();
		// a tap on a row before the answer comes lays the list out
		View first = users.getChildAt(0);
		float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		users.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		users.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals("Bob\n|", rows(users));
		assertTrue(((CheckBox) view(users.getAdapter().getView(0, null, users), "gcCkdChecked")).isChecked());
		click(pick.mCurrentView, "gcBtnOK");
		assertTrue(pick.isFinishing());
		// RESULT_FIRST_USER is 1, so the picker returns code 11, the same code the share screen's
		// test feeds back from its picker.
		assertEquals(Activity.RESULT_FIRST_USER + 10, resultCode(pick));
		assertEquals("MESSAGE_SEND", resultIntent(pick).getStringExtra("viewKey"));
		assertEquals(bob.getString("userId"), resultIntent(pick).getStringExtra("userIds"));
		assertEquals("Bob", resultIntent(pick).getStringExtra("userNames"));
	}

	/** With more than 50 pictures cached, fetching a new player's picture leaves those the friends list shows usable. */
	@Test
	public void aNewPlayersPictureLeavesTheShownPicturesUsable() throws Exception {
		// Reads the adapters' private static picture cache by reflection, so the test can both
		// watch it and grow it.
		Field f = BaseListAdapter.class.getDeclaredField("mSoftBitmapCache");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, SoftReference<Bitmap>> cache = (Map<String, SoftReference<Bitmap>>) f.get(null);
		String name = "Gina" + CommunityServer.nextId();
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		newAccount(name);
		befriend(alice, bob);
		String picture = bob.getString("profilePictureUrl");
		startLoggedIn(alice);
		CommunityActivity main = openMain("FRIEND", 0);
		ListView users = view(main, "gcLvUsers");
		// Bob's loaded picture is cached once his row shows it
		waitFor(() -> cache.containsKey(picture));
		// Keeps the bitmap that Bob's row draws, to check after the cache passes 50 entries that
		// it was not recycled.
		Bitmap shown = ((BitmapDrawable) ((ImageView) view(users.getChildAt(0), "gcIvUserIcon")).getDrawable()).getBitmap();
		// other players' pictures seen before
		for (int i = 0; cache.size() <= 50; i++)
			cache.put("img/user/seen" + i + ".png", new SoftReference<>(null));

		// Opening the result list fetches the new player's picture, which is a further cache entry
		// past 50.
		ListView found = view(openChild("SEARCH_USER_RESULT", "name", name), "gcLvResults");
		assertTrue(rows(found), rows(found).startsWith(name + "\n"));
		assertFalse("Bob's row still shows it", shown.isRecycled());
	}

	/** The pick list loads 10 friends a page and asks for the next page when the list reaches its end. */
	@Test
	public void thePickListPagesToTheNextPage() throws Exception {
		JSONObject alice = newAccount("Alice");
		// Eleven friends is one more than a page of 10, so the last friend needs a second page.
		for (int i = 1; i <= 11; i++)
			befriend(alice, newAccount("Friend" + i));
		startLoggedIn(alice);
		CommunityChildActivity pick = openChild("SEARCH_USER", "userFuncType", 1);
		ListView users = view(pick, "gcLvGameUsers");
		// the user scrolls to the end of the list
		users.setSelection(users.getAdapter().getCount() - 1);
		idle();
		((SearchUserView) pick.mCurrentView).onScrollStateChanged(users, OnScrollListener.SCROLL_STATE_IDLE);
		idle();
		for (int i = 1; i <= 11; i++)
			row(users, "Friend" + i);
		// Exactly 11 rows shows that the first page was not added twice.
		assertEquals(11, users.getAdapter().getCount());
	}

	/** The position of the row showing the name. */
	private static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (texts(lv.getAdapter().getView(i, null, lv)).startsWith(name + "\n"))
				return i;
		throw new AssertionError(name + " not in " + rows(lv));
	}
}
