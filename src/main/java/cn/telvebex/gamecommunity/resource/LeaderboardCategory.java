/*
 * Leaderboard categories of the current game come from a GET to "leaderboards" and are mapped from
 * the Response's list. Roots and children arrive together in one flat list, linked by parent. The
 * screens keep each entry's expanded state and child adapter on the object itself.
 */
package cn.telvebex.gamecommunity.resource;

import java.util.List;

import cn.telvebex.gamecommunity.adapter.LeaderboardCategoryChildAdapter;
import cn.telvebex.gamecommunity.request.NetRequest;
import cn.telvebex.gamecommunity.response.Response;

/**
 * A leaderboard category of the current game. Roots have parent "-1"; a category with leafNode != 0
 * has children and is expanded in place.
 */
public class LeaderboardCategory {
	private String leaderboardId;
	private String name;
	private String parent;
	/**
	 * Read as a flag only: zero marks an entry without children, and any other value marks one
	 * with children.
	 */
	private int leafNode;
	private int leaderboardType;
	/**
	 * Screen state rather than server data, hence transient; the screens change it through
	 * setIsExpanse.
	 */
	private transient boolean isExpanse;
	/**
	 * Holds the adapter for this entry's children next to the entry; it is transient like
	 * isExpanse.
	 */
	private transient LeaderboardCategoryChildAdapter adapter;

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}

	public int getLeafNode() {
		return leafNode;
	}

	public int getLeaderboardType() {
		return leaderboardType;
	}

	public boolean isExpanse() {
		return isExpanse;
	}

	public void setIsExpanse(boolean isExpanse) {
		this.isExpanse = isExpanse;
	}

	public LeaderboardCategoryChildAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(LeaderboardCategoryChildAdapter adapter) {
		this.adapter = adapter;
	}

	public interface LeaderboardCallback {
		void onSuccess(List<LeaderboardCategory> categories);

		void onFailure(String message);
	}

	public static void getLeaderboards(final LeaderboardCallback cb) {
		new NetRequest() {
			@Override public String path() { return getRelatedPath("leaderboards"); }
			@Override public String method() { return "GET"; }
			@Override public void onSuccess(Object rspObj) { cb.onSuccess(((Response) rspObj).getList(LeaderboardCategory.class)); }
			@Override public void onFailure(String errorInfo) { cb.onFailure(errorInfo); }
		}.launch();
	}
}
