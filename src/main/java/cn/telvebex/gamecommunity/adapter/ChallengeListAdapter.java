/*
 * Feeds a list view with challenges, one row per Challenge, plus a hint row when the list is empty
 * and a load-more row while mHasNextPage is set. setItems only replaces the list reference.
 * getView chooses between the empty hint, a placeholder for a null entry, a challenge row built
 * through a tagged ViewHolder, and the trailing load-more or error row.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Lists challenges: the kind of challenge, then its players and attempts. One hint row when
 * empty, otherwise the challenges followed by a load-more row when mHasNextPage is set.
 */
public class ChallengeListAdapter extends BaseListAdapter {

	private List<Challenge> mItems;

	public ChallengeListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// Example: 10 challenges with a next page give 11 rows; none gives 1.
		int count = mItems == null ? 0 : mItems.size();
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
		// The id is simply the position; extra rows return -1.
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
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_challenge_empty_content"));
		} else if (position < mItems.size()) {
			Challenge challenge = mItems.get(position);
			if (challenge == null) {
				// A null entry gets text item 1.
				return Util.getTextItem(mContext, mInflater, (byte) 1);
			}
			ViewHolder holder;
			// Tagless convert views are text items, which cannot be reused for a challenge row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_challenge"), null);
				holder = new ViewHolder();
				holder.type = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvChallengeType"));
				holder.info = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvChallengeInfo"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Type 0 is one against one, 1 one against many, anything higher an arena.
			if (challenge.getChallengeType() == 0) {
				// ResourcesUtil.getString gives a resource id, so setText(int) shows that string
				// resource.
				holder.type.setText(ResourcesUtil.getString("gc_challenge_title_1v1"));
			} else if (challenge.getChallengeType() == 1) {
				holder.type.setText(ResourcesUtil.getString("gc_challenge_title_1vn"));
			} else {
				holder.type.setText(ResourcesUtil.getString("gc_challenge_title_arena"));
			}
			// The format string receives the player count first and the attempt count second.
			holder.info.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_challenge_item_info")),
					challenge.getPeopleNum(), challenge.getTryCount()));
			return convertView;
		}
		// The load-more row, or the error row when the next page failed.
		return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
	}

	public void setItems(List<Challenge> items) {
		mItems = items;
	}

	static final class ViewHolder {
		TextView type;
		TextView info;
	}
}
