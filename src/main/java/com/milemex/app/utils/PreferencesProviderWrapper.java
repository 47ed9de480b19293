package com.milemex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/** The app's preferences, kept in the default SharedPreferences. */
public class PreferencesProviderWrapper {
	public static final String USE_WIFI_IN = "use_wifi_in";
	public static final String USE_3G_IN = "use_3g_in";

	private final Context context;
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context aContext) {
		context = aContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** Writes the defaults of the app's own settings: incoming calls over Wi-Fi on, over 3G off. */
	public void resetAllDefaultValues() {
		setPreferenceBooleanValue(USE_WIFI_IN, true);
		setPreferenceBooleanValue(USE_3G_IN, false);
	}

	/** True when the connected network is one that incoming calls are enabled on. */
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return getPreferenceBooleanValue(USE_WIFI_IN, true);
		}
		return ni.getType() == ConnectivityManager.TYPE_MOBILE
				&& getPreferenceBooleanValue(USE_3G_IN, false);
	}

	/** The networks that incoming calls are enabled on. */
	public ArrayList<String> getAllIncomingNetworks() {
		ArrayList<String> netWorks = new ArrayList<String>();
		if (getPreferenceBooleanValue(USE_WIFI_IN, true)) {
			netWorks.add("WIFI");
		}
		if (getPreferenceBooleanValue(USE_3G_IN, false)) {
			netWorks.add("3G");
		}
		return netWorks;
	}
}
