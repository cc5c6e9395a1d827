/*
 * Shows share channels in a dialog and opens the screen for the channel picked. initView inflates
 * the layout, gives the adapter the static sClientMenus list and starts fetchData. showAsDialog
 * must follow, since item clicks dismiss mDialog. Picking a channel either starts
 * CommunityChildActivity for in-app or contact-list sharing, passing the game fields set by
 * initData, or opens a ShareLoginView for any other channel.
 */
package cn.telvebex.gamecommunity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.adapter.ShareCategoryAdapter;
import cn.telvebex.gamecommunity.resource.ClientMenu;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ShareCategoryView {
	/**
	 * Shared by every instance; once it holds menus, later views show them without a request.
	 */
	public static List<ClientMenu> sClientMenus = new ArrayList<ClientMenu>();
	private Context mContext;
	private View shareView;
	private String mGameId;
	private String mGameName;
	private String mGameDetailUrl;
	private Dialog mDialog;
	private ListView mLvShare;
	private ShareCategoryAdapter mAdapterShare;

	/**
	 * Set while a menu request is running, so fetchData does not start another.
	 */
	private boolean mIsFetchingData = false;
	private ShareLoginView shareDialog;

	public ShareCategoryView(Context context) {
		mContext = context;
	}

	private void fetchData() {
		if (!mIsFetchingData) {
			mAdapterShare.setShowHeader(false);
			mAdapterShare.notifyDataSetChanged();
			getClientMenu();
		}
	}

	private void getClientMenu() {
		// A non-empty cached list is shown at once. An empty one, including after a failed load,
		// triggers a new request.
		if (sClientMenus != null && !sClientMenus.isEmpty()) {
			mAdapterShare.setShowHeader(true);
			mAdapterShare.notifyDataSetChanged();
		} else {
			mIsFetchingData = true;
			sClientMenus.clear();// 先清空一次
			ClientMenu.getClientMenuCategory(new ClientMenu.MenuCategoryCallback() {

				@Override
				public void onSuccess(List<ClientMenu> menus) {
					mIsFetchingData = false;
					sClientMenus.clear();// 先清空一次
					sClientMenus.addAll(menus);
					mAdapterShare.setShowHeader(true);
					mAdapterShare.notifyDataSetChanged();
				}

				@Override
				public void onFailure(String error) {
					mIsFetchingData = false;
					Util.showMessage(mContext, error);
					sClientMenus.clear();// 先清空一次
					mAdapterShare.setShowHeader(true);
					mAdapterShare.notifyDataChanged(true);
				}
			});
		}
	}

	/**
	 * Sets only the game id; the name and detail url keep their earlier values.
	 */
	public void initData(String gameId) {
		mGameId = gameId;
	}

	public void initData(String argGameId, String argGameName,
			String argGameDetailUrl) {
		mGameId = argGameId;
		mGameName = argGameName;
		mGameDetailUrl = argGameDetailUrl;
	}

	public void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		shareView = inflater.inflate(
				ResourcesUtil.getLayout("gc_dialog_share_category"), null);
		mLvShare = (ListView) shareView.findViewById(ResourcesUtil
				.getId("gcLvShareCategory"));
		mAdapterShare = new ShareCategoryAdapter(mContext);
		mAdapterShare.setItems(sClientMenus);
		mLvShare.setAdapter(mAdapterShare);
		mLvShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ClientMenu data = (ClientMenu) parent
						.getItemAtPosition(position);
				if (data != null) {
					// The dialog is dismissed first, so showAsDialog must have run before any item
					// can be clicked.
					mDialog.dismiss();
					if ("share_internal".equals(data.getMenuKey())) {
						// 应用内分享
						Intent intent = new Intent(mContext,
								CommunityChildActivity.class);
						intent.putExtra("viewKey", "SHARE_CREATE");
						intent.putExtra("gameId", mGameId);
						intent.putExtra("gameName", mGameName);
						intent.putExtra("gameUrl", mGameDetailUrl);
						mContext.startActivity(intent);
					} else if ("share_addressbook".equals(data
							.getMenuKey())) {
						// 通讯录分享，进入搜索列表
						Intent intent = new Intent(mContext,
								CommunityChildActivity.class);
						// Contact-list sharing passes the menu's request path on to the user
						// search screen.
						intent.putExtra("viewKey", "SEARCH_USER_SHARE");
						intent.putExtra("gameId", mGameId);//当前游戏
						intent.putExtra("requestPath",//通讯录服务接口地址
								data.getRequestPath());
						mContext.startActivity(intent);
					} else {
						//其他分享渠道，弹出登录对话框
						shareDialog = new ShareLoginView(mContext);
						shareDialog.initView(mGameId,data.getMenuKey(),data.getPromptDialog());
						shareDialog.showAsDialog(mContext);
					}
				}
			}
		});
		fetchData();
	}

	public void showAsDialog(Context context) {
		mDialog = new Dialog(context, ResourcesUtil.getStyle("dialog"));
		mDialog.setContentView(shareView);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}
}
