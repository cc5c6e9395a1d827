/*
 * Builds the rows for the children of one root leaderboard category. These rows are added to a
 * LinearLayout by the root's adapter rather than shown in a list view, so each row carries its own
 * click listener. That listener starts CommunityChildActivity with the LEADERBOARD_SCORE view key
 * and the child's leaderboard type and id. Counting and the empty, load-more and null-entry rows
 * match the other adapters.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.resource.LeaderboardCategory;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * The children of one root leaderboard category. It is kept on the root (LeaderboardCategory
 * .setAdapter) and its rows are drawn inside the root's row by LeaderboardCategoryAdapter, so a
 * child row opens its leaderboard itself.
 */
public class LeaderboardCategoryChildAdapter extends BaseListAdapter {

	private List<LeaderboardCategory> mItems;

	public LeaderboardCategoryChildAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		// Example: 2 children and no next page give 2 rows; none gives 1 hint row, which the root
		// row then shows too.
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
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_leaderboard_category_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		// Final so that the click listener below can capture it.
		final LeaderboardCategory category = mItems.get(position);
		if (category == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Tagless convert views are text items and cannot be reused for a child row.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_leaderboard_category_child"), null);
			holder = new ViewHolder();
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvTitle"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mTvTitle.setText(category.getName());
		// A new listener is set on each bind, so a reused row always opens the category it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent is started from mContext without FLAG_ACTIVITY_NEW_TASK, so the
				// Context given to the constructor has to be an Activity.
				Intent intent = new Intent(mContext, CommunityChildActivity.class);
				intent.putExtra("viewKey", "LEADERBOARD_SCORE");
				intent.putExtra("leaderboard_type", category.getLeaderboardType());
				intent.putExtra("leaderboard_id", category.getLeaderboardId());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	public void setItems(List<LeaderboardCategory> items) {
		mItems = items;
	}

	static final class ViewHolder {
		TextView mTvTitle;
	}

}
