/*
 * Collects helpers used across the screens. The only shared state is the static progress dialog,
 * which showProgressDialog replaces and closeProgressDialog dismisses. String and layout lookups
 * go through ResourcesUtil, so it must be initialised first. The confirm dialogs all pass through
 * one private showDialog that maps AlertDialog buttons back to View listeners, and the category
 * helper reads the category map held by GameCommunityMain.
 */
package cn.telvebex.gamecommunity.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.ListItem;
import cn.telvebex.gamecommunity.resource.User;

/**
 * Static helpers: messages and dialogs, list placeholder rows, data conversion and device checks.
 */
public class Util {
	/** The one progress dialog that closeProgressDialog closes. */
	private static ProgressDialog sProgressDialog;

	public static void showMessage(Context context, int resId) {
		showMessage(context, context.getString(resId));
	}

	public static void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showProgressDialog(Context context) {
		// ResourcesUtil.getString returns a resource id, so this call goes to the int overload.
		showProgressDialog(context, ResourcesUtil.getString("gc_util_loading"));
	}

	public static void showProgressDialog(Context context, int msgResId) {
		// Any earlier dialog is closed first, so only the latest one is tracked and none is left
		// on screen out of reach.
		closeProgressDialog();
		// The dialog is indeterminate and cancelable, so the user can dismiss it with Back; the
		// field still holds it until closeProgressDialog runs.
		sProgressDialog = ProgressDialog.show(context, null, context.getString(msgResId), true, true);
	}

	public static void closeProgressDialog() {
		if (sProgressDialog != null) {
			if (sProgressDialog.isShowing()) {
				sProgressDialog.dismiss();
			}
			// The field is cleared even when the dialog was already dismissed, so a second call
			// does nothing.
			sProgressDialog = null;
		}
	}

	public static void showConfirmDialog(Context context, String msg, View.OnClickListener onOk,
			View.OnClickListener onCancel) {
		showConfirmDialog(context, msg, onOk, onCancel, null);
	}

	public static void showConfirmDialog(Context context, String msg, View.OnClickListener onOk,
			View.OnClickListener onCancel, String title) {
		showDialog(context, title, msg, context.getString(android.R.string.ok),
				context.getString(android.R.string.cancel), onOk, onCancel);
	}

	public static void showConfirmDialog(Context context, String msg, int okTextResId, int cancelTextResId,
			View.OnClickListener onOk, View.OnClickListener onCancel) {
		showDialog(context, null, msg, context.getString(okTextResId), context.getString(cancelTextResId),
				onOk, onCancel);
	}

	private static void showDialog(Context context, String title, String msg, String okText, String cancelText,
			final View.OnClickListener onOk, final View.OnClickListener onCancel) {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves both buttons, and any button other than BUTTON_POSITIVE
				// counts as cancel. A null target still lets the button close the dialog.
				View.OnClickListener target = which == DialogInterface.BUTTON_POSITIVE ? onOk : onCancel;
				if (target != null) {
					// The View passed on is the dialog's own button for that choice.
					target.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		};
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(okText, l)
				.setNegativeButton(cancelText, l).show();
	}

	/**
	 * A one-line list row: 1 an empty entry, 3 loading, 4 loading more, 5 loading failed.
	 */
	public static View getTextItem(Context context, LayoutInflater inflater, byte code) {
		String name;
		// Codes other than 1, 3 and 4, such as 5 or 0, all fall through to the load-error text.
		switch (code) {
			case 1:
				name = "gc_util_no_item";
				break;
			case 3:
				name = "gc_util_loading";
				break;
			case 4:
				name = "gc_util_loading_more";
				break;
			default:
				name = "gc_util_load_error";
				break;
		}
		return getTextItem(context, inflater, ResourcesUtil.getString(name));
	}

	/** A one-line list row showing the given string. */
	public static View getTextItem(Context context, LayoutInflater inflater, int stringResId) {
		TextView tv = (TextView) inflater.inflate(ResourcesUtil.getLayout("gc_util_text_item"), null);
		tv.setText(stringResId);
		return tv;
	}

	/**
	 * The text as HTML; its links call the listener, or are plain text when it is null.
	 */
	public static CharSequence getLinkString(Context context, String text, final View.OnClickListener listener) {
		if (text == null) {
			return "";
		}
		SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
		// Each URL span is replaced by a ClickableSpan over the same range, so the URL is dropped
		// and the listener receives the clicked widget, not the link target. A ClickableSpan only
		// fires when the TextView has a movement method such as LinkMovementMethod.
		for (URLSpan span : sb.getSpans(0, sb.length(), URLSpan.class)) {
			int start = sb.getSpanStart(span);
			int end = sb.getSpanEnd(span);
			sb.removeSpan(span);
			// Without a listener the link text stays but carries no span at all.
			if (listener != null) {
				sb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						listener.onClick(widget);
					}
				}, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sb;
	}

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static List<ListItem> getSubCategories(String categoryKey) {
		return getSubCategories(categoryKey, false);
	}

	/**
	 * The child categories of the named category as items (value = key, text = name), in the
	 * server's order, or ordered by their numeric keys when sortByKey is set.
	 */
	public static List<ListItem> getSubCategories(String categoryKey, boolean sortByKey) {
		List<Category> children = new ArrayList<Category>();
		// An unknown key leaves the list empty rather than returning null.
		Category parent = GameCommunityMain.sCategory.get(categoryKey);
		if (parent != null) {
			// Every category in the map is scanned and kept when its parent id equals the parent's
			// category id.
			for (Category c : GameCommunityMain.sCategory.values()) {
				if (parent.getCategoryId().equals(c.getParentId())) {
					children.add(c);
				}
			}
		}
		Collections.sort(children, new Comparator<Category>() {
			@Override
			public int compare(Category a, Category b) {
				// Both orders parse the strings as longs, so a non-numeric key or id makes the
				// sort throw NumberFormatException. Keys "10" and "9" sort as 9 then 10, not in
				// text order.
				return sortByKey ? Long.compare(Long.parseLong(a.getKey()), Long.parseLong(b.getKey()))
						: Long.compare(Long.parseLong(a.getCategoryId()), Long.parseLong(b.getCategoryId()));
			}
		});
		List<ListItem> items = new ArrayList<ListItem>();
		for (Category c : children) {
			items.add(new ListItem(c.getKey(), c.getName()));
		}
		return items;
	}

	public static Bitmap getBitmapFromBytes(byte[] b) {
		// decodeByteArray also returns null for bytes that are not a decodable image, so a null
		// result has two causes.
		return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** Parses what User.generate() writes; null for null or text that does not parse. */
	public static User userFromString(String s) {
		try {
			return s == null ? null : JsonUtil.fromJson(new JSONObject(s), User.class);
		} catch (Exception e) {
			return null;
		}
	}

	/** A server date ("yyyy-MM-dd HH:mm:ss" or epoch millis) as a Chinese date. */
	public static String getCnDate(String date) {
		if (TextUtils.isEmpty(date)) {
			return "";
		}
		try {
			// Input made only of digits is read as epoch milliseconds; anything else is parsed by
			// Const.DATE_TIME.
			Date d = TextUtils.isDigitsOnly(date) ? new Date(Long.parseLong(date)) : Const.DATE_TIME.parse(date);
			// The date is formatted in the device's default time zone. A string that fails to
			// parse is returned unchanged.
			return new SimpleDateFormat("yyyy年M月d日 HH:mm").format(d);
		} catch (Exception e) {
			return date;
		}
	}

	/** Launcher activities installed on the device. */
	public static List<ResolveInfo> getLocalApps(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return context.getPackageManager().queryIntentActivities(intent, 0);
	}

	public static ResolveInfo findApp(String packageName, List<ResolveInfo> apps) {
		// The search is linear, and the first activity of the package wins; null means the package
		// has no launcher activity in the list.
		for (ResolveInfo info : apps) {
			if (info.activityInfo.packageName.equals(packageName)) {
				return info;
			}
		}
		return null;
	}

	/** The phone's contacts as users with name and tel. */
	public static List<User> getPhoneContacts(Context context) {
		List<User> users = new ArrayList<User>();
		// The query returns one row per phone number, so a contact with two numbers becomes two
		// users. It needs the READ_CONTACTS permission.
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					User u = new User();
					// Column indexes follow the projection order: 0 is the display name and 1 is
					// the number.
					u.setName(c.getString(0));
					u.setTel(c.getString(1));
					users.add(u);
				}
			} finally {
				c.close();
			}
		}
		return users;
	}

	/** Replaces {0}, {1}, ... in the pattern with the arguments. */
	public static String format(String pattern, String... args) {
		for (int i = 0; i < args.length; i++) {
			// Placeholders are replaced in index order, and text brought in by an earlier argument
			// is searched again by later ones: format("{0}-{1}", "{1}", "b") gives "b-b".
			pattern = pattern.replace("{" + i + "}", args[i]);
		}
		return pattern;
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean activeNetwork(NetworkInfo.State state) {
		return state == NetworkInfo.State.CONNECTED;
	}

	public static boolean isAirplaneModeOn(Context context) {
		// The setting defaults to 0, so a missing value reads as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** True when more than one network is connected at once. */
	public static boolean isMultiNetworks(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int connected = 0;
		// Every network the manager reports is counted. With Wi-Fi and mobile data both connected
		// the count is 2, so the result is true.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			if (info.isConnected()) {
				connected++;
			}
		}
		return connected > 1;
	}

	public static boolean isSimcardAvailable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_READY counts; absent, locked or unknown states all give false.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
