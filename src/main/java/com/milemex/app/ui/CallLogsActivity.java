package com.milemex.app.ui;

import android.app.ListActivity;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/** Recents tab: the account's call records from the web CDR link. */
public class CallLogsActivity extends ListActivity {
	private static final String TAG_number = "number";
	private static final String TAG_details = "details";
	private static ArrayList<HashMap<String, String>> callLogs = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onResume() {
		super.onResume();
		setListAdapter(new SimpleAdapter(this, callLogs, android.R.layout.simple_list_item_2,
				new String[] { TAG_number, TAG_details }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
	}

	/** Downloads the call records, one call a line "number,date,duration", and keeps them. */
	public static void upDateCallLogs(String url) {
		ArrayList<HashMap<String, String>> logs = new ArrayList<HashMap<String, String>>();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				String[] call = line.split(",");
				if (call.length >= 3) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_number, call[0].trim());
					map.put(TAG_details, call[1].trim() + "  " + call[2].trim());
					logs.add(map);
				}
			}
			rd.close();
			callLogs = logs;
		} catch (Exception e) {
			System.out.println("Call logs not updated :: " + e.getLocalizedMessage());
		}
	}

	/** Back goes to the hosting tab activity, as in Favorites. */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
