package cn.telvebex.gamecommunity.response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.telvebex.gamecommunity.utility.JsonUtil;

/**
 * A parsed answer of the community server: status (0 = ok), message and the payload.
 */
public class Response {

	private final JSONObject mJson;

	public Response(JSONObject json) {
		mJson = json;
	}

	public static Response parse(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		return json.has("user") ? new LoginResponse(json) : new Response(json);
	}

	public int getStatus() {
		return mJson.optInt("status");
	}

	public String getMessage() {
		return mJson.optString("message");
	}

	public JSONObject getJson() {
		return mJson;
	}

	public <T> ArrayList<T> getList(Class<T> type) {
		return JsonUtil.listFromJson(mJson.optJSONArray("list"), type);
	}

	public int getPageCount() {
		return mJson.optInt("pageCount");
	}

	public int getCurrentPage() {
		return mJson.optInt("currentPage");
	}

	public <T> T getData(Class<T> type) {
		return JsonUtil.fromJson(mJson.optJSONObject("data"), type);
	}
}
