/*
 * Feeds a ListView with achievement rows through BaseListAdapter. getCount and getView share one
 * row layout: first the medals, then one extra status row when there are no medals or another page
 * can load. getView returns a text item for that status row and binds a recycled ViewHolder row
 * for each medal. setItems and setIsShowUnlocked only store state, so the host sets them before
 * the list asks for rows and tells the list to refresh after changing them.
 */
package cn.telvebex.gamecommunity.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Medals: icon, title and description. Where locked and unlocked medals are mixed
 * (setIsShowUnlocked(false)) each row also tells whether and when the medal was won; a list of
 * unlocked medals only (true) leaves that line out.
 */
public class MedalListAdapter extends BaseListAdapter {

	/**
	 * Stored by reference as given; null is treated like an empty list everywhere.
	 */
	private List<Achievement> mItems;
	/**
	 * False means each row also gets the lock/unlock line; true hides it.
	 */
	private boolean mIsShowUnlocked;

	public MedalListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// One extra row is added. With no medals it is the only row (the empty, error or
		// header-off text). With a next page it is the footer after the medals. Example: 20 medals
		// with mHasNextPage give 21 rows, and row 20 is the footer; 0 medals give 1 row either
		// way.
		int count = mItems != null ? mItems.size() : 0;
		if (count == 0 || mHasNextPage) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Null for the status row or any out-of-range position, so callers must check before
		// casting.
		return (mItems != null && position > -1 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return (mItems != null && position > -1 && position < mItems.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With nothing to show, every position gets the same status row. Kind 3 is used when the
		// header is off, kind 5 after a load error, otherwise the medal-specific empty text.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_medal_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		Achievement medal = mItems.get(position);
		if (medal == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// A recycled view without a holder tag (for example a status text row) cannot be rebound,
		// so a fresh medal row is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_medal"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvMedalIcon"));
			holder.mTvTitle = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvTitle"));
			holder.mTvDescription = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvDescription"));
			holder.mTvUnlock = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUnlockState"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder goes first so a recycled row never keeps the previous medal's icon. The
		// real icon is requested only while the list is not busy.
		holder.mIvIcon.setImageResource(Const.IMG_MEDAL);
		if (!isBusy()) {
			Achievement.getAchievementIcon(mContext, medal, holder.mIvIcon);
		}
		holder.mTvTitle.setText(medal.getTitle());
		holder.mTvDescription.setText(medal.getDescription());
		if (mIsShowUnlocked) {
			holder.mTvUnlock.setVisibility(View.GONE);
		} else {
			// Three cases: locked; unlocked without a date (plain unlocked text); unlocked with a
			// date (the date is put into the format string).
			if (!medal.isUnlocked()) {
				holder.mTvUnlock.setText(ResourcesUtil.getString("gc_medal_locked"));
			} else if (TextUtils.isEmpty(medal.getUnlockDate())) {
				holder.mTvUnlock.setText(ResourcesUtil.getString("gc_medal_unlocked"));
			} else {
				holder.mTvUnlock.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_medal_unlock_date")), medal.getUnlockDate()));
			}
			holder.mTvUnlock.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void setIsShowUnlocked(boolean isShowUnlocked) {
		mIsShowUnlocked = isShowUnlocked;
	}

	public void setItems(List<Achievement> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvTitle;
		TextView mTvDescription;
		TextView mTvUnlock;
	}

}
