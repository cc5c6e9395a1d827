/*
 * Holds one configuration category and does the icon loading for categories and, through loadIcon,
 * for Achievement and Game. loadIcon fetches the server base URL plus a path on a new thread,
 * decodes the bytes and hands both bytes and bitmap to an IconReceiver on the main handler. The
 * two getCategoryIcon overloads keep the bytes on the category and then either have an adapter
 * redraw or set an ImageView. Unlike Achievement and Game, nothing here saves the bytes to the
 * database.
 */
package cn.telvebex.gamecommunity.resource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;
import cn.telvebex.gamecommunity.adapter.BaseListAdapter;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.utility.Const;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

/**
 * A category of the community's configuration, sent at login. Roots have parent id "0".
 */
public class Category {
	private String categoryId;
	private String parentId;
	private String key;
	private String name;
	private String iconUrl;
	/**
	 * Icon bytes, set only once a load succeeds; they are kept in memory only.
	 */
	private byte[] blob;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public byte[] getBlob() {
		return blob;
	}

	public void setBlob(byte[] blob) {
		this.blob = blob;
	}

	/**
	 * Loads the category's icon, keeps it on the category and lets the adapter redraw.
	 */
	public static void getCategoryIcon(Context ctx, final BaseListAdapter adapter, final Category category) {
		// No placeholder is set here; the adapter is told which category has a new icon and then
		// notified, so its list redraws.
		loadIcon(ctx, category.getIconUrl(), new IconReceiver() {
			public void onIcon(byte[] blob, Bitmap bitmap) {
				category.setBlob(blob);
				adapter.refreshIcons(category);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Loads the category's icon into the view, keeping it on the category.
	 */
	public static void getCategoryIcon(Context ctx, final ImageView iv, final Category category) {
		iv.setImageResource(Const.IMG_FUNC);
		loadIcon(ctx, category.getIconUrl(), new IconReceiver() {
			public void onIcon(byte[] blob, Bitmap bitmap) {
				category.setBlob(blob);
				iv.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * Called only after a successful fetch and decode, with the raw bytes and the bitmap made from
	 * them.
	 */
	interface IconReceiver {
		void onIcon(byte[] blob, Bitmap bitmap);
	}

	/**
	 * Fetches the image at gc_server_url + path off the UI thread and hands it over on the main thread.
	 * A failed fetch leaves the placeholder.
	 */
	static void loadIcon(Context ctx, String path, final IconReceiver receiver) {
		// A null or empty path starts no thread, and the receiver is never called.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// The base string resource and the path are joined with no separator added, so the path
		// must fit onto the base as it stands.
		final String url = ctx.getString(ResourcesUtil.getString("gc_server_url")) + path;
		// Each call starts its own thread; there is no pool or in-memory cache, so the same icon
		// is fetched again until the caller keeps the bytes.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					// Copies the body in chunks of up to 4096 bytes until read returns -1 at end
					// of stream.
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
					}
					in.close();
					final byte[] blob = out.toByteArray();
					final Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					// Bytes that do not decode to an image are dropped without a callback, the
					// same as a network failure.
					if (bitmap == null) {
						return;
					}
					// Handed over through the main handler so that receivers can touch views.
					GameCommunityMain.getMainHandler().post(new Runnable() {
						public void run() {
							receiver.onIcon(blob, bitmap);
						}
					});
				} catch (Exception e) {
					// Every failure is only logged with its URL; callers see no error.
					Util.log("Category", "icon " + url + ": " + e);
				}
			}
		}.start();
	}
}
