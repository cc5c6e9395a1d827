/*
 * Backs a leaderboard list of Score entries; each row shows the rank, or a medal for the top
 * three, plus player name, avatar, formatted score and completion date. With no items there is one
 * hint row, and when mHasNextPage is set, a load-more row follows the items. Tapping another
 * player's row opens a dialog with three entries: open their user home, start a challenge or send
 * a private message, each through CommunityChildActivity with a view key. An optional button
 * starts the challenge directly. Avatars are looked up in the memory cache, then the local user
 * table, then downloaded.
 */
package cn.telvebex.gamecommunity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Score;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.lang.ref.SoftReference;
import java.util.List;

public class ScoreListAdapter extends BaseListAdapter {

    /**
     * Off by default; when set, rows for other players show the challenge button, while the
     * player's own scores never do.
     */
    private boolean mShowButton = false;
    /**
     * When false, medal images are never shown and every row shows its numeric rank.
     */
    private boolean mShowRankIcon = true;
    private List<Score> items;

    public ScoreListAdapter(Context context) {
        super(context);
    }

    public ScoreListAdapter(BaseActivity activity) {
        super(activity);
    }

    /**
     * Binds the avatar keyed in mSoftBitmapCache by profile picture URL. A score without a user id
     * or URL leaves ivIcon untouched, and the database or a download is tried only when isBusy()
     * is false.
     */
    private void getIcon(Score score, ImageView ivIcon) {
        if (score != null && !TextUtils.isEmpty(score.getUserId()) && !TextUtils.isEmpty(score.getProfilePictureUrl())) {
            // 先看内存缓存，再看数据库缓存，否则直接显示默认图片并下载
            if (mSoftBitmapCache.containsKey(score.getProfilePictureUrl())) {
                if (mSoftBitmapCache.get(score.getProfilePictureUrl()).get() != null) {
                    ivIcon.setImageBitmap(mSoftBitmapCache.get(score.getProfilePictureUrl()).get());
                    return;
                } else {
                    // The reclaimed entry is removed, so the next bind goes to the database
                    // instead of finding the dead reference again.
                    mSoftBitmapCache.remove(score.getProfilePictureUrl());
                }
            }
            // The placeholder is shown first, so a recycled row never shows the previous player's
            // avatar while loading or while busy.
            ivIcon.setImageResource(Const.IMG_USER);
            if (!isBusy()) {
                User user = DBHelper.getHelper(mContext).getUserById(score.getUserId());
                if (user != null && user.getProfileBlob() != null) {
                    Bitmap bitmap = Util.getBitmapFromBytes(user.getProfileBlob());
                    mSoftBitmapCache.put(score.getProfilePictureUrl(), new SoftReference<Bitmap>(bitmap));
                    ivIcon.setImageBitmap(bitmap);
                } else if (user == null) {
                    // getUserProfiles gets true when no user row exists and false when the row
                    // exists but has no picture blob.
                    clearCache();
                    User.getUserProfiles(mContext, ScoreListAdapter.this, new User(score.getUserId(), score.getProfilePictureUrl()), true);
                } else if (user.getProfileBlob() == null) {
                    clearCache();
                    User.getUserProfiles(mContext, ScoreListAdapter.this, new User(score.getUserId(), score.getProfilePictureUrl()), false);
                }
            }
        }
    }

    /**
     * Example: 25 scores with mHasNextPage set gives 26, the last being the load-more row; 25
     * without it gives 25; none gives 1.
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
        // The rank serves as the row id; positions past the items, such as the hint or load-more
        // row, get -1.
        return (items != null && position > -1 && position < items.size()) ? items.get(position).getRank() : -1;
    }

    public List<Score> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rv;
        // The position is ignored here, since getCount reports a single row when there are no
        // items.
        if (items == null || items.size() == 0) {
            // 显示一个友好的无数据提示
            if (mShowHeader) {
                if (mLoadingDataError) {
                    rv = Util.getTextItem(mContext, mInflater, (byte) 5);
                } else {
                    rv = Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_leaderboard_empty_content"));
                }
            } else {
                rv = Util.getTextItem(mContext, mInflater, (byte) 3);
            }
        } else if (position < items.size()) {
            final Score score = items.get(position);
            // A null entry still takes its position and is drawn as a plain text row.
            if (score == null) {
                rv = Util.getTextItem(mContext, mInflater, (byte) 1);
            } else {
                ViewHolder holder;
                // Only a recycled view tagged with a ViewHolder is rebound; any other view is
                // replaced by a newly inflated score row.
                if (convertView == null || convertView.getTag() == null) {
                    rv = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_score"), null);
                    holder = new ViewHolder();
                    holder.iconRank = (ImageView) rv.findViewById(ResourcesUtil.getId("gcIvRank"));
                    holder.rank = (TextView) rv.findViewById(ResourcesUtil.getId("gcTvRank"));
                    holder.userName = (TextView) rv.findViewById(ResourcesUtil.getId("gcTvUserName"));
                    holder.icon = (ImageView) rv.findViewById(ResourcesUtil.getId("gcIvUserProfile"));
                    holder.scoreValue = (TextView) rv.findViewById(ResourcesUtil.getId("gcTvScore"));
                    holder.scoreDate = (TextView) rv.findViewById(ResourcesUtil.getId("gcTvCompleteDate"));
                    holder.newchallenge = (Button) rv.findViewById(ResourcesUtil.getId("gcBtnChallenge"));

                    rv.setTag(holder);
                } else {
                    rv = convertView;
                    holder = (ViewHolder) rv.getTag();
                }

                String name;
                // An empty or null name falls back to the gc_default_user_name string. This
                // resolved name is what the dialog's challenge and message entries pass on later.
                if (TextUtils.isEmpty(score.getName())) {
                    name = mContext.getString(ResourcesUtil.getString("gc_default_user_name"));
                } else {
                    name = score.getName();
                }

                getIcon(score, holder.icon);
                holder.rank.setText(String.valueOf(score.getRank()));
                holder.userName.setText(name);
                // The score is inserted into the gc_leaderboard_score format string with
                // String.format, so that string needs a placeholder matching the score's type.
                holder.scoreValue.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_leaderboard_score")), score.getScore()));
                holder.scoreDate.setText(score.getCompleteDate());

                // The else branch hides the button on every bind, so a recycled row taken from
                // another player's score does not keep it. The button's own intent passes
                // score.getName() as given.
                if (mShowButton && !score.isMyScore) {
                    holder.newchallenge.setVisibility(View.VISIBLE);
                    holder.newchallenge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, CommunityChildActivity.class);
                            intent.putExtra("viewKey", "CHALLENGE_CREATE_ARENA");
                            intent.putExtra("userId", score.getUserId());
                            intent.putExtra("userName", score.getName());
                            mContext.startActivity(intent);
                        }
                    });

                } else {
                    holder.newchallenge.setVisibility(View.GONE);
                }
                // A final copy, so the anonymous dialog listener can read the resolved name.
                final String userName = name;
                // The row click listener is replaced on every bind of a recycled view; a tap on
                // the player's own score does nothing.
                rv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (score != null && !score.isMyScore) {
                            //弹出功能选项
                            new AlertDialog.Builder(mContext)
                                    .setTitle(ResourcesUtil.getString("gc_friend_dialog_title"))
                                    .setItems(ResourcesUtil.getArray("gc_array_player_dialog"), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the index into gc_array_player_dialog, so
                                            // the cases must follow the array's order: 0 user
                                            // home, 1 challenge, 2 private message.
                                            switch (which) {
                                                //查看用户主页
                                                case 0:
                                                    // The progress dialog is closed in each of the three
                                                    // callbacks, whichever way getUserInfo answers.
                                                    Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_checking_access_permission"));
                                                    User.getUserInfo(score.getUserId(), new User.LoadCallback() {

                                                        @Override
                                                        public void onSuccess(String message) {
                                                            Util.closeProgressDialog();
                                                            Util.showMessage(mContext, message);
                                                        }

                                                        @Override
                                                        public void onSuccess(User user) {
                                                            Util.closeProgressDialog();
                                                            if (user != null) {
                                                                // The fetched user is saved to the local database
                                                                // before USER_HOME opens with that user's id and
                                                                // name.
                                                                DBHelper.getHelper(mContext).saveUser(user);
                                                                Intent intent = new Intent(mContext, CommunityChildActivity.class);
                                                                intent.putExtra("viewKey", "USER_HOME");
                                                                intent.putExtra("userId", user.getUserId());
                                                                intent.putExtra("userName", user.getName());
                                                                mContext.startActivity(intent);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(String message) {
                                                            Util.closeProgressDialog();
                                                            Util.showMessage(mContext, message);
                                                        }
                                                    });
                                                    break;
                                                //发起挑战
                                                case 1:
                                                    Intent intent = new Intent(mContext, CommunityChildActivity.class);
                                                    intent.putExtra("viewKey", "CHALLENGE_CREATE_ARENA");
                                                    intent.putExtra("userId", score.getUserId());
                                                    intent.putExtra("userName", userName);
                                                    mContext.startActivity(intent);
                                                    break;
                                                //发送私信
                                                case 2:
                                                    // This reuses the intent variable declared under
                                                    // case 1, which is in scope because all cases share
                                                    // one switch block.
                                                    intent = new Intent(mContext, CommunityChildActivity.class);
                                                    intent.putExtra("viewKey", "MESSAGE_SEND");
                                                    intent.putExtra("userId", score.getUserId());
                                                    intent.putExtra("userName", userName);
                                                    mContext.startActivity(intent);
                                                    break;
                                            }
                                        }
                                    })
                                    .create().show();
                        }
                    }
                });

                // Ranks 1 to 3 replace the numeric text with a medal image. Every other rank, and
                // the case with medals turned off, hides the image and shows the number again,
                // which also resets recycled medal rows.
                if (mShowRankIcon) {
                    // 设置前三名奖牌
                    switch (score.getRank()) {
                        case 1:
                            holder.iconRank.setImageResource(ResourcesUtil.getDrawableId("gc_icon_medal_1"));
                            holder.iconRank.setVisibility(View.VISIBLE);
                            holder.rank.setVisibility(View.GONE);
                            break;
                        case 2:
                            holder.iconRank.setImageResource(ResourcesUtil.getDrawableId("gc_icon_medal_2"));
                            holder.iconRank.setVisibility(View.VISIBLE);
                            holder.rank.setVisibility(View.GONE);
                            break;
                        case 3:
                            holder.iconRank.setImageResource(ResourcesUtil.getDrawableId("gc_icon_medal_3"));
                            holder.iconRank.setVisibility(View.VISIBLE);
                            holder.rank.setVisibility(View.GONE);
                            break;
                        default:
                            holder.iconRank.setVisibility(View.GONE);
                            holder.rank.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    holder.iconRank.setVisibility(View.GONE);
                    holder.rank.setVisibility(View.VISIBLE);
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

    public boolean isShowButton() {
        return mShowButton;
    }

    public boolean isShowRankIcon() {
        return mShowRankIcon;
    }

    public void setItems(List<Score> items) {
        this.items = items;
    }

    public void setShowButton(boolean showButton) {
        mShowButton = showButton;
    }

    public void setShowRankIcon(boolean showRankIcon) {
        this.mShowRankIcon = showRankIcon;
    }

    /**
     * Holds the seven child views found once when a score row is inflated, so rebinding skips
     * findViewById.
     */
    static final class ViewHolder {
        ImageView iconRank;
        TextView rank;
        TextView userName;
        ImageView icon;
        TextView scoreValue;
        TextView scoreDate;
        Button newchallenge;
    }

}
