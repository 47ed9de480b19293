/*
 * Hosts the main tab screen with Favorites, Recents, Contacts and Dialer tabs, opens on Dialer,
 * and connects to the SIP service. onCreate copies server-supplied values from DataParsing into
 * preferences and builds the tabs. Each onResume binds the service, whose interface lands in the
 * static service field, and starts it on a worker thread that then runs first-run setup. Back and
 * the Exit menu lead to exit_dialog, which unregisters the account, broadcasts an unregister
 * intent and finishes. Both first read a call-state byte from abc.txt and only warn while it
 * signals a call.
 */
package com.milemex.app.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.milemex.app.Iconstants.DataParsing;
import com.milemex.app.R;
import com.milemex.app.api.ISipService;
import com.milemex.app.utils.Log;
import com.milemex.app.utils.PreferencesProviderWrapper;
import com.milemex.app.utils.PreferencesWrapper;

import java.io.FileInputStream;
import java.util.ArrayList;

public class HomeSIP extends TabActivity {
	/**
	 * Set when the binding connects and read by exit_dialog and onDestroy; being static, it
	 * outlives this activity instance.
	 */
	public static ISipService service;
	private PreferencesWrapper prefWrapper;
	private PreferencesProviderWrapper prefProviderWrapper;
	public static final int CLOSE_MENU = 4;
	public static final int ACCOUNTS_MENU = 2;

	public static boolean call_conn_status = false;
	public static int status = 0;
	public static boolean home_status = false;
	String number_call;
	Bundle extras;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder localService) {
			service = ISipService.Stub.asInterface(localService);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.aa_home_tab);

		// Copies Splash.status into the static status and clears home_status each time the
		// activity is created.
		status = Splash.status;
		home_status = false;

		// A fresh launch takes number_call from the intent extras, null when there are none; a
		// recreation reads it back from the saved state under the same key.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras == null) {
				number_call = null;
			} else {
				number_call = extras.getString("number_call");
			}
		} else {
			number_call = (String) savedInstanceState
					.getSerializable("number_call");
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefWrapper = new PreferencesWrapper(this);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		// if key data is present
		if (DataParsing.size != null) {
			System.out.println("Sip home :: if");
			// Only size is null-checked before these writes; sprt and rtrp are written only when
			// present, so otherwise their stored preference values stay as they were.
			prefProviderWrapper.setPreferenceStringValue("ptime",
					DataParsing.size.trim());
			prefProviderWrapper.setPreferenceStringValue("vpn",
					DataParsing.vpn.trim());
			prefProviderWrapper.setPreferenceStringValue("newkey",
					DataParsing.newkey.trim());

			prefProviderWrapper.setPreferenceStringValue("en_pref",
					DataParsing.en_pref);
			prefProviderWrapper.setPreferenceStringValue("pref",
					DataParsing.prefix.trim());
			prefProviderWrapper.setPreferenceStringValue("webcdr",
					DataParsing.webcdr);

			prefWrapper.resetAllDefaultValues();
			if (DataParsing.sprt != null) {
				prefProviderWrapper.setPreferenceStringValue("sprt",
						DataParsing.sprt);
			}
			if (DataParsing.rtrp != null) {
				prefProviderWrapper.setPreferenceStringValue("rtrp",
						DataParsing.rtrp);
			}
			prefProviderWrapper.setPreferenceStringValue("balance",
					DataParsing.bal_url);

		} else {
			System.out.println("Siphome :: else nullpointerException");
		}
		TabHost tabHost = getTabHost();
		Intent intent;
		TabHost.TabSpec spec;

		// Each tab runs an activity inside the tab host with a custom indicator from
		// createTabView; tags tab0 to tab3 follow the order in which the tabs are added.
		intent = new Intent().setClass(this, Favorites.class);
		Drawable drawablefav = getResources().getDrawable(
				R.drawable.ic_tab_favorite_selector);
		View tabViewFav = createTabView(this, "Favorites", drawablefav);
		spec = tabHost.newTabSpec("tab0").setIndicator(tabViewFav)
				.setContent(intent);
		tabHost.addTab(spec);
		
		Drawable drawablerecents = getResources().getDrawable(
				R.drawable.ic_tab_recents_selector);
		View tabViewrecents = createTabView(this, "Recents", drawablerecents);
		intent = new Intent().setClass(this, CallLogsActivity.class);
		spec = tabHost.newTabSpec("tab1").setIndicator(tabViewrecents)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ContactsAc.class);
		Drawable drawablecontact = getResources().getDrawable(
				R.drawable.ic_tab_contacts_selector);
		View tabViewconts = createTabView(this, "Contacts", drawablecontact);
		spec = tabHost.newTabSpec("tab2").setIndicator(tabViewconts)
				.setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, Dialerpage.class);
		Drawable drawabledialer = getResources().getDrawable(
				R.drawable.ic_tab_dialer_selector);
		View tabViewdialer = createTabView(this, "Dialer", drawabledialer);
		spec = tabHost.newTabSpec("tab3").setIndicator(tabViewdialer)
				.setContent(intent);
		tabHost.addTab(spec);
		// Index 3 is the Dialer tab, the last one added, so the screen opens on the dialer.
		tabHost.setCurrentTab(3);

	}
	/**
	 * Inflates tab_custom without a parent and puts the icon above the label by setting it as the
	 * top compound drawable at its intrinsic size.
	 */
	private static View createTabView(final Context context, final String text, Drawable d)
	{

		View view = LayoutInflater.from(context).inflate(R.layout.tab_custom, null ,false);
		TextView tv = (TextView) view.findViewById(R.id.tabTitleText);
		tv.setText(text);	    
		tv.setCompoundDrawablesWithIntrinsicBounds(null, d , null, null);
		tv.setGravity(Gravity.CENTER);

		return view;
	}
	@Override
	protected void onResume() {
		// Binds on every resume with BIND_AUTO_CREATE so the service is created if needed; the
		// interface arrives later in onServiceConnected, so service may still be null right after
		// this call.
		bindService(
				new Intent("com.milemex.app.service.SipService"),
				connection, Context.BIND_AUTO_CREATE);
		startSipService();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Unbinding is attempted only once an interface has been received, and an exception
			// from it does not stop the rest of onDestroy.
			if (service != null) {
				unbindService(connection);
			}
		} catch (Exception e) {

		}
		
		Log.e("HomeSIP", "---DESTROY SIP HOME END---");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ACCOUNTS_MENU, 0, "Settings").setIcon(
				R.drawable.ic_menu_account_list);
		menu.add(0, CLOSE_MENU, 0, "Exit").setIcon(
				R.drawable.ic_lock_power_off);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int callState = 0;
		try {
			FileInputStream fis = openFileInput("abc.txt");
			callState = fis.read();
			fis.close();
		} catch (Exception e) {
			System.out.println("exception in siphome file");
		}
		// The first byte of abc.txt signals a call in progress when it is neither 0 nor -1 (end of
		// file). A missing or unreadable file leaves callState at 0, so the menu works normally.
		if (callState != 0 && callState != -1) {
			invokeCloseDialog("Please disconnect the call first");
			// Besides showing the warning, the selection is still passed on to the superclass.
			result = super.onOptionsItemSelected(item);
		} else
			switch (item.getItemId()) {

			case ACCOUNTS_MENU: {
				Intent settingsActivity = new Intent(getBaseContext(),
						Login.class);
				startActivity(settingsActivity);
				break;
			}

			// Both branches end in break, so Exit never falls through to the default case.
			case CLOSE_MENU: {
				// With a connection still valid for incoming calls the user must confirm first;
				// otherwise any incoming networks are listed in a long toast and the app exits at
				// once.
				if (prefProviderWrapper.isValidConnectionForIncoming()) {
					final Dialog d = new Dialog(HomeSIP.this);

					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.dialog);

					Button yes = (Button) d.findViewById(R.id.btn_alert_ok);
					Button no = (Button) d.findViewById(R.id.btn_alert_cancel);

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							prefProviderWrapper.setPreferenceBooleanValue(
									"has_been_quit",
									true);
							exit_dialog();
						}
					});

					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							d.dismiss();

						}
					});

					d.show();
					break;
				} else {
					ArrayList<String> netWorks = prefProviderWrapper
							.getAllIncomingNetworks();
					if (netWorks.size() > 0) {
						String list = TextUtils.join(", ", netWorks);
						String msg = getString(
								R.string.disconnect_and_will_restart, list);
						Toast.makeText(HomeSIP.this, msg, Toast.LENGTH_LONG)
								.show();
					}
					exit_dialog();
					break;
				}
			}

			default:
				result = super.onOptionsItemSelected(item);
				break;
			}

		return result;
	}

	/**
	 * Starts the SIP service on a background thread and then runs the
	 * first-run setup.
	 */
	private void startSipService() {
		// Starting the service runs off the UI thread, and postStartSipService runs afterwards on
		// this same worker thread.
		Thread t = new Thread("StartSip") {
			public void run() {
				Intent serviceIntent = new Intent(
						"com.milemex.app.service.SipService");
				serviceIntent.putExtra("outgoing_activity", new ComponentName(
						HomeSIP.this, HomeSIP.class));
				startService(serviceIntent);

				postStartSipService();

			};
		};
		t.start();
	}

	protected void postStartSipService() {

		// The flag is read before it is written, so first_run is true only on the first run that
		// stores it, and default values are reset just that once.
		boolean first_run = !prefProviderWrapper.getPreferenceBooleanValue(
				"has_already_setup", false);
		prefProviderWrapper.setPreferenceBooleanValue(
				"has_already_setup", true);

		if (first_run) {
			prefProviderWrapper.resetAllDefaultValues();
		}
	}

	@Override
	public void onBackPressed() {

		int callState = 0;
		try {
			FileInputStream fis = openFileInput("abc.txt");
			callState = fis.read();
			fis.close();
		} catch (Exception e) {
			System.out.println("exception in siphome file");
		}
		// Same call-state test as the menu; either way a dialog is shown, and only the non-call
		// message can lead to exit.
		if (callState != 0 && callState != -1) {
			invokeCloseDialog("Please disconnect the call first");
		} else {
			invokeCloseDialog(getString(R.string.disconnect_and_incoming_explaination));
		}
	}

	private void invokeCloseDialog(final String msg) {

		final Dialog d = new Dialog(HomeSIP.this);

		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog);

		TextView tv_title = (TextView) d.findViewById(R.id.tv_alert_title);

		Button yes = (Button) d.findViewById(R.id.btn_alert_ok);
		Button no = (Button) d.findViewById(R.id.btn_alert_cancel);

		tv_title.setText(msg);

		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK action is chosen by the message text: the call-in-progress warning begins
				// with "Please" and only dismisses, while any other text marks has_been_quit and
				// exits, so any other message starting with that word would also just dismiss.
				if (msg.startsWith("Please")) {
					d.dismiss();
				} else {
					prefProviderWrapper.setPreferenceBooleanValue(
							"has_been_quit", true);
					exit_dialog();
				}
			}
		});

		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();

			}
		});

		d.show();
	}

	/**
	 * Unregisters the account and closes the activity.
	 */
	private void exit_dialog() {
		Log.d("HomeSIP", "True disconnection...");
		System.out.println("True disconnection...");

		try {
			if (service != null) {
				// Called only when the service is bound; a RemoteException is printed, and the
				// unregister broadcast and finish still happen afterwards.
				service.setAccountRegistration(1, 0);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(
				"com.milemex.app.service.ACTION_OUTGOING_UNREGISTER");
		// Names this activity as outgoing_activity, the same extra startSipService passes when
		// starting the service.
		intent.putExtra("outgoing_activity", new ComponentName(HomeSIP.this,
				HomeSIP.class));
		sendBroadcast(intent);
		finish();
	}
}
