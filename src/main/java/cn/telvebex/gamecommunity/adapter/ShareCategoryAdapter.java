/*
 * Feeds a ListView with share channels, one icon and name row per ClientMenu. getTypeIcon chooses
 * each icon: the default function icon, unless the menu has a prompt dialog whose icon key matches
 * a "LoginType" category in GameCommunityMain.sCategory. In that case the category's stored bytes
 * are decoded, or Category.getCategoryIcon is asked for the icon with this adapter passed along.
 * Status rows follow the shared empty and next-page rules.
 */
package cn.telvebex.gamecommunity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.ClientMenu;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

/**
 * The share channels: icon and name. A channel that logs in to another platform shows that
 * platform's icon (category "LoginType" + its prompt's icon key, as the share login dialog does);
 * the others show the default function icon. The host handles the item click.
 */
public class ShareCategoryAdapter extends BaseListAdapter {

	/**
	 * Held by reference; null counts as no channels.
	 */
	private List<ClientMenu> mItems;

	public ShareCategoryAdapter(Context context) {
		super(context);
	}

	/**
	 * Called on every bind, so a recycled row's icon is always reset before anything else.
	 */
	private void getTypeIcon(ClientMenu menu, ImageView ivIcon) {
		ivIcon.setImageResource(Const.IMG_FUNC);
		// A menu with no prompt dialog keeps the default icon.
		if (menu.getPromptDialog() == null) {
			return;
		}
		// The key is "LoginType" plus the prompt's icon key; for example, icon key 2 looks up
		// "LoginType2".
		Category category = GameCommunityMain.sCategory.get("LoginType" + menu.getPromptDialog().getIconKey());
		// An unknown key leaves the default icon in place.
		if (category == null) {
			// Do Nothing
		} else if (category.getBlob() != null) {
			// The category already holds image bytes, which are decoded straight into the view.
			ivIcon.setImageBitmap(Util.getBitmapFromBytes(category.getBlob()));
		} else {
			// No bytes yet: Category.getCategoryIcon is called with this adapter, and the default
			// icon stays on the row meanwhile.
			Category.getCategoryIcon(mContext, ShareCategoryAdapter.this, category);
		}
	}

	@Override
	public int getCount() {
		// Example: 4 channels with no next page give 4 rows; 0 channels give 1 status row.
		int count = mItems != null ? mItems.size() : 0;
		if (count == 0 || mHasNextPage) {
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return (mItems != null && position > -1 && position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return (mItems != null && position > -1 && position < mItems.size()) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No channels: one status row (kind 3 with the header off, kind 5 on error, else the
		// share-category empty text).
		if (mItems == null || mItems.size() == 0) {
			if (!mShowHeader) {
				return Util.getTextItem(mContext, mInflater, (byte) 3);
			} else if (mLoadingDataError) {
				return Util.getTextItem(mContext, mInflater, (byte) 5);
			}
			return Util.getTextItem(mContext, mInflater, ResourcesUtil.getString("gc_share_category_empty_content"));
		} else if (position >= mItems.size()) {
			return Util.getTextItem(mContext, mInflater, mLoadingDataError ? (byte) 5 : (byte) 4);
		}
		ClientMenu menu = mItems.get(position);
		if (menu == null) {
			return Util.getTextItem(mContext, mInflater, (byte) 1);
		}
		ViewHolder holder;
		// A view without a holder tag cannot be rebound, so a new channel row is inflated.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(ResourcesUtil.getLayout("gc_list_item_share_category"), null);
			holder = new ViewHolder();
			holder.mIvIcon = (ImageView) convertView.findViewById(ResourcesUtil.getId("gcIvTypeIcon"));
			holder.mTvName = (TextView) convertView.findViewById(ResourcesUtil.getId("gcTvTitle"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		getTypeIcon(menu, holder.mIvIcon);
		holder.mTvName.setText(menu.getName());
		return convertView;
	}

	public void setItems(List<ClientMenu> items) {
		mItems = items;
	}

	static final class ViewHolder {
		ImageView mIvIcon;
		TextView mTvName;
	}

}
