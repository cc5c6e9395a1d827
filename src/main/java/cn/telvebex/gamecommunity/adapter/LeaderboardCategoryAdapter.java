/*
 * Lists the root leaderboard categories, and draws an expanded root's children inside its own row.
 * Each LeaderboardCategory carries its child adapter and its expanded flag. On every bind getView
 * clears the row's child container and, if the root is expanded, fills it with fresh views from
 * that child adapter. Empty-list, load-more and null-entry rows follow the same rules as the other
 * adapters.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvebex.gamecommunity.resource.LeaderboardCategory;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Root leaderboard categories. A root with children shows "+" or "-" and, while expanded, the
 * rows of its LeaderboardCategoryChildAdapter in the row's child container. The host toggles the
 * expansion on item click.
 */
public class LeaderboardCategoryAdapter extends BaseListAdapter {

	private List<LeaderboardCategory> mItems;

	public LeaderboardCategoryAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		// Example: 6 roots and no next page give 6 rows; none gives 1.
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
		LeaderboardCategory category = mItems.get(position);
		// A null entry gets text item 1.
		if (category == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_leaderboard_category"), null);
			holder = new ViewHolder();
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvTitle"));
			holder.mTvExpanse = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvExpanse"));
			holder.mLnlChildren = (LinearLayout) convertView.findViewById(ResourcesUtil.getId("gcLnlChildren"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mTvTitle.setText(category.getName());
		// Cleared on every bind because a recycled row may still hold the children of another
		// category.
		holder.mLnlChildren.removeAllViews();
		// May be null, and then the row is drawn like a leaf, with no marker and no children.
		LeaderboardCategoryChildAdapter children = category.getAdapter();
		// 叶子节点直接打开排行榜，不显示展开标记
		if (category.getLeafNode() == 0 || children == null) {
			holder.mTvExpanse.setVisibility(View.GONE);
			holder.mLnlChildren.setVisibility(View.GONE);
		} else {
			holder.mTvExpanse.setVisibility(View.VISIBLE);
			// "-" marks an expanded root and "+" a collapsed one.
			holder.mTvExpanse.setText(category.isExpanse() ? "-" : "+");
			if (category.isExpanse()) {
				// The child adapter's getCount includes its extra rows, so an expanded root with
				// no children still gets one hint row. Example: 3 children and no next page add 3
				// rows. A null convert view is passed, so each child row is inflated again on
				// every bind.
				for (int i = 0; i < children.getCount(); i++) {
					holder.mLnlChildren.addView(children.getView(i, null, holder.mLnlChildren));
				}
				holder.mLnlChildren.setVisibility(View.VISIBLE);
			} else {
				holder.mLnlChildren.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	public void setItems(List<LeaderboardCategory> items) {
		mItems = items;
	}

	static final class ViewHolder {
		TextView mTvTitle;
		TextView mTvExpanse;
		LinearLayout mLnlChildren;
	}

}
