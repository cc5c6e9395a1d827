/*
 * Topics of a game's circle and their requests, all of which ask for login. getAllTopicals and
 * getUserTopicals build their filter arguments and share getTopicals for paging and mapping.
 * DeleteTopicals and ReleaseTopicals post and hand back the server's message text, and the list
 * lookups also pass on the total row count from the answer.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.request.RequestArgs;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A topic posted in a game's circle. createDate is the server's "yyyy-MM-dd HH:mm:ss" text.
 */
public class Topical {
	private String topicalId;
	private String userId;
	private String name;
	private String content;
	private int responseNum;
	/**
	 * Kept as the server's text rather than parsed into a Date, unlike the Date fields of Message
	 * and ReplyTopical.
	 */
	private String createDate;

	public String getTopicalId() {
		return topicalId;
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

	public int getResponseNum() {
		return responseNum;
	}

	public String getCreateDate() {
		return createDate;
	}

	/** All topics of a game. */
	public static void getAllTopicals(String gameId, int page, int pageSize, GetTopicalCallback cb) {
		RequestArgs args = new RequestArgs();
		// A null gameId leaves game_id out, so only paging is sent.
		if (gameId != null) args.put("game_id", gameId);
		getTopicals("topicals", args, page, pageSize, cb);
	}

	/** The current user's own topics (false) or those of the user's friends (true). */
	public static void getUserTopicals(boolean isFriend, int page, int pageSize, GetTopicalCallback cb) {
		RequestArgs args = new RequestArgs();
		// The flag goes out as "1" or "0" rather than true or false.
		args.put("is_friend", isFriend ? "1" : "0");
		getTopicals("user_topicals", args, page, pageSize, cb);
	}

	/**
	 * Adds page and page_size into the args the caller built, so those args are changed in place.
	 * path is final because the anonymous request reads it in path(). For example,
	 * getUserTopicals(true, 2, 10, cb) sends is_friend=1, page=2, page_size=10 to "user_topicals".
	 */
	private static void getTopicals(final String path, RequestArgs args, int page, int pageSize, final GetTopicalCallback cb) {
		args.put("page", String.valueOf(page));
		args.put("page_size", String.valueOf(pageSize));
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath(path);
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
				// totalRows is read with optLong, so a missing or non-numeric value reaches the
				// callback as 0.
				cb.onSuccess(rsp.getList(Topical.class), rsp.getPageCount(), rsp.getCurrentPage(), rsp.getJson().optLong("totalRows"));
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	/**
	 * Deletes one topic by topical_id and reports the server's message text through Topical's own
	 * DeleteCallback, which is a separate type from Message.DeleteCallback.
	 */
	public static void DeleteTopicals(String topicalId, final DeleteCallback cb) {
		RequestArgs args = new RequestArgs();
		args.put("topical_id", topicalId);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("delete_topical");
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

	/** Posts a topic in a game (null: the current game). */
	public static void ReleaseTopicals(String gameId, String content, final ReleaseTopicalCallback cb) {
		RequestArgs args = new RequestArgs();
		if (gameId != null) args.put("game_id", gameId);
		args.put("content", content);
		new NetRequest(args) {
			@Override
			public String path() {
				return getRelatedPath("release_topical");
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

	public interface GetTopicalCallback {
		void onSuccess(List<Topical> topicals, int pageCount, int page, long totalRows);

		void onFailure(String msg);
	}

	public interface DeleteCallback {
		void onSuccess(String msg);

		void onFailure(String msg);
	}

	public interface ReleaseTopicalCallback {
		void onSuccess(String statusMsg);

		void onFailure(String exceptionMsg);
	}
}
