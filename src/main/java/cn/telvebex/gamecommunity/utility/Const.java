package cn.telvebex.gamecommunity.utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Shared constants and login state. The IMG_* drawable ids are looked up when Const is first
 * used, so only Const.Network may be touched before ResourcesUtil.init.
 */
public class Const {

	/** Type of the current connection. */
	public enum Network {
		CMNET, CMWAP, WIFI
	}

	/** Date and time as the server writes them, e.g. an achievement's unlock date. */
	public static final DateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** Short date for list rows. */
	public static final DateFormat DATE_SHORT = new SimpleDateFormat("yyyy-MM-dd");

	/** Default pictures: avatar, game icon, function-menu icon, medal. */
	public static final int IMG_USER = ResourcesUtil.getDrawableId("gc_img_user");
	public static final int IMG_GAME = ResourcesUtil.getDrawableId("gc_img_game");
	public static final int IMG_FUNC = ResourcesUtil.getDrawableId("gc_img_func");
	public static final int IMG_MEDAL = ResourcesUtil.getDrawableId("gc_img_medal");

	/** The current SIM's IMSI, encrypted with DESUtils (hex). */
	public static String sSimId;
	/** The plain login token. */
	public static String sLoginToken;
	/** Random digits sent in the token SMS and used when polling for the token. */
	public static String sRandomId;
}
