package cn.telvebex.gamecommunity.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

public class SmsUtils {
	private static final String ACTION_SMS_SENT = "cn.telvebex.gamecommunity.SMS_SENT";
	private static int sSendCount = 0;

	/**
	 * Sends a text message. With a callback, the sent broadcast reports success or failure; with a
	 * timeout above 0, onTimeout is called if that broadcast has not come by then.
	 */
	public static void sendMessage(Context context, String address, String message, SmsSendCallback callback, int timeoutMs) {
		PendingIntent sentIntent = null;
		if (callback != null) {
			String action = ACTION_SMS_SENT + "." + (++sSendCount);
			SentReceiver receiver = new SentReceiver(callback, address, message);
			Context appContext = callback.getContext().getApplicationContext();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				appContext.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
			} else {
				appContext.registerReceiver(receiver, new IntentFilter(action));
			}
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			sentIntent = PendingIntent.getBroadcast(context, sSendCount, intent, PendingIntent.FLAG_IMMUTABLE);
			if (timeoutMs > 0) {
				receiver.mHandler.postDelayed(receiver, timeoutMs);
			}
		}
		SmsManager.getDefault().sendTextMessage(address, null, message, sentIntent, null);
	}

	/**
	 * Receives the sent status once; as a Runnable it is the timeout.
	 */
	private static class SentReceiver extends BroadcastReceiver implements Runnable {
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final SmsSendCallback mCallback;
		private final String mAddress;
		private final String mMessage;

		SentReceiver(SmsSendCallback callback, String address, String message) {
			mCallback = callback;
			mAddress = address;
			mMessage = message;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.removeCallbacks(this);
			mCallback.getContext().getApplicationContext().unregisterReceiver(this);
			if (getResultCode() == Activity.RESULT_OK) {
				mCallback.onSendSuccess(mAddress, mMessage);
			} else {
				mCallback.onSendFailure(mAddress, mMessage);
			}
		}

		@Override
		public void run() {
			mCallback.getContext().getApplicationContext().unregisterReceiver(this);
			mCallback.onTimeout();
		}
	}
}
