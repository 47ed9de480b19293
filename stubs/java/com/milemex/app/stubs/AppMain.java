/*
 * The start: runs the app under Robolectric from the manifest's launcher activity, with the
 * stand-ins of Device, and reads user actions from standard input, one a line:
 *   type ID TEXT | click ID | row ID N | hold ID N | menu TITLE | back | tab N | dialog TEXT | wait MS
 *   | launch | network wifi|mobile|none
 * After each it prints the current screen. Run by stubs/start; not a test.
 */
package com.milemex.app.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class AppMain {
	private Device device;

	@Test
	public void run() throws Exception {
		device = new Device();
		device.launch();
		device.pointSettings();
		System.out.print(device.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				act(line.split(" ", 2)[0], line.contains(" ") ? line.split(" ", 2)[1] : "");
			} catch (Exception e) {
				System.out.println("!! " + e);
			}
			System.out.print(device.screen());
		}
		device.stop();
	}

	private void act(String verb, String arg) throws Exception {
		Activity a = device.current();
		if (a == null && !verb.matches("wait|launch|network")) {
			throw new IllegalStateException("the app has ended");
		}
		List<Dialog> dialogs = device.dialogs();
		String[] args = arg.split(" ", 2);
		long wait = 500;
		switch (verb) {
		case "type":
			((TextView) view(a, dialogs, args[0])).setText(args.length > 1 ? args[1] : "");
			break;
		case "click":
			view(a, dialogs, args[0]).performClick();
			break;
		case "row":
		case "hold":
			AdapterView<?> list = (AdapterView<?>) view(a, dialogs, args[0]);
			int n = Integer.parseInt(args[1]);
			View row = list.getAdapter().getView(n, null, list);
			if (verb.equals("row")) {
				list.performItemClick(row, n, list.getItemIdAtPosition(n));
			} else {
				list.getOnItemLongClickListener().onItemLongClick(list, row, n, list.getItemIdAtPosition(n));
			}
			break;
		case "menu":
			RoboMenu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().toString().equals(arg)) {
					a.onOptionsItemSelected(item);
				}
			}
			break;
		case "back":
			if (!dialogs.isEmpty()) {
				dialogs.get(dialogs.size() - 1).onBackPressed();
			} else {
				inner(a).onBackPressed();
			}
			break;
		case "tab":
			((TabActivity) a).getTabWidget().getChildTabViewAt(Integer.parseInt(arg)).performClick();
			break;
		case "dialog":
			if (dialogs.isEmpty() || !dialogChoice(dialogs.get(dialogs.size() - 1).getWindow().getDecorView(), arg)) {
				throw new IllegalArgumentException("no " + arg + " in an open dialog");
			}
			break;
		case "wait":
			wait = Long.parseLong(arg);
			break;
		case "launch":
			device.launch();
			break;
		case "network":
			device.network(arg);
			break;
		default:
			System.out.println("!! unknown action " + verb);
		}
		device.settle(wait);
	}

	/** The activity on the screen: a TabActivity's current tab, else a itself. */
	private static Activity inner(Activity a) {
		return a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : a;
	}

	/** The view with that id name: in the latest dialog first, then in the tab, then in the activity. */
	private static View view(Activity a, List<Dialog> dialogs, String id) {
		View found = null;
		for (String pkg : new String[] { a.getPackageName(), "android" }) {
			int res = a.getResources().getIdentifier(id, "id", pkg);
			if (res != 0 && !dialogs.isEmpty()) {
				found = dialogs.get(dialogs.size() - 1).findViewById(res);
			}
			if (res != 0 && found == null) {
				found = inner(a).findViewById(res);
			}
			if (res != 0 && found == null) {
				found = a.findViewById(res);
			}
			if (found != null) {
				return found;
			}
		}
		throw new IllegalArgumentException("no view " + id + " on this screen");
	}

	/** Clicks the dialog's button or list item that reads text. */
	private static boolean dialogChoice(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			View child = v;
			for (Object p = v.getParent(); p instanceof View; child = (View) p, p = child.getParent()) {
				if (p instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) p;
					int pos = list.getPositionForView(child);
					return list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
				}
			}
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (dialogChoice(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
