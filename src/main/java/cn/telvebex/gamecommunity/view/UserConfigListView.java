/*
 * Settings list whose rows depend on categoryKey: "USER_CFGDETAILS_LIST" shows Config items, and
 * any other key shows SynInstall items. initData splits categoryUrl into a request path and an
 * argument. initView chooses the adapter and tap handler, then calls refresh, and fetchData loads
 * the matching list. A tap flips the item's isChecked locally, then sends 1 or 0 through
 * Config.UpdateConfig, and a failed update flips it back. Only one adapter is created, so each
 * later branch on mCategoryKey must match the one taken in initView.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.adapter.ConfigListAdapter;
import cn.telvebex.gamecommunity.adapter.SynInstallListAdapter;
import cn.telvebex.gamecommunity.resource.Config;
import cn.telvebex.gamecommunity.resource.PromptDialog;
import cn.telvebex.gamecommunity.resource.SynInstall;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户设置界面
 */
public class UserConfigListView extends BaseView {

	private String mRequestPath;
	private String mRequestArgs;
	private String mCategoryKey;
	private List<Config> mCfgDetails = new ArrayList<Config>();
	private ListView mLvProfile;
	private ConfigListAdapter mAdapterConfig;
	private boolean mIsFetchingData = false;
	private SynInstallListAdapter mAdapterSyn;
	private List<SynInstall> mSynInstalls = new ArrayList<SynInstall>();
	private PromptDialog mPromptDialog;

	public UserConfigListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initData(Intent intent) {
		if (intent != null) {
			String url = intent.getStringExtra("categoryUrl");
			mCategoryKey = intent.getStringExtra("categoryKey");
			// The path is the text before the first "?", and the argument is everything after the
			// first "=" that follows it. For "a/list?id=7", the path is "a/list" and the argument
			// is "7", and any further parameters stay part of the argument.
			int indexPath = url.indexOf("?", 0);
			int indexArgs = url.indexOf("=", indexPath);
			mRequestPath = url.substring(0, indexPath);
			mRequestArgs = url.substring(indexArgs + 1);
		}
	}

	@Override
	public void initView() {
		mLvProfile = (ListView) findViewById(ResourcesUtil.getId("gcLvSetting"));
		if ("USER_CFGDETAILS_LIST".equals(mCategoryKey)) {
			mAdapterConfig = new ConfigListAdapter(mActivity);
			mAdapterConfig.setItems(mCfgDetails);
			mLvProfile.setAdapter(mAdapterConfig);
			mLvProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Config config = (Config) parent.getItemAtPosition(position);
					if (config != null) {
						// The item is toggled and redrawn before the server call. onFailure
						// toggles it back and shows why.
						config.isChecked = !config.isChecked;
						mAdapterConfig.notifyDataSetChanged();
						updateConfig(config);
					}
				}
			});

		} else {
			mAdapterSyn = new SynInstallListAdapter(mActivity);
			mAdapterSyn.setItems(mSynInstalls);
			mLvProfile.setAdapter(mAdapterSyn);
			mLvProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SynInstall synInstall = (SynInstall) parent.getItemAtPosition(position);
					if (synInstall != null) {
						synInstall.isChecked = !synInstall.isChecked;
						mAdapterSyn.notifyDataSetChanged();
						updateSyn(synInstall);
					}
				}
			});
		}
		refresh();

	}

	private void updateConfig(final Config config) {
		// isChecked has already been flipped by the tap, so the new state is sent: checked as 1,
		// unchecked as 0.
		Config.UpdateConfig(config.getConfigId(), config.isChecked ? 1 : 0, new Config.UpdateCallback() {

			@Override
			public void onSuccess(String statusMsg) {
			Util.showMessage(mActivity, statusMsg);
			}

			@Override
			public void onFailure(String exceptionMsg) {
				// the server kept the old value
				config.isChecked = !config.isChecked;
				mAdapterConfig.notifyDataSetChanged();
				Util.showMessage(mActivity, exceptionMsg);
			}
		});
	}

	/**
	 * 设置新东西----同步安装——回传
	 * @param syn
	 *            同步安装设置项
	 */
	private void updateSyn(final SynInstall syn) {
		// When the item carries a prompt dialog, no update is sent from here. A SynInstallView is
		// built with the config ID and prompt and shown as a dialog, while the row stays flipped.
		mPromptDialog = syn.getPromptDialog();
		if (mPromptDialog == null) {
			updateSynValue(syn);
		} else {
			SynInstallView si = new SynInstallView(mActivity);
			si.initView(syn.getConfigId(), mPromptDialog);
			si.showAsDialog(mActivity);
		}
	}

	private void updateSynValue(final SynInstall syn) {
		Config.UpdateConfig(syn.getConfigId(), syn.isChecked ? 1 : 0, new Config.UpdateCallback() {

			@Override
			public void onSuccess(String statusMsg) {
			Util.showMessage(mActivity, statusMsg);
			}

			@Override
			public void onFailure(String exceptionMsg) {
				// Undoes the local flip made by the tap handler when the server rejects the
				// change.
				syn.isChecked = !syn.isChecked;
				mAdapterSyn.notifyDataSetChanged();
				Util.showMessage(mActivity, exceptionMsg);
			}
		});
	}

	@Override
	public void refresh() {
		fetchData();
	}

	@Override
	public void fetchData() {
		// Skipped while a load is running. The header is hidden until the response arrives.
		if (!mIsFetchingData) {
			if ("USER_CFGDETAILS_LIST".equals(mCategoryKey)) {
				mAdapterConfig.setShowHeader(false);
				mAdapterConfig.notifyDataSetChanged();
				getProfileList();
			} else {
				mAdapterSyn.setShowHeader(false);
				mAdapterSyn.notifyDataSetChanged();
				getSynInstallList();
			}
		}

	}

	private void getSynInstallList() {
		mIsFetchingData = true;
		SynInstall.getSynInstallList(mRequestArgs, mRequestPath, new SynInstall.SynInstallCallback() {

			@Override
			public void onSuccess(List<SynInstall> synInstallList) {
				mIsFetchingData = false;
				// New items are added after any already held. The loop then sets isChecked on
				// those same objects before the adapter redraws.
				mSynInstalls.addAll(synInstallList);
				mAdapterSyn.setShowHeader(true);
				for (SynInstall synInstall : synInstallList) {
					// A configValue of 0 means unchecked, and any other value means checked: 2
					// shows as checked.
					synInstall.isChecked = synInstall.getConfigValue() == 0 ? false : true;
				}
				mAdapterSyn.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String exceptionMsg) {
				mIsFetchingData = false;
				Util.showMessage(mActivity, exceptionMsg);
				mAdapterSyn.setShowHeader(true);
				mAdapterSyn.notifyDataChanged(true);
			}
		});
	}

	private void getProfileList() {
		mIsFetchingData = true;
		Config.getCfgDetails(mRequestArgs, mRequestPath, new Config.ListCallback() {

			@Override
			public void onSuccess(List<Config> cfgList) {
				mIsFetchingData = false;
				// Same handling as the sync list: append, then derive isChecked from configValue,
				// where 0 is off and anything else is on.
				mCfgDetails.addAll(cfgList);
				mAdapterConfig.setShowHeader(true);
				for (Config cfg : cfgList) {
					cfg.isChecked = cfg.getConfigValue() == 0 ? false : true;
				}
				mAdapterConfig.notifyDataSetChanged();
			}

			@Override
			public void onFailure(String exceptionMsg) {
				mIsFetchingData = false;
				Util.showMessage(mActivity, exceptionMsg);
				mAdapterConfig.setShowHeader(true);
				mAdapterConfig.notifyDataChanged(true);
			}
		});
	}

	@Override
	public void release() {
		// Clears only the list and adapter that initView created for this category.
		if ("USER_CFGDETAILS_LIST".equals(mCategoryKey)) {
			mCfgDetails.clear();
			mAdapterConfig.release();
		} else {
			mSynInstalls.clear();
			mAdapterSyn.release();
		}

	}
}
