/*
 * Lists the user's friends page by page, 10 rows per request, for picking a message recipient.
 * Tapping a user sets result code 15 with viewKey MESSAGE_SEND, userId and userName, then
 * finishes; a row without a User finishes with no result set. Paging follows the scroll position
 * as in ScoreView, guarded by a single fetching flag.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.UserListAdapter;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class SearchUserForMessageView extends BaseView implements AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 10;
    private UserListAdapter mAdapterUser;
    private ListView mLvUsers;
    private List<User> mUsers = new ArrayList<User>();
    // 是否正在获取数据
    private boolean mIsFetchingData = false;

    public SearchUserForMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void getFriends(int pageNumber) {
        mIsFetchingData = true;
        // The flag is set before the call, so scroll events during the request do not start
        // another one.
        User.getFriends(null, pageNumber, PAGE_SIZE, new User.UserListCallback() {

            @Override
            public void onSuccess(List<User> users, int pageCount, int currentPage) {
                // Counters come from the answer; getNextPage compares them before asking for
                // mCurrentPage + 1.
                mPageCount = pageCount;
                mCurrentPage = currentPage;
                mIsFetchingData = false;
                mUsers.addAll(users);
                mAdapterUser.setShowHeader(true);
                // Example: page 1 of 3 gives true; page 3 of 3 gives false.
                mAdapterUser.setHasNextPage(mCurrentPage < mPageCount);
                mAdapterUser.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                Util.showMessage(mActivity, message);
                mAdapterUser.setShowHeader(true);
                mAdapterUser.notifyDataChanged(true);
                // Cleared after the message, so refresh and paging can try again; loaded rows
                // stay.
                mIsFetchingData = false;
            }
        });
    }

    @Override
    public void fetchData() {
        // Skipped while a request is open; otherwise it empties the list and hides the header,
        // then loads page 1.
        if (!mIsFetchingData) {
            mUsers.clear();
            mAdapterUser.setShowHeader(false);
            mAdapterUser.notifyDataSetChanged();
            getFriends(1);
        }
    }

    @Override
    public void getNextPage() {
        // Needs a recorded position at the adapter's last row and rows already loaded, so an empty
        // first page never starts paging.
        if (!mIsFetchingData && mCurrentPage < mPageCount && mAdapterUser != null && mPosition != -1 &&
                (mPosition == mAdapterUser.getCount() - 1) && mUsers.size() > 0) {
            getFriends(mCurrentPage + 1);
        }
    }

    @Override
    public void initView() {
        // The list is cleared and bound to a new adapter before the ListView gets it; refresh at
        // the end loads page 1.
        mUsers.clear();
        mAdapterUser = new UserListAdapter(mActivity);
        mAdapterUser.setItems(mUsers);

        mLvUsers = (ListView) findViewById(ResourcesUtil.getId("gcLvUsers"));
        mLvUsers.setOnScrollListener(this);
        mLvUsers.setAdapter(mAdapterUser);
        mLvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) parent.getItemAtPosition(position);
                // The item at this position is not a User, so the screen closes with no result.
                if (user == null) {
                    mActivity.finish();
                } else {
                    Intent intent = new Intent(mActivity, CommunityChildActivity.class);
                    intent.putExtra("viewKey", "MESSAGE_SEND");
                    intent.putExtra("userId", user.getUserId());
                    intent.putExtra("userName", user.getName());
                    // The intent travels back as result data with this code.
                    mActivity.setResult(15, intent);
                    mActivity.finish();
                }
            }
        });
        refresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mAdapterUser.setBusy(false);
                mAdapterUser.notifyDataSetChanged();
                // Position is stored before getNextPage so it tests the row where scrolling
                // stopped.
                mPosition = view.getLastVisiblePosition();
                getNextPage();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mAdapterUser.setBusy(true);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Starts paging when all rows fit on screen, since no scroll then occurs.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }
    }

    @Override
    public void refresh() {
        // Same guarded reload as fetchData.
        fetchData();
    }

    @Override
    public void release() {
        mUsers.clear();
        mAdapterUser.release();
    }

}
