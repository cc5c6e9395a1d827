/*
 * Shows the settings categories fetched by one unpaged request, and opens a child screen for the
 * tapped category. initView attaches an adapter over mCategories and calls refresh for the first
 * load. Each fetch empties the list and hides the header until the answer arrives. The answer then
 * replaces the list, or leaves it empty on failure.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.ProfileCategoryAdapter;
import cn.telvebex.gamecommunity.resource.InstallCategory;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ProfileView extends BaseView {
	private ListView mLvInstallCategories;
	private ProfileCategoryAdapter mAdapterProfile;
	/**
	 * Changed in place. The adapter receives it in initView and is notified after each change.
	 */
	private List<InstallCategory> mCategories = new ArrayList<InstallCategory>();

	/**
	 * Set when a request starts and cleared in both callbacks, so fetchData ignores calls in
	 * between.
	 */
	private boolean mIsFetchingData = false;

	public ProfileView(Context context) {
		super(context);
	}

	public ProfileView(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
	}

	private void getInstallCategoies() {
		mIsFetchingData = true;
		InstallCategory.getInstallCategory(new InstallCategory.InstallCategoryCallback() {
			@Override
			public void onSuccess(List<InstallCategory> categories) {
				mIsFetchingData = false;
				// Clears again before adding, so the answer replaces whatever the list holds
				// rather than adding to it.
				mCategories.clear();
				mCategories.addAll(categories);
				mAdapterProfile.setShowHeader(true);
				mAdapterProfile.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String errorMsg) {
				mIsFetchingData = false;
				Util.showMessage(mContext, errorMsg);
				// On failure the list is left empty and the header is shown again.
				mCategories.clear();
				mAdapterProfile.setShowHeader(true);
				mAdapterProfile.notifyDataChanged(true);
			}
		});
	}

	@Override
	public void initView() {
		mLvInstallCategories = (ListView) findViewById(ResourcesUtil.getId("gcLvCategories"));
		mAdapterProfile = new ProfileCategoryAdapter(mContext);
		mAdapterProfile.setItems(mCategories);
		mLvInstallCategories.setAdapter(mAdapterProfile);

		mLvInstallCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InstallCategory item = (InstallCategory) parent.getItemAtPosition(position);
				if (item != null) {
					// The request path selects the screen. Two fixed values open their own
					// screens, and any other value, including null, is passed on as the URL of a
					// generic config list together with the category key.
					if ("UserProfileActivity".equals(item.getRequestPath())) {
						Intent intent = new Intent(mActivity, CommunityChildActivity.class);
						intent.putExtra("viewKey", "USER_PROFILE");
						intent.putExtra("categoryTitle", item.getTitle());
						mActivity.startActivity(intent);
					} else if ("UserPwdSettingActivity".equals(item.getRequestPath())) {
						Intent intent = new Intent(mActivity, CommunityChildActivity.class);
						intent.putExtra("viewKey", "USER_PASSWORD_SETTING");
						intent.putExtra("categoryTitle", item.getTitle());
						mActivity.startActivity(intent);
					} else {
						Intent intent = new Intent(mActivity, CommunityChildActivity.class);
						intent.putExtra("viewKey", "CONFIG_LIST");
						intent.putExtra("categoryTitle", item.getTitle());
						intent.putExtra("categoryKey", item.getCategoryKey());
						intent.putExtra("categoryUrl", item.getRequestPath());
						mActivity.startActivity(intent);
					}
				}
			}
		});
		// The first load runs only after the adapter is attached, since the callbacks notify it.
		refresh();
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void fetchData() {
		// A call made while a request is running is dropped, not queued.
		if (mIsFetchingData) {
			return;
		} else {
			mCategories.clear();
			mAdapterProfile.setShowHeader(false);
			mAdapterProfile.notifyDataSetChanged();
			getInstallCategoies();
		}
	}

	@Override
	public void release() {
		mCategories.clear();
		mAdapterProfile.release();
	}
}
