/*
 * Stand-in for the device's part in running the app under Robolectric: it starts the stand-in
 * servers on 127.0.0.1, registers the contacts stand-in, points the stored settings link at the
 * settings stand-in, brings up each activity the app asks for (and only those), keeps the
 * activity stack with its lifecycle, sets the network the app sees, and tells what is on the
 * screen.
 */
package com.milemex.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class Device {
	public final Registrar registrar;
	public final SettingsServer server;
	public final Application app;
	/** Intents for other apps (browser, phone, contacts app) that the app sent. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private int toasts;

	public Device() throws Exception {
		registrar = new Registrar();
		server = new SettingsServer(registrar.address());
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
		app = RuntimeEnvironment.getApplication();
	}

	/** Points the stored settings link and method at the settings stand-in. */
	public void pointSettings() {
		app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).edit().putString("opxmllink", server.url() + "/settings").commit();
		app.getSharedPreferences("method_name", Context.MODE_PRIVATE).edit().putString("method_name", "Wallace").commit();
	}

	/** The connection ConnectivityManager reports from now on: "wifi", "mobile" or "none". */
	public void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			boolean on = kind.equals(type == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			shadowOf(cm).setNetworkInfo(type, info);
			if (on) {
				shadowOf(cm).setActiveNetworkInfo(info);
			}
		}
	}

	/** Starts the manifest's launcher activity, as a tap on its icon does. */
	public Activity launch() throws Exception {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void start(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
			outside.add(intent);
			System.out.println("-- intent for another app: " + intent.getAction() + " " + intent.getDataString());
			return;
		}
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					for (ActivityController<? extends Activity> c : stack.subList(i, stack.size())) {
						c.get().finish();
					}
					break;
				}
			}
		}
		if (current() != null && !current().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Runs the main looper for ms milliseconds (at least once), bringing up what the app starts. */
	public Activity settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> started = new ArrayList<Intent>();
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				started.add(0, next); // Robolectric hands the latest first
			}
			for (Intent intent : started) {
				start(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					boolean top = i == stack.size() - 1;
					if (top) {
						c.pause().stop();
					}
					c.destroy();
					stack.remove(i);
					if (top && !stack.isEmpty()) {
						stack.get(stack.size() - 1).start().resume();
					}
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return current();
	}

	/** The dialogs showing over the current activity or its tab, the latest last. */
	public List<Dialog> dialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context owner = d.getContext();
			while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (d.isShowing() && current() != null
					&& (owner == current() || owner instanceof Activity && ((Activity) owner).getParent() == current())) {
				showing.add(d);
			}
		}
		return showing;
	}

	/** The current activity, its visible texts with their view ids, open dialogs and a new toast. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity a = current();
		out.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
		if (a != null) {
			texts(a.getWindow().getDecorView(), out);
		}
		for (Dialog d : dialogs()) {
			out.append("-- dialog\n");
			texts(d.getWindow().getDecorView(), out);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String text = tv.getText().toString();
			if (text.length() == 0 && v instanceof EditText && tv.getHint() != null) {
				text = "(" + tv.getHint() + ")";
			}
			if (text.length() > 0 || v instanceof EditText) {
				out.append("  ").append(idName(v)).append(": ").append(text).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String idName(View v) {
		try {
			return v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "-";
		}
	}

	public void stop() {
		server.stop();
		registrar.close();
	}
}
