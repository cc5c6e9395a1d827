/*
 * Private and system messages of the logged-in user. The three list lookups share list, which
 * builds the page arguments and maps the Response into messages plus page count and current page.
 * sendMessage and the two deletions post and hand back the server's message text. Every request
 * sets wantsLogin to true, and the same Message type carries both single messages and session
 * summaries, depending on which path filled it.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.Date;
import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A private or system message. In the list of sessions, messageFromId and messageFrom name the other
 * party and messageCount the messages of the session.
 */
public class Message {
	private String messageId;
	private String messageFromId;
	private String messageFrom;
	private String content;
	private Date sendDate;
	private int messageCount;

	public String getMessageId() {
		return messageId;
	}

	public String getMessageFromId() {
		return messageFromId;
	}

	public String getMessageFrom() {
		return messageFrom;
	}

	public String getContent() {
		return content;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public interface ReceiveCallback {
		/**
		 * pageCount and currentPage come straight from the Response, so the screens can page
		 * further.
		 */
		void onSuccess(List<Message> messages, int pageCount, int currentPage);

		void onFailure(String errorMsg);
	}

	public interface SendCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface DeleteCallback {
		void onSuccess(String result);

		void onFailure(String msg);
	}

	/**
	 * The current user's sessions, one per other party, latest first.
	 */
	public static void receiveMessages(int page, int pageSize, ReceiveCallback cb) {
		// No user filter: passing null to list leaves user_id out, so only page and page_size are
		// sent.
		list("messages", null, page, pageSize, cb);
	}

	public static void getSystemMessages(int page, int pageSize, ReceiveCallback cb) {
		list("system_messages", null, page, pageSize, cb);
	}

	/**
	 * The messages between the current user and otherUserId.
	 */
	public static void getMessageSession(String otherUserId, int page, int pageSize, ReceiveCallback cb) {
		list("message_session", otherUserId, page, pageSize, cb);
	}

	/**
	 * Builds the query: user_id is added only when userId is not null, then page and page_size as
	 * decimal text. For example, ("message_session", "42", 2, 20) sends user_id=42, page=2,
	 * page_size=20 to the path getRelatedPath resolves from name. name is final because the
	 * anonymous request reads it later in path().
	 */
	private static void list(final String name, String userId, int page, int pageSize, final ReceiveCallback cb) {
		RequestArgs args = new RequestArgs();
		if (userId != null) args.put("user_id", userId);
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "GET"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				cb.onSuccess(rsp.getList(Message.class), rsp.getPageCount(), rsp.getCurrentPage());
			}
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	/**
	 * Sends content to the receiver (or the comma-separated receivers).
	 */
	public static void sendMessage(String receiverId, String content, final SendCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("receiver_id", receiverId);
		args.put("content", content);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath("message_send"); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			// On success the caller gets the server's message text, not the message that was sent.
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getMessage()); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}

	public static void deleteMessage(String messageId, DeleteCallback cb) {
		delete("message_delete", "message_id", messageId, cb);
	}

	/**
	 * Deletes the whole session with fromUserId for the current user.
	 */
	public static void deleteMessageSession(String fromUserId, DeleteCallback cb) {
		delete("message_session_delete", "user_id", fromUserId, cb);
	}

	/**
	 * Shared by both deletions: key names the single argument (message_id or user_id), so one POST
	 * body fits either path, and the result is the server's message text.
	 */
	private static void delete(final String name, String key, String id, final DeleteCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put(key, id);
		new NetRequest(args) {
			@Override public String path() { return getRelatedPath(name); }
			@Override public String method() { return "POST"; }
			@Override public boolean wantsLogin() { return true; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getMessage()); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
