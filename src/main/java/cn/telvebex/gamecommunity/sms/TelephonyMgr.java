package cn.telvebex.gamecommunity.sms;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.telvebex.gamecommunity.api.GameCommunityMain;

/**
 * SIM state and subscriber ids from the device's TelephonyManager. The calls without a context use
 * the context the SDK was initialized with.
 */
public class TelephonyMgr {

	private static TelephonyManager getManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static Context getContext() {
		return GameCommunityMain.getInstance().getContext();
	}

	public static boolean isSimcardOK(Context context) {
		return getManager(context).getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The IMSI of the default SIM, or null.
	 */
	public static String getIMSI(Context context) {
		return getManager(context).getSubscriberId();
	}

	/**
	 * True when the device has two SIM slots.
	 */
	public static boolean isDualMode() {
		return getManager(getContext()).getPhoneCount() > 1;
	}

	/**
	 * The IMSI of the SIM in the given slot (0 or 1), or null when the slot holds none.
	 */
	public static String getSubscriberId(int slot) {
		Context context = getContext();
		SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
		if (info == null) {
			return null;
		}
		return getManager(context).createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
	}
}
