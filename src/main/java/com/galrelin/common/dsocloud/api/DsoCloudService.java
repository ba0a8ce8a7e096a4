/*
 * Talks to the DSO cloud over HTTP with JSON. Every public call builds a path and hands it to
 * request. request runs the connection on a shared worker pool and turns the reply into a result
 * through a Parser, or into an error code, then posts exactly one callback to the main thread. The
 * three fetch methods share groupsParser, which reads an array of groups recursively; register
 * sends a JSON body and reads back a status string.
 */
package com.galrelin.common.dsocloud.api;

import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.networking.NetworkCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Client of the DSO cloud: JSON over HTTP. Requests run on a worker thread; callbacks run on the
 * main thread. An error reply's "error" field is the error code.
 */
public class DsoCloudService {
	/** Base address of the server, ending in "/". */
	public static String baseUrl = "http://127.0.0.1:8080/";

	/**
	 * Static, so all instances share one pool; each request takes a worker, and idle workers are
	 * reused.
	 */
	private static final Executor executor = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so callbacks reach the main thread whichever thread made the call.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private interface Parser<T> {
		T parse(String body) throws JSONException;
	}

	private static final Parser<List<DsoCloudGroup>> groupsParser = new Parser<List<DsoCloudGroup>>() {
		@Override
		public List<DsoCloudGroup> parse(String body) throws JSONException {
			return parseGroups(new JSONArray(body));
		}
	};

	/**
	 * A missing id or name throws JSONException, which request reports as invalid_response;
	 * without a children key the group keeps its empty list.
	 */
	private static List<DsoCloudGroup> parseGroups(JSONArray array) throws JSONException {
		List<DsoCloudGroup> groups = new ArrayList<DsoCloudGroup>();
		for(int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			DsoCloudGroup g = new DsoCloudGroup();
			g.id = o.getInt("id");
			g.name = o.getString("name");
			if(o.has("children")) g.children = parseGroups(o.getJSONArray("children"));
			groups.add(g);
		}
		return groups;
	}

	public void fetchItems(NetworkCallback<List<DsoCloudGroup>> callback) {
		fetchItems(null, callback);
	}

	/**
	 * A null filter adds no query string.
	 */
	public void fetchItems(String filter, NetworkCallback<List<DsoCloudGroup>> callback) {
		request("GET", "organizations" + query(filter), null, groupsParser, callback);
	}

	public void fetchChildren(int id, NetworkCallback<List<DsoCloudGroup>> callback) {
		fetchChildren(id, null, callback);
	}

	public void fetchChildren(int id, String filter, NetworkCallback<List<DsoCloudGroup>> callback) {
		request("GET", "organizations/" + id + "/groups" + query(filter), null, groupsParser, callback);
	}

	/** The device's organisations, each with the device's groups as children. */
	public void fetchDeviceGroups(String deviceUid, NetworkCallback<List<DsoCloudGroup>> callback) {
		request("GET", "devices/" + encode(deviceUid) + "/groups", null, groupsParser, callback);
	}

	/** Registers a device with the given fields; the result is the server's status. */
	public void register(Map<String, Object> fields, NetworkCallback<String> callback) {
		// The field map becomes the JSON request body, and the reply must be an object with a
		// status string.
		request("POST", "registrations", new JSONObject(fields).toString(), new Parser<String>() {
			@Override
			public String parse(String body) throws JSONException {
				return new JSONObject(body).getString("status");
			}
		}, callback);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String query(String filter) {
		// The filter is URL-encoded, so deep dive becomes ?filter=deep+dive.
		return filter == null ? "" : "?filter=" + encode(filter);
	}

	private <T> void request(final String method, final String path, final String body, final Parser<T> parser, final NetworkCallback<T> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String error = null;
				T result = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
					c.setRequestMethod(method);
					// Only requests with a body turn on output and send JSON; the GETs send
					// nothing.
					if(body != null) {
						c.setDoOutput(true);
						c.setRequestProperty("Content-Type", "application/json");
						try(OutputStream out = c.getOutputStream()) {
							out.write(body.getBytes(StandardCharsets.UTF_8));
						}
					}
					int code = c.getResponseCode();
					// Codes below 400 read the normal stream and others read the error stream;
					// when that stream is absent, read turns it into an empty string.
					String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
					if(code < 400) result = parser.parse(text);
					else error = new JSONObject(text).optString("error", "http_" + code);
					c.disconnect();
				} catch(IOException e) {
					// Any I/O failure, including a failed connection, becomes network_error.
					error = "network_error";
				} catch(JSONException e) {
					error = "invalid_response";
				}
				// Copied into final locals so the main-thread runnable can capture them.
				final String e = error;
				final T r = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// For each request exactly one of the two callbacks runs.
						if(e != null) callback.onError(e);
						else callback.onResult(r);
					}
				});
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		if(in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		for(int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
