/*
 * Shows a login dialog for sharing a game through an outside account; the source string picks
 * which pair of remembered credentials applies. initView inflates the layout, labels the fields
 * and buttons from the PromptDialog params by order number, and prefills remembered credentials.
 * showAsDialog must come after it, because it wraps the inflated view and creates the Dialog that
 * the button handlers dismiss. Share runs a ValueState guard and local login checks, then calls
 * Game.shareGame behind a progress dialog. On success the credentials are stored encrypted or
 * erased, depending on the remember box.
 */
package cn.telvebex.gamecommunity.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvebex.gamecommunity.api.GameCommunityLogin;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.callback.SimpleCallback;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Game;
import cn.telvebex.gamecommunity.resource.Param;
import cn.telvebex.gamecommunity.resource.PromptDialog;
import cn.telvebex.gamecommunity.resource.ValueState;
import cn.telvebex.gamecommunity.utility.DESUtils;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.SyncedStore;
import cn.telvebex.gamecommunity.utility.Util;

public class ShareLoginView {

	private Context mContext;
	private Dialog mDialog;
	private ProgressDialog mProgressDialog;
	private View dialogView;
	private SyncedStore mPrefs;
	private String mSource;
	private String mSavedAccount;
	private String mSavedPassword;

	protected ShareLoginView(Context context) {
		mContext = context;
	}

	/**
	 * The field is nulled after dismissing so the next showProgressDialog builds a fresh dialog.
	 */
	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * A new dialog is created only when none is showing, so a call while one is visible does
	 * nothing.
	 */
	private void showProgressDialog(int resId) {
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(resId));
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	/**
	 * The icon comes from the category keyed "LoginType" plus the type. Preloaded bytes are
	 * decoded directly; otherwise Category.getCategoryIcon loads it. An unknown type leaves the
	 * image unchanged.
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

	/**
	 * Fetched lazily from the login controller and cached for every later read and edit.
	 */
	public SyncedStore getPrefs() {
		if (mPrefs == null) {
			mPrefs = GameCommunityMain.getInstance().getLoginControllor().getPrefs();
		}
		return mPrefs;
	}

	/**
	 * Any source other than "share_sina" uses the renren keys. Returns true only when both values
	 * exist and both decode. As a side effect it sets mSavedAccount and mSavedPassword, which
	 * initView reads right after. A decode exception gives false, and the reader is completed in
	 * every case.
	 */
	public boolean isAvailableAccount(String source) {
		String savedAccount;
		String savedPassword;
		SyncedStore.Reader reader = getPrefs().read();
		try {
			if ("share_sina".equals(source)) {
				savedAccount = reader.getString("last_sina_account", null);
				savedPassword = reader.getString("last_sina_password", null);
			} else {
				savedAccount = reader.getString("last_renren_account", null);
				savedPassword = reader.getString("last_renren_password", null);
			}
			if (savedAccount == null || savedPassword == null) {
				return false;
			}
			mSavedAccount = DESUtils.decryptToString(DESUtils.hexStringToBytes(savedAccount));
			mSavedPassword = DESUtils.decryptToString(DESUtils.hexStringToBytes(savedPassword));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			reader.complete();
		}
	}

	/**
	 * The commit sits in finally so the removals are always written.
	 */
	private void clearAccount(String source) {
		SyncedStore.Editor editor = getPrefs().edit();
		try {
			if ("share_sina".equals(source)) {
				editor.remove("last_sina_account");
				editor.remove("last_sina_password");
			} else {
				editor.remove("last_renren_account");
				editor.remove("last_renren_password");
			}
		} finally {
			editor.commit();
		}
	}

	/**
	 * Each value is turned into UTF-8 bytes and passed through DESUtils.encryptToString;
	 * isAvailableAccount reverses this with hexStringToBytes and then decryptToString. If encoding
	 * or encryption throws, the error is logged and the commit still runs with nothing written.
	 */
	private void saveAccount(String source, String account, String password) {
		SyncedStore.Editor editor = getPrefs().edit();
		try {
			String encryptedAccount;
			String encryptedPassword;
			encryptedAccount = DESUtils.encryptToString(account.getBytes("UTF-8"));
			encryptedPassword = DESUtils.encryptToString(password.getBytes("UTF-8"));

			if ("share_sina".equals(source)) {
				editor.putString("last_sina_account", encryptedAccount);
				editor.putString("last_sina_password", encryptedPassword);
			} else {
				editor.putString("last_renren_account", encryptedAccount);
				editor.putString("last_renren_password", encryptedPassword);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			editor.commit();
		}
	}

	public void initView(final String gameId, final String source, final PromptDialog dialog) {
		LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inf.inflate(ResourcesUtil.getLayout("gc_dialog_login_share"), null);

		ImageView ivLogo = (ImageView) dialogView.findViewById(ResourcesUtil.getId("gcIvShareLogo"));
		final EditText edtAccount = (EditText) dialogView.findViewById(ResourcesUtil.getId("gcEdtAccount"));
		final EditText edtPassword = (EditText) dialogView.findViewById(ResourcesUtil.getId("gcEdtPassword"));
		final CheckBox ckdRememberPwd = (CheckBox) dialogView.findViewById(ResourcesUtil.getId("gcCkdRememberPwd"));
		Button btnShare = (Button) dialogView.findViewById(ResourcesUtil.getId("gcBtnShare"));
		Button btnReturn = (Button) dialogView.findViewById(ResourcesUtil.getId("gcBtnReturn"));
		TextView tvAccount = (TextView) dialogView.findViewById(ResourcesUtil.getId("gcTvAccount"));
		TextView tvPassword = (TextView) dialogView.findViewById(ResourcesUtil.getId("gcTvPassword"));

		getTypeIcon(dialog.getIconKey(), ivLogo);
		// Order numbers mean: 1 the account label and an optional prefill, 2 the password label, 3
		// the source sent to the server, 5 and 6 the button texts. Other numbers are ignored.
		// mSource is separate from the source argument, which only selects the stored keys.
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
			case 5:
				btnShare.setText(param.getCname());
				break;
			case 6:
				btnReturn.setText(param.getCname());
				break;
			}
		}
		// This runs after the params, so remembered credentials replace an account prefilled by
		// param 1.
		if (isAvailableAccount(source)) {
			edtAccount.setText(mSavedAccount);
			edtAccount.setSelection(mSavedAccount.length());
			edtPassword.setText(mSavedPassword);
			edtPassword.setSelection(mSavedPassword.length());
			ckdRememberPwd.setChecked(true);
		}

		btnShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String account = edtAccount.getText().toString();
				final String password = edtPassword.getText().toString();
				// The guard entry identifies this attempt by app id, current user id, typed
				// account and game id. The removals below, on a failed request or rejected input,
				// let the same combination be tried again.
				final ValueState state = new ValueState(GameCommunityMain
						.getInstance().getAppID(), GameCommunityMain.getInstance().getCurrentUser().getUserId(), account, gameId);
				if (GameCommunityMain.isAvailableValueState("key_of_values_state_share", state)) {
					if (GameCommunityLogin.verifyLoginInfo(mContext, account, password)) {
						// The input dialog closes before the request is sent, so after a failure
						// only the message remains.
						mDialog.dismiss();
						showProgressDialog(ResourcesUtil.getString("gc_share_sending"));
						Game.shareGame(dialog.getAction(), account, password, mSource, gameId, new SimpleCallback() {

							@Override
							public void onFailure(String message) {
								// not shared: the same account may share again
								GameCommunityMain.mValuesState.remove("key_of_values_state_share", state);
								closeProgressDialog();
								Util.showMessage(mContext, message);
							}

							@Override
							public void onSuccess(String message) {
								closeProgressDialog();
								// Remembering is decided only after a successful share, so failed
								// attempts never change the stored credentials.
								if (ckdRememberPwd.isChecked()) {
									// 记录账号密码，以便下次登录界面自动填充
									saveAccount(source, account, password);
								} else {
									clearAccount(source);
								}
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
				mDialog.dismiss();
			}
		});
	}

	/**
	 * The Dialog is built from the passed context, not mContext, and a tap outside dismisses it.
	 */
	public void showAsDialog(Context context) {
		mDialog = new Dialog(context, ResourcesUtil.getStyle("loginDialog"));
		mDialog.setContentView(dialogView);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

}
