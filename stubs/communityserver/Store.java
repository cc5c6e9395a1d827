// Stand-in for the game's community server: the accounts and sessions it keeps in memory.
package communityserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	/** userId -> user (keys = the SDK's User fields, plus the password). */
	public static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();
	/** session id -> userId */
	public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
	/** "simId#randomId" -> login token bound by the carrier's SMS */
	public static final Map<String, String> SMS_TOKENS = new ConcurrentHashMap<>();
	/** encrypted SIM id -> userId of the account registered for that SIM */
	public static final Map<String, String> SIM_USERS = new ConcurrentHashMap<>();

	static void reset() {
		USERS.clear();
		SESSIONS.clear();
		SMS_TOKENS.clear();
		SIM_USERS.clear();
	}

	/** The one game of this server (seeded with the server's configuration). */
	public static JSONObject game() {
		return GameHandlers.GAME;
	}

	public static JSONObject newUser(String account, String password, String name) throws JSONException {
		String id = String.valueOf(CommunityServer.nextId());
		JSONObject u = new JSONObject().put("userId", id).put("account", account).put("password", password)
				.put("name", name).put("profilePictureUrl", "img/user/" + id + ".png").put("region", "")
				.put("province", "").put("city", "").put("sex", "").put("tel", "").put("userTitle", "")
				.put("level", "1").put("currentExp", 0).put("levelExp", 100)
				.put("dateline", System.currentTimeMillis());
		USERS.put(id, u);
		return u;
	}

	public static JSONObject findByAccount(String account) {
		for (JSONObject u : USERS.values())
			if (account != null && account.equals(u.optString("account")))
				return u;
		return null;
	}

	/** The user as others may see it: without the password. */
	public static JSONObject publicUser(JSONObject u) throws JSONException {
		JSONObject copy = new JSONObject(u.toString());
		copy.remove("password");
		return copy;
	}
}
