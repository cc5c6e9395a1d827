/*
 * Shows a grid of Module entries, each cell with the module's name and an icon looked up in
 * GameCommunityMain.sCategory by the module key. A cell turns cyan while pressed, and a click asks
 * the hosting CommunityActivity to switch to that module's view by key. An icon without a blob
 * shows a default function image while Category.getCategoryIcon fetches it. refreshIcons later
 * copies a fetched blob onto the module with the matching key.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Module;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

public class PopupGridViewAdapter extends BaseListAdapter {

    private List<Module> items;

    public PopupGridViewAdapter(Context context) {
        super(context);
    }

    public PopupGridViewAdapter(BaseActivity activity) {
        super(activity);
    }

    /**
     * A key with no category leaves the image view as it was; a known category without a blob
     * shows Const.IMG_FUNC while its icon is requested, with this adapter passed along.
     */
    private void getTypeIcon(final Module module, ImageView ivIcon) {
        Category category = GameCommunityMain.sCategory.get(module.getKey());
        if (category == null) {
            // Do Nothing
        } else if (category.getBlob() != null) {
            ivIcon.setImageBitmap(Util.getBitmapFromBytes(category.getBlob()));
        } else {
            ivIcon.setImageResource(Const.IMG_FUNC);
            Category.getCategoryIcon(mContext, PopupGridViewAdapter.this, category);
        }
    }

    @Override
    public int getCount() {
        // Unlike the list adapters there is no hint row, so an empty or null list gives zero
        // cells.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (items != null && position > -1 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<Module> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rv;

        // getView is only called for positions below getCount, which is 0 when items is null, so
        // items is non-null here.
        final Module module = items.get(position);
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            rv = mInflater.inflate(ResourcesUtil.getLayout("gc_popup_content_gridview"), null);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) rv.findViewById(ResourcesUtil.getId("gcIvPopIcon"));
            holder.tvText = (TextView) rv.findViewById(ResourcesUtil.getId("gcTvContent"));

            rv.setTag(holder);
        } else {
            rv = convertView;
            holder = (ViewHolder) rv.getTag();
        }
        holder.tvText.setText(module.getName());
        // 设置类型图标
        getTypeIcon(module, holder.ivIcon);
        // The background is reset on every bind, so a recycled cell left cyan by an interrupted
        // press starts out transparent.
        rv.setBackgroundColor(Color.TRANSPARENT);
        // The listener returns true for every event and so consumes the whole gesture. The click
        // is therefore raised by hand through performClick on ACTION_UP, while ACTION_CANCEL only
        // restores the background.
        rv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下时背景变为青色
                        v.setBackgroundColor(Color.CYAN);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 点击后背景恢复默认颜色
                        v.setBackgroundColor(Color.TRANSPARENT);
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // 点击后背景恢复默认颜色
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }

                return true;
            }
        });
        rv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a CommunityActivity host can switch views; with a plain Context or any
                // other activity the click does nothing.
                if (mActivity instanceof CommunityActivity) {
                    ((CommunityActivity) mActivity).changeView(module.getKey());
                }
            }
        });

        return rv;
    }

    @Override
    public void refreshIcons(Category category) {
        // There is nothing to copy without a fetched blob. Null modules are skipped, and only the
        // first module whose key equals the category key receives the blob.
        if (category == null || category.getBlob() == null) {
            return;
        }

        if (items != null && !items.isEmpty()) {
            for (Module module : items) {
                if (module == null) {
                    continue;
                }
                if (category.getKey().equals(module.getKey())) {
                    module.setModuleIconBlob(category.getBlob());
                    break;
                }
            }
        }
    }

    public void setItems(List<Module> items) {
        this.items = items;
    }

    static final class ViewHolder {
        ImageView ivIcon;
        TextView tvText;
    }

}
