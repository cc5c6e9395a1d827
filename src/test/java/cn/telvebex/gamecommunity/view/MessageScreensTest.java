/*
 * Drives the messaging screens through Robolectric against the in-process community server. Each
 * test creates accounts, logs one in, opens a main or child screen and acts on its views with the
 * harness helpers. It then checks toasts, list rows and the MESSAGES records the server holds. The
 * private received helper puts an incoming message straight into the server's list, last reads the
 * newest record, and longPress confirms the dialog a long click raises. Screens are linked by
 * hand: a started intent is opened as its own activity, and its result is handed back with
 * receiveResult.
 */
package cn.telvebex.gamecommunity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import communityserver.CommunityServer;

/** Messages (MESSAGE, MESSAGE_SESSION, MESSAGE_SEND, SEARCH_USER_FOR_MESSAGE). */
public class MessageScreensTest extends UserScreensHarness {

	@Test
	public void aMessageGoesToTheReceiverPickedAmongFriends() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		befriend(alice, bob);
		startLoggedIn(alice);
		CommunityChildActivity send = openChild("MESSAGE_SEND");
		// The receiver field is driven by a touch-up event rather than performClick. The picker it
		// starts must be started for a result, or getNextStartedActivityForResult finds nothing
		// and the next line fails.
		tapUp(view(send, "gcEdtSendTo"));
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals("SEARCH_USER_FOR_MESSAGE", pick.getStringExtra("viewKey"));

		CommunityChildActivity picker = open(CommunityChildActivity.class, pick);
		ListView users = view(picker, "gcLvUsers");
		// Passing rows as the failure message prints every row the adapter built, so a missing
		// friend shows what was listed instead.
		assertTrue(rows(users), rows(users).contains("Bob"));
		clickRow(users, 0);
		assertTrue(picker.isFinishing());
		// Robolectric does not route the picker's result back by itself, so the send screen is
		// given the request intent with the picker's result code and intent, as the system would
		// after finish.
		shadowOf(send).receiveResult(pick, resultCode(picker), resultIntent(picker));
		assertTrue(texts(send).contains("Bob"));

		type(send.mCurrentView, "gcEdtMessageContent", "Shall we play tonight?");
		click(send.mCurrentView, "gcBtnSend");
		assertEquals("Your message has been sent.", lastToast());
		assertTrue(send.isFinishing());
		// The newest entry of the server's MESSAGES list is the one just sent, since nothing else
		// adds to it during this test.
		JSONObject m = last("MESSAGES");
		assertEquals(alice.getString("userId"), m.getString("fromId"));
		assertEquals(bob.getString("userId"), m.getString("toId"));
		assertEquals("Shall we play tonight?", m.getString("content"));
	}

	/** A message the stand-in holds from one user to another. */
	private static void received(JSONObject from, JSONObject to, String content) throws Exception {
		// The record uses the fields the screens and the checks read: string ids, a time in
		// milliseconds and an empty deletedBy array, so it looks like a message sent through the
		// server.
		held("MESSAGES").add(new JSONObject().put("messageId", String.valueOf(CommunityServer.nextId()))
				.put("fromId", from.getString("userId")).put("toId", to.getString("userId")).put("content", content)
				.put("time", System.currentTimeMillis()).put("deletedBy", new JSONArray()));
	}

	@Test
	public void sessionsAreListedReadRepliedToAndDeleted() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		startLoggedIn(alice);
		received(bob, alice, "Hello Alice");
		CommunityActivity main = openMain("MESSAGE", 0);
		ListView sessions = view(main, "gcLvMessages");
		// Each row's texts end with a newline and each row with "|". The pattern allows exactly
		// one session: the sender's name, a count, a time line of any form, and the latest
		// content.
		assertTrue(rows(sessions), rows(sessions).matches("Bob\n1 messages\n.*\nHello Alice\n\\|"));

		clickRow(sessions, 0);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		CommunityChildActivity session = open(CommunityChildActivity.class, open);
		assertTrue(texts(session).contains("Chat with Bob"));
		ListView messages = view(session, "gcLvMessages");
		type(session.mCurrentView, "gcEdtReply", "Are you there?");
		click(session.mCurrentView, "gcBtnReply");
		assertEquals("Your message has been sent.", lastToast());
		// After the reply the outgoing message comes first and the received one second, so the
		// newest is on top.
		assertTrue(rows(messages), rows(messages).matches("Alice\n.*\nAre you there\\?\n\\|Bob\n.*\nHello Alice\n\\|"));
		assertEquals(bob.getString("userId"), last("MESSAGES").getString("toId"));

		// This long press acts on the main screen's session list, so confirming deletes the whole
		// conversation. The record stays in the server's list, marked in deletedBy, as the check
		// below shows.
		longPress(sessions, 0);
		assertEquals("The conversation has been deleted.", lastToast());
		// With no sessions left, the adapter gives a single placeholder row.
		assertEquals("No messages.\n|", rows(sessions));
		assertTrue(last("MESSAGES").getJSONArray("deletedBy").toString().contains(alice.getString("userId")));
	}

	@Test
	public void deletingOneMessageOfASessionRefreshesTheSessionList() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		startLoggedIn(alice);
		received(bob, alice, "First");
		received(bob, alice, "Second");
		CommunityActivity main = openMain("MESSAGE", 0);
		ListView sessions = view(main, "gcLvMessages");
		assertTrue(rows(sessions).contains("2 messages"));
		// The session screen is opened directly with the extras the session list passes: the
		// sender's id under messagefromId and the name under messageFrom.
		CommunityChildActivity session = openChild("MESSAGE_SESSION", "messagefromId", bob.getString("userId"), "messageFrom", "Bob");
		ListView messages = view(session, "gcLvMessages");
		longPress(messages, 0);
		assertEquals("The message has been deleted.", lastToast());
		// Rows are newest first, so position 0 was "Second", and only "First" remains.
		assertTrue(rows(messages), rows(messages).matches("Bob\n.*\nFirst\n\\|"));
		// The delete leaves the session screen with result code 2, which the next step hands to
		// the main screen.
		assertEquals(2, resultCode(session));
		// the session screen's result refreshes the list it was opened from
		shadowOf(main).receiveResult(new Intent(app, CommunityChildActivity.class), resultCode(session), null);
		// idle lets the reload run, so the count reads 1 instead of the 2 shown before.
		idle();
		assertTrue(rows(sessions), rows(sessions).matches("Bob\n1 messages\n.*\nFirst\n\\|"));
	}

	@Test
	public void anEmptyReceiverOrMessageIsNotSent() throws Exception {
		JSONObject alice = newAccount("Alice"), bob = newAccount("Bob");
		startLoggedIn(alice);
		// Comparing the held count at the end proves that none of the three rejected sends reached
		// the server.
		int before = held("MESSAGES").size();
		CommunityChildActivity send = openChild("MESSAGE_SEND");
		type(send.mCurrentView, "gcEdtMessageContent", "Hi");
		click(send.mCurrentView, "gcBtnSend");
		assertEquals(str("gc_message_alert_need_select_receiver"), lastToast());

		// Opening with userId and userName fills the receiver, so only the content check can fail.
		// The toast shows that content made only of spaces counts as empty.
		send = openChild("MESSAGE_SEND", "userId", bob.getString("userId"), "userName", "Bob");
		type(send.mCurrentView, "gcEdtMessageContent", "   ");
		click(send.mCurrentView, "gcBtnSend");
		assertEquals(str("gc_message_alert_need_content"), lastToast());
		// A rejected send keeps the screen open for another try.
		assertFalse(send.isFinishing());

		CommunityChildActivity session = openChild("MESSAGE_SESSION", "messagefromId", bob.getString("userId"), "messageFrom", "Bob");
		type(session.mCurrentView, "gcEdtReply", " ");
		click(session.mCurrentView, "gcBtnReply");
		assertEquals(str("gc_message_alert_need_content"), lastToast());
		assertEquals(before, held("MESSAGES").size());
	}

	@Test
	public void aServerFailureReachesTheSendScreen() throws Exception {
		startLoggedIn(newAccount("Alice"));
		// The server knows no account 424242, so its failure text becomes the toast word for word.
		// The screen stays open and the send button is enabled again.
		CommunityChildActivity send = openChild("MESSAGE_SEND", "userId", "424242", "userName", "Ghost");
		type(send.mCurrentView, "gcEdtMessageContent", "Anybody?");
		click(send.mCurrentView, "gcBtnSend");
		assertEquals("No such user: 424242", lastToast());
		assertFalse(send.isFinishing());
		assertTrue(view(send, "gcBtnSend").isEnabled());
	}

	@Test
	public void systemMessagesAreShownOnTheirTabAndOpenNothing() throws Exception {
		JSONObject alice = newAccount("Alice");
		startLoggedIn(alice);
		// System messages sit in their own SYSTEM_MESSAGES list, with no sender and no deletedBy,
		// and tab index 1 of MESSAGE shows them.
		held("SYSTEM_MESSAGES").add(new JSONObject().put("messageId", String.valueOf(CommunityServer.nextId()))
				.put("toId", alice.getString("userId")).put("content", "Welcome!").put("time", System.currentTimeMillis()));
		CommunityActivity main = openMain("MESSAGE", 1);
		ListView messages = view(main, "gcLvMessages");
		assertTrue(rows(messages), rows(messages).matches("System\n.*\nWelcome!\n\\|"));
		// Drains every intent started so far, so the check after the click sees only what the
		// click started.
		while (nextStarted() != null)
			;
		clickRow(messages, 0);
		assertEquals(null, nextStarted());
	}

	private static JSONObject last(String field) throws Exception {
		// Throws IndexOutOfBoundsException when the named list is empty, because the index becomes
		// -1.
		return held(field).get(held(field).size() - 1);
	}

	private static void longPress(ListView lv, int position) {
		// Calls the listener directly with a null view and id 0, then presses the positive button
		// of the newest dialog. idle runs whatever the confirmation posts before the caller reads
		// the list.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
