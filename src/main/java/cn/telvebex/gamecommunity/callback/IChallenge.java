/*
 * Declares the one hook that the SDK calls back into the game.
 */
package cn.telvebex.gamecommunity.callback;

/**
 * Set by the game; called when the player starts a challenge. The ids are then in
 * GameCommunityMain's current challenge id and cross id.
 */
public interface IChallenge {
	void challenge();
}
