package com.milemex.app.Iconstants;

import com.milemex.app.ui.Splash;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The settings last received from the operator's settings server. size stays null until an
 * answer has been parsed.
 */
public class DataParsing {
	public static String fip = "", fports = "", fip2 = "", fports2 = "", iv = "", aes_enckey = "",
			f_IV2 = "", f_encryptionKey2 = "", rereg = "", rtrp = "", registrarIp = "", keep = "",
			vpn = "", ip = "", webcdr = "", size = null, newkey = "", en_pref = "", prefix = "",
			oldkey = "", sprt = "", bal_url = "", balance = "";

	/**
	 * Posts the brand pin and the device facts to link, with method as SOAPAction, stores the
	 * answer's settings in the fields above and returns its status (5 settings sent, 0 wrong brand
	 * pin, 2 inactive brand pin, 3 server error). A failed connection or an unreadable answer
	 * throws.
	 */
	public static int setOpxmlUDP(String link, String method, String brandpin) throws Exception {
		String body = param(Splash.brand_key, brandpin) + "&" + param(Splash.country_key, Splash.country)
				+ "&" + param(Splash.isp_key, Splash.isp) + "&" + param(Splash.imei_key, Splash.imei)
				+ "&" + param(Splash.versionNum_key, Splash.versionNum);
		HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("SOAPAction", method);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		wr.write(body);
		wr.close();
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		String line;
		while ((line = rd.readLine()) != null) {
			answer.append(line);
		}
		rd.close();
		JSONObject json = new JSONObject(answer.toString());
		int status = json.getInt("status");
		for (Field field : DataParsing.class.getFields()) {
			field.set(null, json.optString(field.getName(), ""));
		}
		return status;
	}

	private static String param(String key, String value) throws Exception {
		return URLEncoder.encode(key, "UTF-8") + "="
				+ URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
