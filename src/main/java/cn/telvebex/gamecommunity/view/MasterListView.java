/*
 * Lists the users ranked in one master category, loaded from a request path handed over in the
 * launching intent. initData must run before initView, because initView passes mMasterType to the
 * adapter and its call to refresh fetches from mMasterUrl. Every refresh clears the list and
 * requests it again, with no local cache or paging. Tapping a user opens their home screen:
 * directly for the current user, and after a user-info lookup for anyone else.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.MasterListAdapter;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.User;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MasterListView extends BaseView {

    private MasterListAdapter mAdapter;

    private ListView mLvMaster;
    private String mMasterType;
    private String mMasterUrl;

    private List<User> mMasters = new ArrayList<User>();
    private boolean mIsFetchingData = false;

    public MasterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void getMasters() {
        mIsFetchingData = true;
        User.getMasters(mMasterUrl, new User.UserListCallback() {

            @Override
            public void onSuccess(List<User> users, int pageCount, int pageNum) {
                // The page count and page number from the callback are not used; all returned
                // users are appended in one step.
                mIsFetchingData = false;
                mMasters.addAll(users);
                mAdapter.setShowHeader(true);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                Util.showMessage(mActivity, message);
                mAdapter.setShowHeader(true);
                mAdapter.notifyDataChanged(true);
                // The flag is cleared here too, so a later refresh can fetch again.
                mIsFetchingData = false;
            }
        });
    }

    /**
     * Used by both click paths; the user home screen is identified by user id and name.
     */
    private void startUserHome(User user) {
        Intent intent = new Intent(mActivity, CommunityChildActivity.class);
        intent.putExtra("viewKey", "USER_HOME");
        intent.putExtra("userId", user.getUserId());
        intent.putExtra("userName", user.getName());
        mActivity.startActivity(intent);
    }

    @Override
    public void fetchData() {
        // Ignored while a request is pending, so the list is not emptied again or fetched twice at
        // once.
        if (!mIsFetchingData) {
            mMasters.clear();
            mAdapter.setShowHeader(false);
            mAdapter.notifyDataSetChanged();
            getMasters();
        }
    }

    @Override
    public void initData(Intent intent) {
        if (intent != null) {
            // MasterView's category click puts these extras in as master_type and master_url. A
            // null intent leaves both fields null.
            mMasterType = intent.getStringExtra("master_type");
            mMasterUrl = intent.getStringExtra("master_url");
        }
    }

    @Override
    public void initView() {
        mAdapter = new MasterListAdapter(mActivity);
        mAdapter.setItems(mMasters);
        mAdapter.setMasterType(mMasterType);
        mLvMaster = (ListView) findViewById(ResourcesUtil.getId("gcLvMaster"));
        mLvMaster.setAdapter(mAdapter);
        mLvMaster.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) parent.getItemAtPosition(position);
                if (user != null) {
                    // Tapping the current user skips the lookup. For anyone else a progress dialog
                    // covers the lookup, and each of the three callbacks closes it. Only a
                    // non-null user is saved to the database and opened; a message result or a
                    // failure is shown instead.
                    if (user.getUserId().equals(mCurrentUserId)) {
                        startUserHome(user);
                    } else {
                        Util.showProgressDialog(mContext,
                            ResourcesUtil.getString("gc_checking_access_permission"));
                        User.getUserInfo(user.getUserId(), new User.LoadCallback() {

                            @Override
                            public void onSuccess(User user) {
                                Util.closeProgressDialog();
                                if (user != null) {
                                    DBHelper.getHelper(mActivity).saveUser(user);
                                    startUserHome(user);
                                }
                            }

                            @Override
                            public void onSuccess(String message) {
                                Util.closeProgressDialog();
                                Util.showMessage(mActivity, message);
                            }

                            @Override
                            public void onFailure(String message) {
                                Util.closeProgressDialog();
                                Util.showMessage(mActivity, message);
                            }
                        });
                    }
                }
            }
        });
        refresh();
    }

    @Override
    public void refresh() {
        fetchData();
    }

    @Override
    public void release() {
        mMasters.clear();
        mAdapter.release();
    }

}
