package cn.telvebex.gamecommunity.sms;

import android.content.Context;

/**
 * Result of SmsUtils.sendMessage. The context registers the receiver of the send status.
 */
public abstract class SmsSendCallback {
	private Context mContext;

	public SmsSendCallback(Context context) {
		mContext = context;
	}

	Context getContext() {
		return mContext;
	}

	public abstract void onSendSuccess(String address, String message);

	public abstract void onSendFailure(String address, String message);

	public abstract void onTimeout();
}
