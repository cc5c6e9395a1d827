/*
 * Base for the user screen tests. It builds activities from intents with Robolectric, finds views
 * by resource name through ResourcesUtil, renders list adapters to text, and fakes clicks, typing
 * and touches. It also reaches into the community server's static state by reflection, to make
 * friendships and to read or seed stored records. Each helper that can post work ends with idle(),
 * so the main looper has run that work before the test looks.
 */
package cn.telvebex.gamecommunity.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import communityserver.GameHandlers;
import communityserver.PlayerHandlers;

/** Helpers of the screen tests of the user's own screens (messages, friends, masters, medals). */
abstract class UserScreensHarness extends CommunityHarness {

	/** Opens the community main screen on a function key, as enterGameCommunity's intent does. */
	protected CommunityActivity openMain(String key, int tab) {
		// setup runs create, start and resume; idle then runs what those posted, such as the first
		// server answers.
		Intent intent = new Intent(app, CommunityActivity.class).putExtra("DefaultFunctionKey", key)
				.putExtra("tabPageIndex", tab);
		CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the screen a started intent asks for, as the system would. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected static <T extends View> T view(View root, String id) {
		return root.findViewById(ResourcesUtil.getId(id));
	}

	protected static <T extends View> T view(Activity root, String id) {
		return root.findViewById(ResourcesUtil.getId(id));
	}

	/** The texts of every row the list's adapter gives, rows separated by "|". */
	protected static String rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Each row is built fresh from the adapter without a recycled view, so rows off screen
		// count too. An empty adapter gives "".
		for (int i = 0; i < a.getCount(); i++)
			sb.append(texts(a.getView(i, null, lv))).append('|');
		return sb.toString();
	}

	protected static void clickRow(ListView lv, int position) {
		// Passes a freshly built row view and the adapter's own item id, as a real tap would.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		idle();
	}

	protected static void type(View root, String id, String text) {
		((TextView) view(root, id)).setText(text);
	}

	protected static void click(View root, String id) {
		view(root, id).performClick();
		idle();
	}

	/** A finger lifted on the view. */
	protected static void tapUp(View v) {
		// A lone ACTION_UP at (1,1) with times 0; no ACTION_DOWN comes before it, so only handlers
		// that act on the up event respond.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	protected static int resultCode(Activity a) {
		return shadowOf(a).getResultCode();
	}

	protected static Intent resultIntent(Activity a) {
		return shadowOf(a).getResultIntent();
	}

	/** Makes two accounts friends on the stand-in. */
	protected static void befriend(JSONObject a, JSONObject b) throws Exception {
		// Friendship is stored in both directions, so each account lists the other.
		PlayerHandlers.friendIds(a.getString("userId")).add(b.getString("userId"));
		PlayerHandlers.friendIds(b.getString("userId")).add(a.getString("userId"));
	}

	/** A private static collection the stand-in keeps. */
	@SuppressWarnings("unchecked")
	protected static List<JSONObject> held(String field) throws Exception {
		// getDeclaredField needs the exact private field name, or it throws NoSuchFieldException.
		// f.get returns the list object itself, so adding to it changes what the server holds.
		Field f = GameHandlers.class.getDeclaredField(field);
		f.setAccessible(true);
		return (List<JSONObject>) f.get(null);
	}
}
