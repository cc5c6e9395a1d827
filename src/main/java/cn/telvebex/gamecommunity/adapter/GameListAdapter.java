/*
 * Feeds a list view with games, one Game per row, plus a hint row when empty and a load-more row
 * while mHasNextPage is set. setItems and setGameType only store values; the game type decides on
 * each bind whether the player and achievement counts show. Rows reuse a tagged ViewHolder, start
 * with the default game icon, and ask Game.getGameIcon for the real one only while isBusy() is
 * false.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Game lists: icon, name, players and achievements. The recommended list (type 8) shows only icon
 * and name. Navigation is the host's item click.
 */
public class GameListAdapter extends BaseListAdapter {

	private List<Game> mItems;
	/**
	 * Zero until setGameType is called; only the value 8 changes the row.
	 */
	private int mGameType;

	public GameListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		int count = mItems != null ? mItems.size() : 0;
		// Example: 15 games with a next page give 16 rows; none gives 1.
		if (count == 0 || mHasNextPage) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return (mItems != null && position > -1 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position; extra rows return -1.
		return (mItems != null && position > -1 && position < mItems.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The empty list shows text item 3 while the header is off, 5 after a failed load, and
		// otherwise the empty-content string.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_game_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		Game game = mItems.get(position);
		// A null entry gets text item 1.
		if (game == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Tagless convert views are text items and cannot be reused for a game row.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_game"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvGameIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvGameName"));
			holder.mTvUserNum = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserNum"));
			holder.mTvAchievementNum = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvAchievementNum"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 默认图标，空闲时再取游戏图标
		holder.mIvIcon.setImageResource(Const.IMG_GAME);
		// While isBusy() is true, only the default icon is set and the row keeps it until it is
		// bound again.
		if (!isBusy()) {
			Game.getGameIcon(mContext, game, holder.mIvIcon);
		}
		holder.mTvName.setText(game.getGameName());
		// Both count views are hidden or shown on every bind because a recycled row may come from
		// the other game type.
		if (mGameType == 8) {
			holder.mTvUserNum.setVisibility(View.GONE);
			holder.mTvAchievementNum.setVisibility(View.GONE);
		} else {
			// Each format string gets one number: the player count here, the achievement count on
			// the next line.
			holder.mTvUserNum.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_game_user_num")), game.getUserNum()));
			holder.mTvAchievementNum.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_game_achievement_num")), game.getAchievementNum()));
			holder.mTvUserNum.setVisibility(View.VISIBLE);
			holder.mTvAchievementNum.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void setGameType(int gameType) {
		mGameType = gameType;
	}

	public void setItems(List<Game> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvUserNum;
		TextView mTvAchievementNum;
	}

}
