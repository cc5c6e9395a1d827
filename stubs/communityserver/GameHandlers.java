// Stand-in for the game's community server: its configuration (games, leaderboards, achievements, menu
// modules and categories sent at login, share channels, settings) and the achievements unlocked,
// challenges, messages, shares and settings it is sent, kept in memory.
package communityserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHandlers {

	public static int CATEGORY_VERSION = 1;

	/** userId -> id of each user who asked to become the user's friend -> when asked (read by PlayerHandlers). */
	public static final Map<String, Map<String, Long>> FRIEND_APPLIES = new ConcurrentHashMap<>();
	/** userId -> configId -> value of the user's settings (also the sync settings of PlayerHandlers). */
	public static final Map<String, Map<String, Integer>> CONFIG_VALUES = new ConcurrentHashMap<>();

	// ---- seed: the server's own configuration ----

	/** The game itself (its id is the app id the game starts the SDK with) and other games of the community. */
	public static final JSONObject GAME = game("1001", "My Game", "The game this community belongs to.");
	private static final Map<String, JSONObject> GAMES = new LinkedHashMap<>();
	/** Games list type (3 popular, 4 brand, 5 newest, 6 guessed, 7 recommended) -> game ids; 2, friends' games, comes from what they play. */
	private static final Map<String, List<String>> GAME_LISTS = new HashMap<>();
	private static final List<String> NESTED_GAMES = Arrays.asList("1003", "1005", "1007", "1001");
	private static final List<String> ADS = Arrays.asList("1002", "1004", "1006");
	/** gameId -> leaderboard categories (roots have parent "-1"). */
	private static final Map<String, List<JSONObject>> LEADERBOARDS = new HashMap<>();
	/** achievementId -> achievement (gameId, title, description, iconUrl). */
	private static final Map<String, JSONObject> ACHIEVEMENTS = new LinkedHashMap<>();
	private static final List<JSONObject> CLIENT_MENUS = new ArrayList<>();
	private static final List<JSONObject> INSTALL_CATEGORIES = new ArrayList<>();
	private static final List<JSONObject> MASTER_CATEGORIES = new ArrayList<>();
	/** Settings list type -> settings (configId, configName, configValue = the default). */
	private static final Map<String, List<JSONObject>> CONFIGS = new HashMap<>();

	// ---- what the server is sent ----

	/** userId -> achievementId -> unlock date. */
	private static final Map<String, Map<String, String>> UNLOCKS = new HashMap<>();
	/** Challenges (Challenge's fields plus senderId, gameId, time), oldest first. */
	private static final List<JSONObject> CHALLENGES = new ArrayList<>();
	/** challengeId -> scores submitted (userId, score, time), oldest first. */
	private static final Map<String, List<JSONObject>> CHALLENGE_SCORES = new HashMap<>();
	/** Private messages (messageId, fromId, toId, content, time, deletedBy), oldest first. */
	private static final List<JSONObject> MESSAGES = new ArrayList<>();
	/** System messages (messageId, toId, content, time), oldest first. */
	private static final List<JSONObject> SYSTEM_MESSAGES = new ArrayList<>();
	/** Shares of games (userId, gameId, channel, to, content, time). */
	private static final List<JSONObject> SHARES = new ArrayList<>();

	static {
		try {
			seed();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject game(String id, String name, String description) {
		try {
			return new JSONObject().put("gameId", id).put("gameName", name).put("description", description)
					.put("gameIconUrl", "img/game/" + id + ".png").put("gameDetailsUrl", "https://games.example.com/" + id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void seed() throws JSONException {
		GAMES.put("1001", GAME);
		String[][] games = { { "1002", "Star Racer", "Race through the galaxy." }, { "1003", "Block Builder", "Build towers block by block." },
				{ "1004", "Dungeon Trek Lite", "A small role-playing adventure." }, { "1005", "Fruit Link", "Link three fruits of a kind." },
				{ "1006", "Table Tennis Pro", "Table tennis against the world." }, { "1007", "Word Hunt", "Find the hidden words." },
				{ "1008", "Tank Battle", "Classic tank duels." } };
		for (String[] g : games)
			GAMES.put(g[0], game(g[0], g[1], g[2]));
		GAME_LISTS.put("3", Arrays.asList("1001", "1002", "1004", "1006", "1008"));
		GAME_LISTS.put("4", Arrays.asList("1004", "1008", "1002"));
		GAME_LISTS.put("5", Arrays.asList("1008", "1007", "1006", "1005", "1004", "1003", "1002", "1001"));
		GAME_LISTS.put("6", Arrays.asList("1003", "1007"));
		GAME_LISTS.put("7", Arrays.asList("1001", "1004", "1006"));

		List<JSONObject> boards = new ArrayList<>();
		boards.add(board("0", "High score", "-1", 0));
		boards.add(board("1", "Levels", "-1", 1));
		boards.add(board("11", "Level 1", "1", 0));
		boards.add(board("12", "Level 2", "1", 0));
		boards.add(board("2", "Speed run", "-1", 0));
		LEADERBOARDS.put("1001", boards);

		achievement("2001", "1001", "First steps", "Finish the first level.");
		achievement("2002", "1001", "Collector", "Collect 100 coins.");
		achievement("2003", "1001", "Unbeaten", "Finish a level without losing a life.");
		achievement("2004", "1001", "Challenger", "Win a challenge.");
		achievement("2005", "1001", "Master", "Finish every level.");
		achievement("2101", "1002", "Speed demon", "Win a race in under a minute.");
		achievement("2102", "1002", "Explorer", "Visit every planet.");

		CLIENT_MENUS.add(new JSONObject().put("menuKey", "share_internal").put("name", "Friends in the community"));
		CLIENT_MENUS.add(new JSONObject().put("menuKey", "share_addressbook").put("name", "Phone contacts").put("requestPath", "share_sms"));
		CLIENT_MENUS.add(thirdParty("share_sina", "Sina Weibo", "1"));
		CLIENT_MENUS.add(thirdParty("share_renren", "Renren", "2"));

		INSTALL_CATEGORIES.add(new JSONObject().put("categoryKey", "USER_PROFILE").put("title", "My profile").put("requestPath", "UserProfileActivity"));
		INSTALL_CATEGORIES.add(new JSONObject().put("categoryKey", "USER_PASSWORD").put("title", "Change password").put("requestPath", "UserPwdSettingActivity"));
		INSTALL_CATEGORIES.add(new JSONObject().put("categoryKey", "USER_CFGDETAILS_LIST").put("title", "Privacy settings")
				.put("requestPath", "config_details?type=USER_CFGDETAILS_LIST"));
		INSTALL_CATEGORIES.add(new JSONObject().put("categoryKey", "USER_SYNINSTALL_LIST").put("title", "Sync settings")
				.put("requestPath", "syn_install_list?category=SYN"));

		MASTER_CATEGORIES.add(new JSONObject().put("categoryKey", "level").put("title", "Highest levels").put("requestPath", "masters?type=level"));
		MASTER_CATEGORIES.add(new JSONObject().put("categoryKey", "score").put("title", "Best scores").put("requestPath", "masters?type=score"));

		List<JSONObject> configs = new ArrayList<>();
		configs.add(new JSONObject().put("configId", "1").put("configName", "Let others see my games").put("configValue", 1));
		configs.add(new JSONObject().put("configId", "2").put("configName", "Accept challenges from strangers").put("configValue", 1));
		configs.add(new JSONObject().put("configId", "3").put("configName", "Tell me about new messages").put("configValue", 0));
		CONFIGS.put("USER_CFGDETAILS_LIST", configs);
	}

	private static JSONObject board(String id, String name, String parent, int leafNode) throws JSONException {
		return new JSONObject().put("leaderboardId", id).put("name", name).put("parent", parent).put("leafNode", leafNode)
				.put("leaderboardType", 0);
	}

	private static void achievement(String id, String gameId, String title, String description) throws JSONException {
		ACHIEVEMENTS.put(id, new JSONObject().put("achievementId", id).put("gameId", gameId).put("title", title)
				.put("description", description).put("iconUrl", "img/achievement/" + id + ".png"));
	}

	private static JSONObject thirdParty(String key, String name, String iconKey) throws JSONException {
		JSONArray params = new JSONArray().put(param(1, name + " account", "")).put(param(2, "Password", ""))
				.put(param(3, "", key)).put(param(5, "Share", "")).put(param(6, "Back", ""));
		return new JSONObject().put("menuKey", key).put("name", name)
				.put("promptDialog", new JSONObject().put("iconKey", iconKey).put("action", "share_third").put("params", params));
	}

	private static JSONObject param(int orderNum, String cname, String value) throws JSONException {
		return new JSONObject().put("orderNum", orderNum).put("cname", cname).put("value", value);
	}

	/** The categories sent at login. Roots have parent "0"; the game-cross set has parent "-2". */
	public static JSONArray categories() throws JSONException {
		JSONArray a = new JSONArray();
		for (String key : new String[] { "USERDYNAMIC", "GAMECIRCLE", "ACHIEVEMENT", "CHALLENGER", "LEADERBOARD", "GAMESHARE",
				"FRIEND", "MESSAGE", "USERGAME", "USERMEDAL", "USERACCOUNT", "GAMEBRAND", "USERLOVE", "NEWGAME", "FRIENDGAME",
				"GUESSUSERLOVE", "GAMERECOMMEND", "GAMEMASTER" })
			category(a, "0", key, key);
		String dynamic = category(a, "0", "DynamicType", "Feed types");
		category(a, dynamic, "1", "Score");
		category(a, dynamic, "2", "Achievement");
		category(a, dynamic, "3", "Challenge");
		category(a, dynamic, "4", "Topic");
		category(a, dynamic, "5", "Share");
		String login = category(a, "0", "LoginType", "Login types");
		category(a, login, "1", "Sina Weibo");
		category(a, login, "2", "Renren");
		category(a, "0", "AlertInfoType1", "Come and play with me!");
		category(a, "0", "AlertInfoType2", " Get it here: %2$s");
		String type = category(a, "0", "ChallengeTypeNew", "Challenge types");
		category(a, type, "0", "One against one");
		category(a, type, "1", "One against many");
		category(a, type, "2", "Arena");
		String time = category(a, "0", "ChallengeTime", "Challenge time");
		category(a, time, "1", "1 day");
		category(a, time, "3", "3 days");
		category(a, time, "7", "1 week");
		String honor = category(a, "0", "ChallengeHornor", "Honor points");
		category(a, honor, "0", "No honor points");
		category(a, honor, "10", "10 points");
		category(a, honor, "50", "50 points");
		String people = category(a, "0", "ChallengePepole", "Players");
		category(a, people, "2", "2 players");
		category(a, people, "5", "5 players");
		category(a, people, "10", "10 players");
		String arena = category(a, "0", "ArenaType", "Arena types");
		category(a, arena, "2", "Invited players");
		category(a, arena, "3", "Open to everyone");
		category(a, arena, "4", "Open, limited players");
		String sex = category(a, "0", "UserSexType", "Sex");
		category(a, sex, "any", "Any"); // not empty: the SDK keys a child by its parent's key plus its own
		category(a, sex, "male", "Male");
		category(a, sex, "female", "Female");
		category(a, "-2", "1", "Level 1");
		category(a, "-2", "2", "Level 2");
		category(a, "-2", "3", "Level 3");
		return a;
	}

	/** Adds a category with the next id (its position) and returns that id. */
	private static String category(JSONArray a, String parentId, String key, String name) throws JSONException {
		String id = String.valueOf(a.length() + 1);
		a.put(new JSONObject().put("categoryId", id).put("parentId", parentId).put("key", key).put("name", name)
				.put("iconUrl", "img/category/" + key + ".png"));
		return id;
	}

	/** The menu modules sent at login: the three roots and their entries. */
	public static JSONArray modules() throws JSONException {
		JSONArray a = new JSONArray();
		module(a, "0", new String[][] { { "INTERACTION", "Interaction" }, { "USERHOME", "Me" }, { "STROLL", "Games" } });
		module(a, "INTERACTION", new String[][] { { "USERDYNAMIC", "Feed" }, { "GAMECIRCLE", "Topics" }, { "ACHIEVEMENT", "Achievements" },
				{ "CHALLENGER", "Challenges" }, { "LEADERBOARD", "Leaderboards" }, { "GAMESHARE", "Share" } });
		module(a, "USERHOME", new String[][] { { "FRIEND", "Friends" }, { "MESSAGE", "Messages" }, { "USERGAME", "My games" },
				{ "USERMEDAL", "Medals" }, { "USERACCOUNT", "Account" } });
		module(a, "STROLL", new String[][] { { "GAMEBRAND", "Top games" }, { "USERLOVE", "Popular" }, { "NEWGAME", "Newest" },
				{ "FRIENDGAME", "Friends' games" }, { "GUESSUSERLOVE", "You may like" }, { "GAMERECOMMEND", "Featured" },
				{ "GAMEMASTER", "Game masters" } });
		return a;
	}

	private static void module(JSONArray a, String parentKey, String[][] entries) throws JSONException {
		for (int i = 0; i < entries.length; i++)
			a.put(new JSONObject().put("key", entries[i][0]).put("name", entries[i][1]).put("parentKey", parentKey).put("showOrder", i + 1));
	}

	/** The title of an achievement, or null. */
	public static String achievementTitle(String achievementId) {
		JSONObject a = achievementId == null ? null : ACHIEVEMENTS.get(achievementId);
		return a == null ? null : a.optString("title");
	}

	// ---- paths ----

	public static synchronized void install() {
		FRIEND_APPLIES.clear();
		CONFIG_VALUES.clear();
		UNLOCKS.clear();
		CHALLENGES.clear();
		CHALLENGE_SCORES.clear();
		MESSAGES.clear();
		SYSTEM_MESSAGES.clear();
		SHARES.clear();

		// Games
		reg("game_info", call -> {
			JSONObject g = GAMES.get(call.arg("game_id"));
			return g == null ? CommunityServer.fail("No such game.") : CommunityServer.data(gameInfo(g));
		});
		reg("game_list", call -> {
			List<String> ids = "2".equals(call.arg("game_type")) ? PlayerHandlers.friendsGames(call.userId())
					: GAME_LISTS.get(call.arg("game_type"));
			return CommunityServer.list(games(ids == null ? new ArrayList<>() : ids), call);
		});
		reg("game_nested", call -> {
			List<String> ids = new ArrayList<>(NESTED_GAMES);
			// A logged-in player already has this game.
			if ("1".equals(call.arg("auth")) && call.user() != null)
				ids.remove(GAME.getString("gameId"));
			return CommunityServer.ok("").put("list", new JSONArray(games(ids)));
		});
		reg("advertisements", call -> CommunityServer.ok("").put("list", new JSONArray(games(ADS))));
		reg("leaderboards", call -> {
			List<JSONObject> boards = LEADERBOARDS.get(GAME.getString("gameId"));
			return CommunityServer.ok("").put("list", new JSONArray(boards));
		});

		// Achievements
		reg("achievement_unlock", call -> {
			JSONObject me = me(call);
			JSONObject a = ACHIEVEMENTS.get(call.arg("achievementId"));
			if (a == null)
				return CommunityServer.fail("No such achievement.");
			Map<String, String> mine = UNLOCKS.computeIfAbsent(me.getString("userId"), k -> new LinkedHashMap<>());
			if (mine.containsKey(a.getString("achievementId")))
				return CommunityServer.ok("You already have the achievement " + a.getString("title") + ".");
			mine.put(a.getString("achievementId"), now());
			PlayerHandlers.addMovement(me, "2", me.optString("name") + " unlocked the achievement " + a.getString("title") + ".");
			return CommunityServer.ok("Achievement unlocked: " + a.getString("title"));
		});
		reg("user_achievements", call -> {
			me(call);
			String gameId = call.arg("game_id") == null ? GAME.getString("gameId") : call.arg("game_id");
			return CommunityServer.ok("").put("list", new JSONArray(achievements(userId(call), gameId)));
		});
		reg("user_medals", call -> {
			me(call);
			return CommunityServer.ok("").put("list", new JSONArray(achievements(userId(call), null)));
		});
		reg("achievement_players", call -> {
			List<JSONObject> users = new ArrayList<>();
			for (Map.Entry<String, Map<String, String>> e : UNLOCKS.entrySet())
				if (e.getValue().containsKey(call.arg("achievement_id")) && Store.USERS.containsKey(e.getKey()))
					users.add(Store.publicUser(Store.USERS.get(e.getKey())));
			return CommunityServer.list(users, call);
		});
		reg("achievement_leaders", call -> {
			String me = call.userId();
			List<String> ids = new ArrayList<>();
			for (String userId : UNLOCKS.keySet())
				if (unlocked(userId, call.arg("game_id")) > 0 && Store.USERS.containsKey(userId)
						&& (!"1".equals(call.arg("is_friend")) || userId.equals(me) || (me != null && PlayerHandlers.isFriend(me, userId))))
					ids.add(userId);
			ids.sort((a, b) -> unlocked(b, call.arg("game_id")) - unlocked(a, call.arg("game_id")));
			List<JSONObject> users = new ArrayList<>();
			for (String id : ids)
				users.add(Store.publicUser(Store.USERS.get(id)));
			return CommunityServer.list(users, call);
		});

		// Challenges
		reg("challenge_create", call -> {
			JSONObject me = me(call);
			int type = Integer.parseInt(call.arg("challenge_type"));
			String receivers = call.arg("receiver_ids") == null ? "" : call.arg("receiver_ids");
			if (type < 2 && receivers.isEmpty())
				return CommunityServer.fail("Please choose whom to challenge.");
			for (String id : ids(receivers))
				if (!Store.USERS.containsKey(id))
					return CommunityServer.fail("No such user: " + id);
			JSONObject c = new JSONObject().put("challengeId", String.valueOf(CommunityServer.nextId()))
					.put("challengeType", type).put("peopleNum", Integer.parseInt(call.arg("people_num")))
					.put("tryCount", Integer.parseInt(call.arg("try_count"))).put("tryTime", call.arg("try_time"))
					.put("honorPointsUse", Integer.parseInt(call.arg("honor_points_use"))).put("receiverIds", receivers)
					.put("senderId", me.getString("userId")).put("gameId", GAME.getString("gameId")).put("time", System.currentTimeMillis());
			if (call.arg("challenge_cross_id") != null && !call.arg("challenge_cross_id").isEmpty())
				c.put("challengeCrossId", call.arg("challenge_cross_id"));
			CHALLENGES.add(c);
			for (String id : ids(receivers))
				PlayerHandlers.addRemind(id, me.optString("name") + " challenges you in " + GAME.getString("gameName") + ".", "CHALLENGER");
			PlayerHandlers.addMovement(me, "3", me.optString("name") + " started a challenge.");
			return CommunityServer.ok("The challenge has been created.").put("data", c);
		});
		reg("challenge_score_submit", call -> {
			JSONObject me = me(call);
			JSONObject c = challenge(call.arg("challenge_id"));
			if (c == null)
				return CommunityServer.fail("No such challenge.");
			List<JSONObject> scores = CHALLENGE_SCORES.computeIfAbsent(c.getString("challengeId"), k -> new ArrayList<>());
			int tries = 0;
			for (JSONObject s : scores)
				if (s.getString("userId").equals(me.getString("userId")))
					tries++;
			if (tries >= c.getInt("tryCount"))
				return CommunityServer.fail("You have used all " + c.getInt("tryCount") + " tries of this challenge.");
			long score = Long.parseLong(call.arg("challenge_score"));
			scores.add(new JSONObject().put("userId", me.getString("userId")).put("score", score).put("time", System.currentTimeMillis()));
			PlayerHandlers.addMovement(me, "3", me.optString("name") + " scored " + score + " in a challenge.");
			// Offer the next challenge sent to the player that the player has not played yet.
			for (JSONObject next : CHALLENGES)
				if (next != c && ids(next.optString("receiverIds")).contains(me.getString("userId"))
						&& CHALLENGE_SCORES.getOrDefault(next.getString("challengeId"), new ArrayList<>()).stream()
								.noneMatch(s -> s.optString("userId").equals(me.optString("userId"))))
					return CommunityServer.ok("Your score " + score + " has been submitted. Another challenge is waiting for you: play it now?")
							.put("data", next);
			return CommunityServer.ok("Your score " + score + " has been submitted.");
		});
		reg("challenge_list", call -> {
			JSONObject me = me(call);
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject c : CHALLENGES)
				if ("0".equals(call.arg("tab")) ? c.getString("senderId").equals(me.getString("userId"))
						: ids(c.optString("receiverIds")).contains(me.getString("userId")))
					all.add(0, c);
			return CommunityServer.list(all, call);
		});
		reg("challenge_situation", call -> {
			JSONObject me = me(call);
			List<JSONObject> scores = CHALLENGE_SCORES.get(call.arg("challenge_id"));
			if (challenge(call.arg("challenge_id")) == null)
				return CommunityServer.fail("No such challenge.");
			Map<String, JSONObject> best = new LinkedHashMap<>();
			for (JSONObject s : scores == null ? new ArrayList<JSONObject>() : scores)
				if (!best.containsKey(s.getString("userId")) || best.get(s.getString("userId")).getLong("score") < s.getLong("score"))
					best.put(s.getString("userId"), s);
			List<JSONObject> ranking = new ArrayList<>(best.values());
			ranking.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
			List<JSONObject> rows = new ArrayList<>();
			JSONObject own = null;
			for (JSONObject s : ranking) {
				JSONObject u = Store.USERS.get(s.getString("userId"));
				JSONObject row = new JSONObject().put("userId", s.getString("userId")).put("name", u == null ? "" : u.optString("name"))
						.put("profilePictureUrl", u == null ? "" : u.optString("profilePictureUrl")).put("rank", rows.size() + 1)
						.put("score", s.getLong("score")).put("completeDate", format(s.getLong("time")));
				rows.add(row);
				if (s.getString("userId").equals(me.getString("userId")))
					own = row;
			}
			JSONObject answer = CommunityServer.list(rows, call);
			return own == null ? answer : answer.put("data", own);
		});

		// Messages
		reg("message_send", call -> {
			JSONObject me = me(call);
			if (call.arg("content") == null || call.arg("content").trim().isEmpty())
				return CommunityServer.fail("The message is empty.");
			List<String> to = ids(call.arg("receiver_id"));
			if (to.isEmpty())
				return CommunityServer.fail("Please choose a receiver.");
			for (String id : to)
				if (!Store.USERS.containsKey(id))
					return CommunityServer.fail("No such user: " + id);
			for (String id : to) {
				MESSAGES.add(new JSONObject().put("messageId", String.valueOf(CommunityServer.nextId())).put("fromId", me.getString("userId"))
						.put("toId", id).put("content", call.arg("content")).put("time", System.currentTimeMillis()).put("deletedBy", new JSONArray()));
				PlayerHandlers.addRemind(id, me.optString("name") + " sent you a message.", "MESSAGE");
			}
			return CommunityServer.ok("Your message has been sent.");
		});
		reg("messages", call -> {
			String me = me(call).getString("userId");
			Map<String, JSONObject> sessions = new LinkedHashMap<>();
			for (int i = MESSAGES.size() - 1; i >= 0; i--) {
				JSONObject m = MESSAGES.get(i);
				if (!visible(m, me))
					continue;
				String other = m.getString("fromId").equals(me) ? m.getString("toId") : m.getString("fromId");
				JSONObject s = sessions.get(other);
				if (s == null) {
					JSONObject u = Store.USERS.get(other);
					sessions.put(other, new JSONObject().put("messageId", m.getString("messageId")).put("messageFromId", other)
							.put("messageFrom", u == null ? "" : u.optString("name")).put("content", m.getString("content"))
							.put("sendDate", m.getLong("time")).put("messageCount", 1));
				} else {
					s.put("messageCount", s.getInt("messageCount") + 1);
				}
			}
			return CommunityServer.list(new ArrayList<>(sessions.values()), call);
		});
		reg("message_session", call -> {
			String me = me(call).getString("userId");
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject m : MESSAGES)
				if (visible(m, me) && (m.getString("fromId").equals(call.arg("user_id")) || m.getString("toId").equals(call.arg("user_id"))))
					all.add(0, message(m.getString("messageId"), m.getString("fromId"), m.getString("content"), m.getLong("time")));
			return CommunityServer.list(all, call);
		});
		reg("system_messages", call -> {
			String me = me(call).getString("userId");
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject m : SYSTEM_MESSAGES)
				if (m.getString("toId").equals(me))
					all.add(0, message(m.getString("messageId"), null, m.getString("content"), m.getLong("time")));
			return CommunityServer.list(all, call);
		});
		reg("message_delete", call -> {
			String me = me(call).getString("userId");
			for (JSONObject m : MESSAGES)
				if (m.getString("messageId").equals(call.arg("message_id")) && visible(m, me)) {
					m.getJSONArray("deletedBy").put(me);
					return CommunityServer.ok("The message has been deleted.");
				}
			return CommunityServer.fail("No such message.");
		});
		reg("message_session_delete", call -> {
			String me = me(call).getString("userId");
			for (JSONObject m : MESSAGES)
				if (visible(m, me) && (m.getString("fromId").equals(call.arg("user_id")) || m.getString("toId").equals(call.arg("user_id"))))
					m.getJSONArray("deletedBy").put(me);
			return CommunityServer.ok("The conversation has been deleted.");
		});

		// Sharing
		reg("client_menus", call -> CommunityServer.ok("").put("list", new JSONArray(CLIENT_MENUS)));
		reg("game_share", call -> {
			JSONObject me = me(call);
			JSONObject g = GAMES.get(call.arg("game_id"));
			List<String> to = ids(call.arg("user_ids"));
			if (g == null)
				return CommunityServer.fail("No such game.");
			if (to.isEmpty())
				return CommunityServer.fail("Please choose whom to share with.");
			for (String id : to)
				SYSTEM_MESSAGES.add(new JSONObject().put("messageId", String.valueOf(CommunityServer.nextId())).put("toId", id)
						.put("content", me.optString("name") + " shares " + g.getString("gameName") + " with you: " + call.arg("content"))
						.put("time", System.currentTimeMillis()));
			share(me, g, "internal", call.arg("user_ids"), call.arg("content"));
			return CommunityServer.ok("Shared with " + to.size() + " friend(s).");
		});
		reg("share_sms", call -> {
			JSONObject me = me(call);
			JSONObject g = GAMES.get(call.arg("game_id"));
			List<String> tels = ids(call.arg("tels"));
			if (g == null)
				return CommunityServer.fail("No such game.");
			if (tels.isEmpty())
				return CommunityServer.fail("Please choose a phone number.");
			share(me, g, "sms", call.arg("tels"), null);
			return CommunityServer.ok("Invitation sent to " + tels.size() + " number(s).");
		});
		reg("share_third", call -> {
			JSONObject me = me(call);
			JSONObject g = GAMES.get(call.arg("game_id"));
			if (g == null)
				return CommunityServer.fail("No such game.");
			if (call.arg("account") == null || call.arg("account").isEmpty() || call.arg("password") == null || call.arg("password").isEmpty())
				return CommunityServer.fail("Please enter the account and password.");
			share(me, g, call.arg("source"), call.arg("account"), null);
			return CommunityServer.ok("Shared to " + call.arg("source") + " as " + call.arg("account") + ".");
		});

		// Account and settings
		reg("install_categories", call -> CommunityServer.ok("").put("list", new JSONArray(INSTALL_CATEGORIES)));
		reg("master_categories", call -> CommunityServer.ok("").put("list", new JSONArray(MASTER_CATEGORIES)));
		reg("config_details", call -> {
			JSONObject me = me(call);
			List<JSONObject> configs = CONFIGS.get(call.arg("type"));
			if (configs == null)
				return CommunityServer.fail("No such settings list.");
			Map<String, Integer> values = CONFIG_VALUES.computeIfAbsent(me.getString("userId"), k -> new ConcurrentHashMap<>());
			JSONArray list = new JSONArray();
			for (JSONObject c : configs)
				list.put(new JSONObject(c.toString()).put("configValue", values.getOrDefault(c.getString("configId"), c.getInt("configValue"))));
			return CommunityServer.ok("").put("list", list);
		});
		reg("config_update", call -> {
			JSONObject me = me(call);
			CONFIG_VALUES.computeIfAbsent(me.getString("userId"), k -> new ConcurrentHashMap<>())
					.put(call.arg("config_id"), Integer.parseInt(call.arg("config_value")));
			return CommunityServer.ok("Your setting has been saved.");
		});
		reg("user_modify_pwd", call -> {
			JSONObject me = me(call);
			if (!me.optString("password").equals(call.arg("old_pwd")))
				return CommunityServer.fail("The old password is wrong.");
			me.put("password", call.arg("new_pwd"));
			return CommunityServer.ok("Your password has been changed.");
		});
		reg("user_modify_name", call -> {
			JSONObject me = me(call);
			if (call.arg("name") == null || call.arg("name").trim().isEmpty())
				return CommunityServer.fail("The name is empty.");
			me.put("name", call.arg("name"));
			return CommunityServer.ok("Your name has been changed.");
		});
		reg("friend_add", call -> {
			JSONObject me = me(call);
			String to = call.arg("user_id");
			if (to == null || !Store.USERS.containsKey(to))
				return CommunityServer.fail("No such user.");
			if (to.equals(me.getString("userId")))
				return CommunityServer.fail("You cannot add yourself.");
			if (PlayerHandlers.isFriend(me.getString("userId"), to))
				return CommunityServer.fail("You are friends already.");
			FRIEND_APPLIES.computeIfAbsent(to, k -> new LinkedHashMap<>()).put(me.getString("userId"), System.currentTimeMillis());
			PlayerHandlers.addRemind(to, me.optString("name") + " wants to be your friend.", "FRIEND");
			return CommunityServer.ok("Your friend request has been sent.");
		});
	}

	/** Every handler runs under the class lock, since the collections above are plain ones. */
	private static void reg(String path, CommunityServer.Handler h) {
		CommunityServer.register(path, call -> {
			synchronized (GameHandlers.class) {
				return h.handle(call);
			}
		});
	}

	/** The session's user; fails the request when nobody is logged in. */
	private static JSONObject me(Call call) throws Exception {
		JSONObject me = call.user();
		if (me == null)
			throw new Exception("Please log in first.");
		return me;
	}

	/** The user the request names (user_id), else the session's user. */
	private static String userId(Call call) {
		return call.arg("user_id") == null || call.arg("user_id").isEmpty() ? call.userId() : call.arg("user_id");
	}

	private static List<String> ids(String commaSeparated) {
		List<String> ids = new ArrayList<>();
		if (commaSeparated != null)
			for (String id : commaSeparated.split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
		return ids;
	}

	private static String now() {
		return format(System.currentTimeMillis());
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static List<JSONObject> games(List<String> ids) throws JSONException {
		List<JSONObject> games = new ArrayList<>();
		for (String id : ids)
			games.add(gameInfo(GAMES.get(id)));
		return games;
	}

	/** The game with its player count (players who scored, unlocked or challenged in it) and achievement count. */
	private static JSONObject gameInfo(JSONObject g) throws JSONException {
		String id = g.getString("gameId");
		Set<String> players = PlayerHandlers.scorers(id);
		for (String userId : UNLOCKS.keySet())
			if (unlocked(userId, id) > 0)
				players.add(userId);
		for (JSONObject c : CHALLENGES)
			if (c.getString("gameId").equals(id))
				for (JSONObject s : CHALLENGE_SCORES.getOrDefault(c.getString("challengeId"), new ArrayList<>()))
					players.add(s.getString("userId"));
		int achievements = 0;
		for (JSONObject a : ACHIEVEMENTS.values())
			if (a.getString("gameId").equals(id))
				achievements++;
		return new JSONObject(g.toString()).put("userNum", players.size()).put("achievementNum", achievements);
	}

	/** The achievements of a game (all games for null) with the user's unlock state. */
	private static List<JSONObject> achievements(String userId, String gameId) throws JSONException {
		Map<String, String> mine = UNLOCKS.getOrDefault(userId, new HashMap<>());
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject a : ACHIEVEMENTS.values())
			if (gameId == null || gameId.equals(a.getString("gameId"))) {
				JSONObject o = new JSONObject(a.toString()).put("unlocked", mine.containsKey(a.getString("achievementId")));
				if (mine.containsKey(a.getString("achievementId")))
					o.put("unlockDate", mine.get(a.getString("achievementId")));
				list.add(o);
			}
		return list;
	}

	private static int unlocked(String userId, String gameId) {
		int n = 0;
		for (String id : UNLOCKS.getOrDefault(userId, new HashMap<>()).keySet())
			if (gameId == null || gameId.equals(ACHIEVEMENTS.get(id).optString("gameId")))
				n++;
		return n;
	}

	private static JSONObject challenge(String id) throws JSONException {
		for (JSONObject c : CHALLENGES)
			if (c.getString("challengeId").equals(id))
				return c;
		return null;
	}

	private static boolean visible(JSONObject m, String userId) throws JSONException {
		if (!m.getString("fromId").equals(userId) && !m.getString("toId").equals(userId))
			return false;
		JSONArray deleted = m.getJSONArray("deletedBy");
		for (int i = 0; i < deleted.length(); i++)
			if (deleted.getString(i).equals(userId))
				return false;
		return true;
	}

	/** A message as the SDK reads it; a null sender is the system. */
	private static JSONObject message(String id, String fromId, String content, long time) throws JSONException {
		JSONObject u = fromId == null ? null : Store.USERS.get(fromId);
		return new JSONObject().put("messageId", id).put("messageFromId", fromId == null ? "0" : fromId)
				.put("messageFrom", u == null ? "System" : u.optString("name")).put("content", content).put("sendDate", time);
	}

	private static void share(JSONObject me, JSONObject game, String channel, String to, String content) throws JSONException {
		SHARES.add(new JSONObject().put("userId", me.getString("userId")).put("gameId", game.getString("gameId")).put("channel", channel)
				.put("to", to).put("content", content).put("time", System.currentTimeMillis()));
		PlayerHandlers.addMovement(me, "5", me.optString("name") + " shared " + game.getString("gameName") + ".");
	}
}
