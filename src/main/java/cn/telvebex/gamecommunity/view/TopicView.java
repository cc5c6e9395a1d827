/*
 * Shows a paged list of topics for the current game in three tabs (everyone, friends and own) on
 * one shared ListView, and lets the user open, create and delete topics. Each tab has its own
 * list, adapter and fetching flag. Selecting a tab binds its adapter, releases the other two and
 * reloads page one through fetchData. Scrolling to the last row calls getNextPage, which asks for
 * the following page. The inherited paging fields and total row count are shared by all tabs, so
 * the latest successful response of any tab sets them.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.TopicalListAdapter;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.Topical;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class TopicView extends BaseView implements AbsListView.OnScrollListener {

    /**
     * Number of topics asked for in each page request, the same for all three tabs.
     */
    private static final int PAGE_SIZE = 8;

    private int mTopicType = 0; //0：所有人 1：好友 2：我的

    /**
     * Per-tab topic lists, handed to the matching adapter by the tab listeners; fetch callbacks
     * append pages to them and deleteTopical removes entries, each change followed by a notify on
     * that tab's adapter.
     */
    private List<Topical> mAllTopics = new ArrayList<Topical>();
    private List<Topical> mMyTopics = new ArrayList<Topical>();
    private List<Topical> mFriendTopics = new ArrayList<Topical>();

    private TopicalListAdapter mAdapterAll;
    private TopicalListAdapter mAdapterFriend;
    private TopicalListAdapter mAdapterMy;
    private Button mBtNewTopic;
    private ListView mLvTopic;
    private TextView mTvTotalCount;

    /**
     * In-flight flags, one per tab: set before a request starts and cleared in both its success
     * and failure callbacks, so fetchData and getNextPage skip a tab whose request has not
     * returned yet.
     */
    private boolean mIsFetchingAll = false;
    private boolean mIsFetchingMy = false;
    private boolean mIsFetchingFriend = false;

    public TopicView(Context context) {
        super(context);
    }

    public TopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reloads the current tab from page one; fetchData ignores it while that tab is still
     * fetching.
     */
    public void refresh() {
        this.fetchData();
    }

    @Override
    public void initView() {
        TextView tvGameName = (TextView) findViewById(ResourcesUtil
                .getId("gcTvGameName"));
        tvGameName.setText(GameCommunityMain.getInstance().getAppName());

        // Looks up the game's package among the installed apps to show its icon; when no match is
        // found, the bundled game image is set as the background instead.
        List<ResolveInfo> resolveInfos = Util.getLocalApps(mActivity);
        ResolveInfo resolveInfo = Util.findApp(GameCommunityMain.getInstance()
                .getPackageName(), resolveInfos);
        ImageView ivGameIcon = (ImageView) findViewById(ResourcesUtil
                .getId("gcIvGameIcon"));
        if (resolveInfo != null) {
            ivGameIcon.setImageDrawable(resolveInfo.activityInfo
                    .loadIcon(mActivity.getPackageManager()));
        } else {
            ivGameIcon.setBackgroundResource(Const.IMG_GAME);
        }

        mTvTotalCount = (TextView) findViewById(ResourcesUtil
                .getId("gcTvTotalCount"));
        // Shows a count of zero until the first page response supplies the real total.
        mTvTotalCount.setText(String.format(mActivity
                .getString(ResourcesUtil.getString("gc_topic_count")),
                Integer.valueOf(0)));

        mLvTopic = (ListView) findViewById(ResourcesUtil.getId("gcLvTopics"));
        mLvTopic.setOnScrollListener(this);
        // Opens the tapped topic; positions whose item is null are ignored.
        mLvTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Topical topical = (Topical) parent
                        .getItemAtPosition(position);
                if (topical != null) {
                    viewDetailTopical(topical);
                }
            }
        });
        // Long press offers deletion only outside the friends tab and only for topics whose author
        // id equals the current user's; the event is consumed in every case, even when no dialog
        // is shown.
        mLvTopic.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                Topical topical = (Topical) parent
                        .getItemAtPosition(position);
                if (topical != null) {
                    if ((mTopicType != 1)
                            && topical.getUserId().equals(mCurrentUserId)) {
                        Util.showConfirmDialog(
                                mActivity,
                                mActivity
                                        .getString(ResourcesUtil
                                                .getString("gc_topical_confirm_delete")),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The tab is read again when the user confirms, and
                                        // position is then used as an index into that tab's list.
                                        if (mTopicType == 0) {
                                            deleteTopical(position, mAllTopics,
                                                    mAdapterAll);
                                        } else if (mTopicType == 1) {
                                            deleteTopical(position,
                                                    mFriendTopics,
                                                    mAdapterFriend);
                                        } else {
                                            deleteTopical(position, mMyTopics,
                                                    mAdapterMy);
                                        }
                                    }

                                }, null);
                    }
                    return true;
                }
                return true;
            }

        });

        // All three adapters must exist before the tab listeners run, because the click on tab 0
        // below binds mAdapterAll and releases the other two.
        mAdapterAll = new TopicalListAdapter(mActivity);
        mAdapterAll.setActivity(mActivity);

        mAdapterMy = new TopicalListAdapter(mActivity);
        mAdapterMy.setActivity(mActivity);

        mAdapterFriend = new TopicalListAdapter(mActivity);
        mAdapterFriend.setActivity(mActivity);

        TabView tvTabMain = (TabView) findViewById(ResourcesUtil
                .getId("gcTabView"));
        // Tab order fixes the type codes: index 0 is everyone, 1 friends and 2 own, matching the
        // values each listener stores in mTopicType.
        tvTabMain.initView(new int[] {
                ResourcesUtil.getString("gc_topical_all"),
                ResourcesUtil.getString("gc_topical_friends"),
                ResourcesUtil.getString("gc_topical_myself") });
        tvTabMain.setListener(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The type is set before refresh so that fetchData reloads this tab; the other
                // adapters are released because only one is bound at a time.
                mTopicType = 0;
                mAdapterAll.setItems(mAllTopics);
                mLvTopic.setAdapter(mAdapterAll);
                mAdapterFriend.release();
                mAdapterMy.release();
                refresh();
            }

        });

        tvTabMain.setListener(1, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTopicType = 1;
                mAdapterFriend.setItems(mFriendTopics);
                mLvTopic.setAdapter(mAdapterFriend);
                mAdapterAll.release();
                mAdapterMy.release();
                refresh();
            }

        });

        tvTabMain.setListener(2, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTopicType = 2;
                mAdapterMy.setItems(mMyTopics);
                mLvTopic.setAdapter(mAdapterMy);
                mAdapterAll.release();
                mAdapterFriend.release();
                refresh();
            }

        });

        // Clicking tab 0 in code runs its listener, which binds the adapter and starts the first
        // load of page one.
        tvTabMain.click(0);

        mBtNewTopic = (Button) findViewById(ResourcesUtil
                .getId("btnCreateTopic"));
        mBtNewTopic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the topic release screen with request code 5; the result goes back to
                // mActivity, not to this view.
                Intent intent = new Intent(mActivity,
                        CommunityChildActivity.class);
                intent.putExtra("viewKey", "TOPIC_RELEASE");
                mActivity.startActivityForResult(intent, 5);
            }

        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // When every row is on screen, e.g. 8 visible of 8 total, the last row already shows, so
        // the next page is tried without waiting for a scroll; with one row or none this is
        // skipped. onScroll fires repeatedly, and the fetching flags in getNextPage stop duplicate
        // requests.
        if ((visibleItemCount == totalItemCount) && (totalItemCount > 1)) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // While the list moves, the adapter is marked busy; when it stops, busy is cleared and a
        // notify rebinds the rows, then the next page is tried if the last row is visible.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            updateAdapterState(true);
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            updateAdapterState(false);
            mPosition = view.getLastVisiblePosition();
            getNextPage();
            break;
        }
    }

    /**
     * Only the current tab's adapter gets the busy flag, and leaving busy also triggers a notify.
     */
    private void updateAdapterState(boolean flag) {
        switch (mTopicType) {
        case 0:
            mAdapterAll.setBusy(flag);
            if (!flag) {
                mAdapterAll.notifyDataSetChanged();
            }
            break;
        case 1:
            mAdapterFriend.setBusy(flag);
            if (!flag) {
                mAdapterFriend.notifyDataSetChanged();
            }
            break;
        case 2:
            mAdapterMy.setBusy(flag);
            if (!flag) {
                mAdapterMy.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public void getNextPage() {
        // Requests page mCurrentPage + 1 only when pages remain, the current tab is not fetching,
        // the recorded position is the adapter's last row and the tab already holds topics.
        // Example: page 1 of 3 loaded, the adapter reports 8 rows and the last visible position is
        // 7, so page 2 is requested.
        if (mCurrentPage < mPageCount) {
            if (mTopicType == 0) {
                if (!mIsFetchingAll) {
                    if ((mAdapterAll != null) && (mPosition != -1)
                            && (mPosition == (mAdapterAll.getCount() - 1))) {
                        // An empty list means page one has added nothing yet, so no follow-on page
                        // is requested.
                        if (mAllTopics.size() > 0) {
                            getAllTopicals(mCurrentPage + 1);
                        }
                    }
                }
            } else if (mTopicType == 2) {
                if (!mIsFetchingMy) {
                    if ((mAdapterMy != null) && (mPosition != -1)
                            && (mPosition == (mAdapterMy.getCount() - 1))) {
                        if (mMyTopics.size() > 0) {
                            getMyTopicals(mCurrentPage + 1);
                        }
                    }
                }
            } else if (mTopicType == 1) {
                if (!mIsFetchingFriend) {
                    if ((mAdapterFriend != null) && (mPosition != -1)
                            && (mPosition == (mAdapterFriend.getCount() - 1))) {
                        if (mFriendTopics.size() > 0) {
                            getFriendTopicals(mCurrentPage + 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void fetchData() {
        // Restarts the current tab: clears its list, hides the header and notifies so the old rows
        // disappear at once, then loads page 1. If that tab is already fetching, nothing happens
        // and the old list stays.
        if (mTopicType == 0) {
            if (!mIsFetchingAll) {
                mAllTopics.clear();
                mAdapterAll.setShowHeader(false);
                mAdapterAll.notifyDataSetChanged();
                getAllTopicals(1);
            }
        } else if (mTopicType == 1) {
            if (!mIsFetchingFriend) {
                mFriendTopics.clear();
                mAdapterFriend.setShowHeader(false);
                mAdapterFriend.notifyDataSetChanged();
                getFriendTopicals(1);
            }
        } else {
            if (!mIsFetchingMy) {
                mMyTopics.clear();
                mAdapterMy.setShowHeader(false);
                mAdapterMy.notifyDataSetChanged();
                getMyTopicals(1);
            }
        }
    }

    /**
     * Loads one page of topics for mCurrentGameId; the flag is set first so that scroll events
     * during the request do not start another one.
     */
    private void getAllTopicals(int page) {
        mIsFetchingAll = true;
        Topical.getAllTopicals(mCurrentGameId, page, PAGE_SIZE,
                new Topical.GetTopicalCallback() {

                    @Override
                    public void onSuccess(List<Topical> topicals,
                            int pageCount, int page, long totalRows) {
                        // The response's page and page count replace the shared paging fields that
                        // getNextPage compares; hasNextPage is true for page 2 of 3 and false for
                        // 3 of 3.
                        mPageCount = pageCount;
                        mCurrentPage = page;
                        mTotalRows = totalRows;
                        mIsFetchingAll = false;
                        mAllTopics.addAll(topicals);
                        mAdapterAll.setShowHeader(true);
                        mAdapterAll.setHasNextPage(mCurrentPage < mPageCount);
                        mAdapterAll.notifyDataSetChanged();
                        mTvTotalCount.setText(String.format(
                                mActivity.getString(ResourcesUtil
                                        .getString("gc_topic_count")),
                                Long.valueOf(mTotalRows)));
                    }

                    @Override
                    public void onFailure(String msg) {
                        // On failure the flag is cleared so a later refresh or scroll can retry;
                        // the list keeps the pages it already had.
                        mIsFetchingAll = false;
                        Util.showMessage(mActivity, msg);
                        mAdapterAll.setShowHeader(true);
                        mAdapterAll.notifyDataChanged(true);
                    }

                });
    }

    /**
     * Same flow as getAllTopicals for the own tab; it differs from the friends tab only by passing
     * false instead of true to getUserTopicals.
     */
    private void getMyTopicals(int page) {
        mIsFetchingMy = true;
        Topical.getUserTopicals(false, page, PAGE_SIZE,
                new Topical.GetTopicalCallback() {

                    @Override
                    public void onSuccess(List<Topical> topicals,
                            int pageCount, int page, long totalRows) {
                        mPageCount = pageCount;
                        mCurrentPage = page;
                        mTotalRows = totalRows;
                        mIsFetchingMy = false;
                        mMyTopics.addAll(topicals);
                        mAdapterMy.setShowHeader(true);
                        mAdapterMy.setHasNextPage(mCurrentPage < mPageCount);
                        mAdapterMy.notifyDataSetChanged();
                        mTvTotalCount.setText(String.format(
                                mActivity.getString(ResourcesUtil
                                        .getString("gc_topic_count")),
                                Long.valueOf(mTotalRows)));
                    }

                    @Override
                    public void onFailure(String msg) {
                        mIsFetchingMy = false;
                        Util.showMessage(mActivity, msg);
                        mAdapterMy.setShowHeader(true);
                        mAdapterMy.notifyDataChanged(true);
                    }

                });

    }

    /**
     * Friends-tab copy of the same flow, with its own flag, list and adapter.
     */
    private void getFriendTopicals(int page) {
        mIsFetchingFriend = true;
        Topical.getUserTopicals(true, page, PAGE_SIZE,
                new Topical.GetTopicalCallback() {

                    @Override
                    public void onSuccess(List<Topical> topicals,
                            int pageCount, int page, long totalRows) {
                        mPageCount = pageCount;
                        mCurrentPage = page;
                        mTotalRows = totalRows;
                        mIsFetchingFriend = false;
                        mFriendTopics.addAll(topicals);
                        mAdapterFriend.setShowHeader(true);
                        mAdapterFriend.setHasNextPage(mCurrentPage < mPageCount);
                        mAdapterFriend.notifyDataSetChanged();
                        mTvTotalCount.setText(String.format(
                                mActivity.getString(ResourcesUtil
                                        .getString("gc_topic_count")),
                                Long.valueOf(mTotalRows)));
                    }

                    @Override
                    public void onFailure(String msg) {
                        mIsFetchingFriend = false;
                        Util.showMessage(mActivity, msg);
                        mAdapterFriend.setShowHeader(true);
                        mAdapterFriend.notifyDataChanged(true);
                    }

                });
    }

    /**
     * Deletes the topic at position in the given tab list once the user confirms; the same index
     * is removed from that list when the server reports success.
     */
    private void deleteTopical(final int position,
            final List<Topical> topicals,
            final TopicalListAdapter adapter) {
        Topical topical = topicals.get(position);
        if (topical != null) {
            // The progress dialog stays up until either callback closes it.
            Util.showProgressDialog(this.mContext,
                    ResourcesUtil.getString("gc_deleting"));
            Topical.DeleteTopicals(topical.getTopicalId(),
                    new Topical.DeleteCallback() {

                        @Override
                        public void onSuccess(String msg) {
                            Util.closeProgressDialog();
                            topicals.remove(position);
                            adapter.notifyDataSetChanged();
                            Util.showMessage(mActivity, msg);
                            // Keeps the shown total from going below zero: 5 becomes 4, but 0
                            // stays 0.
                            if (mTotalRows > 0) {
                                mTotalRows--;
                            }
                            mTvTotalCount.setText(String.format(
                                    mActivity
                                            .getString(ResourcesUtil
                                                    .getString("gc_topic_count")),
                                    Long.valueOf(mTotalRows)));
                        }

                        @Override
                        public void onFailure(String msg) {
                            // The message is the localized failure prefix followed directly by the
                            // server text.
                            Util.showMessage(
                                    mActivity,
                                    mActivity.getString(ResourcesUtil
                                            .getString("gc_topical_delete_failed"))
                                            + msg);
                            Util.closeProgressDialog();
                        }

                    });
        }
    }

    private void viewDetailTopical(Topical topical) {
        // Passes the topic's id, content, author name and id, reply count and date as extras under
        // the TOPIC_REPLY_LIST view key.
        Intent intent = new Intent(mActivity,
                CommunityChildActivity.class);
        intent.putExtra("viewKey", "TOPIC_REPLY_LIST");
        intent.putExtra("topicalId",
                topical.getTopicalId());
        intent.putExtra("content",
                topical.getContent());
        intent.putExtra("name",
                topical.getName());
        intent.putExtra("userId",
                topical.getUserId());
        intent.putExtra("responseNum",
                topical.getResponseNum());
        intent.putExtra("createDate",
                topical.getCreateDate());
        mActivity.startActivity(intent);
    }

    @Override
    public void release() {
        // Drops the cached topics of every tab and releases all three adapters; initView must have
        // run first, since the adapters are created there.
        mAllTopics.clear();
        mMyTopics.clear();
        mFriendTopics.clear();

        mAdapterMy.release();
        mAdapterFriend.release();
        mAdapterAll.release();
    }

}
