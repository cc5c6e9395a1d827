// Stand-in for the game's community server (a game's server can't be had): an in-memory HTTP server
// on this machine that answers the SDK's requests from what it was sent, in the SDK's JSON format.
package communityserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CommunityServer {

	public interface Handler {
		JSONObject handle(Call call) throws Exception;
	}

	private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1000);
	private static HttpServer sServer;

	public static void register(String path, Handler h) {
		HANDLERS.put(path, h);
	}

	public static long nextId() {
		return IDS.incrementAndGet();
	}

	public static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("status", 0).put("message", message == null ? "" : message);
	}

	public static JSONObject data(Object value) throws JSONException {
		return ok("").put("data", value);
	}

	public static JSONObject list(List<JSONObject> all, Call call) throws JSONException {
		int size = call.pageSize();
		int page = call.page();
		int from = Math.min((page - 1) * size, all.size());
		JSONArray items = new JSONArray();
		for (JSONObject o : all.subList(from, Math.min(from + size, all.size())))
			items.put(o);
		return ok("").put("list", items).put("pageCount", Math.max(1, (all.size() + size - 1) / size))
				.put("currentPage", page);
	}

	public static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("status", -1).put("exceptionClass", "ServerException").put("message", message);
	}

	public static synchronized void start(int port) throws IOException {
		if (sServer != null)
			return;
		Store.reset();
		AccountHandlers.install();
		GameHandlers.install();
		PlayerHandlers.install();
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sServer.createContext("/", CommunityServer::serve);
		sServer.setExecutor(Executors.newCachedThreadPool());
		sServer.start();
	}

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("img/")) {
			body = icon(path);
			type = "image/png";
		} else {
			Call call = new Call(parse(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Cookie"));
			call.args.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			JSONObject answer;
			Handler h = HANDLERS.get(path);
			try {
				try {
					answer = h == null ? fail("No such path: " + path) : h.handle(call);
				} catch (Exception e) {
					answer = fail(String.valueOf(e.getMessage()));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			if (call.newSession != null)
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + call.newSession + "; Path=/");
			body = answer.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A plain solid square per image path, so that different icons tell apart. */
	private static byte[] icon(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> args = new ConcurrentHashMap<>();
		if (form == null || form.isEmpty())
			return args;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				args.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return args;
	}

	/** Port of the app's server address (args[0], e.g. http://127.0.0.1:18642/), 18642 by default. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? URI.create(args[0]).getPort() : 18642;
		start(port);
		System.out.println("Community server stand-in listening on 127.0.0.1:" + port);
	}
}
