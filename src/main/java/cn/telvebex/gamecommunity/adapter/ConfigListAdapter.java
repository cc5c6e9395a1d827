/*
 * Lists the user's settings, one Config per row with its name and check box. The counting, item
 * and empty-state rules match the other list adapters: one hint row when empty, and one load-more
 * row while mHasNextPage is set. setItems only swaps the list reference, and getView binds each
 * row through a ViewHolder kept as the view's tag.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.Config;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * The user's settings: a label and a check box per row. The check box only shows isChecked; the
 * host toggles it on item click.
 */
public class ConfigListAdapter extends BaseListAdapter {

	private List<Config> mItems;

	public ConfigListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// Example: 4 settings and no next page give 4 rows; an empty list gives 1 hint row.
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
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_config_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		Config config = mItems.get(position);
		if (config == null) {
			// A null entry gets text item 1.
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Tagless convert views are text items and cannot be reused for a setting row.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_config"), null);
			holder = new ViewHolder();
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvTitle"));
			holder.mCkdChecked = (CheckBox) convertView.findViewById(ResourcesUtil.getId("gcCkdChecked"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mTvTitle.setText(config.getConfigName());
		// isChecked is read as a field and set on every bind, so a recycled row never keeps the
		// previous setting's state.
		holder.mCkdChecked.setChecked(config.isChecked);
		return convertView;
	}

	public void setItems(List<Config> items) {
		mItems = items;
	}

	static final class ViewHolder {
		TextView mTvTitle;
		CheckBox mCkdChecked;
	}

}
