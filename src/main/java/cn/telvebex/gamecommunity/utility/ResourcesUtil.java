/*
 * Resolves resource names to ids at run time with Resources.getIdentifier, against the Resources
 * and package name captured by init. init must run before any lookup, because every getter reads
 * the two static fields, and they stay null until then.
 */
package cn.telvebex.gamecommunity.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Looks SDK resources up by name in the app's package, after init.
 */
public class ResourcesUtil {
	private static Resources sResources;
	private static String sPackageName;

	public static void init(Context context) {
		sResources = context.getResources();
		sPackageName = context.getPackageName();
	}

	private static int get(String name, String type) {
		// getIdentifier returns 0 when no resource has that name and type, so callers get 0 rather
		// than an exception.
		return sResources.getIdentifier(name, type, sPackageName);
	}

	public static int getId(String name) {
		return get(name, "id");
	}

	public static int getLayout(String name) {
		return get(name, "layout");
	}

	public static int getString(String name) {
		return get(name, "string");
	}

	public static int getStyle(String name) {
		return get(name, "style");
	}

	public static int getArray(String name) {
		return get(name, "array");
	}

	/** Drawable id. */
	public static int getDrawableId(String name) {
		return get(name, "drawable");
	}

	/** Dimension id. */
	public static int getDimen(String name) {
		return get(name, "dimen");
	}

	public static Drawable getDrawable(String name) {
		// A missing name gives id 0 here, and getDrawable throws Resources.NotFoundException for
		// that id.
		return sResources.getDrawable(getDrawableId(name), null);
	}
}
