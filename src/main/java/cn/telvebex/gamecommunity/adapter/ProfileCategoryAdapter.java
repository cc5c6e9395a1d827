/*
 * Lists the titles of a fixed set of account entries, one text row each, built from a Context
 * rather than an activity. It shares the paging rules of the other adapters: one status row when
 * empty, one footer row when mHasNextPage is set. The host supplies the entries through setItems
 * and handles clicks itself.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvebex.gamecommunity.resource.InstallCategory;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * The entries of the account screen (profile, password, settings), one title per row. The host
 * opens the entry on item click.
 */
public class ProfileCategoryAdapter extends BaseListAdapter {

	private List<InstallCategory> mItems;

	public ProfileCategoryAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		// The footer row appears only if mHasNextPage is set on this adapter; otherwise the row
		// count equals the number of entries, or 1 when empty.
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
		// Position ids; status rows get -1.
		return (mItems != null && position > -1 && position < mItems.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Empty or null entries: a single status row, with the profile-category empty text as the
		// default case.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_profile_category_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		InstallCategory category = mItems.get(position);
		if (category == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Reuse needs a holder in the tag; any other view is replaced with a freshly inflated
		// title row.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_profile_category"), null);
			holder = new ViewHolder();
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvTitle"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mTvTitle.setText(category.getTitle());
		return convertView;
	}

	public void setItems(List<InstallCategory> items) {
		mItems = items;
	}

	static final class ViewHolder {
		TextView mTvTitle;
	}

}
