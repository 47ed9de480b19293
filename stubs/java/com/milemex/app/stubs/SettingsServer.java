/*
 * Stand-in for the operator's web services: the settings server and the call-record (web CDR)
 * link, as a small HTTP server on 127.0.0.1. It reads stubs/data/settings.json (brand pins with
 * their state, the brand's parameter name, the links sent with every answer and the settings
 * sent to an active pin) and stubs/data/calls.txt
 * (user,number,date,duration a line). In the settings, {self} stands for this server's address
 * and {registrar} for the SIP registrar's.
 */
package com.milemex.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SettingsServer {
	private final HttpServer server;
	private final JSONObject data;
	private final String registrar;

	public SettingsServer(String registrar) throws Exception {
		this.registrar = registrar;
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/settings.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/settings", this::settings);
		server.createContext("/cdr", this::calls);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Changes the data as the operator would: a pin's state in "pins", a value in "settings". */
	public void set(String section, String key, String value) throws Exception {
		data.getJSONObject(section).put(key, value);
	}

	public void stop() {
		server.stop(0);
	}

	private void settings(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		JSONObject answer = new JSONObject();
		try {
			String pin = form.get(data.getJSONObject("params").getString("brand"));
			String state = pin == null ? null : data.getJSONObject("pins").optString(pin, null);
			if (pin == null) {
				answer.put("status", 3);
			} else {
				answer.put("status", "active".equals(state) ? 5 : "inactive".equals(state) ? 2 : 0);
				put(answer, "links");
				if ("active".equals(state)) {
					put(answer, "settings");
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		System.out.println("SETTINGS " + ex.getRequestHeaders().getFirst("SOAPAction") + " " + form + " -> " + answer.optInt("status"));
		send(ex, answer.toString());
	}

	/** Copies a section of the data into the answer, with the addresses filled in. */
	private void put(JSONObject answer, String section) throws Exception {
		JSONObject values = data.getJSONObject(section);
		for (Iterator<String> keys = values.keys(); keys.hasNext();) {
			String key = keys.next();
			answer.put(key, values.getString(key).replace("{self}", url()).replace("{registrar}", registrar));
		}
	}

	private void calls(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getQuery();
		String user = query != null && query.startsWith("login=") ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
		StringBuilder out = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("stubs/data/calls.txt"))) {
			if (line.startsWith(user + ",")) {
				out.append(line.substring(user.length() + 1)).append('\n');
			}
		}
		send(ex, out.toString());
	}

	private static void send(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
