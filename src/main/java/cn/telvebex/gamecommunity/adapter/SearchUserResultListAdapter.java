/*
 * Feeds a ListView with condition-search results: avatar, name, region and an optional add-friend
 * button. The button appears only when the adapter switch is on, the row is not the current user,
 * and the user is not already a friend. Pressing it shows a progress dialog, calls
 * CurrentUser.beFriend, and reports the outcome. Rows otherwise follow the shared rules of one
 * status row when empty or when a next page exists.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.CurrentUser;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Users found by a condition search: avatar, name, region and, when enabled, an add-friend button
 * for users who are neither the current user nor already friends. The host sets no item click.
 */
public class SearchUserResultListAdapter extends BaseListAdapter {

	private List<User> mItems;
	/**
	 * False by default, so the button stays hidden unless the host enables it.
	 */
	private boolean mShowButtonForAddFriend;

	public SearchUserResultListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// Example: 0 results give a single status row; 8 results with a next page give 9 rows.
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
		// Row id is the user id parsed as a long; -1 for status or out-of-range positions.
		return (mItems != null && position > -1 && position < mItems.size()) ? Long.parseLong(mItems.get(position).getUserId()) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no results, every position returns the same status row, defaulting to the
		// search-result empty text.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_search_result_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		// Final so the click listener below can capture this row's user.
		final User user = mItems.get(position);
		if (user == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Rows without a holder tag are inflated anew rather than reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_search_result"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvRegion = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserRegion"));
			holder.mBtnAddFriend = (Button) convertView.findViewById(ResourcesUtil.getId("gcBtnAddFriend"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mIvIcon.setImageResource(Const.IMG_USER);
		getUserIcon(user, holder.mIvIcon);
		holder.mTvName.setText(user.getName());
		holder.mTvRegion.setText(user.getRegion());
		// Read on every bind from the shared GameCommunityMain instance, so a change of current
		// user is reflected once the list redraws.
		String currentUserId = GameCommunityMain.getInstance().getCurrentUser().getUserId();
		// All three checks are needed: the switch, not the current user's own row, and not already
		// a friend; any failure hides the button.
		if (mShowButtonForAddFriend && !user.getUserId().equals(currentUserId) && !user.isMyFriend()) {
			holder.mBtnAddFriend.setVisibility(View.VISIBLE);
			// A new listener is set on each bind, replacing the one left by the row's previous
			// user, so the button always acts on this row's user.
			holder.mBtnAddFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog opens before the request, and both callbacks close it after
					// showing their message.
					Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
					CurrentUser.beFriend(user.getUserId(), new CurrentUser.BefriendCallback() {
						@Override
						public void onFailure(String message) {
							Util.showMessage(mContext, message);
							Util.closeProgressDialog();
						}

						@Override
						public void onSuccess() {
							Util.showMessage(mContext, ResourcesUtil.getString("gc_add_friend_success"));
							Util.closeProgressDialog();
						}
					});
				}
			});
		} else {
			// Hidden explicitly, because a recycled row may still show the button from an earlier
			// user.
			holder.mBtnAddFriend.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setItems(List<User> items) {
		mItems = items;
	}

	public void setShowButtonForAddFriend(boolean showButtonForAddFriend) {
		mShowButtonForAddFriend = showButtonForAddFriend;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvRegion;
		Button mBtnAddFriend;
	}

}
