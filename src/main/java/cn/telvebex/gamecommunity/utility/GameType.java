package cn.telvebex.gamecommunity.utility;

/**
 * Game list types: 2 friends' games, 3 user loves, 4 game brand, 5 new games, 6 guess user
 * loves, 7 recommended, 8 nesting (recommended games outside the community).
 */
public class GameType {

	/** Key of the list-status record of one game list type. */
	public static String getFilterKey(int gameType) {
		return "game_list_" + gameType;
	}
}
