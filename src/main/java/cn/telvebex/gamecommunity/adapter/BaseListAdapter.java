/*
 * Base for the community list adapters. It holds the inflater, context, owning activity, a busy
 * flag, and the paging, header and error flags that subclasses read in getCount and getView.
 * Avatar loading goes through getUserIcon, which checks a static soft-reference cache keyed by
 * picture URL, then the local database, and otherwise asks User.getUserProfiles, passing this
 * adapter. The refreshIcons overloads do nothing here, for subclasses to override, and release
 * recycles every cached bitmap and empties the shared map.
 */
package cn.telvebex.gamecommunity.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseListAdapter extends BaseAdapter
{

    /**
     * Static, so one cache serves every adapter instance, and release on any adapter recycles
     * bitmaps the others may show. Soft references let the garbage collector drop bitmaps under
     * memory pressure; getUserIcon removes the emptied entries.
     */
    protected static Map<String, SoftReference<Bitmap>> mSoftBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    protected LayoutInflater mInflater;
    protected Context mContext;
    protected BaseActivity mActivity;
    protected boolean mHasNextPage;
    /**
     * While set, getUserIcon shows only the default image and makes no database lookup or request.
     */
    private boolean mBusy = false;
    private List<String> mNoProfileUsers = new ArrayList<String>();// 无法获取到头像的user列表
    protected ProgressDialog mProgressDialog = null;
    protected boolean mShowHeader = false;
    protected boolean mLoadingDataError = false;

    /**
     * With this constructor mActivity stays null until setActivity is called.
     */
    public BaseListAdapter(Context context)
    {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BaseListAdapter(BaseActivity activity)
    {
        mContext = activity;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActivity = activity;
    }

    /**
     * Once the cache holds more than 50 entries, the map is emptied. The bitmaps are not recycled,
     * since rows on screen may still show them.
     */
    public void clearCache()
    {
        // For example, 51 entries empties the whole map, while 50 keeps it.
        if (mSoftBitmapCache.size() > 50)
        {
            mSoftBitmapCache.clear();
        }
    }

    public BaseActivity getActivity()
    {
        return mActivity;
    }

    public List<String> getNoProfileUsers()
    {
        return mNoProfileUsers;
    }

    public void getUserIcon(final User user, final ImageView headImage)
    {
        // With no user, id or picture URL it returns without setting any image on the view.
        if (user == null || TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(user.getProfilePictureUrl()))
        {
            return;
        }
        if (mSoftBitmapCache.containsKey(user.getProfilePictureUrl()))
        {
            // An entry whose bitmap was collected is removed, so the lookup continues to the
            // default image and the database.
            if (mSoftBitmapCache.get(user.getProfilePictureUrl()).get() != null)
            {
                headImage.setImageBitmap(mSoftBitmapCache.get(user.getProfilePictureUrl()).get());
                return;
            }
            else
            {
                mSoftBitmapCache.remove(user.getProfilePictureUrl());
            }
        }
        // The default image is set before any load. It stays when the adapter is busy or a request
        // is sent.
        headImage.setImageResource(Const.IMG_USER);
        if (isBusy())
        {
            return;
        }
        User dbUser = DBHelper.getHelper(mContext).getUserById(user.getUserId());
        // No database row means getUserProfiles is called with true. A row without an image blob
        // means it is called with false. Both calls first trim the cache.
        if (dbUser == null || dbUser.getProfileBlob() == null)
        {
            if (dbUser == null)
            {
                clearCache();
                User.getUserProfiles(mContext, this, user, true);
            }
            else if (dbUser.getProfileBlob() == null)
            {
                clearCache();
                User.getUserProfiles(mContext, this, user, false);
            }
        }
        else
        {
            // A stored blob is decoded, cached under the picture URL and shown, with no request
            // made.
            Bitmap icon = Util.getBitmapFromBytes(dbUser.getProfileBlob());
            mSoftBitmapCache.put(user.getProfilePictureUrl(), new SoftReference<Bitmap>(icon));
            headImage.setImageBitmap(icon);
        }
    }

    public boolean isBusy()
    {
        return mBusy;
    }

    public boolean isHasNextPage()
    {
        return mHasNextPage;
    }

    public boolean isLoadingDataError()
    {
        return mLoadingDataError;
    }

    public boolean isShowHeader()
    {
        return mShowHeader;
    }

    /**
     * Sets the error flag to the given value before redrawing. notifyDataSetChanged below always
     * resets it to false, so a redraw through that method drops error rows.
     */
    public void notifyDataChanged(boolean flag)
    {
        mLoadingDataError = flag;
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChanged()
    {
        mLoadingDataError = false;
        super.notifyDataSetChanged();
    }

    public void refreshIcons(Achievement achivement)
    {
    }

    public void refreshIcons(Category category)
    {
    }

    public void refreshIcons(Game game)
    {
    }

    public void refreshIcons(User user)
    {
    }

    public void release()
    {
        // 先手动回收
        for (Map.Entry<String, SoftReference<Bitmap>> entry : mSoftBitmapCache.entrySet())
        {
            if (entry.getValue() != null)
            {
                Bitmap icon = entry.getValue().get();
                if (icon != null)
                {
                    if (!icon.isRecycled())
                    {
                        icon.recycle();
                    }
                }
            }
        }
        // 手动回收后，需要清空集合
        mSoftBitmapCache.clear();
        // 执行System.gc()，加速垃圾回收
        System.gc();
    }

    public void setActivity(BaseActivity activity)
    {
        this.mActivity = activity;
    }

    public void setBusy(boolean busy)
    {
        mBusy = busy;
    }

    public void setHasNextPage(boolean hasNextPage)
    {
        this.mHasNextPage = hasNextPage;
    }

    public void setLoadingDataError(boolean loadingDataError)
    {
        this.mLoadingDataError = loadingDataError;
    }

    public void setNoProfileUsers(List<String> list)
    {
        // Replaces the list reference rather than copying the entries.
        mNoProfileUsers = list;
    }

    public void setShowHeader(boolean showHeader)
    {
        // Switching the header also empties the list of users whose picture could not be fetched.
        mNoProfileUsers.clear();
        this.mShowHeader = showHeader;
    }

}
