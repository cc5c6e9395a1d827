/*
 * Checks the main community activity's banner and navigation under Robolectric, using the view
 * helpers imported from AccountScreensTest. The banner test advances the main looper's clock to
 * see the advertised game change. The menu test opens the personal bar's popup and picks a module.
 * It then flips screens by feeding FlipLayout a synthetic drag and checks each bar button's
 * background colour. Key handling is tested by calling onKeyDown directly with a null event.
 */
package cn.telvebex.gamecommunity.view;

import static cn.telvebex.gamecommunity.view.AccountScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.time.Duration;

import org.junit.Test;

import cn.telvebex.gamecommunity.CommunityHarness;
import cn.telvebex.gamecommunity.activity.CommunityActivity;

/** The advertisement banner, and the menu bar, module popup and flipping between the screens. */
public class CommunityActivityTest extends CommunityHarness {

	@Test
	public void bannerShowsTheAdvertisedGamesInTurn() throws Exception {
		startLoggedIn(newAccount("Alice"));
		CommunityActivity home = openMain("USERDYNAMIC");
		View banner = home.findViewById(cn.telvebex.gamecommunity.utility.ResourcesUtil.getId("gcLnlAdvertisement"));
		// Right after opening, the banner has not yet shown the first game; it appears only once
		// waitFor lets the load finish.
		assertFalse(texts(banner).contains("Star Racer"));
		waitFor(() -> texts(banner).contains("Star Racer\n"));
		// Advancing the looper clock by five seconds, without real waiting, moves the banner on to
		// the next advertised game.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(texts(banner), texts(banner).contains("Dungeon Trek Lite\n"));
	}

	@Test
	public void menuPopupOpensAModuleAndFlingFlipsToTheGameScreen() throws Exception {
		startLoggedIn(newAccount("Alice"));
		CommunityActivity home = openMain("USERDYNAMIC");
		find(home, "gcBtnMenuPersonal").performClick();
		idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		GridView grid = (GridView) popup.getContentView().findViewById(cn.telvebex.gamecommunity.utility.ResourcesUtil.getId("gcGvMenus"));
		assertEquals("Friends\nMessages\nMy games\nMedals\nAccount\n", texts(grid));
		// While its popup is open, the personal button's background is 0xFF4996C8; after the flip
		// that colour moves to the game button and the personal one turns 0xFF333333.
		assertEquals(0xFF4996C8, ((ColorDrawable) find(home, "gcBtnMenuPersonal").getBackground()).getColor());
		// Child 4 is the fifth grid cell, Account, whose screen lists the account categories.
		grid.getChildAt(4).performClick();
		idle();
		assertFalse(popup.isShowing());
		assertTrue(texts(find(home, "gcLnlMainPersonal")), texts(find(home, "gcLnlMainPersonal")).contains("My profile\nChange password\n"));
		FlipLayout flip = (FlipLayout) find(home, "gcFlipLayoutMain");
		// The flip layout is scrolled by exactly one width, so its second page is in view.
		assertEquals(flip.getWidth(), flip.getScrollX());

		fling(flip);
		assertTrue(texts(find(home, "gcLnlMainGame")), texts(find(home, "gcLnlMainGame")).contains("Dungeon Trek Lite\n"));
		assertEquals(0xFF4996C8, ((ColorDrawable) find(home, "gcBtnMenuGame").getBackground()).getColor());
		assertEquals(0xFF333333, ((ColorDrawable) find(home, "gcBtnMenuPersonal").getBackground()).getColor());

		// The menu key opens the current screen's modules; back closes the popup and leaves the community open.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		idle();
		popup = shadowOf(app).getLatestPopupWindow();
		// The popup now lists the game screen's modules.
		assertTrue(texts(popup.getContentView()), texts(popup.getContentView()).startsWith("Top games\nPopular\n"));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(popup.isShowing());
		assertFalse(home.isFinishing());
	}

	/** A quick drag from right to left across the flip layout. */
	private static void fling(View flip) {
		// Moves 250 px left in five 50 px steps 10 ms apart, then lifts at 60 ms: a fast, long
		// drag that the layout is expected to take as a fling. Starting 20 px from the right edge
		// keeps the down event inside the view.
		long t = SystemClock.uptimeMillis();
		int y = flip.getHeight() / 2, x = flip.getWidth() - 20;
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			flip.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 50, y, 0));
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 250, y, 0));
		// Lets the scroll and the screen switch finish before the caller checks.
		idle();
	}
}
