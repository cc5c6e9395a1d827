/*
 * Displays leaderboard categories as a two-level tree built from one flat list, in which each
 * entry names its parent's leaderboard id. Entries whose parent is "-1" become top rows, and each
 * top row that is not a leaf gets its own child adapter holding its children. initView seeds
 * mCategories from the caller, and refresh either builds the tree from them or, when the list is
 * empty, fetches it from the server. Tapping a leaf opens its score screen, and tapping any other
 * row toggles whether its children are shown.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.LeaderboardCategoryAdapter;
import cn.telvebex.gamecommunity.adapter.LeaderboardCategoryChildAdapter;
import cn.telvebex.gamecommunity.resource.LeaderboardCategory;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardView extends BaseView implements AbsListView.OnScrollListener {

    private ListView mLvLeaderboardCategories;
    private LeaderboardCategoryAdapter mAdapter;

    /**
     * The full flat list of categories. mCategoriesDisplayed holds only the top rows and is the
     * list given to the adapter.
     */
    private List<LeaderboardCategory> mCategories = new ArrayList<LeaderboardCategory>();
    private List<LeaderboardCategory> mCategoriesDisplayed = new ArrayList<LeaderboardCategory>();
    private boolean mIsFetchingData = false;

    public LeaderboardView(Context context) {
        super(context);
    }

    public LeaderboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void displayCategory(List<LeaderboardCategory> categories) {
        // Cleared first so that repeated calls do not duplicate the top rows.
        mCategoriesDisplayed.clear();
        List<LeaderboardCategory> rootCategories = getChildCategories(categories, "-1");
        if (rootCategories != null) {
            mCategoriesDisplayed.addAll(rootCategories);
        }
        // Take A (parent "-1", leaf node 1) and B (parent equal to A's leaderboard id). Only A is
        // displayed, and it carries a child adapter whose items are [B]. Children are looked up in
        // getCategories(), not in the argument.
        for (LeaderboardCategory parentCategory : mCategoriesDisplayed) {
            String leaderboardId = parentCategory.getLeaderboardId();
            if (parentCategory.getLeafNode() != 0) {
                parentCategory.setAdapter(new LeaderboardCategoryChildAdapter(mContext));
                parentCategory.getAdapter().setItems(
                    getChildCategories(getCategories(), leaderboardId));
                parentCategory.getAdapter().setShowHeader(true);
            }
        }
        mAdapter.setShowHeader(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the input is null or empty; otherwise returns a list, possibly empty, of
     * the entries whose parent equals parentId. An entry with a null parent never matches, because
     * parentId is the receiver of equals.
     */
    private List<LeaderboardCategory> getChildCategories(List<LeaderboardCategory> categories,
        String parentId) {
        List<LeaderboardCategory> rs = null;
        if (categories != null && !categories.isEmpty()) {
            rs = new ArrayList<LeaderboardCategory>();
            for (LeaderboardCategory category : categories) {
                if (parentId.equals(category.getParent())) {
                    rs.add(category);
                }
            }
        }
        return rs;
    }

    private void getLeaderboards() {
        mIsFetchingData = true;
        LeaderboardCategory.getLeaderboards(new LeaderboardCategory.LeaderboardCallback() {

            @Override
            public void onSuccess(List<LeaderboardCategory> categories) {
                mIsFetchingData = false;
                // The server's list replaces the mCategories reference before the tree is built.
                // When the host is CommunityActivity, the activity's own category list is cleared
                // and refilled with the same entries.
                setCategories(categories);
                displayCategory(categories);
                if (mActivity instanceof CommunityActivity) {
                    CommunityActivity activity = (CommunityActivity) mActivity;
                    activity.getCategories().clear();
                    activity.getCategories().addAll(categories);
                }
            }

            @Override
            public void onFailure(String message) {
                mIsFetchingData = false;
                Util.showMessage(mContext, message);
                // Emptying the categories means the next refresh asks the server again.
                LeaderboardView.this.getCategories().clear();
                mAdapter.setShowHeader(true);
                mAdapter.notifyDataChanged(true);
            }
        });
    }

    @Override
    public void fetchData() {
        // Skipped while a request runs. Otherwise both lists are emptied and the header stays
        // hidden until a callback restores it.
        if (!mIsFetchingData) {
            mCategories.clear();
            mCategoriesDisplayed.clear();
            mAdapter.setShowHeader(false);
            mAdapter.notifyDataSetChanged();
            getLeaderboards();
        }
    }

    public List<LeaderboardCategory> getCategories() {
        return mCategories;
    }

    /**
     * The given categories are copied into mCategories, so refresh can show them without a
     * request, and an empty list leads to a fetch. The argument must not be null, because addAll
     * is called on it.
     */
    public void initView(List<LeaderboardCategory> categories) {
        mLvLeaderboardCategories = (ListView) findViewById(ResourcesUtil
            .getId("gcLvCategories"));
        mCategories.clear();
        mCategories.addAll(categories);
        mAdapter = new LeaderboardCategoryAdapter(mContext);
        mAdapter.setItems(mCategoriesDisplayed);
        mLvLeaderboardCategories.setAdapter(mAdapter);
        mLvLeaderboardCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LeaderboardCategory category = (LeaderboardCategory) parent
                    .getItemAtPosition(position);
                if (category != null) {
                    int leafNode = category.getLeafNode();
                    // A leaf node of 0 marks a category that holds scores, and tapping it opens
                    // the score screen with its type and id. Any other value flips the expansion
                    // flag and redraws the list.
                    if (leafNode == 0) {
                        Intent intent = new Intent(mContext, CommunityChildActivity.class);
                        intent.putExtra("viewKey", "LEADERBOARD_SCORE");
                        intent.putExtra("leaderboard_type", category.getLeaderboardType());
                        intent.putExtra("leaderboard_id", category.getLeaderboardId());
                        mContext.startActivity(intent);
                    } else {
                        category.setIsExpanse(!category.isExpanse());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        refresh();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void refresh() {
        if (getCategories() == null || getCategories().isEmpty()) {
            fetchData();
        } else {
            displayCategory(getCategories());
        }
    }

    @Override
    public void release() {
        mCategories.clear();
        mCategoriesDisplayed.clear();
        mAdapter.release();
    }

    public void setCategories(List<LeaderboardCategory> categories) {
        this.mCategories = categories;
    }

}
