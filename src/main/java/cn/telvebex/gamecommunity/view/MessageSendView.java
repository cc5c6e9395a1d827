/*
 * Composes and sends a private message to one receiver. The receiver's id and name come from the
 * starting intent or from a user search screen, opened when the name field is touched, whose
 * result reaches onViewResult with code 15. The send button checks that a receiver was chosen,
 * that the name field still shows that receiver's name, and that the content is not blank. It then
 * disables itself, sends, and closes the activity on success. Nothing is loaded, so fetchData and
 * refresh do nothing.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.resource.Message;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

public class MessageSendView extends BaseView {

	/**
	 * Paired with mUserId; the send check compares the name field's text with this value.
	 */
	private String mReceiverName;// 接收人姓名
	private String mUserId;// 接收人ID
	private EditText mEdtUserName;// 选择接收人
	private EditText mEdtContent;// 信件内容

	/**
	 * Read from the content field only when send is pressed.
	 */
	private String mContent;// 信件内容

	public MessageSendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void fetchData() {

	}

	@Override
	public void initData(Intent intent) {
		if (intent != null) {
			mUserId = intent.getStringExtra("userId");
			mReceiverName = intent.getStringExtra("userName");
		}
	}

	@Override
	public void initView() {
		mEdtUserName = (EditText) findViewById(ResourcesUtil.getId("gcEdtSendTo"));
		mEdtUserName.requestFocus();
		// The name is prefilled only when both extras were supplied, so a name without an id is
		// never shown.
		if (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mReceiverName)) {
			mEdtUserName.setText(mReceiverName);
			// Puts the cursor after the prefilled name.
			mEdtUserName.setSelection(mReceiverName.length());
		}

		// Each touch release opens the search screen; returning false leaves the touch to the
		// field's own handling.
		mEdtUserName.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(mActivity, CommunityChildActivity.class);
					intent.putExtra("viewKey", "SEARCH_USER_FOR_MESSAGE");
					// The picker answers with result code 15, which onViewResult checks.
					mActivity.startActivityForResult(intent, 15);
				}
				return false;
			}
		});

		mEdtContent = (EditText) findViewById(ResourcesUtil.getId("gcEdtMessageContent"));
		final Button btnSend = (Button) findViewById(ResourcesUtil.getId("gcBtnSend"));
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message goes to mUserId, set from the intent or the search result, so the
				// displayed name must still be the one chosen with it.
				if (TextUtils.isEmpty(mUserId) || !mEdtUserName.getText().toString().equals(mReceiverName)) {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_message_alert_need_select_receiver"));
					return;
				}
				// After the check above this text equals mReceiverName, so the next test rejects
				// only a blank chosen name, such as one made of spaces.
				mReceiverName = mEdtUserName.getText().toString();
				if (TextUtils.isEmpty(mReceiverName) || TextUtils.isEmpty(mReceiverName.trim())) {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_message_alert_need_select_receiver"));
					return;
				}

				mContent = mEdtContent.getText().toString();
				// Content of spaces counts as empty: "   ".trim() gives "", which
				// TextUtils.isEmpty rejects.
				if (TextUtils.isEmpty(mContent) || TextUtils.isEmpty(mContent.trim())) {
					Util.showMessage(mActivity, ResourcesUtil.getString("gc_message_alert_need_content"));
					return;
				}

				// The button stays disabled until a callback re-enables it, so one press sends one
				// message.
				btnSend.setEnabled(false);
				Util.showProgressDialog(mContext, ResourcesUtil.getString("gc_message_sending"));

				Message.sendMessage(mUserId, mContent, new Message.SendCallback() {

					@Override
					public void onSuccess(String msg) {
						Util.closeProgressDialog();
						btnSend.setEnabled(true);
						Util.showMessage(mActivity, msg);
						// Closes the screen after a successful send.
						mActivity.finish();
					}

					@Override
					public void onFailure(String msg) {
						btnSend.setEnabled(true);
						Util.closeProgressDialog();
						Util.showMessage(mActivity, msg);
					}
				});

			}
		});

		final Button btnReset = (Button) findViewById(ResourcesUtil.getId("gcBtnReset"));
		btnReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears only the content; the chosen receiver stays.
				mEdtContent.setText("");
			}
		});
	}

	@Override
	public void onViewResult(int resultCode, Intent data) {
		super.onViewResult(resultCode, data);
		// Other result codes and a null intent are ignored.
		if (resultCode == 15 && data != null) {
			// The id is taken even when the name is empty; the field then keeps its old text, and
			// send is refused until the text matches mReceiverName.
			mUserId = data.getStringExtra("userId");
			mReceiverName = data.getStringExtra("userName");
			if (!TextUtils.isEmpty(mReceiverName)) {
				mEdtUserName.setText(mReceiverName);
				mEdtUserName.setSelection(mReceiverName.length());
			}
		}
	}

	@Override
	public void refresh() {

	}
}
