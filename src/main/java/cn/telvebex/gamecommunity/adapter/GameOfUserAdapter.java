/*
 * Lists the games a user plays, one UserGame per row with its icon and name. As in the other
 * adapters, an empty list yields one hint row and mHasNextPage adds a load-more row. setItems only
 * swaps the list reference. getView binds rows through a tagged ViewHolder and loads the real icon
 * only while isBusy() is false.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.resource.UserGame;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * The games a user plays, shown on the user's home: a game icon and the game's name.
 */
public class GameOfUserAdapter extends BaseListAdapter {

	private List<UserGame> mItems;

	public GameOfUserAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// Example: 3 games and no next page give 3 rows; an empty list gives 1.
		int count = mItems != null ? mItems.size() : 0;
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
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_user_game_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		UserGame game = mItems.get(position);
		// A null entry gets text item 1.
		if (game == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Tagless convert views are text items and cannot be reused for a game row.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_user_game"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvGameIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvGameName"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 默认图标，空闲时再取游戏图标
		holder.mIvIcon.setImageResource(Const.IMG_GAME);
		// While isBusy() is true, the row keeps the default icon set above until it is bound
		// again.
		if (!isBusy()) {
			Game.getGameIcon(mContext, game, holder.mIvIcon);
		}
		holder.mTvName.setText(game.getGameName());
		return convertView;
	}

	public void setItems(List<UserGame> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
	}

}
