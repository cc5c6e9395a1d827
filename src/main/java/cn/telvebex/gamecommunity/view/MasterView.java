/*
 * Shows the categories of masters fetched from the server and opens a category's master list when
 * it is tapped. initView binds the adapter to mCategories and calls refresh, which always fetches
 * again through fetchData, and mIsFetchingData drops calls made while a request runs. Both
 * callbacks clear the flag and restore the header, and a failure leaves the list empty.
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
import cn.telvebex.gamecommunity.adapter.MasterCategoryAdapter;
import cn.telvebex.gamecommunity.resource.MasterCategory;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MasterView extends BaseView implements AbsListView.OnScrollListener {

    private MasterCategoryAdapter mAdapter;

    private ListView mLvMasterCategories;
    private List<MasterCategory> mCategories = new ArrayList<MasterCategory>();
    private boolean mIsFetchingData = false;

    public MasterView(Context context) {
        super(context);
    }

    public MasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void getMasterCategoies() {
        mIsFetchingData = true;
        MasterCategory.getMasterCategor(new MasterCategory.MasterCategoryCallback() {

            @Override
            public void onSuccess(List<MasterCategory> masterCategories) {
                mIsFetchingData = false;
                // The list is cleared again before it is filled, so only the latest result is
                // held.
                mCategories.clear();
                mCategories.addAll(masterCategories);
                mAdapter.setShowHeader(true);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                mIsFetchingData = false;
                Util.showMessage(mContext, message);
                mCategories.clear();
                mAdapter.setShowHeader(true);
                mAdapter.notifyDataChanged(true);
            }
        });
    }

    @Override
    public void fetchData() {
        // Starting a fetch empties the list and hides the header until a callback refills it.
        if (!mIsFetchingData) {
            mCategories.clear();
            mAdapter.setShowHeader(false);
            mAdapter.notifyDataSetChanged();
            getMasterCategoies();
        }
    }

    @Override
    public void initView() {
        mLvMasterCategories = (ListView) findViewById(ResourcesUtil
            .getId("gcLvCategories"));
        // The list is emptied before binding, so the adapter starts without rows left from an
        // earlier init.
        mCategories.clear();
        mAdapter = new MasterCategoryAdapter(mContext);
        mAdapter.setItems(mCategories);
        mLvMasterCategories.setAdapter(mAdapter);
        mLvMasterCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MasterCategory masterCategory = (MasterCategory) parent.getItemAtPosition(position);
                if (masterCategory != null) {
                    // These extras match what MasterListView.initData reads: the category key as
                    // master_type and the request path as master_url, plus the title as
                    // master_type_name.
                    Intent intent = new Intent(mContext, CommunityChildActivity.class);
                    intent.putExtra("viewKey", "MASTER_LIST");
                    intent.putExtra("master_type", masterCategory.getCategoryKey());
                    intent.putExtra("master_type_name", masterCategory.getTitle());
                    intent.putExtra("master_url", masterCategory.getRequestPath());
                    mContext.startActivity(intent);
                }
            }
        });
        refresh();
    }

    /**
     * Both scroll callbacks do nothing, because the categories arrive in a single request.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void refresh() {
        // Nothing is kept between refreshes: each call drops the shown categories and requests
        // them again.
        fetchData();
    }

    @Override
    public void release() {
        mCategories.clear();
        mAdapter.release();
    }

}
