/*
 * Notices of the logged-in user come from one GET to "reminds" that asks for login, and the
 * Response's list is mapped into Remind objects.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A notice for the logged-in user (a new message, a friend request, ...). requestPath is the key of
 * the community function that shows it.
 */
public class Remind {
	private String id;
	private String content;
	private String requestPath;

	/**
	 * The id arrives as text and is parsed on each call; a null or non-numeric id makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public long getId() {
		return Long.parseLong(id);
	}

	public String getContent() {
		return content;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public static void getAllReminds(final GetRemindCallback cb) {
		new NetRequest() {
			@Override
			public String path() {
				return getRelatedPath("reminds");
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
				// The whole list is handed over at once; this lookup has no paging.
				cb.onSuccess(((Response) rspObj).getList(Remind.class));
			}

			@Override
			public void onFailure(String errorInfo) {
				cb.onFailure(errorInfo);
			}
		}.launch();
	}

	public interface GetRemindCallback {
		void onSuccess(List<Remind> reminds);

		void onFailure(String errorMsg);
	}
}
