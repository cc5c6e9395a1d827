// Stand-in for the game's community server: scores, the feed, topics and replies, friends and friend
// requests (asked through GameHandlers' friend_add), titles, game masters, reminds, users' games, sync settings
// (values kept in GameHandlers.CONFIG_VALUES) and SMS login tokens, kept in memory.
package communityserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerHandlers {

	private static final long DAY = 24L * 3600 * 1000;

	/** Every score submitted: userId, gameId, leaderboardId, score, time. */
	private static final List<JSONObject> SCORES = new ArrayList<>();
	/** The feed, oldest first: movementId, userId, profilePictureUrl, gameId, type, message, time. */
	private static final List<JSONObject> MOVEMENTS = new ArrayList<>();
	/** Topics, oldest first (keys = Topical's fields plus gameId, time). */
	private static final List<JSONObject> TOPICS = new ArrayList<>();
	/** Replies, oldest first (keys = ReplyTopical's fields plus topicalId, replyId). */
	private static final List<JSONObject> REPLIES = new ArrayList<>();
	/** userId -> the user's friends. */
	private static final Map<String, Set<String>> FRIENDS = new HashMap<>();
	/** userId -> reminds not yet fetched: id, content, requestPath (a community function key). */
	private static final Map<String, List<JSONObject>> REMINDS = new HashMap<>();
	/** userId -> ids of the games the user played. */
	private static final Map<String, Set<String>> USER_GAMES = new HashMap<>();

	/**
	 * Seed: the server's sync settings per install category. An entry with a promptDialog asks for an
	 * account first; its parameters: 1 account, 2 password, 3 source, 4 config id, 5 and 6 button texts.
	 */
	private static final Map<String, List<JSONObject>> SYN_SETTINGS = new LinkedHashMap<>();

	static {
		try {
			seed();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void seed() throws JSONException {
		List<JSONObject> syn = new ArrayList<>();
		syn.add(new JSONObject().put("configId", "101").put("configName", "Sync my scores to Weibo")
				.put("promptDialog", new JSONObject().put("iconKey", "1").put("action", "syn_install_update")
						.put("params", new JSONArray()
								.put(param(1, "Weibo account", "")).put(param(2, "Password", ""))
								.put(param(3, "", "weibo")).put(param(4, "", "101"))
								.put(param(5, "Bind", "")).put(param(6, "Back", "")))));
		syn.add(new JSONObject().put("configId", "102").put("configName", "Install new games of my friends"));
		SYN_SETTINGS.put("SYN", syn);
	}

	private static JSONObject param(int orderNum, String cname, String value) throws JSONException {
		return new JSONObject().put("orderNum", orderNum).put("cname", cname).put("value", value);
	}

	public static synchronized void install() {
		SCORES.clear();
		MOVEMENTS.clear();
		TOPICS.clear();
		REPLIES.clear();
		FRIENDS.clear();
		REMINDS.clear();
		USER_GAMES.clear();

		// The SMS token login: the token the carrier bound for "simId#randomId".
		CommunityServer.register("login_token", call -> {
			String token = Store.SMS_TOKENS.get(call.arg("imsi") + "#" + call.arg("random_id"));
			if (token == null)
				return CommunityServer.fail("No token for this SIM yet.");
			return CommunityServer.data(new JSONObject().put("token", token).put("imsi", call.arg("imsi")));
		});

		// Scores
		reg("score_submit", (call, me) -> {
			String board = leaderboard(call);
			recordScore(me, board, Long.parseLong(call.arg("score")));
			List<JSONObject> ranking = ranking(Store.game().getString("gameId"), board, 0);
			return CommunityServer.ok("Your score has been submitted.")
					.put("list", new JSONArray(ranking.subList(0, Math.min(10, ranking.size()))))
					.put("data", own(ranking, me));
		});
		reg("scores", (call, me) -> {
			String span = call.arg("data_span");
			List<JSONObject> ranking = ranking(gameId(call), leaderboard(call), span == null ? 0 : Integer.parseInt(span));
			JSONObject answer = CommunityServer.list(ranking, call);
			JSONObject own = own(ranking, me);
			return own == null ? answer : answer.put("data", own);
		});

		// The feed
		reg("movements", (call, me) -> {
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject m : MOVEMENTS)
				if ((call.arg("user_id") == null || call.arg("user_id").equals(m.getString("userId")))
						&& (call.arg("game_id") == null || call.arg("game_id").equals(m.getString("gameId"))))
					all.add(0, m);
			return CommunityServer.list(all, call);
		});

		// Topics and replies
		reg("topicals", (call, me) -> {
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject t : TOPICS)
				if (gameId(call).equals(t.getString("gameId")))
					all.add(0, t);
			return CommunityServer.list(all, call).put("totalRows", all.size());
		});
		reg("user_topicals", (call, me) -> {
			boolean ofFriends = "1".equals(call.arg("is_friend"));
			Set<String> friends = friendIds(me.getString("userId"));
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject t : TOPICS)
				if (ofFriends ? friends.contains(t.getString("userId")) : me.getString("userId").equals(t.getString("userId")))
					all.add(0, t);
			return CommunityServer.list(all, call).put("totalRows", all.size());
		});
		reg("release_topical", (call, me) -> {
			String gameId = gameId(call);
			TOPICS.add(new JSONObject().put("topicalId", String.valueOf(CommunityServer.nextId())).put("gameId", gameId)
					.put("userId", me.getString("userId")).put("name", me.optString("name"))
					.put("content", call.arg("content")).put("responseNum", 0).put("createDate", now()));
			addMovement(me, "4", me.optString("name") + " posted a topic in " + gameLink());
			return CommunityServer.ok("Your topic has been posted.");
		});
		reg("delete_topical", (call, me) -> {
			JSONObject t = find(TOPICS, "topicalId", call.arg("topical_id"));
			if (t == null)
				return CommunityServer.fail("No such topic.");
			if (!me.getString("userId").equals(t.getString("userId")))
				return CommunityServer.fail("Only its author can delete a topic.");
			TOPICS.remove(t);
			String topicalId = t.getString("topicalId");
			REPLIES.removeIf(r -> r.optString("topicalId").equals(topicalId));
			return CommunityServer.ok("The topic has been deleted.");
		});
		reg("reply_topical", (call, me) -> {
			JSONObject t = find(TOPICS, "topicalId", call.arg("topical_id"));
			if (t == null)
				return CommunityServer.fail("No such topic.");
			REPLIES.add(new JSONObject().put("replyTopicalId", String.valueOf(CommunityServer.nextId()))
					.put("topicalId", t.getString("topicalId")).put("replyId", call.arg("reply_id"))
					.put("userId", me.getString("userId")).put("name", me.optString("name"))
					.put("content", call.arg("content")).put("replyDate", System.currentTimeMillis()));
			t.put("responseNum", t.getInt("responseNum") + 1);
			return CommunityServer.ok("Your reply has been posted.");
		});
		reg("delete_reply", (call, me) -> {
			JSONObject r = find(REPLIES, "replyTopicalId", call.arg("reply_topical_id"));
			if (r == null)
				return CommunityServer.fail("No such reply.");
			if (!me.getString("userId").equals(r.getString("userId")))
				return CommunityServer.fail("Only its author can delete a reply.");
			REPLIES.remove(r);
			JSONObject t = find(TOPICS, "topicalId", r.getString("topicalId"));
			if (t != null)
				t.put("responseNum", t.getInt("responseNum") - 1);
			return CommunityServer.ok("The reply has been deleted.");
		});
		reg("reply_topicals", (call, me) -> {
			JSONObject t = find(TOPICS, "topicalId", call.arg("topical_id"));
			if (t == null)
				return CommunityServer.fail("No such topic.");
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject r : REPLIES)
				if (r.getString("topicalId").equals(t.getString("topicalId")))
					all.add(r);
			return CommunityServer.list(all, call).put("totalRows", all.size()).put("data", t);
		});

		// Users, friends and friend requests
		reg("user_info", (call, me) -> {
			JSONObject u = Store.USERS.get(call.arg("user_id"));
			if (u == null)
				return CommunityServer.fail("No such user.");
			return CommunityServer.data(seenBy(u, me));
		});
		reg("friends", (call, me) -> {
			String userId = call.arg("user_id") == null ? me.getString("userId") : call.arg("user_id");
			return CommunityServer.list(users(friendIds(userId), me), call);
		});
		reg("friend_applies", (call, me) -> {
			Map<String, Long> applies = applies(me.getString("userId"));
			List<JSONObject> users = users(applies.keySet(), me);
			for (JSONObject u : users)
				u.put("dateline", applies.get(u.getString("userId"))); // when the request was made
			return CommunityServer.list(users, call);
		});
		reg("accept_friend_apply", (call, me) -> {
			String from = call.arg("user_id");
			if (applies(me.getString("userId")).remove(from) == null)
				return CommunityServer.fail("No such friend request.");
			friendIds(from).add(me.getString("userId"));
			friendIds(me.getString("userId")).add(from);
			addRemind(from, me.optString("name") + " accepted your friend request.", "FRIEND");
			return CommunityServer.ok("You are friends now.");
		});
		reg("ignore_friend_apply", (call, me) -> {
			if (applies(me.getString("userId")).remove(call.arg("user_id")) == null)
				return CommunityServer.fail("No such friend request.");
			return CommunityServer.ok("The friend request has been ignored.");
		});
		reg("game_users", (call, me) -> {
			String gameId = gameId(call);
			String nick = call.arg("nick_name");
			Set<String> friends = friendIds(me.getString("userId"));
			List<String> ids = new ArrayList<>();
			for (Map.Entry<String, Set<String>> e : USER_GAMES.entrySet())
				if (e.getValue().contains(gameId) && (!"1".equals(call.arg("is_friend")) || friends.contains(e.getKey()))
						&& (nick == null || Store.USERS.get(e.getKey()).optString("name").contains(nick)))
					ids.add(e.getKey());
			return CommunityServer.list(users(ids, me), call);
		});
		reg("find_user", (call, me) -> {
			List<String> ids = new ArrayList<>();
			for (JSONObject u : Store.USERS.values())
				if (!u.getString("userId").equals(me.getString("userId")) && matches(u, call, "tel") && matches(u, call, "name")
						&& matches(u, call, "province") && matches(u, call, "city") && matches(u, call, "sex"))
					ids.add(u.getString("userId"));
			return CommunityServer.list(users(ids, me), call);
		});
		// The game masters (MasterCategory's requestPath): the game's players by level and experience, or by best score.
		reg("masters", (call, me) -> {
			String gameId = Store.game().getString("gameId");
			List<String> ids = new ArrayList<>();
			if ("level".equals(call.arg("type"))) {
				for (Map.Entry<String, Set<String>> e : USER_GAMES.entrySet())
					if (e.getValue().contains(gameId) && Store.USERS.containsKey(e.getKey()))
						ids.add(e.getKey());
				ids.sort(Comparator.comparingLong((String id) -> Long.parseLong(Store.USERS.get(id).optString("level", "0")) * 1000000L
						+ Store.USERS.get(id).optInt("currentExp")).reversed());
			} else if ("score".equals(call.arg("type"))) {
				for (JSONObject s : ranking(gameId, "0", 0))
					ids.add(s.getString("userId"));
			} else {
				return CommunityServer.fail("No such master list.");
			}
			return CommunityServer.list(users(ids, me), call);
		});
		reg("set_title", (call, me) -> {
			String title = GameHandlers.achievementTitle(call.arg("achievement_id"));
			if (title == null)
				return CommunityServer.fail("No such medal.");
			me.put("userTitle", title);
			return CommunityServer.ok("Your title is now " + title + ".");
		});

		// Reminds, users' games, sync settings
		reg("reminds", (call, me) -> {
			List<JSONObject> mine = REMINDS.remove(me.getString("userId"));
			return CommunityServer.ok("").put("list", new JSONArray(mine == null ? new ArrayList<JSONObject>() : mine));
		});
		reg("user_games", (call, me) -> {
			String userId = call.arg("user_id") == null ? me.getString("userId") : call.arg("user_id");
			JSONArray games = new JSONArray();
			Set<String> ids = USER_GAMES.get(userId);
			if (ids != null && ids.contains(Store.game().getString("gameId")))
				games.put(Store.game());
			return CommunityServer.ok("").put("list", games);
		});
		reg("syn_install_list", (call, me) -> {
			List<JSONObject> settings = SYN_SETTINGS.get(call.arg("category"));
			if (settings == null)
				return CommunityServer.fail("No such setting category.");
			Map<String, Integer> values = configValues(me.getString("userId"));
			JSONArray list = new JSONArray();
			for (JSONObject s : settings)
				list.put(new JSONObject(s.toString()).put("configValue", values.getOrDefault(s.getString("configId"), 0)));
			return CommunityServer.ok("").put("list", list);
		});
		reg("syn_install_update", (call, me) -> {
			if (call.arg("account") == null || call.arg("account").isEmpty())
				return CommunityServer.fail("Please enter the account.");
			configValues(me.getString("userId")).put(call.arg("config_id"), 1);
			return CommunityServer.ok("The " + call.arg("source") + " account " + call.arg("account") + " has been bound.");
		});
	}

	private interface UserHandler {
		JSONObject handle(Call call, JSONObject me) throws Exception;
	}

	/** A path for logged-in users; the user is recorded as a player of the game. */
	private static void reg(String path, UserHandler h) {
		CommunityServer.register(path, call -> {
			JSONObject me = call.user();
			if (me == null)
				return CommunityServer.fail("Please log in first.");
			synchronized (PlayerHandlers.class) {
				USER_GAMES.computeIfAbsent(me.getString("userId"), k -> new HashSet<>()).add(Store.game().getString("gameId"));
				return h.handle(call, me);
			}
		});
	}

	/** Records a score (also used for scores that come by SMS) and puts it in the feed. */
	public static synchronized void recordScore(JSONObject user, String leaderboardId, long score) throws JSONException {
		String gameId = Store.game().getString("gameId");
		SCORES.add(new JSONObject().put("userId", user.getString("userId")).put("gameId", gameId)
				.put("leaderboardId", leaderboardId).put("score", score).put("time", System.currentTimeMillis()));
		USER_GAMES.computeIfAbsent(user.getString("userId"), k -> new HashSet<>()).add(gameId);
		addMovement(user, "1", user.optString("name") + " scored " + score + " in " + gameLink());
	}

	/** A feed entry of the user in the game. Types (DynamicType keys): 1 score, 2 achievement, 3 challenge, 4 topic, 5 share. */
	public static synchronized void addMovement(JSONObject user, String type, String message) throws JSONException {
		MOVEMENTS.add(new JSONObject().put("movementId", String.valueOf(CommunityServer.nextId()))
				.put("userId", user.getString("userId")).put("profilePictureUrl", user.optString("profilePictureUrl"))
				.put("gameId", Store.game().getString("gameId")).put("type", type).put("message", message)
				.put("time", System.currentTimeMillis()));
	}

	public static synchronized boolean isFriend(String userId, String otherId) {
		return friendIds(userId).contains(otherId);
	}

	/** A notice the user gets after the next login; requestPath is the function key that shows it. */
	public static synchronized void addRemind(String userId, String content, String requestPath) throws JSONException {
		REMINDS.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject()
				.put("id", String.valueOf(CommunityServer.nextId())).put("content", content).put("requestPath", requestPath));
	}

	/** The user's friends (the live set). */
	public static synchronized Set<String> friendIds(String userId) {
		return FRIENDS.computeIfAbsent(userId, k -> new HashSet<>());
	}

	/** The ids of the games the user's friends play (none for nobody logged in). */
	public static synchronized List<String> friendsGames(String userId) {
		Set<String> ids = new LinkedHashSet<>();
		if (userId != null)
			for (String friend : friendIds(userId))
				ids.addAll(USER_GAMES.getOrDefault(friend, new HashSet<>()));
		return new ArrayList<>(ids);
	}

	/** The users who submitted a score in the game. */
	public static synchronized Set<String> scorers(String gameId) throws JSONException {
		Set<String> ids = new HashSet<>();
		for (JSONObject s : SCORES)
			if (s.getString("gameId").equals(gameId))
				ids.add(s.getString("userId"));
		return ids;
	}

	/** Who asked the user to be friends (kept by GameHandlers' friend_add). */
	private static Map<String, Long> applies(String userId) {
		return GameHandlers.FRIEND_APPLIES.computeIfAbsent(userId, k -> new LinkedHashMap<>());
	}

	/** The user's setting values (kept by GameHandlers' config_update). */
	private static Map<String, Integer> configValues(String userId) {
		return GameHandlers.CONFIG_VALUES.computeIfAbsent(userId, k -> new HashMap<>());
	}

	/** The best score per user on a leaderboard within the span (0 all, 1 day, 2 week, 3 month), ranked. */
	private static List<JSONObject> ranking(String gameId, String leaderboardId, int span) throws JSONException {
		long since = span == 1 ? System.currentTimeMillis() - DAY : span == 2 ? System.currentTimeMillis() - 7 * DAY
				: span == 3 ? System.currentTimeMillis() - 30 * DAY : 0;
		Map<String, JSONObject> best = new LinkedHashMap<>();
		for (JSONObject s : SCORES)
			if (s.getString("gameId").equals(gameId) && s.getString("leaderboardId").equals(leaderboardId)
					&& s.getLong("time") >= since) {
				JSONObject b = best.get(s.getString("userId"));
				if (b == null || s.getLong("score") > b.getLong("score"))
					best.put(s.getString("userId"), s);
			}
		List<JSONObject> ranked = new ArrayList<>(best.values());
		ranked.sort(Comparator.comparingLong((JSONObject s) -> s.optLong("score")).reversed());
		List<JSONObject> list = new ArrayList<>();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (JSONObject s : ranked) {
			JSONObject u = Store.USERS.get(s.getString("userId"));
			list.add(new JSONObject().put("userId", u.getString("userId")).put("name", u.optString("name"))
					.put("profilePictureUrl", u.optString("profilePictureUrl")).put("rank", list.size() + 1)
					.put("score", s.getLong("score")).put("completeDate", fmt.format(new Date(s.getLong("time")))));
		}
		return list;
	}

	private static JSONObject own(List<JSONObject> ranking, JSONObject me) throws JSONException {
		for (JSONObject s : ranking)
			if (s.getString("userId").equals(me.getString("userId")))
				return s;
		return null;
	}

	private static String leaderboard(Call call) {
		return call.arg("leaderboard_id") == null ? "0" : call.arg("leaderboard_id");
	}

	private static String gameId(Call call) throws JSONException {
		return call.arg("game_id") == null ? Store.game().getString("gameId") : call.arg("game_id");
	}

	private static String gameLink() throws JSONException {
		return "<a href=\"game\">" + Store.game().optString("gameName") + "</a>";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) throws JSONException {
		for (JSONObject o : list)
			if (o.getString(key).equals(value))
				return o;
		return null;
	}

	private static boolean matches(JSONObject u, Call call, String key) {
		String want = call.arg(key);
		if ("sex".equals(key))
			return want == null || want.isEmpty() || "any".equals(want) || u.optString(key).equals(want);
		return want == null || want.isEmpty() || u.optString(key).contains(want);
	}

	/** A user as the given user sees it: no password, and whether they are friends. */
	private static JSONObject seenBy(JSONObject u, JSONObject me) throws JSONException {
		return Store.publicUser(u).put("myFriend", friendIds(me.getString("userId")).contains(u.getString("userId")));
	}

	private static List<JSONObject> users(Iterable<String> ids, JSONObject me) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (Iterator<String> it = ids.iterator(); it.hasNext();) {
			JSONObject u = Store.USERS.get(it.next());
			if (u != null)
				list.add(seenBy(u, me));
		}
		return list;
	}
}
