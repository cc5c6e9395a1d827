/*
 * Shows the share login layout to submit outside account credentials for a sync-install setting,
 * without the remember-password row. initView reads labels, the source and a config id from the
 * PromptDialog params. showAsDialog must follow it, because it wraps the inflated view in the
 * Dialog that the buttons dismiss. Confirm runs the ValueState guard and local validation, closes
 * the dialog, and sends account, password, source and config id through Param.updateSynInstall.
 * The guard entry is removed when input is rejected or the request fails.
 */
package cn.telvebex.gamecommunity.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvebex.gamecommunity.api.GameCommunityLogin;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.callback.SimpleCallback;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Param;
import cn.telvebex.gamecommunity.resource.PromptDialog;
import cn.telvebex.gamecommunity.resource.ValueState;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

public class SynInstallView {

	private Context mContext;
	private String mAccount;
	private String mSource;
	private String mConfigId;
	private Dialog mSynDialog;
	private View mSynView;

	public SynInstallView(Context context) {
		mContext = context;
	}

	/**
	 * Looks up the category keyed "LoginType" plus the type and either decodes its bytes or loads
	 * its icon. When nothing matches, the view is left alone.
	 */
	private void getTypeIcon(String type, ImageView mIvLogo) {
		Category c = GameCommunityMain.sCategory.get("LoginType" + type);
		if (c != null) {
			if (c.getBlob() != null) {
				mIvLogo.setImageBitmap(Util.getBitmapFromBytes(c.getBlob()));
			} else {
				Category.getCategoryIcon(mContext, mIvLogo, c);
			}
		}
	}

	public void initView(final String typeId, final PromptDialog dialog) {
		LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSynView = inf.inflate(ResourcesUtil.getLayout("gc_dialog_login_share"), null);

		ImageView ivLogo = (ImageView) mSynView.findViewById(ResourcesUtil.getId("gcIvShareLogo"));
		final EditText edtAccount = (EditText) mSynView.findViewById(ResourcesUtil.getId("gcEdtAccount"));
		final EditText edtPassword = (EditText) mSynView.findViewById(ResourcesUtil.getId("gcEdtPassword"));
		Button btnShare = (Button) mSynView.findViewById(ResourcesUtil.getId("gcBtnShare"));
		Button btnReturn = (Button) mSynView.findViewById(ResourcesUtil.getId("gcBtnReturn"));
		TextView tvAccount = (TextView) mSynView.findViewById(ResourcesUtil.getId("gcTvAccount"));
		TextView tvPassword = (TextView) mSynView.findViewById(ResourcesUtil.getId("gcTvPassword"));
		LinearLayout lnlRemember = (LinearLayout) mSynView.findViewById(ResourcesUtil.getId("gcLnlRemember"));

		// Hidden because this dialog never stores credentials.
		lnlRemember.setVisibility(View.GONE);
		getTypeIcon(dialog.getIconKey(), ivLogo);

		// Uses the same numbering as the share dialog, plus 4 for the config id sent with the
		// update.
		for (Param param : dialog.getParams()) {
			switch (param.getOrderNum()) {
			case 1:
				tvAccount.setText(param.getCname());
				if (!TextUtils.isEmpty(param.getValue())) {
					edtAccount.setText(param.getValue());
					edtAccount.setSelection(param.getValue().length());
				}
				break;
			case 2:
				tvPassword.setText(param.getCname());
				break;
			case 3:
				mSource = param.getValue();
				break;
			case 4:
				mConfigId = param.getValue();
				break;
			case 5:
				btnShare.setText(param.getCname());
				break;
			case 6:
				btnReturn.setText(param.getCname());
				break;
			}
		}
		if (!TextUtils.isEmpty(mAccount)) {
			edtAccount.setText(mAccount);
		}

		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String account = edtAccount.getText().toString();
				final String password = edtPassword.getText().toString();
				// The guard key uses typeId where the share dialog uses a game id, under the same
				// map key as shares.
				final ValueState state = new ValueState(GameCommunityMain
						.getInstance().getAppID(), GameCommunityMain.getInstance().getCurrentUser().getUserId(), account,
						String.valueOf(typeId));
				if (GameCommunityMain.isAvailableValueState("key_of_values_state_share", state)) {
					if (GameCommunityLogin.verifyLoginInfo(mContext, account, password)) {
						// There is no progress dialog here: the input dialog closes at once and
						// the result appears only as a message. Success keeps the guard entry.
						mSynDialog.dismiss();
						Param.updateSynInstall(dialog.getAction(), account, password, mSource, mConfigId, new SimpleCallback() {

							@Override
							public void onFailure(String message) {
								GameCommunityMain.mValuesState.remove("key_of_values_state_share", state);
								Util.showMessage(mContext, message);
							}

							@Override
							public void onSuccess(String message) {
								Util.showMessage(mContext, message);
							}
						});
					} else {
						GameCommunityMain.mValuesState.remove("key_of_values_state_share", state);
					}
				}
			}
		});

		btnReturn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mSynDialog.dismiss();
			}
		});
	}

	public void showAsDialog(Context context) {
		mSynDialog = new Dialog(context, ResourcesUtil.getStyle("loginDialog"));
		mSynDialog.setContentView(mSynView);
		mSynDialog.setCanceledOnTouchOutside(true);
		mSynDialog.show();
	}
}
