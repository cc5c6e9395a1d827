/*
 * Sends each BaseRequest on a pooled worker thread. The request's arguments, with the app key and
 * secret put first, become a form body for POST or a query string otherwise, and are sent to the
 * configured server URL plus the request path. The status code and the fully read body are posted
 * back to the request on the main handler. An IOException becomes the network-error string,
 * delivered the same way through onResponseError.
 */
package cn.telvebex.gamecommunity.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.os.Handler;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.SyncedStore;

/**
 * Sends requests to the community server (address: the app setting gc_server_url) off the UI thread
 * and hands each answer back to its request on the main handler. The server's session cookie is kept
 * by the client; the login data stay in the prefs of the login controller.
 */
public class Client extends DefaultHttpClient {

	private final String mAppKey;

	private final String mAppSecret;

	private final Handler mHandler;

	/**
	 * A cached pool has no fixed size, and its threads are daemons, so they never keep the process
	 * alive.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "gc-request");
			t.setDaemon(true);
			return t;
		}
	});

	public Client(String appKey, String appSecret, SyncedStore prefs, Handler mainHandler) {
		// A pooling connection manager lets the worker threads share this one client at the same
		// time.
		super(new PoolingClientConnectionManager(), null);
		mAppKey = appKey;
		mAppSecret = appSecret;
		mHandler = mainHandler;
	}

	public void makeRequest(final BaseRequest request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				send(request);
			}
		});
	}

	private void send(final BaseRequest request) {
		// The context comes from the GameCommunityMain singleton, so the SDK must be initialized
		// before any request is sent.
		Context ctx = GameCommunityMain.getInstance().getContext();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The key and secret come first, followed by the request's own arguments; an argument
			// with the same name is sent as a second value, not a replacement.
			params.add(new BasicNameValuePair("app_key", mAppKey));
			params.add(new BasicNameValuePair("app_secret", mAppSecret));
			for (Map.Entry<String, String> arg : request.getArgs().getValues().entrySet())
				params.add(new BasicNameValuePair(arg.getKey(), arg.getValue()));
			String url = ctx.getString(ResourcesUtil.getString("gc_server_url")) + request.path();
			HttpUriRequest http;
			// Only the exact text "POST" sends a form body; any other method is sent as GET with
			// the parameters in the URL.
			if ("POST".equals(request.method())) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				http = post;
			} else {
				http = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
			}
			// Every HTTP status, an error status included, reaches onResponse; only an IOException
			// is treated as a network failure.
			HttpResponse rsp = execute(http);
			final int code = rsp.getStatusLine().getStatusCode();
			// The body is read fully on the worker thread, so the main thread never does network
			// I/O.
			final byte[] body = EntityUtils.toByteArray(rsp.getEntity());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					request.onResponse(code, body);
				}
			});
		} catch (IOException e) {
			final String message = ctx.getString(ResourcesUtil.getString("gc_error_network"));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					request.onResponseError(message);
				}
			});
		}
	}
}
