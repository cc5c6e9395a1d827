/*
 * Lists, page by page, the users who earned one achievement, whose id arrives in the intent under
 * "achievementId". initView fills the header from the local database record and calls refresh,
 * which clears the shared mUsers list and requests page 1. Each reply appends to that list, which
 * the adapter reads directly. Scroll events record the last visible row and call getNextPage,
 * which requests mCurrentPage + 1 only when no request is running and the last adapter row is on
 * screen. mIsFetchingData blocks overlapping requests and is cleared on both success and failure.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.adapter.MedalPlayerAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Achievement;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MedalPlayerView extends BaseView implements AbsListView.OnScrollListener {

    private String mMedalId;// 成就ID
    private ImageView mIvMedalIcon;
    private TextView mTvMedalName;
    private TextView mTvMedalDesc;

    private MedalPlayerAdapter mAdapterPlayer;
    private ListView mLvUsers;
    private boolean mIsFetchingData = false;
    /**
     * Each request asks for 8 users; the reply then sets the page count and current page that
     * decide whether more pages remain.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Handed to the adapter by setItems, so additions here appear after a notify call without
     * passing the adapter a new list.
     */
    private List<User> mUsers = new ArrayList<User>();

    public MedalPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 获取获得特定成就的用户
     *
     * @param pageIndex
     */
    private void getMedalPlayers(int pageIndex) {
        // Set before the request so that fetchData and getNextPage skip their work until one of
        // the callbacks clears it.
        mIsFetchingData = true;
        Achievement.getMedalPlayers(mMedalId, pageIndex, PAGE_SIZE, new Achievement.GetPlayersCallback() {

            @Override
            public void onSuccess(List<User> users, int pageCount, int currentPage) {
                // The page numbers come from the reply, not from pageIndex, so the next
                // getNextPage asks for the page after the one the server returned.
                mCurrentPage = currentPage;
                mPageCount = pageCount;
                mIsFetchingData = false;
                // Appends rather than replaces: fetchData has already emptied the list before page
                // 1, and later pages add to the end.
                mUsers.addAll(users);
                mAdapterPlayer.setShowHeader(true);
                mAdapterPlayer.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                Util.showMessage(mActivity, msg);
                // The footer is shown again on failure too, so the list does not stay in the
                // hidden-footer state that fetchData set.
                mAdapterPlayer.setShowHeader(true);
                mAdapterPlayer.notifyDataChanged(true);
                mIsFetchingData = false;
            }
        });
    }

    @Override
    public void fetchData() {
        // A refresh while a page is loading is ignored, so two replies never fill the same list at
        // once.
        if (!mIsFetchingData) {
            mUsers.clear();// 请求第一页时先清空列表
            mAdapterPlayer.setShowHeader(false);// 先不显示列表页尾
            mAdapterPlayer.notifyDataSetChanged();
            getMedalPlayers(1);// 请求第一页的数据
        }
    }

    @Override
    public void getNextPage() {
        // Example: with mCurrentPage 2 and mPageCount 2 nothing is fetched; with page 1 of 3 and
        // the last row visible, page 2 is requested. The null check covers calls made before
        // initView builds the adapter.
        if (!mIsFetchingData && mCurrentPage < mPageCount && mAdapterPlayer != null) {
            if (mPosition != -1) {
                // Loading starts only when the adapter's last row is the last row on screen; the
                // comparison uses the adapter's count, not mUsers.size().
                if (mPosition == mAdapterPlayer.getCount() - 1) {
                    if (mUsers.size() > 0) {
                        getMedalPlayers(mCurrentPage + 1);// 获取下一页的数据
                    }
                }
            }
        }
    }

    @Override
    public void initData(Intent intent) {
        if (intent != null) {
            // Stays null when the intent lacks this extra, and the database lookup and requests
            // then run with a null id.
            mMedalId = intent.getStringExtra("achievementId");
        }
    }

    @Override
    public void initView() {
        mIvMedalIcon = (ImageView) findViewById(ResourcesUtil.getId("gc_image1"));
        // A fixed medal image is the default; the view is then handed to getAchievementIcon along
        // with the stored record.
        mIvMedalIcon.setImageResource(Const.IMG_MEDAL);
        mTvMedalName = (TextView) findViewById(ResourcesUtil.getId("gc_text1"));
        mTvMedalDesc = (TextView) findViewById(ResourcesUtil.getId("gc_text2"));
        mAdapterPlayer = new MedalPlayerAdapter(mActivity);
        mAdapterPlayer.setItems(mUsers);
        mLvUsers = (ListView) findViewById(ResourcesUtil.getId("gcLvMedals"));
        mLvUsers.setOnScrollListener(this);
        mLvUsers.setOnItemClickListener(null);
        mLvUsers.setAdapter(mAdapterPlayer);
        // 从本地DB获取成就详情信息
        Achievement medal = DBHelper.getHelper(mActivity).getAchievementById(mMedalId);
        if (medal != null) {
            mTvMedalName.setText(medal.getTitle());
            mTvMedalDesc.setText(medal.getDescription());
            Achievement.getAchievementIcon(mActivity, medal, mIvMedalIcon);
        }
        // Starts the first page load; it comes last because fetchData notifies the adapter built
        // above.
        refresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When every row fits on screen no scrolling happens, so this checks whether the whole
        // list is visible: 5 visible of 5 total triggers a load, while a total of 1 does not.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                // The adapter is marked busy during both touch scroll and fling.
                mAdapterPlayer.setBusy(true);
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                mAdapterPlayer.setBusy(true);
                break;
            case SCROLL_STATE_IDLE:
                // Once scrolling stops the busy flag is cleared, the rows are redrawn, and the
                // last visible row is checked for a next page.
                mAdapterPlayer.setBusy(false);
                mAdapterPlayer.notifyDataSetChanged();
                mPosition = view.getLastVisiblePosition();
                getNextPage();
                break;
        }
    }

    @Override
    public void refresh() {
        fetchData();
    }

    @Override
    public void release() {
        // Empties the list shared with the adapter before releasing the adapter.
        mUsers.clear();
        mAdapterPlayer.release();
    }
}
