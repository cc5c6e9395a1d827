/*
 * Feeds a ListView with message rows showing sender, date and content, and optionally a
 * per-session message count. getCount reserves one status row for the empty or next-page case, and
 * getView answers that row before touching any message. mShowCount is read on every bind, so
 * changing it takes effect once the list redraws.
 */
package cn.telvebex.gamecommunity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.resource.Message;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * Messages: sender, date and text. On the session list (setShowCount(true)) each row also shows
 * how many messages the session holds. Click and long click are the hosts'.
 */
public class MessageListAdapter extends BaseListAdapter {

	private List<Message> mItems;
	/**
	 * Toggles the count line; false by default, so plain message lists hide it.
	 */
	private boolean mShowCount;

	public MessageListAdapter(BaseActivity activity) {
		super(activity);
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
		return (mItems != null && position > -1 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not message ids, so they change when the list is reordered or
		// refilled.
		return (mItems != null && position > -1 && position < mItems.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No messages: every position yields the single status row (kind 3 with the header off,
		// kind 5 on error, else the message empty text).
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_message_empty_content"));
		} else if (position >= mItems.size()) {
			// Footer row past the last message; kind 5 after an error, otherwise kind 4.
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		Message message = mItems.get(position);
		if (message == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// A tagless convertView cannot supply a holder, so the message layout is inflated again.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_message"), null);
			holder = new ViewHolder();
			holder.mTvFrom = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
			holder.mTvCount = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvMessageCount"));
			holder.mTvDate = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvMessageDate"));
			holder.mTvContent = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvContent"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mTvFrom.setText(message.getMessageFrom());
		// The send date is passed through Const.DATE_SHORT on each bind.
		holder.mTvDate.setText(Const.DATE_SHORT.format(message.getSendDate()));
		holder.mTvContent.setText(message.getContent());
		// Both branches set visibility, because a recycled row may come from the other mode.
		if (mShowCount) {
			// The session's message count is put into the localized count format string.
			holder.mTvCount.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_message_count")), message.getMessageCount()));
			holder.mTvCount.setVisibility(View.VISIBLE);
		} else {
			holder.mTvCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setItems(List<Message> items) {
		mItems = items;
	}

	public void setShowCount(boolean showCount) {
		mShowCount = showCount;
	}

	static final class ViewHolder {
		TextView mTvFrom;
		TextView mTvCount;
		TextView mTvDate;
		TextView mTvContent;
	}

}
