/*
 * Adds screen helpers on top of CommunityHarness. openMain builds the main activity through a
 * controller it keeps, and closeMainScreens destroys every kept controller after each test; open
 * builds a child screen without keeping it. rows flattens a list into one line per adapter row, so
 * rowOf can turn a line index into an adapter position. waitForRow keeps checking rows until the
 * text appears.
 */
package cn.telvebex.gamecommunity.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;

/** Opens the main screen on a function key and reads the rows of a screen's list. */
public abstract class InteractionHarness extends CommunityHarness {

	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's main
	 * screens.
	 */
	private final List<ActivityController<CommunityActivity>> mMains = new ArrayList<>();

	@After
	public void closeMainScreens() {
		// stops their advertisement timers, which would run on into the next tests
		for (ActivityController<CommunityActivity> main : mMains)
			main.destroy();
	}

	/** The community main screen opened on a function key, as RemindView and the menu open it. */
	protected CommunityActivity openMain(String key) {
		Intent intent = new Intent(app, CommunityActivity.class).putExtra("DefaultFunctionKey", key);
		// The controller is kept before setup runs, so the screen is destroyed after the test even
		// when a later step fails.
		ActivityController<CommunityActivity> controller = Robolectric.buildActivity(CommunityActivity.class, intent);
		mMains.add(controller);
		controller.setup();
		idle();
		return controller.get();
	}

	/** A screen of CommunityChildActivity opened with an intent a screen started. */
	protected CommunityChildActivity open(Intent intent) {
		CommunityChildActivity activity = Robolectric.buildActivity(CommunityChildActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** The position of the first row of the list whose texts contain the text. */
	protected static int rowOf(ListView list, String text) {
		// Each adapter row became one line in rows, so the line index is the row's position; for
		// example, if the second row reads Bob | Level 97, the result for Bob is 1.
		String[] rows = rows(list).split("\n");
		for (int i = 0; i < rows.length; i++)
			if (rows[i].contains(text))
				return i;
		throw new AssertionError("no row with " + text + " in\n" + rows(list));
	}

	/** Clicks the positive button of the dialog shown last. */
	protected static void confirmDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(Activity activity, String id) {
		// Unchecked cast: a wrong T fails with a ClassCastException at the caller, and an unknown
		// id gives null.
		return (T) activity.findViewById(ResourcesUtil.getId(id));
	}

	/** The texts of every row the list's adapter gives, one row a line (row texts joined by " | "). */
	protected static String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			sb.append(texts(adapter.getView(i, null, list)).trim().replace("\n", " | ")).append('\n');
		return sb.toString();
	}

	/** Waits until the list shows a row containing the text, and returns all its rows. */
	protected static String waitForRow(ListView list, String text) {
		waitFor(() -> rows(list).contains(text));
		return rows(list);
	}
}
