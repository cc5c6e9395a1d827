/*
 * Shows a list of User items as user rows, using the same row-count rule as the other list
 * adapters: one extra row for the empty placeholder or the next-page footer. getView returns a
 * status text row for the placeholder, the footer or a null element, and otherwise fills a
 * recycled row through its tagged ViewHolder. The avatar is requested for every row shown.
 * setItems only replaces the list reference.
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
 * Friends lists (a user's home, the message receiver picker): avatar, name, region and title.
 * Any item click is the host's.
 */
public class UserListAdapter extends BaseListAdapter {

	/**
	 * Stored as given; null and empty both show the placeholder row.
	 */
	private List<User> mItems;

	public UserListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// For example, 20 users with a next page give 21 rows, and an empty list gives 1.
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
		// User ids are parsed from strings; the extra row's id is -1.
		return (mItems != null && position > -1 && position < mItems.size()) ? Long.parseLong(mItems.get(position).getUserId()) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no users the single row is a status text: code 3 while the header is hidden, 5
		// after a load error, else the empty-user string.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_user_empty_content"));
		} else if (position >= mItems.size()) {
			// 加载更多的提示项
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		User user = mItems.get(position);
		// A null element becomes the code 1 text row.
		if (user == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Status rows have no tag, so only a tagged topic-less user row is reused; anything else
		// is inflated anew.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_user"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvRegion = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserRegion"));
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserTitle"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The default icon is set before the request so a reused row does not keep another user's
		// picture; unlike the topic list, there is no busy check here.
		holder.mIvIcon.setImageResource(Const.IMG_USER);
		getUserIcon(user, holder.mIvIcon);
		holder.mTvName.setText(user.getName());
		holder.mTvRegion.setText(user.getRegion());
		// A user with no title, null or empty, is shown with the no-title resource string.
		holder.mTvTitle.setText(TextUtils.isEmpty(user.getUserTitle()) ? mContext.getString(ResourcesUtil.getString("gc_profile_no_title")) : user.getUserTitle());
		return convertView;
	}

	public void setItems(List<User> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvRegion;
		TextView mTvTitle;
	}

}
