/*
 * Feeds a ListView with reply rows: avatar, name, reply date and content. The avatar comes from a
 * local database lookup of the reply's user id, because the reply itself carries no picture.
 * getCount and getView share the status-row rule: one extra row when empty or when another page
 * exists. The base class's isBusy state decides whether the avatar work runs during a bind.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.ReplyTopical;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * The replies to a topic: avatar, name, date and text. A reply carries no picture URL, so the
 * avatar is the stored user's, when that user is in the database. Click and long click are the
 * host's.
 */
public class ReplyListAdapter extends BaseListAdapter {

	/**
	 * Held by reference; null counts as no replies.
	 */
	private List<ReplyTopical> mItems;

	public ReplyListAdapter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		// Example: 15 replies plus a next page give 16 rows, and row 15 is the footer.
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
		// Row ids are the reply ids parsed as longs; status rows get -1.
		return (mItems != null && position > -1 && position < mItems.size()) ? Long.parseLong(mItems.get(position).getReplyTopicalId()) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No replies: header off gives kind 3, a load error kind 5, otherwise the reply empty
		// text.
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_reply_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		ReplyTopical reply = mItems.get(position);
		if (reply == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// Only a view carrying a holder tag is reused; a status row handed back as convertView is
		// discarded.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_reply"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvTime = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvReplyTime"));
			holder.mTvContent = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvReplyContent"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is always set first. The database lookup and icon request are skipped
		// while busy, so a busy bind leaves the default avatar.
		holder.mIvIcon.setImageResource(Const.IMG_USER);
		if (!isBusy()) {
			getUserIcon(DBHelper.getHelper(mContext).getUserById(reply.getUserId()), holder.mIvIcon);
		}
		holder.mTvName.setText(reply.getName());
		// The reply date is formatted with Const.DATE_SHORT on every bind.
		holder.mTvTime.setText(Const.DATE_SHORT.format(reply.getReplyDate()));
		holder.mTvContent.setText(reply.getContent());
		return convertView;
	}

	public void setItems(List<ReplyTopical> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
		TextView mTvTime;
		TextView mTvContent;
	}

}
