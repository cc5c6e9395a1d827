/*
 * Lists the masters of one category, one User per row with avatar, name and title. setMasterType
 * stores the category key, and getView reads it on every bind to decide whether the level line
 * shows. setItems only swaps the list reference. Empty, load-more and null-entry rows follow the
 * same rules as the other adapters, and rows reuse a ViewHolder kept as the view's tag.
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
 * The game masters of one category: avatar, name and title; masters ranked by level (type "level")
 * also show their level. The host opens a master's home on item click.
 */
public class MasterListAdapter extends BaseListAdapter {

	private List<User> mItems;
	// 达人类型，即达人分类的 key
	private String mMasterType;

	public MasterListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// Example: 30 masters with a next page give 31 rows; none gives 1.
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
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_master_empty_content"));
		} else if (position >= mItems.size()) {
			// 加载更多的提示项
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		User user = mItems.get(position);
		// A null entry gets text item 1.
		if (user == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Tagless convert views are text items and cannot be reused for a master row.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_master"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserTitle"));
			holder.mTvLevel = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserLevel"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The default avatar is set first so a recycled row does not keep the previous master's
		// picture before getUserIcon runs.
		holder.mIvIcon.setImageResource(Const.IMG_USER);
		getUserIcon(user, holder.mIvIcon);
		holder.mTvName.setText(user.getName());
		// A null or empty title falls back to the no-title string.
		holder.mTvTitle.setText(TextUtils.isEmpty(user.getUserTitle()) ? mContext.getString(ResourcesUtil.getString("gc_profile_no_title")) : user.getUserTitle());
		// 等级达人才显示等级，等级为空不显示
		if (!"level".equals(mMasterType) || TextUtils.isEmpty(user.getLevel())) {
			// equals is called on the literal, so a null master type just hides the level; the
			// view is hidden or shown on every bind because rows are recycled.
			holder.mTvLevel.setVisibility(View.GONE);
		} else {
			// The format string gets the level text as its one argument.
			holder.mTvLevel.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_profile_level_2")), user.getLevel()));
			holder.mTvLevel.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Rows already drawn keep their level visibility until they are bound again.
	 */
	public void setMasterType(String masterType) {
		mMasterType = masterType;
	}

	public void setItems(List<User> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvTitle;
		TextView mTvLevel;
	}

}
