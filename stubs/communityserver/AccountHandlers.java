// Stand-in for the game's community server: logins, sessions, and the carrier's SMS gateway.
package communityserver;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHandlers {

	static void install() {
		CommunityServer.register("login", call -> {
			JSONObject u = Store.findByAccount(call.arg("user_name"));
			if (u == null || !u.optString("password").equals(call.arg("user_pwd")))
				return CommunityServer.fail("Wrong account or password.");
			return loggedIn(call, u);
		});
		CommunityServer.register("token_login", call -> {
			String sim = call.arg("imsi");
			String token = call.arg("token");
			if (!Store.SMS_TOKENS.entrySet().stream()
					.anyMatch(e -> e.getValue().equals(token) && e.getKey().startsWith(sim + "#")))
				return CommunityServer.ok("Token is invalid.").put("status", 1004);
			return loggedIn(call, simUser(sim));
		});
		CommunityServer.register("auto_reg", call -> {
			JSONObject u = call.user();
			if (u == null) {
				String id = String.valueOf(CommunityServer.nextId());
				u = Store.newUser("wap" + id, UUID.randomUUID().toString().substring(0, 8), "Player" + id);
			}
			return loggedIn(call, u);
		});
		CommunityServer.register("logon", call -> {
			call.logout();
			return CommunityServer.ok("");
		});
		// The carrier: what a phone sends by SMS reaches the server through here.
		CommunityServer.register("carrier_sms", call -> {
			String text = call.arg("text");
			String sim = call.arg("imsi");
			if (text.startsWith("#cmnetToken#")) {
				String[] parts = text.split("#");
				String token = UUID.randomUUID().toString();
				Store.SMS_TOKENS.put(parts[2] + "#" + parts[3], token);
				return CommunityServer.ok("");
			} else if (text.endsWith("|smsAutoLogin")) {
				JSONObject u = simUser(sim);
				return CommunityServer.ok("Account: " + u.getString("account") + " Password: " + u.getString("password"));
			} else if (text.matches("[^|]+\\|-?\\d+")) {
				String[] parts = text.split("\\|");
				PlayerHandlers.recordScore(simUser(sim), parts[0], Long.parseLong(parts[1]));
				return CommunityServer.ok("");
			}
			return CommunityServer.fail("Unknown SMS.");
		});
	}

	/** The account of a SIM, registered on its first message. */
	private static JSONObject simUser(String sim) throws JSONException {
		String id = Store.SIM_USERS.get(sim);
		if (id == null) {
			JSONObject u = Store.newUser("sim" + Math.abs(sim.hashCode()), UUID.randomUUID().toString().substring(0, 8),
					"Player" + CommunityServer.nextId());
			id = u.getString("userId");
			Store.SIM_USERS.put(sim, id);
		}
		return Store.USERS.get(id);
	}

	private static JSONObject loggedIn(Call call, JSONObject u) throws JSONException {
		call.login(u.getString("userId"));
		return CommunityServer.ok("").put("user", Store.publicUser(u))
				.put("categoryVersion", GameHandlers.CATEGORY_VERSION)
				.put("categories", GameHandlers.categories()).put("modules", GameHandlers.modules());
	}
}
