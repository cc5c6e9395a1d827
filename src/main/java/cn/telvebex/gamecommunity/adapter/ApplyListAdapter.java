/*
 * Feeds a list of pending friend requests: one row per User with accept and ignore buttons, plus
 * placeholder rows for an empty list and a footer row while more pages exist. Callers supply the
 * list with setItems and the paging, header and error flags inherited from BaseListAdapter, and
 * getCount and getView use these to decide how many rows there are and of which kind. Accept and
 * ignore call User's request methods; on success the user is removed from the list, a DBHelper
 * deletion runs and the list is redrawn.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

public class ApplyListAdapter extends BaseListAdapter
{

    /**
     * The list passed to setItems, held as is, so removals in the click callbacks also change the
     * caller's list.
     */
    private List<User> items;

    public ApplyListAdapter(Context context)
    {
        super(context);
    }

    public ApplyListAdapter(BaseActivity activity)
    {
        super(activity);
    }

    /**
     * An empty or null list still yields one placeholder row. For example, 5 users with no next
     * page give 5 rows, while 5 users with a next page give 6, and position 5 renders as the
     * footer.
     */
    public int getCount()
    {
        int itemCount = 0;
        if (items != null)
        {
            itemCount = items.size();
        }
        if (itemCount == 0)
        {
            itemCount = 1;
        }
        else if (mHasNextPage)
        {
            itemCount++;
        }
        return itemCount;
    }

    public Object getItem(int position)
    {
        // Positions outside the users, such as the placeholder or the footer, give null.
        if (items != null && position > -1 && position < items.size())
        {
            return items.get(position);
        }
        else
        {
            return null;
        }
    }

    public long getItemId(int position)
    {
        if (items != null && position > -1 && position < items.size())
        {
            // Parses the user id as a long, so ids must be numeric strings or Long.parseLong
            // throws NumberFormatException. Positions outside the users give -1.
            return (Long.parseLong(items.get(position).getUserId()));
        }
        else
        {
            return -1;
        }
    }

    public List<User> getItems()
    {
        return items;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Three placeholders cover the empty case. Header off gives text item 3; otherwise a load
        // error gives item 5, and anything else gives the empty-requests text.
        if (items == null || items.size() == 0)
        {
            // 列表无内容
            if (!mShowHeader)
            {
                return Util.getTextItem(mContext, mInflater, (byte) 3);
            }
            else if (mLoadingDataError)
            {
                return Util.getTextItem(mContext, mInflater, (byte) 5);
            }
            else
            {
                return Util.getTextItem(mContext, mInflater,
                        ResourcesUtil.getString("gc_friend_apply_empty_content"));
            }
        }
        else if (position < items.size())
        {
            final User user = items.get(position);
            // A null entry in the list renders as text item 1 instead of a request row.
            if (user == null)
            {
                return Util.getTextItem(mContext, mInflater, (byte) 1);
            }
            // 相应的item
            ViewHolder holder = null;
            // Only a convertView carrying a tag is reused. Otherwise a new row is inflated and its
            // four child views are cached in a ViewHolder set as the tag.
            if (convertView == null || convertView.getTag() == null)
            {
                convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_user_apply"), null);
                holder = new ViewHolder();
                holder.username = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvUserName"));
                holder.appltDate = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvApplyDate"));
                holder.accept = (Button) convertView.findViewById(ResourcesUtil.getId("gcBtnAccept"));
                holder.ignore = (Button) convertView.findViewById(ResourcesUtil.getId("gcBtnIgnore"));
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // 初始化控件
            StringBuffer buf = new StringBuffer();
            // The user name is wrapped in a coloured font tag, and the request text is appended
            // after a space. Html.fromHtml then renders the colour.
            buf.append("<font color='#4996C8'>");
            buf.append(user.getName());
            buf.append("</font> ");
            buf.append(mContext.getString(ResourcesUtil.getString("gc_friend_request")));
            holder.username.setText(Html.fromHtml(buf.toString()));
            holder.appltDate.setText(Const.DATE_SHORT.format(user.getDateline()));
            // Listeners are set again on each bind because rows are recycled. Each handler
            // captures the final user of this position, not the row's index.
            holder.accept.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // The progress dialog opened here is closed in both the failure and the
                    // success callback.
                    Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
                    User.acceptFriendApply(user.getUserId(), new User.AcceptFriendApplyCallback()
                    {
                        public void onFailure(String msg)
                        {
                            // The server message is appended directly after the localized failure
                            // text.
                            Util.showMessage(mContext, mContext.getString(ResourcesUtil.getString("gc_friend_accept_failed")) + msg);
                            Util.closeProgressDialog();
                        }

                        public void onSuccess(String msg)
                        {
                            Util.showMessage(mContext, String.format(mContext.getString(ResourcesUtil.getString("gc_friend_accept_ok")), user
                                    .getName()));
                            // On success the row of this user is dropped, wherever the list holds it
                            // now, and the list is redrawn.
                            items.remove(user);
                            // The accept path passes 1 to deleteUsers, and the ignore path below
                            // passes 2.
                            DBHelper.getHelper(mContext).deleteUsers(1);
                            notifyDataSetChanged();
                            Util.closeProgressDialog();
                        }
                    });
                }
            });
            holder.ignore.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Ignoring needs confirmation first. The request is sent only from the confirm
                    // dialog's listener, and null is passed as the second listener.
                    Util.showConfirmDialog(mContext, mContext.getString(ResourcesUtil.getString("gc_friend_confirm_ignore_apply")),
                            new View.OnClickListener()
                            {
                                public void onClick(View view)
                                {
                                    Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
                                    User.ignoreFriendApply(user.getUserId(), new User.IgnoreFriendApplyCallback()
                                    {
                                        public void onFailure(String msg)
                                        {
                                            Util.showMessage(mContext, mContext.getString(ResourcesUtil.getString("gc_friend_reject_failed")) + msg);
                                            Util.closeProgressDialog();
                                        }

                                        public void onSuccess(String msg)
                                        {
                                            Util.showMessage(mContext, ResourcesUtil.getString("gc_friend_reject_ok"));
                                            // Removes this user's row by object, wherever it sits
                                            // in the list by now.
                                            items.remove(user);
                                            DBHelper.getHelper(mContext).deleteUsers(2);
                                            notifyDataSetChanged();
                                            Util.closeProgressDialog();
                                        }
                                    });
                                }
                            }, null);
                }
            });
            return convertView;
        }
        else
        {
            // 列表的底部
            if (mLoadingDataError)
            {
                return Util.getTextItem(mContext, mInflater, (byte) 5);
            }
            else
            {
                return Util.getTextItem(mContext, mInflater, (byte) 4);
            }
        }
    }

    public void setItems(List<User> items)
    {
        this.items = items;
    }

    /**
     * Caches the four child views of a request row so getView skips findViewById on reuse.
     */
    static final class ViewHolder
    {
        TextView username;
        TextView appltDate;
        Button accept;
        Button ignore;
    }

}
