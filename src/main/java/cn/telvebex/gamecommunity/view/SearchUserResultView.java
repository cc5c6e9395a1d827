/*
 * Shows a paged list of users matching the search fields passed in the starting Intent, ten per
 * page, with an add-friend button on each row. fetchData clears the list and asks for page 1;
 * scroll callbacks call getNextPage, which asks for the next page once the last row is visible.
 * Each reply appends to mUserItems, the list given to the adapter. mIsFethingData stops a second
 * request while one is still pending. An empty or failed reply shows a message and closes the
 * activity.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.SearchUserResultListAdapter;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.resource.User.UserListCallback;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class SearchUserResultView extends BaseView implements OnScrollListener {

    private static final int PAGE_SIZE = 10;

    private ListView mLvResults;

    private SearchUserResultListAdapter mSearchUserResultListAdapter;

    private User mConditionUser;
    /**
     * Set before each request and cleared in both callbacks; while true, fetchData and getNextPage
     * do nothing.
     */
    private boolean mIsFethingData = false;
    private List<User> mUserItems = new ArrayList<User>();

    public SearchUserResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void findUsers(int page) {
        mIsFethingData = true;
        User.findUser(mConditionUser, page, PAGE_SIZE, new UserListCallback() {

            @Override
            public void onSuccess(List<User> users, int pageCount, int currentPage) {
                mPageCount = pageCount;
                mCurrentPage = currentPage;
                mIsFethingData = false;

                // This holds for any page, not just the first: an empty reply on a later page also
                // closes the screen.
                if (users == null || users.isEmpty()) {
                    Util.showMessage(mActivity, ResourcesUtil.getString("gc_search_user_empty"));
                    mActivity.finish();
                } else {
                    mUserItems.addAll(users);
                    mSearchUserResultListAdapter.setShowHeader(true);
                    // With page 2 of 3 there is a next page; with page 3 of 3 there is not.
                    mSearchUserResultListAdapter.setHasNextPage(mCurrentPage >= mPageCount ? false : true);
                    mSearchUserResultListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String message) {
                Util.showMessage(mActivity, message);
                mIsFethingData = false;
                mActivity.finish();
            }
        });
    }

    @Override
    public void fetchData() {
        if (!mIsFethingData) {
            mUserItems.clear();
            // The header is hidden while the list is empty and the first page loads, then shown
            // again on success.
            mSearchUserResultListAdapter.setShowHeader(false);
            mSearchUserResultListAdapter.notifyDataSetChanged();
            findUsers(1);
        }
    }

    @Override
    public void getNextPage() {
        if (!mIsFethingData) {
            // Loads only when more pages remain and the recorded last visible position is the
            // adapter's final row; with 10 items and 10 rows, mPosition must be 9.
            if (mCurrentPage < mPageCount && mSearchUserResultListAdapter != null && mPosition != -1 && mPosition == (mSearchUserResultListAdapter.getCount() - 1) && mUserItems.size() > 0) {
                findUsers(mCurrentPage + 1);
            }
        }
    }

    @Override
    public void initData(Intent data) {
        // With a null Intent the condition stays null and is still passed to the search.
        if (data != null) {
            mConditionUser = new User();
            mConditionUser.setTel(data.getStringExtra("tel"));
            mConditionUser.setName(data.getStringExtra("name"));
            mConditionUser.setProvince(data.getStringExtra("province"));
            mConditionUser.setCity(data.getStringExtra("city"));
            mConditionUser.setSex(data.getStringExtra("sex"));
        }
    }

    @Override
    public void initView() {
        mSearchUserResultListAdapter = new SearchUserResultListAdapter(mActivity);
        mSearchUserResultListAdapter.setShowHeader(true);
        // The adapter is given mUserItems itself, and findUsers appends to that list and then
        // calls notifyDataSetChanged.
        mSearchUserResultListAdapter.setItems(mUserItems);
        mSearchUserResultListAdapter.setShowButtonForAddFriend(true);

        mLvResults = (ListView) this.findViewById(ResourcesUtil.getId("gcLvResults"));
        mLvResults.setOnScrollListener(this);
        mLvResults.setAdapter(mSearchUserResultListAdapter);

        refresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When all loaded rows fit on one screen no scroll may happen, so paging is also checked
        // here.
        if (visibleItemCount == totalItemCount && totalItemCount > 1) {
            mPosition = view.getLastVisiblePosition();
            getNextPage();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mSearchUserResultListAdapter.setBusy(false);
                mSearchUserResultListAdapter.notifyDataSetChanged();
                mPosition = view.getLastVisiblePosition();
                // After a scroll ends, the final visible row is recorded and the next page is
                // requested if it is the last row.
                getNextPage();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                mSearchUserResultListAdapter.setBusy(true);
                break;
        }
    }

    @Override
    public void refresh() {
        fetchData();
    }

    @Override
    public void release() {
        // Empties the shared item list before the adapter is released.
        mUserItems.clear();
        mSearchUserResultListAdapter.release();
    }

}
