// Stands in for the DSO cloud server: organisations and groups from a data file, registrations kept in memory.
package com.galrelin.stubs.dso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DsoCloudServer {
	public static final File DATA = new File("stubs/com/galrelin/stubs/dso/dso-groups.json");

	private final JSONArray organizations;
	/** device uid -> its registrations */
	private final Map<String, List<JSONObject>> registrations = new LinkedHashMap<>();
	private final HttpServer server;

	public DsoCloudServer(File data) throws IOException, JSONException {
		organizations = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONArray("organizations");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** what the device's registrations sent */
	public synchronized List<JSONObject> getRegistrations(String uid) {
		return registrations.get(uid);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Object reply;
		try {
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			String q = ex.getRequestURI().getRawQuery();
			String filter = q != null && q.startsWith("filter=") ? URLDecoder.decode(q.substring(7), StandardCharsets.UTF_8) : null;
			boolean get = ex.getRequestMethod().equals("GET");
			if(get && path.length == 1 && path[0].equals("organizations")) {
				reply = list(organizations, filter);
			} else if(get && path.length == 3 && path[0].equals("organizations") && path[2].equals("groups")) {
				JSONObject org = find(organizations, Integer.parseInt(path[1]));
				reply = org == null ? error("organization_not_found") : list(org.getJSONArray("groups"), filter);
			} else if(get && path.length == 3 && path[0].equals("devices") && path[2].equals("groups")) {
				reply = deviceGroups(path[1]);
			} else if(!get && path.length == 1 && path[0].equals("registrations")) {
				reply = register(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else {
				reply = error("not_found");
			}
		} catch(JSONException | NumberFormatException e) {
			reply = error("bad_request");
		}
		String err = reply instanceof JSONObject ? ((JSONObject) reply).optString("error", null) : null;
		int status = err == null ? 200 : err.endsWith("not_found") || err.equals("device_not_registered") ? 404 : 400;
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static JSONObject error(String code) {
		return new JSONObject(Map.of("error", code));
	}

	private static JSONObject find(JSONArray items, int id) throws JSONException {
		for(int i = 0; i < items.length(); i++) {
			if(items.getJSONObject(i).getInt("id") == id) return items.getJSONObject(i);
		}
		return null;
	}

	/** id and name of the items whose name holds the filter, ignoring case */
	private static JSONArray list(JSONArray items, String filter) throws JSONException {
		JSONArray out = new JSONArray();
		for(int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			if(filter == null || o.getString("name").toLowerCase().contains(filter.toLowerCase()))
				out.put(new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name")));
		}
		return out;
	}

	private synchronized Object register(JSONObject r) throws JSONException {
		if(r.optString("device_id").isEmpty()) return error("invalid_device");
		JSONObject org = find(organizations, r.optInt("organization_id"));
		if(org == null) return error("invalid_organization");
		int groupId = r.optInt("group_id");
		if(groupId != 0 && find(org.getJSONArray("groups"), groupId) == null) return error("invalid_group");
		registrations.computeIfAbsent(r.getString("device_id"), k -> new ArrayList<>()).add(r);
		return new JSONObject().put("status", "registered");
	}

	/** the device's organisations, each with the device's groups in it as children */
	private synchronized Object deviceGroups(String uid) throws JSONException {
		List<JSONObject> regs = registrations.get(uid);
		if(regs == null) return error("device_not_registered");
		Map<Integer, JSONObject> orgs = new LinkedHashMap<>();
		for(JSONObject r : regs) {
			if(r.optInt("group_id") == 0) continue;
			JSONObject org = find(organizations, r.getInt("organization_id"));
			JSONObject o = orgs.get(org.getInt("id"));
			if(o == null) orgs.put(org.getInt("id"), o = new JSONObject().put("id", org.getInt("id")).put("name", org.getString("name")).put("children", new JSONArray()));
			JSONObject g = find(org.getJSONArray("groups"), r.getInt("group_id"));
			o.getJSONArray("children").put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")));
		}
		return new JSONArray(orgs.values());
	}
}
