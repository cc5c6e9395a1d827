/*
 * Replies to topics and the three requests about them, all of which ask for login. replyTopical
 * and deleteReply hand back the server's message text. getReplyTopicals reads one Response for the
 * topic, the page of replies, the paging numbers and the reply count. Because the topic comes in
 * the same answer as its replies, a screen can show both from one request.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.Date;
import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A reply to a topic.
 */
public class ReplyTopical {
	private String replyTopicalId;
	private String userId;
	private String name;
	private String content;
	private Date replyDate;

	public String getReplyTopicalId() {
		return replyTopicalId;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public Date getReplyDate() {
		return replyDate;
	}

	/** Replies to a topic; replyId is the reply answered, "0" for the topic itself. */
	public static void replyTopical(String topicalId, String replyId, String content, final ReplyTopicalCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("topical_id", topicalId);
		args.put("reply_id", replyId);
		args.put("content", content);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("reply_topical");
			}

			@Override
			public String method() {
				return "POST";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				cb.onSuccess(((Response) rspObj).getMessage());
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	/**
	 * Deletes one reply, sending its replyTopicalId as reply_topical_id; the caller gets the
	 * server's message text.
	 */
	public static void deleteReply(String replyTopicalId, final DeleteReplyCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("reply_topical_id", replyTopicalId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("delete_reply");
			}

			@Override
			public String method() {
				return "POST";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				cb.onSuccess(((Response) rspObj).getMessage());
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	/** One page of a topic's replies, with the topic itself (data) and the number of replies. */
	public static void getReplyTopicals(String topicalId, int page, int pageSize, final GetReplyTopicalCallback cb) {
		// Paging goes out as decimal text; for example, page 3 with pageSize 15 sends page=3,
		// page_size=15.
		RequestArgs args = new RequestArgs();
		args.put("topical_id", topicalId);
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("reply_topicals");
			}

			@Override
			public String method() {
				return "GET";
			}

			@Override
			public boolean wantsLogin() {
				return true;
			}

			@Override
			public void onSuccess(Object rspObj) {
				Response rsp = (Response) rspObj;
				// The topic comes from data and the replies from list of the same answer.
				// totalRows is read straight from the JSON with optLong, which yields 0 when the
				// key is missing or not numeric, so recordCount is 0 rather than an error in that
				// case.
				cb.onSuccess(rsp.getData(Topical.class), rsp.getList(ReplyTopical.class), rsp.getPageCount(), rsp.getCurrentPage(),
						rsp.getJson().optLong("totalRows"));
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface ReplyTopicalCallback {
		void onSuccess(String statusMsg);

		void onFailure(String exceptionMsg);
	}

	public interface DeleteReplyCallback {
		void onSuccess(String statusMsg);

		void onFailure(String exceptionMsg);
	}

	public interface GetReplyTopicalCallback {
		/**
		 * recordCount is the total of replies over all pages, not the size of this page's list.
		 */
		void onSuccess(Topical topical, List<ReplyTopical> replyTopicalList, int pageCount, int currentPage, long recordCount);

		void onFailure(String exceptionMsg);
	}
}
