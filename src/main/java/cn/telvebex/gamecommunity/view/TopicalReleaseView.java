/*
 * Screen for writing a new topic. The submit button sends the typed text through
 * Topical.ReleaseTopicals, and the back button clears the field and closes the activity. While a
 * request is in flight, the submit button is disabled and a progress dialog is shown. Both
 * callbacks close the dialog and re-enable the button around showing the server's message.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.telvebex.gamecommunity.resource.Topical;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

public class TopicalReleaseView extends BaseView {

	private EditText mEtContent;
	private Button mBtnRelease;
	private Button mBtnReturn;
	private String mContent;

	public TopicalReleaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView() {
		mEtContent = (EditText) findViewById(ResourcesUtil.getId("gcEdtContent"));
		mBtnRelease = (Button) findViewById(ResourcesUtil.getId("gcBtnSubmit"));
		mBtnRelease.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContent = mEtContent.getText().toString();
				// Text that is empty or only whitespace, such as "   ", gets a prompt instead, and
				// no request is sent.
				if (!TextUtils.isEmpty(mContent) && !TextUtils.isEmpty(mContent.trim())) {
					// The button is disabled before the asynchronous call so repeated taps cannot
					// post the same topic twice. Each callback enables it again.
					mBtnRelease.setEnabled(false);
					Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_processing"));
					Topical.ReleaseTopicals(null, mContent, new Topical.ReleaseTopicalCallback() {
						@Override
						public void onFailure(String exceptionMsg) {
							Util.showMessage(mActivity, exceptionMsg);
							Util.closeProgressDialog();
							mBtnRelease.setEnabled(true);
						}

						@Override
						public void onSuccess(String statusMsg) {
							Util.closeProgressDialog();
							mBtnRelease.setEnabled(true);
							Util.showMessage(mActivity, statusMsg);
							// Result code 5 goes back to the calling activity only on success,
							// right before this screen closes.
							mActivity.setResult(5);
							mActivity.finish();
						}
					});
				} else {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_comment_need_content"));
				}

			}
		});
		mBtnReturn = (Button) findViewById(ResourcesUtil.getId("gcBtnBack"));
		mBtnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the field before finishing leaves nothing typed in the view when the
				// activity closes.
				mEtContent.setText("");
				mActivity.finish();
			}
		});
	}

	@Override
	public void fetchData() {
	}

	@Override
	public void refresh() {
	}

}
