/*
 * Feeds a list of Movement entries into an Android list; each row shows the message text with
 * clickable links, an icon for the movement type and, optionally, the poster's avatar. getCount
 * and getView follow one row layout: with no items there is a single hint row, and when there are
 * items and mHasNextPage is set, one load-more row follows them. Avatars come from the inherited
 * soft-reference bitmap cache, then the local user table, and are otherwise requested through
 * User.getUserProfiles with this adapter passed along. Type icons come from
 * GameCommunityMain.sCategory or are requested through Category.getCategoryIcon.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Movement;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.lang.ref.SoftReference;
import java.util.List;

public class MovementListAdapter extends BaseListAdapter {

    /**
     * Null until setItems is called; getCount and getView treat null the same as an empty list.
     */
    private List<Movement> items;
    /**
     * When false, getView hides the avatar view with GONE and skips the cache and database lookup
     * altogether.
     */
    private boolean mShowIcon = true;
    /**
     * When true, links in a message open the game's home screen; when false, Util.getLinkString
     * receives a null listener.
     */
    private boolean mContentClickable = false;

    public MovementListAdapter(Context context) {
        super(context);
    }

    /**
     * Binds the avatar for item, keyed in mSoftBitmapCache by its profile picture URL. An item
     * without a user id or URL leaves ivIcon untouched.
     */
    private void getIcon(Movement item, ImageView ivIcon) {
        if (item != null && !TextUtils.isEmpty(item.getUserId()) && !TextUtils.isEmpty(item.getProfilePictureUrl())) {
            // 先看内存缓存，再看数据库缓存，否则直接显示默认图片并下载
            if (mSoftBitmapCache.containsKey(item.getProfilePictureUrl())) {
                if (mSoftBitmapCache.get(item.getProfilePictureUrl()).get() != null) {
                    ivIcon.setImageBitmap(mSoftBitmapCache.get(item.getProfilePictureUrl()).get());
                    return;
                } else {
                    // The soft reference's bitmap was reclaimed, so the dead entry is dropped and
                    // the lookup falls through to the database.
                    mSoftBitmapCache.remove(item.getProfilePictureUrl());
                }
            }
            // The placeholder goes in before the database lookup, so a recycled row never keeps
            // another user's avatar; while isBusy() is true the placeholder is all that shows.
            ivIcon.setImageResource(Const.IMG_USER);
            if (!isBusy()) {
                User user = DBHelper.getHelper(mContext).getUserById(item.getUserId());
                if (user != null && user.getProfileBlob() != null) {
                    Bitmap bitmap = Util.getBitmapFromBytes(user.getProfileBlob());
                    mSoftBitmapCache.put(item.getProfilePictureUrl(), new SoftReference<Bitmap>(bitmap));
                    ivIcon.setImageBitmap(bitmap);
                } else if (user == null) {
                    // The last argument to getUserProfiles is true when no user row exists at all
                    // and false when the row exists but has no picture blob.
                    clearCache();
                    User.getUserProfiles(mContext, MovementListAdapter.this, new User(item.getUserId(), item.getProfilePictureUrl()), true);
                } else if (user.getProfileBlob() == null) {
                    clearCache();
                    User.getUserProfiles(mContext, MovementListAdapter.this, new User(item.getUserId(), item.getProfilePictureUrl()), false);
                }
            }
        }
    }

    /**
     * The key is "DynamicType" plus the movement type, so type 2 gives "DynamicType2". The image is
     * emptied first, so an unknown key, or a category whose icon is still being requested, shows
     * none rather than a recycled row's.
     */
    private void getTypeIcon(Movement item, ImageView ivIcon) {
        ivIcon.setImageDrawable(null);
        Category category = GameCommunityMain.sCategory.get("DynamicType" + item.getType());
        if (category == null) {
            // Do Nothing
        } else if (category.getBlob() != null) {
            ivIcon.setImageBitmap(Util.getBitmapFromBytes(category.getBlob()));
        } else {
            // The category exists but its blob is not stored yet, so the icon is requested; until
            // then the row keeps the empty drawable set above.
            Category.getCategoryIcon(mContext, MovementListAdapter.this, category);
        }
    }

    /**
     * Example: 10 items with mHasNextPage set gives 11, the last being the load-more row; 10 items
     * without a next page gives 10; null or empty gives 1.
     */
    @Override
    public int getCount() {
        // 无数据时，一个是提示项
        int count = 0;
        if (items != null) {
            count = items.size();
        }
        if (count == 0) {
            count += 1;
        } else if (mHasNextPage) {
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return (items != null && position > -1 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions past the items, such as the hint or load-more row, get -1. The movement id
        // goes through Long.parseLong, so it must be a decimal string or NumberFormatException is
        // thrown.
        return (items != null && position > -1 && position < items.size()) ? Long.parseLong(items.get(position)
                .getMovementId()) : -1;
    }

    public List<Movement> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rv;

        // The position is ignored here, since getCount reports exactly one row when there are no
        // items.
        if (items == null || items.size() == 0) {
            // 显示一个友好的无数据提示
            if (mShowHeader) {
                if (mLoadingDataError) {
                    rv = Util.getTextItem(mContext, mInflater, (byte) 5);
                } else {
                    rv = Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_movement_empty_content"));
                }
            } else {
                rv = Util.getTextItem(mContext, mInflater, (byte) 3);
            }

        } else if (position < items.size()) {
            final Movement movement = items.get(position);
            // A null entry still occupies its position and is drawn as a plain text row.
            if (movement == null) {
                rv = Util.getTextItem(mContext, mInflater, (byte) 1);
            } else {
                ViewHolder holder;
                // Only a recycled view that carries a ViewHolder tag can be rebound; any other
                // view is replaced by a freshly inflated row.
                if (convertView == null || convertView.getTag() == null) {
                    rv = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_movement"), null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) rv.findViewById(ResourcesUtil.getId("gcIvUserIcon"));
                    holder.typeIcon = (ImageView) rv.findViewById(ResourcesUtil.getId("gcIvTypeIcon"));
                    holder.content = (TextView) rv.findViewById(ResourcesUtil.getId("gcTvTitle"));
                    rv.setTag(holder);
                } else {
                    rv = convertView;
                    holder = (ViewHolder) rv.getTag();
                }

                // The listener is built on every bind so that it captures this row's movement; it
                // opens CommunityChildActivity on the GAME_HOME view for that movement's game id.
                final View.OnClickListener listener = mContentClickable ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, CommunityChildActivity.class);
                        intent.putExtra("viewKey", "GAME_HOME");
                        intent.putExtra("gameId", movement.getGameId());
                        mContext.startActivity(intent);
                    }
                } : null;
                holder.content.setText(Util.getLinkString(mContext, movement.getMessage(), listener));
                // LinkMovementMethod makes the clickable spans in the text respond to taps;
                // without it the links would render but not react.
                holder.content.setMovementMethod(LinkMovementMethod.getInstance());

                // 设置类型图标
                getTypeIcon(movement, holder.typeIcon);

                // 是否显示头像
                if (isShowIcon()) {
                    getIcon(movement, holder.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            }
        } else {
            // 加载更多的提示项
            if (mLoadingDataError) {
                rv = Util.getTextItem(mContext, mInflater, (byte) 5);
            } else {
                rv = Util.getTextItem(mContext, mInflater, (byte) 4);
            }
        }

        return rv;
    }

    /**
     * @return 是否显示头像
     */
    public boolean isShowIcon() {
        return mShowIcon;
    }

    public boolean isContentClickable() {
        return mContentClickable;
    }

    /**
     * @param showIcon 是否显示头像
     */
    public void setShowIcon(boolean showIcon) {
        mShowIcon = showIcon;
    }

    public void setContentClickable(boolean contentClickable) {
        mContentClickable = contentClickable;
    }

    public void setItems(List<Movement> items) {
        this.items = items;
    }

    /**
     * Caches the three child views found once at inflation, so rebinding a recycled row skips
     * findViewById.
     */
    static final class ViewHolder {
        ImageView icon;
        ImageView typeIcon;
        TextView content;
    }

}
