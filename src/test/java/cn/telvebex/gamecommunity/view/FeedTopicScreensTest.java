/*
 * Tests the feed (USERDYNAMIC), the topic circle (GAMECIRCLE) and the topic and reply screens
 * against the community server. Setup uses SDK API calls (commitScore, Topical, ReplyTopical),
 * while the checks go through the views. Server work is asynchronous, so each callback writes into
 * a one-element array that waitFor polls, and callbacks that must not fail throw AssertionError.
 * The paging tests drive a list to its end with setSelection. They then call the view's
 * onScrollStateChanged with SCROLL_STATE_IDLE themselves to make it load the next page.
 */
package cn.telvebex.gamecommunity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.resource.ReplyTopical;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.resource.Topical;
import communityserver.PlayerHandlers;

/** The feed and the topics. */
public class FeedTopicScreensTest extends InteractionHarness {

	/** The movements a submitted score and a posted topic create show as feed rows, newest first. */
	@Test
	public void feedShowsTheMovementsOfAScoreAndATopic() throws Exception {
		startLoggedIn(newAccount("Ann"));
		// A one-element array lets the anonymous callback hand back its message, since a captured
		// local must be effectively final.
		String[] answer = new String[1];
		// Submits a score through the SDK so the server records it as a movement in the feed.
		main().commitScore("0", 4321, new Score.SubmitToCallback() {
			public void onSuccess(String msg) {
				answer[0] = msg;
			}

			public void onFailure(String msg) {
				answer[0] = "failed " + msg;
			}
		});
		waitFor(() -> answer[0] != null);
		assertEquals("Your score has been submitted.", answer[0]);
		postTopic("Who is up for a race?");

		CommunityActivity activity = openMain("USERDYNAMIC");
		ListView feed = find(activity, "gcLvMovements");
		// Exactly two rows, the topic above the score: newest first, and nothing else for this new
		// account.
		assertEquals("Ann posted a topic in My Game\nAnn scored 4321 in My Game\n", waitForRow(feed, "Ann scored"));
	}

	/** The feed loads 8 entries a page and asks for the next page when the list reaches its end. */
	@Test
	public void feedPagesToTheNextPage() throws Exception {
		JSONObject me = newAccount("Ben");
		// Ten movements are added directly on the server. With 8 entries a page, the first page
		// leaves two for the second.
		for (int i = 1; i <= 10; i++)
			PlayerHandlers.addMovement(me, "1", "Ben scored " + i + "00.");
		startLoggedIn(me);
		CommunityActivity activity = openMain("USERDYNAMIC");
		ListView feed = find(activity, "gcLvMovements");
		String rows = waitForRow(feed, "Ben scored");
		// While the loading row is still shown, the second page has not been fetched: 8 entries
		// plus that row make 9 lines. The test selects position 8 and reports an idle scroll so
		// the view loads page two.
		if (rows.contains(str("gc_util_loading_more"))) {
			// the list does not fit the screen: the user scrolls to its end
			assertEquals(9, rows.split("\n").length);
			feed.setSelection(8);
			idle();
			((DynamicView) stateView("USERDYNAMIC")).onScrollStateChanged(feed, OnScrollListener.SCROLL_STATE_IDLE);
		}
		// After page two all 10 rows show, newest first, and the loading row is gone because no
		// page is left.
		rows = waitForRow(feed, "Ben scored 100.");
		assertEquals(10, rows.split("\n").length);
		assertTrue(rows.startsWith("Ben scored 1000.\nBen scored 900.\n"));
		assertFalse(rows.contains(str("gc_util_loading_more")));
	}

	/** A topic posted on TOPIC_RELEASE shows in GAMECIRCLE; its author holds it there and deletes it. */
	@Test
	public void postATopicAndDeleteIt() throws Exception {
		startLoggedIn(newAccount("Cid"));
		// Posts through the release screen's own button, so the screen's checks and its result
		// code are covered.
		CommunityChildActivity release = openChild("TOPIC_RELEASE");
		((EditText) find(release, "gcEdtContent")).setText("Best level so far?");
		find(release, "gcBtnSubmit").performClick();
		waitFor(() -> release.isFinishing());
		assertEquals("Your topic has been posted.", lastToast());
		// 5 is the result code the release screen sets on success.
		assertEquals(5, shadowOf(release).getResultCode());

		CommunityActivity circle = openMain("GAMECIRCLE");
		ListView topics = find(circle, "gcLvTopics");
		waitForRow(topics, "Best level so far?");
		TextView count = find(circle, "gcTvTotalCount");
		// The count text begins with the number of topics, so "12 topics" gives 12; it must drop
		// by one after the delete.
		int before = Integer.parseInt(count.getText().toString().split(" ")[0]);
		int row = rowOf(topics, "Best level so far?");
		// Rows read as author, content and reply count, separated by " | ".
		assertTrue(rows(topics).split("\n")[row].startsWith("Cid | Best level so far? | 0 replies"));
		// Drains the intents started so far, so the null check after the long press sees only what
		// the press started.
		while (nextStarted() != null)
			;
		holdRow(topics, row);
		assertEquals("the long press is not also a tap on the topic", null, nextStarted());
		// Confirming the dialog sends the delete; the row disappears once the server answers.
		confirmDialog();
		waitFor(() -> !rows(topics).contains("Best level so far?"));
		assertEquals("The topic has been deleted.", lastToast());
		assertEquals((before - 1) + " topics", count.getText().toString());
		// The server holds no topic for this user afterwards.
		assertTrue(myTopics().isEmpty());
	}

	/**
	 * A topic's reply list (TOPIC_REPLY_LIST, opened from GAMECIRCLE) takes a reply; another player answers
	 * that reply on REPLY_COMMENT, and the reply list then shows both.
	 */
	@Test
	public void replyToATopicAndToAReply() throws Exception {
		// The second account is created up front so the test can switch to it later with login.
		JSONObject bob = newAccount("Bob");
		startLoggedIn(newAccount("Dee"));
		postTopic("Anyone beat level 3?");
		CommunityActivity circle = openMain("GAMECIRCLE");
		ListView topics = find(circle, "gcLvTopics");
		waitForRow(topics, "Anyone beat level 3?");
		int row = rowOf(topics, "Anyone beat level 3?");
		// With a null view, the item listener gets the row index as both position and id.
		topics.performItemClick(null, row, row);
		Intent replyList = nextStarted();
		assertEquals("TOPIC_REPLY_LIST", replyList.getStringExtra("viewKey"));

		// The same intent is opened again later, and each open builds a fresh reply list from the
		// server.
		CommunityChildActivity replies = open(replyList);
		assertTrue(texts(replies).contains("Dee\nAnyone beat level 3?\n"));
		((EditText) find(replies, "gcEdtReply")).setText("Not yet.");
		find(replies, "gcBtnReply").performClick();
		ListView list = find(replies, "gcLvReplies");
		assertTrue(waitForRow(list, "Not yet.").startsWith("Dee | "));
		assertEquals("Your reply has been posted.", lastToast());
		// A posted reply empties the input field.
		assertEquals("", ((EditText) find(replies, "gcEdtReply")).getText().toString());

		// Switching accounts makes the next answer come from another player.
		login(bob);
		replies = open(replyList);
		list = find(replies, "gcLvReplies");
		waitForRow(list, "Not yet.");
		// Position 0 is the only reply, the one posted above.
		list.performItemClick(null, 0, 0);
		Intent comment = nextStarted();
		assertEquals("REPLY_COMMENT", comment.getStringExtra("viewKey"));
		CommunityChildActivity answer = open(comment);
		assertTrue(texts(answer).contains("Dee\n"));
		((EditText) find(answer, "gcEdtContent")).setText("I did!");
		find(answer, "gcBtnReply").performClick();
		waitFor(() -> answer.isFinishing());
		assertEquals("Your reply has been posted.", lastToast());
		// 14 is the result code the comment screen sets on a posted reply.
		assertEquals(14, shadowOf(answer).getResultCode());

		replies = open(replyList);
		String rows = waitForRow(find(replies, "gcLvReplies"), "I did!");
		// The answer shows under the second player's name, prefixed with "Reply to" and the first
		// reply's author.
		assertTrue(rows, rows.contains("Bob | ") && rows.contains("Reply to Dee:I did!"));
		// The topic's count now includes both the reply and the answer.
		assertTrue(texts(replies).contains("2 replies"));
	}

	/** The reply list loads 8 replies a page and asks for the next page when the list reaches its end. */
	@Test
	public void replyListPagesToTheNextPage() throws Exception {
		startLoggedIn(newAccount("Hal"));
		postTopic("Who has the key to level 5?");
		String topicalId = myTopics().get(0).getTopicalId();
		int[] posted = new int[1];
		// Replies are posted one at a time, each waiting for its callback, so they are stored in
		// order 1 to 9. Nine replies at 8 a page leave one for page two.
		for (int i = 1; i <= 9; i++) {
			ReplyTopical.replyTopical(topicalId, "0", "Reply " + i + ".", new ReplyTopical.ReplyTopicalCallback() {
				public void onSuccess(String statusMsg) {
					posted[0]++;
				}

				public void onFailure(String exceptionMsg) {
					throw new AssertionError(exceptionMsg);
				}
			});
			// n copies i so the lambda captures an effectively final value.
			int n = i;
			waitFor(() -> posted[0] == n);
		}
		CommunityChildActivity replies = openChild("TOPIC_REPLY_LIST", "topicalId", topicalId);
		ListView list = find(replies, "gcLvReplies");
		// "Reply 8." showing means the whole first page has arrived.
		waitForRow(list, "Reply 8.");
		// the user scrolls to the end of the list
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
		((TopicalReplyListView) replies.mCurrentView).onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		String rows = waitForRow(list, "Reply 9.");
		// Nine rows and no loading row mean page two was the last.
		assertEquals(9, rows.split("\n").length);
		assertFalse(rows.contains(str("gc_util_loading_more")));
	}

	/** Empty or blank text is refused on the topic and reply screens with a prompt; nothing is sent. */
	@Test
	public void blankTextIsNotSent() throws Exception {
		startLoggedIn(newAccount("Eve"));
		CommunityChildActivity release = openChild("TOPIC_RELEASE");
		((EditText) find(release, "gcEdtContent")).setText("   ");
		find(release, "gcBtnSubmit").performClick();
		idle();
		assertEquals(str("gc_comment_need_content"), lastToast());
		assertFalse(release.isFinishing());
		assertTrue(myTopics().isEmpty());

		postTopic("Tips for level 2?");
		CommunityChildActivity replies = openChild("TOPIC_REPLY_LIST", "topicalId", myTopics().get(0).getTopicalId());
		// The reply field is left empty before the click.
		find(replies, "gcBtnReply").performClick();
		idle();
		assertEquals(str("gc_reply_need_content"), lastToast());
		// The topic's reply count on the server stays 0, so nothing was posted.
		assertEquals(0, myTopics().get(0).getResponseNum());
	}

	/** A server failure reaches the reply list: its message is shown and the list tells loading failed. */
	@Test
	public void serverFailureReachesTheReplyList() throws Exception {
		startLoggedIn(newAccount("Fay"));
		// The server has no topic with id "0"; the name and content extras fill the header.
		CommunityChildActivity replies = openChild("TOPIC_REPLY_LIST", "topicalId", "0", "name", "Gus", "content", "Gone");
		ListView list = find(replies, "gcLvReplies");
		// The list shows only the load-error row, and the server's own message is shown as the
		// toast.
		assertEquals(str("gc_util_load_error") + "\n", waitForRow(list, str("gc_util_load_error")));
		assertEquals("No such topic.", lastToast());

		((EditText) find(replies, "gcEdtReply")).setText("Hello?");
		find(replies, "gcBtnReply").performClick();
		// The reply button is enabled again once the failing request returns, and the typed text
		// is kept so it can be sent again.
		waitFor(() -> find(replies, "gcBtnReply").isEnabled() && "No such topic.".equals(lastToast()));
		assertEquals("Hello?", ((EditText) find(replies, "gcEdtReply")).getText().toString());
	}

	/** Holds a finger on the row until the list's long press fires, then lifts it. */
	private static void holdRow(ListView list, int position) {
		// Child index is the adapter position minus the first visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock by twice the long-press timeout lets the long press fire while the
		// finger is still down; the UP that follows must not also count as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private void postTopic(String content) {
		String[] answer = new String[1];
		// Posts straight through the SDK and waits for the server's answer; a failure fails the
		// test.
		Topical.ReleaseTopicals(null, content, new Topical.ReleaseTopicalCallback() {
			public void onSuccess(String statusMsg) {
				answer[0] = statusMsg;
			}

			public void onFailure(String exceptionMsg) {
				throw new AssertionError(exceptionMsg);
			}
		});
		waitFor(() -> answer[0] != null);
	}

	/** The current user's topics as the server holds them. */
	private static List<Topical> myTopics() {
		List<Topical> mine = new ArrayList<Topical>();
		boolean[] done = new boolean[1];
		// Reads page 1 with up to 50 topics, enough for these tests, and blocks on the callback.
		Topical.getUserTopicals(false, 1, 50, new Topical.GetTopicalCallback() {
			public void onSuccess(List<Topical> topicals, int pageCount, int page, long totalRows) {
				mine.addAll(topicals);
				done[0] = true;
			}

			public void onFailure(String msg) {
				throw new AssertionError(msg);
			}
		});
		waitFor(() -> done[0]);
		return mine;
	}

	private static BaseView stateView(String key) {
		// sStateView is a static map of the main activity's screens by key, so the USERDYNAMIC
		// view is reached without a reference to the activity.
		return CommunityActivity.sStateView.get(key);
	}
}
