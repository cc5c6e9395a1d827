/*
 * Backs a list of Remind entries; each row shows the remind text and an enter button that hands
 * the remind to the RemindView set through setRemindView. An empty or null list yields one text
 * row in place of reminds.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.telvebex.gamecommunity.resource.Remind;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;
import cn.telvebex.gamecommunity.view.RemindView;

import java.util.List;

/**
 * 提醒列表adpater
 *
 */
public class RemindAdapter extends BaseListAdapter {
    private List<Remind> items;
    private RemindView mRemindView;
    public RemindAdapter(Context context){
        super(context);
    }

    /**
     * Zero or null items still gives 1, the placeholder row that getView builds; this adapter has
     * no load-more row.
     */
    @Override
    public int getCount() {
        int count = 0;
        if(items!=null){
            count = items.size();
        }
        if (count == 0){
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        return (items != null && i > -1 && i < items.size()) ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Stays -1 for positions outside the list, and also when getId throws
        // NumberFormatException.
        long id = -1;
        if (items != null && i > -1 && i < items.size()) {
            try {
                id = items.get(i).getId();
            } catch (NumberFormatException e) {
            }
        }
        return id;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Positions at or past items.size() are reached only when the list is empty, because
        // getCount adds a row only then.
        if (items != null && i < items.size()) {
            final Remind remind = items.get(i);
            ViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_remind"), null);
                holder = new ViewHolder();
                holder.mContent = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvContent"));
                holder.mEnter = (Button) convertView.findViewById(ResourcesUtil.getId("gcBtnEnter"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mContent.setText(remind.getContent());
            // The listener is set on every bind, so a recycled row's button acts on the remind it
            // now shows. With no RemindView set, the click does nothing.
            holder.mEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mRemindView!=null){
                        mRemindView.startRemindDetails(remind);
                    }
                }
            });
        } else {
            // the one row of an empty list
            convertView = Util.getTextItem(mContext, mInflater, (byte) 1);
        }
        return convertView;
    }

    static final class ViewHolder {
        private TextView mContent;
        private Button mEnter;
    }

    public void setItems(List<Remind> items){
        this.items = items;
    }

    public List<Remind> getItems(){
        return items;
    }

    public void setRemindView(RemindView remindView){
        this.mRemindView = remindView;
    }

    public RemindView getRemindView(){
        return mRemindView;
    }
}
