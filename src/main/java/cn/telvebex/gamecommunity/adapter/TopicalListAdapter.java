/*
 * Shows a list of Topical items as topic rows in a ListView, using the state BaseListAdapter
 * shares (mShowHeader, mLoadingDataError, mHasNextPage, the inflater and the busy flag). getCount
 * adds one row to the list, and getView decides by position whether a row is a status text or a
 * topic row. Topic rows keep their child views in a ViewHolder stored as the view's tag, so a
 * recycled view skips the findViewById lookups. setItems only swaps the list reference, so the
 * list must then be told that its data changed.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Topical;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Topics: avatar, author, text, reply count and date, as in the header of a topic's reply list.
 * A topic carries no picture URL, so the avatar is the stored user's, when that user is in the
 * database. Click and long click (delete) are the host's.
 */
public class TopicalListAdapter extends BaseListAdapter {

	/**
	 * Held as given, not copied; null and an empty list both lead to the single placeholder row.
	 */
	private List<Topical> mItems;

	public TopicalListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// One row is added for the placeholder when the list is empty, or for the footer when
		// another page exists: 10 topics with a next page give 11, and no topics give 1 whatever
		// mHasNextPage is.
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
		// Topic ids are strings parsed as longs; the extra placeholder or footer row gets -1.
		return (mItems != null && position > -1 && position < mItems.size()) ? Long.parseLong(mItems.get(position).getTopicalId()) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no items the only row is a status text: code 3 while the header is hidden, code 5
		// after a failed load, else the empty-content string.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_topical_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		Topical topical = mItems.get(position);
		// A null element in the list is drawn as the code 1 text row instead of a topic row.
		if (topical == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Status rows carry no tag, so a tag-less convertView is never reused and a topic row is
		// inflated instead.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_topic"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvContent = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvContent"));
			holder.mTvReplyCount = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvReplyCount"));
			holder.mTvCreateDate = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvCreateDate"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The default avatar is set first so a recycled row never shows the previous topic's user
		// while the icon loads.
		holder.mIvIcon.setImageResource(Const.IMG_USER);
		// While the adapter is busy only the default avatar shows; otherwise the user is looked up
		// in the database by the topic's user id, which gives null when that user is not stored.
		if (!isBusy()) {
			getUserIcon(DBHelper.getHelper(mContext).getUserById(topical.getUserId()), holder.mIvIcon);
		}
		holder.mTvName.setText(topical.getName());
		holder.mTvContent.setText(topical.getContent());
		// The reply count and the date from Util.getCnDate are put into format strings taken from
		// resources.
		holder.mTvReplyCount.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_topical_response_num")), topical.getResponseNum()));
		holder.mTvCreateDate.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_topical_create_date")), Util.getCnDate(topical.getCreateDate())));
		return convertView;
	}

	public void setItems(List<Topical> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvContent;
		TextView mTvReplyCount;
		TextView mTvCreateDate;
	}

}
