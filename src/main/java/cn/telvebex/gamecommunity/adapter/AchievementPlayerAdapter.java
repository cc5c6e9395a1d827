/*
 * Feeds a list view with the players ranked by achievements, one row per User. There is a single
 * hint row when the list is empty, and a trailing load-more row while mHasNextPage is set.
 * setItems only swaps the list reference and does not call notifyDataSetChanged. getView picks the
 * hint, load-more, placeholder or player row. Player rows reuse a ViewHolder kept as the view's
 * tag and take their rank from the row position.
 */
package cn.telvebex.gamecommunity.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * 成就达人: the players of a game ranked by achievements. Each row shows the rank (a medal for the
 * first three), avatar, name and title. The host opens a player's achievements on item click.
 */
public class AchievementPlayerAdapter extends BaseListAdapter {

	private List<User> mItems;

	public AchievementPlayerAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// 无数据时，一个是提示项；有下一页时，加一个加载更多项
		int count = mItems != null ? mItems.size() : 0;
		// Example: 20 players with a next page give 21 rows; a null or empty list gives 1 row for
		// the hint.
		if (count == 0 || mHasNextPage) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The extra hint or load-more row has no item, so it returns null.
		return (mItems != null && position > -1 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the user id parsed as a long, so it must be a decimal number that fits a long
		// or parseLong throws; extra rows get -1.
		return (mItems != null && position > -1 && position < mItems.size()) ? Long.parseLong(mItems.get(position).getUserId()) : -1;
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
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_achievement_player_empty_content"));
		} else if (position >= mItems.size()) {
			// 加载更多的提示项
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		User user = mItems.get(position);
		// A null entry gets text item 1 instead of a player row.
		if (user == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// A convert view without a tag is one of the text items built above, so it cannot hold a
		// player row and a new row is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_achievement_player"), null);
			holder = new ViewHolder();
			holder.mIvRank = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvRank"));
			holder.mTvRank = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvRank"));
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserTitle"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 前三名显示奖牌
		int rank = position + 1;
		// Example: position 0 gives rank 1 and drawable gc_icon_medal_1; position 3 shows the text
		// 4. Both views are toggled on every bind because a recycled row may come from the other
		// case.
		if (rank <= 3) {
			holder.mIvRank.setImageResource(ResourcesUtil.getDrawableId("gc_icon_medal_" + rank));
			holder.mIvRank.setVisibility(View.VISIBLE);
			holder.mTvRank.setVisibility(View.GONE);
		} else {
			holder.mTvRank.setText(String.valueOf(rank));
			holder.mTvRank.setVisibility(View.VISIBLE);
			holder.mIvRank.setVisibility(View.GONE);
		}
		// The default avatar is set first so a recycled row does not keep the previous player's
		// picture before getUserIcon runs.
		holder.mIvIcon.setImageResource(Const.IMG_USER);
		getUserIcon(user, holder.mIvIcon);
		holder.mTvName.setText(user.getName());
		// A null or empty title falls back to the no-title string.
		holder.mTvTitle.setText(TextUtils.isEmpty(user.getUserTitle()) ? mContext.getString(ResourcesUtil.getString("gc_profile_no_title")) : user.getUserTitle());
		return convertView;
	}

	public void setItems(List<User> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvRank;
		TextView mTvRank;
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvTitle;
	}

}
