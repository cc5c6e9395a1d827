// Stand-in for the game's community server: one request as the handlers see it.
package communityserver;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Call {

	final Map<String, String> args;
	private final String mSession;
	String newSession;

	Call(Map<String, String> args, String cookie) {
		this.args = args;
		String sid = null;
		if (cookie != null)
			for (String c : cookie.split(";\\s*"))
				if (c.startsWith("sid="))
					sid = c.substring(4);
		mSession = sid;
	}

	public String arg(String key) {
		return args.get(key);
	}

	public int page() {
		String p = arg("page");
		return p == null || p.isEmpty() ? 1 : Integer.parseInt(p);
	}

	public int pageSize() {
		String p = arg("page_size");
		return p == null || p.isEmpty() ? 10 : Integer.parseInt(p);
	}

	/** The session's user, or null when nobody is logged in on this session. */
	public JSONObject user() {
		String id = userId();
		return id == null ? null : Store.USERS.get(id);
	}

	public String userId() {
		return mSession == null || newSession != null ? (newSession == null ? null : Store.SESSIONS.get(newSession))
				: Store.SESSIONS.get(mSession);
	}

	/** Starts a session for the user; the answer sets its cookie. */
	void login(String userId) {
		newSession = UUID.randomUUID().toString();
		Store.SESSIONS.put(newSession, userId);
	}

	void logout() {
		if (mSession != null)
			Store.SESSIONS.remove(mSession);
	}
}
