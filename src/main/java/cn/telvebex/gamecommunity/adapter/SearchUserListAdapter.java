/*
 * Feeds a ListView for picking users. Each row shows a check box mirroring the user's isChecked
 * flag, plus the name and either an avatar or a phone number. Three switches, read on every bind,
 * change the row: mContacts swaps the avatar for the number, mShowScore adds the level, and
 * mShowShare shows the invite mark. The host toggles isChecked on the objects it gets from
 * getItems and then refreshes the list, because the check box only reflects the flag and never
 * writes it back.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Picks users: a check box showing isChecked (the host toggles it on item click), then avatar and
 * name. Phone contacts (setContacts(true)) have no user id and show name and number instead of an
 * avatar. setShowScore(true) adds the level (competitive picks), setShowShare(true) the invite
 * mark (game friends).
 */
public class SearchUserListAdapter extends BaseListAdapter {

	/**
	 * The host's own list object. getItems hands the same reference back, so checked flags set
	 * there are what the rows draw.
	 */
	private List<User> mItems;
	/**
	 * Shows the level line, but only for users whose level is not empty.
	 */
	private boolean mShowScore;
	private boolean mShowShare;
	/**
	 * True for phone contacts: the number replaces the avatar.
	 */
	private boolean mContacts;

	public SearchUserListAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		int count = mItems != null ? mItems.size() : 0;
		if (count == 0 || mHasNextPage) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Null for the status row, so item-click handlers must skip it.
		return (mItems != null && position > -1 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Contacts have no user id, so ids are positions.
		return (mItems != null && position > -1 && position < mItems.size()) ? position : -1;
	}

	/**
	 * Returns the stored reference, possibly null, not a copy.
	 */
	public List<User> getItems() {
		return mItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No users: one status row (kind 3 with the header off, kind 5 on error, else the
		// search-user empty text).
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_search_user_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		User user = mItems.get(position);
		if (user == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// A tagless recycled view is not a user row, so a new one is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_search_user"), null);
			holder = new ViewHolder();
			holder.mCkdChecked = (CheckBox) convertView.findViewById(ResourcesUtil.getId("gcCkdChecked"));
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvTel = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserTel"));
			holder.mTvLevel = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserLevel"));
			holder.mTvShare = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvShare"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, because a recycled row may carry another user's check state.
		holder.mCkdChecked.setChecked(user.isChecked);
		holder.mTvName.setText(user.getName());
		// Both branches set the visibility of the icon and the number, since one row view may
		// serve contacts and non-contacts over time.
		if (mContacts) {
			holder.mIvIcon.setVisibility(View.GONE);
			holder.mTvTel.setText(user.getTel());
			holder.mTvTel.setVisibility(View.VISIBLE);
		} else {
			holder.mIvIcon.setImageResource(Const.IMG_USER);
			holder.mIvIcon.setVisibility(View.VISIBLE);
			getUserIcon(user, holder.mIvIcon);
			holder.mTvTel.setVisibility(View.GONE);
		}
		// Example: mShowScore true and level "7" put "7" into the level format and show it; an
		// empty level hides the line even when mShowScore is on.
		if (mShowScore && !TextUtils.isEmpty(user.getLevel())) {
			holder.mTvLevel.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_profile_level_2")), user.getLevel()));
			holder.mTvLevel.setVisibility(View.VISIBLE);
		} else {
			holder.mTvLevel.setVisibility(View.GONE);
		}
		// The invite mark depends only on the adapter switch, not on the user.
		holder.mTvShare.setVisibility(mShowShare ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void setContacts(boolean contacts) {
		mContacts = contacts;
	}

	public void setItems(List<User> items) {
		mItems = items;
	}

	public void setShowScore(boolean showScore) {
		mShowScore = showScore;
	}

	public void setShowShare(boolean showShare) {
		mShowShare = showShare;
	}

	static final class ViewHolder {
		CheckBox mCkdChecked;
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvTel;
		TextView mTvLevel;
		TextView mTvShare;
	}

}
