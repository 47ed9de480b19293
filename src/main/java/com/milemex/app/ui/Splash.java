/*
 * Startup screen for a SIP dialer app. It shows the app version, checks that mobile data or Wi‑Fi
 * is up, stores default server settings on first run and loads the stored ones into public
 * statics, and records device details. A background thread then asks DataParsing for server
 * settings, trying the stored link and then a secondary one, writes the settings that worked into
 * preferences and the SIP account row, and opens HomeSIP or Login. A static helper also loads
 * visible contacts that have phone numbers into a sorted name list and a name-to-id map.
 */
package com.milemex.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.milemex.app.Iconstants.DataParsing;
import com.milemex.app.R;
import com.milemex.app.api.SipProfile;
import com.milemex.app.db.DBAdapter;
import com.milemex.app.db.DBProvider;
import com.milemex.app.utils.Log;
import com.milemex.app.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Many fields are public statics, so other screens can read the server link, keys and device
 * details after this activity has finished.
 */
@TargetApi(5)
public class Splash extends Activity {
	/**
	 * Loaded from database id 1 in onCreate and loaded again in saveAccount; when its id is -1 the
	 * checker thread makes no request and ends at Login.
	 */
	private SipProfile account = null;
	private DBAdapter database;

	/**
	 * Result code of the last settings request: 5 means success and routes to HomeSIP; exceptions
	 * set it to 3.
	 */
	public static int status = 5;
	/**
	 * Set to 22 in onCreate and to 11 at the start of saveAccount.
	 */
	public static int status_opxml = 11;

	/**
	 * Defaults used only when no link is stored yet; onCreate then replaces these statics with the
	 * stored values.
	 */
	public static String userSettings_httpLink = "https://tctdarfmkngpntwtmkgenmy.com";
	public static String NAMESPACE = "http://gdx9btiw7b2h0hy1upa3s5ued3kvxdgi.info";
	public static String BAL_SOAP_ACTION = "Seagull";
	public static String BAL_METHOD_NAME = "Seagull";
	public static String SOAP_ACTION = "Wallace";
	public static String METHOD_NAME = "Wallace";

	/**
	 * The activity itself, kept so the background thread can build an AlertDialog through
	 * runOnUiThread.
	 */
	private Activity showAlert;
	/**
	 * Set by onBackPressed so the checker thread does not open another screen after the user has
	 * left.
	 */
	private boolean backbutton_status;
	private SharedPreferences sp;
	private SharedPreferences sp_webmethod;
	/**
	 * Default key values, stored on first run and read back trimmed, so a stored value wins over
	 * these.
	 */
	public static String brand_key = "lsxctu";
	public static String country_key = "fvnkvv";
	public static String isp_key = "hsznmr";
	public static String imei_key = "akqbyg ";
	public static String versionNum_key = "zqxyyq";

	private SharedPreferences sp_brandkey;
	private SharedPreferences sp_countrykey;
	private SharedPreferences sp_carrierkey;
	private SharedPreferences sp_imeikey;
	private SharedPreferences sp_versionkey;

	/**
	 * Device details filled by getLocationname; each is left empty, or given a fallback, when a
	 * lookup fails.
	 */
	public static String country = "";
	public static String isp = "";
	public static String imei = "";
	public static String versionNum = "";

	private boolean alert_status = false;
	/**
	 * Set from the network check in onCreate and read by getLocationname to choose the operator
	 * name.
	 */
	boolean is3g = false;
	boolean isWifi = false;
	private SharedPreferences sp_shortcut_app;
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.splash);
     
	status_opxml = 22;
	showAlert = this;

	// If the package lookup fails, the label keeps its layout text.
	TextView version = (TextView) findViewById(R.id.spversion);
	
	try {
	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	version.setText("Version:"+pinfo.versionName);
	version.setTextColor(Color.BLACK);
	} catch (Exception e) {
	}
	 prefProviderWrapper = new PreferencesProviderWrapper( getApplicationContext() );
	 // Read before the network check, so the field is set even when onCreate returns early.
	 account = SipProfile.getProfileFromDbId(this, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
	
	try {
	ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	// Stored in the fields: getLocationname reads is3g.
	is3g = mobile != null && mobile.isConnectedOrConnecting();
	isWifi = wifi != null && wifi.isConnectedOrConnecting();
	// With neither network up, the dialog is shown and the rest of setup, including the checker
	// thread, is skipped.
	if (!is3g && !isWifi) {
	showDialogError("Please make sure your Network Connection is ON ");
	return;
	}
	} catch (Exception e) {
	// A failure of the check shows the dialog, but setup continues.
	showDialogError("Please make sure your Network Connection is ON ");
	}
	
	// Each preference file holds one setting; "method_name" also gets "iv" and "aes_enckey" in
	// saveAccount.
	sp = getApplicationContext().getSharedPreferences("opxmllink", Context.MODE_PRIVATE);
	sp_webmethod = getApplicationContext().getSharedPreferences("method_name", Context.MODE_PRIVATE);
	sp_brandkey = getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
	sp_countrykey = getApplicationContext().getSharedPreferences("counrtkey", Context.MODE_PRIVATE);
	sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey", Context.MODE_PRIVATE);
	sp_imeikey = getApplicationContext().getSharedPreferences("imeikey", Context.MODE_PRIVATE);
	sp_versionkey = getApplicationContext().getSharedPreferences("versionkey", Context.MODE_PRIVATE);
	sp_shortcut_app = getApplicationContext().getSharedPreferences("appshortcut", Context.MODE_PRIVATE);
	// Must come after sp_shortcut_app is assigned, because createshortcut reads it.
	createshortcut();
	
	String fromSettings_link = sp.getString("opxmllink", "");
	if (fromSettings_link.length() == 0 || fromSettings_link.equals("http://")) {
	// First start: store the default link, method and keys
	SharedPreferences.Editor save_link = sp.edit();
	save_link.putString("opxmllink", userSettings_httpLink);
	save_link.commit();
	SharedPreferences.Editor save_method = sp_webmethod.edit();
	save_method.putString("method_name", METHOD_NAME);
	save_method.commit();
	SharedPreferences.Editor save_key = sp_brandkey.edit();
	save_key.putString("webkey", brand_key);
	save_key.commit();
	SharedPreferences.Editor save_country_key = sp_countrykey.edit();
	save_country_key.putString("save_country_key", country_key);
	save_country_key.commit();
	SharedPreferences.Editor save_carrier_key = sp_carrierkey.edit();
	save_carrier_key.putString("save_carrier_key", isp_key);
	save_carrier_key.commit();
	SharedPreferences.Editor save_imei_key = sp_imeikey.edit();
	save_imei_key.putString("save_imei_key", imei_key);
	save_imei_key.commit();
	SharedPreferences.Editor save_version_key = sp_versionkey.edit();
	save_version_key.putString("save_version_key", versionNum_key);
	save_version_key.commit();
	
	}
	// Reloaded after seeding, so later code always uses the stored values; SOAP_ACTION is kept
	// equal to the method name.
	userSettings_httpLink = sp.getString("opxmllink", "");
	METHOD_NAME = sp_webmethod.getString("method_name", "");
	SOAP_ACTION = METHOD_NAME;
	brand_key = sp_brandkey.getString("webkey", brand_key).trim();
	country_key = sp_countrykey.getString("save_country_key", country_key).trim();
	isp_key = sp_carrierkey.getString("save_carrier_key", isp_key).trim();
	imei_key = sp_imeikey.getString("save_imei_key", imei_key).trim();
	versionNum_key = sp_versionkey.getString("save_version_key",versionNum_key).trim();
	
	 // Overwrites the private file abc.txt with one zero byte; a failure is only printed.
	 try {
	 FileOutputStream fos = openFileOutput("abc.txt",
		 Context.MODE_PRIVATE);
	 
	 fos.write(0);
	 fos.close();
	 } catch (Exception e) {
	 System.out.println("exception in ustate");
	 }
	// Clears the balance held by DataParsing before new settings are fetched.
	DataParsing.balance = "";
	
	// Must run after the network check, because it reads is3g.
	getLocationname();
	// The settings request runs here, off the main thread, and this thread picks the next screen
	// once it returns.
	Thread checker = new Thread() {
		public void run() {
			try {
				int wait = 0;
				// No account row: the thread sleeps 30 times 100 ms (about 3 s) and then reaches
				// the Login routing below.
				if (account.id == -1) {
					while (wait < 3000) {
						sleep(100);
						wait += 100;
					}
				} else {
					saveAccount();

					// On success the activity finishes even if back was pressed; when status is
					// not 5 the code falls through to the routing after the try.
					if (status == 5) {
						if (!backbutton_status) {
							Login.reg_bal = true;
							startActivity(new Intent(Splash.this, HomeSIP.class));
						}
						finish();
					}
				}
			} catch (Exception e) {
	
				// Same routing as the normal path: Login unless the account exists and status is
				// 5, or back was pressed.
				if (!(account.id != -1 && status == 5) && !backbutton_status) {
					if (!alert_status) {
						startActivity(new Intent(Splash.this, Login.class));
						finish();
					} else {
	
						runOnUiThread(new Runnable() {
							public void run() {
	
								showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
							}
						});
					}
				}
				return;
			} catch (Throwable e) {
	
				if (!(account.id != -1 && status == 5) && !backbutton_status) {
					if (!alert_status) {
						startActivity(new Intent(Splash.this, Login.class));
						finish();
					} else {
	
						runOnUiThread(new Runnable() {
							public void run() {
	
								showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
							}
						});
					}
				}
				throw e;
			}
	
			// Reached after the no-account wait or after a request that did not return status 5.
			if (!(account.id != -1 && status == 5) && !backbutton_status) {
				if (!alert_status) {
					startActivity(new Intent(Splash.this, Login.class));
					finish();
				} else {
	
					runOnUiThread(new Runnable() {
						public void run() {
	
							showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
						}
					});
				}
			}
		}
	};
	
	checker.start();
	new Thread(new Runnable() {
	@Override
	public void run() {
	}
	}).start();
	
	}

	
	
	/**
	 * Fills country, isp, imei and versionNum; each has its own try, so one failed lookup does not
	 * stop the others.
	 */
	private void getLocationname() {
		try {
			// try catch for country and isp name

			TelephonyManager tele_mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Two-letter ISO code of the current network's country; may be empty when there is no
			// mobile network.
			country = tele_mgr.getNetworkCountryIso();
			if (country.length() == 0 || country.equals(null)) {
				country = "";
			}
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A non-empty SIM country plus an active mobile connection gives the SIM operator
			// name; otherwise isp becomes "Wifi".
			String operatorName = tm.getSimCountryIso();
			if (operatorName.length() != 0 && is3g) {
				operatorName = tm.getSimOperatorName();
			} else {
				operatorName = "Wifi";
			}

			if (operatorName.length() == 0 && operatorName.equals(null)) {
				isp = "wifi";
			} else {
				isp = operatorName;
			}

		} catch (Exception e) {
			country = "";
			isp = "";
		}

		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception here, for example a missing phone-state permission, gives the fallback
			// "00000".
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			imei = "00000";
			Log.e("Splash",
					"Impossible to find version of current package !!");
		}

		try {
			// versionName from the package manager; only a missing package falls back to "1.3.1".
			versionNum = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionNum = "1.3.1";
			Log.e("Splash",
					"Impossible to find version of current package !!");
		}

	}

	/**
	 * Asks the launcher once for a home-screen icon that opens Splash; the stored flag is a
	 * string, "true" or "false".
	 */
	private void createshortcut() {
		String isshortcut = sp_shortcut_app.getString("shotcut", "false");
		Log.e("Shortcut", "Shortcut created :: "+isshortcut);
		if (isshortcut.equals("false"))
		{
			// The flag is saved before the broadcast, so the request is not sent again even if the
			// launcher ignores it.
			SharedPreferences.Editor save_link_short = sp_shortcut_app.edit();
			save_link_short.putString("shotcut", "true");
			save_link_short.commit();
			Intent shortcutIntent = new Intent(getApplicationContext(),
					Splash.class);

			shortcutIntent.setAction(Intent.ACTION_MAIN);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "VoipDialer");
			addIntent
					.putExtra(
							Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(
									getApplicationContext(),
									R.drawable.ic_launcher_phone));
			// This action is handled only by launchers that accept install-shortcut broadcasts.
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(addIntent);
		}
	}

	/**
	 * The dialog cannot be dismissed without pressing OK, and OK finishes the activity.
	 */
	private void showDialogError(String msg) {
		(new AlertDialog.Builder(this)).setTitle(R.string.warning)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();

	}

	/**
	 * Leaving with Home finishes the splash so it is not left in the back stack.
	 */
	@Override
	protected void onUserLeaveHint() {
		finish();
	}

	/**
	 * Requests the server settings from the stored link; if that fails, retries
	 * with the secondary link and stores whichever link answered.
	 */
	private void saveAccount() {
		// The adapter opened here is closed by save() or by the failure branches below.
		database = new DBAdapter(this);
		database.open();

		// Fresh copy of the account, so save() edits the current row values.
		account = SipProfile.getProfileFromDbId(this, 1L, DBProvider.ACCOUNT_FULL_PROJECTION);
		try {

			status_opxml = 11;			
			try {
				// First attempt with the stored link and method; the account display name is
				// passed, or null when there is no account.
				status = DataParsing.setOpxmlUDP(userSettings_httpLink,
						METHOD_NAME, account != null ? account.display_name : null);

				// The stored link is replaced with fip/fports only when the request succeeded and
				// the link used equals the secondary fip2; blank iv or key values are not stored.
				if (status == 5 && DataParsing.fip2.equals(userSettings_httpLink)) {

					try {
						SharedPreferences.Editor save_link = sp.edit();
						save_link.putString("opxmllink", DataParsing.fip);
						save_link.commit();
						SharedPreferences.Editor save_method = sp_webmethod
								.edit();
						save_method.putString("method_name",
								DataParsing.fports);

						if (DataParsing.iv.trim().length() > 0)
							save_method.putString("iv", DataParsing.iv);

						if (DataParsing.aes_enckey.trim().length() > 0)
							save_method.putString("aes_enckey",
									DataParsing.aes_enckey);

						save_method.commit();
						userSettings_httpLink = DataParsing.fip;
						METHOD_NAME = DataParsing.fports;
					} catch (Exception e) {
						System.out
								.println("Responsedata Second:> JSON Parsing Error :: "
										+ e.getLocalizedMessage());
					}
				}
			} catch (Exception e) {
				// Any exception from the first request is treated as failure, which leads to the
				// retries below.
				status = 3;

			}
			System.out.println("Statusstatus :"+status);
			// On the first success the account is updated and the method returns at once, skipping
			// the 2 s pause.
			if (status == 5) {
				save();
				return;

			} else {

				try {
					// Empty primary values are filled from the secondary set, so the link stored
					// next is never left empty when fip2 is set.
					if (DataParsing.fip.length() == 0) {
						DataParsing.fip = DataParsing.fip2;
						DataParsing.fports = DataParsing.fports2;
						DataParsing.iv = DataParsing.f_IV2;
						DataParsing.aes_enckey = DataParsing.f_encryptionKey2;
					}

					// Primary values are stored before the retry, whether or not the retry
					// succeeds.
					SharedPreferences.Editor save_link = sp.edit();
					save_link.putString("opxmllink",DataParsing.fip); 
					save_link.commit();
					SharedPreferences.Editor save_method = sp_webmethod.edit();
					save_method.putString("method_name",DataParsing.fports);
					save_method.putString("iv",	DataParsing.iv);
					save_method.putString("aes_enckey",DataParsing.aes_enckey);
					save_method.commit();
					userSettings_httpLink = DataParsing.fip;
					METHOD_NAME = DataParsing.fports;
				} catch (Exception e) {
					System.out.println("Responsedata Second:> JSON Parsing Error :: "
							+ e.getLocalizedMessage());
				}
				try {
					// Second attempt, using the link and method just stored.
					status = DataParsing.setOpxmlUDP(userSettings_httpLink,
							METHOD_NAME,
							account != null ? account.display_name : null);
					if (status == 5) {
						try {
							SharedPreferences.Editor save_link = sp.edit();
							save_link.putString("opxmllink", DataParsing.fip);
							save_link.commit();
							SharedPreferences.Editor save_method = sp_webmethod
									.edit();
							save_method.putString("method_name",
									DataParsing.fports);

							if (DataParsing.iv.trim().length() > 0)
								save_method.putString("iv", DataParsing.iv);

							if (DataParsing.aes_enckey.trim().length() > 0)
								save_method.putString("aes_enckey",
										DataParsing.aes_enckey);

							save_method.commit();
							userSettings_httpLink = DataParsing.fip;
							METHOD_NAME = DataParsing.fports;
						} catch (Exception e) {
							System.out
									.println("Responsedata Second:> JSON Parsing Error :: "
											+ e.getLocalizedMessage());
						}
					}
					else
					{
						// Third attempt with the secondary link, method, IV and key, which are
						// stored before the request.
						try {
							// fall back to the secondary link
							SharedPreferences.Editor save_link = sp.edit();
							save_link.putString("opxmllink", DataParsing.fip2);
							save_link.commit();
							SharedPreferences.Editor save_method = sp_webmethod
									.edit();
							save_method.putString("method_name",
									DataParsing.fports2);
							save_method.putString("iv", DataParsing.f_IV2);
							save_method.putString("aes_enckey",
									DataParsing.f_encryptionKey2);
							save_method.commit();
							userSettings_httpLink = DataParsing.fip2;
							METHOD_NAME = DataParsing.fports2;
							status = DataParsing.setOpxmlUDP(userSettings_httpLink,
									METHOD_NAME,
									account != null ? account.display_name : null);
							// After this success only fip and fports are stored; the secondary IV
							// and key stay in place.
							if (status == 5) {
								try {
									SharedPreferences.Editor save_link2 = sp.edit();
									save_link2.putString("opxmllink", DataParsing.fip);
									save_link2.commit();
									SharedPreferences.Editor save_method2 = sp_webmethod
											.edit();
									save_method2.putString("method_name",
											DataParsing.fports);
									save_method2.commit();
									userSettings_httpLink = DataParsing.fip;
									METHOD_NAME = DataParsing.fports;
								} catch (Exception e) {
									System.out
											.println("Responsedata Second:> JSON Parsing Error :: "
													+ e.getLocalizedMessage());
								}
							}
						} catch (Exception e) {
							System.out
									.println("Responsedata Second:> JSON Parsing Error :: "
											+ e.getLocalizedMessage());
						}
					}
				} catch (Exception jsonEx) {
					// An exception from the second attempt ends the method with status 3, with no
					// alert and no pause.
					status = 3;
					System.out
							.println("resultRequest :: Opxml sec link :: " + jsonEx.getLocalizedMessage());
					database.close();
					return;
				}

			}
			// Any status other than 5 at this point shows "Server Error 3" on the UI thread.
			try {
				if (status == 5) {
					save();
				} else {
					totalAccounts = 1;
					
					database.close();
					runOnUiThread(new Runnable() {
						public void run() {
							String alerTitle = "ALERT";
							String alerMsg = "Server Error 3";
							try {
								(new AlertDialog.Builder(showAlert))
										.setTitle(alerTitle)
										.setMessage(alerMsg).show();
							} catch (Exception e) {
								Log.e("UserInfoActivity", "Error in alert server2");
							}
						}
					});
				}
				totalAccounts = 1;
				
				database.close();
				// Keeps the checker thread waiting 2 s before it picks the next screen.
				Thread.sleep(2000);

			} catch (Exception alertError) {
				status = 3;
				System.out
						.println("resultRequest :: Opxml sec link :: " + alertError.getLocalizedMessage());
			}

		} catch (Exception unabletoprocess) {
			
			database.close();
			unabletoprocess.printStackTrace();
		}
	}

	/**
	 * Copies the fetched settings into the account row; DataParsing values are trimmed, and empty
	 * ones get defaults.
	 */
	private void save() {
		if (account.id != -1) {

			if (DataParsing.rereg.trim().length() != 0) {
				// A non-numeric value throws here; saveAccount's outer catch handles it, but
				// status stays 5, so the app still opens HomeSIP.
				account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
			} else {
				account.reg_timeout = Integer.parseInt("1800");
			}

			if (DataParsing.rtrp.trim().length() != 0) {
				account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
			} else {
				account.rtp_port = Integer.parseInt("4000");
			}

			account.reg_uri = "sip:" + DataParsing.registrarIp.trim();

			
			if (DataParsing.keep.trim().length() != 0) {
				account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
			} else {
				account.ka_interval = Integer.parseInt("5");
			}
			String[] serverParts = account.reg_uri.split(":");
			String accountUserName = account.username;
			// username@server
			String newCallerId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(	"caller_id", "");
			if (newCallerId != null && newCallerId.length() > 0) {
				account.acc_id = newCallerId + " <sip:" + Uri.encode(accountUserName)
						+ "@" + serverParts[1].trim() + ">";
			}
			// Only the value "on", in any case, routes calls through DataParsing.ip as the
			// outbound proxy; anything else clears the proxies.
			if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
				account.proxies = new String[] { "sip:" + DataParsing.ip };
			} else {
				account.proxies = null;
			}
			// The row is written through the content provider using the account id appended to the
			// base URI.
			getContentResolver()
					.update(ContentUris.withAppendedId(
							SipProfile.ACCOUNT_ID_URI_BASE, account.id),
							account.getDbContentValues(), null, null);
		
		}
		database.close();
		// Saves the call-log URL and refreshes call logs on a separate thread; the placeholder
		// "u1s1er" in the URL is replaced with the SIP username.
		final Thread t = new Thread() {
			public void run() {

				prefProviderWrapper.setPreferenceStringValue( "webcdr", DataParsing.webcdr );

				String calllogurl=prefProviderWrapper.getPreferenceStringValue( "webcdr", "http://cdr.example/c/n.aspx?login=u1s1er" );
				CallLogsActivity.upDateCallLogs(calllogurl.replace("u1s1er",
						account.getSipUserName()).trim());

			}
		};
		t.start();
	}

	@Override
	public void onBackPressed() {
		// Read by the checker thread so that the next screen is not opened.
		backbutton_status = true;
		finish();
	}
	private PreferencesProviderWrapper prefProviderWrapper;
	
	/**
	 * True while load is running; reset on both success and failure.
	 */
	static public boolean mLoading = false;
	static String contactId;
	static String contactName;
	static String phoneNo;
	static String hasPhone;
static String lookupID;
static public ArrayList<String> myArr;
public static Hashtable<String, String> contact_id_list ;
public static int totalAccounts;
/**
 * Rebuilds myArr and contact_id_list from scratch on each call; contacts without a phone number
 * are skipped.
 */
static public void load(final Context mContext){
	try{


		mLoading=true;
		final Uri uri = Contacts.CONTENT_URI;

		final String[] projection = new String[] { Contacts._ID,Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
		// Only contacts in visible groups are read, sorted by display name using locale collation.
		final String selection = Contacts.IN_VISIBLE_GROUP + " = '1'";

		final String orderBy = Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";

		final Cursor cursor = mContext.getContentResolver().query(uri,
				projection, selection, null, orderBy);

		myArr = new ArrayList<String>();
		  contact_id_list = new Hashtable<String, String>();
		while (cursor.moveToNext()) {

			contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			hasPhone = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

			// The count flag is stored as a string, so it is parsed before the comparison.
			if (Integer.parseInt(hasPhone) > 0) {
				// the contact has a number, so query its phone entries
				Cursor phones = mContext.getContentResolver().query(
						Phone.CONTENT_URI,
						null,
						Phone.CONTACT_ID + " = ?",
						new String[] { String.valueOf(contactId) }, 
						null);
				while (phones.moveToNext()) {
					phoneNo = phones
							.getString(phones
									.getColumnIndex(Phone.NUMBER));
					
					// The name is taken again from each phone row, so the contact is stored under
					// the name from its last phone row.
					contactName = phones
					.getString(phones
							.getColumnIndex(Phone.DISPLAY_NAME));
					
					phones.getString(phones.getColumnIndex(Phone.TYPE));
					System.out.println("number Contactname  "+contactName+":: number :"+phoneNo);
				}
				// Two contacts with the same name both appear in myArr, but the map keeps only the
				// later id.
				if (contactName!= null) {
					myArr.add(contactName);
					  contact_id_list.put(contactName, contactId);
				}
				if (phones != null) {
					phones.close();
				}
			}
		}
		// Sorted again ignoring case, so "alice" comes before "Bob".
		Collections.sort(myArr, new Comparator<String>(){
				@Override
				public int compare(String first, String second) {
					return first.compareToIgnoreCase(second);
				}
		});
		if (cursor != null)
			cursor.close();
		mLoading=false;
	}catch (Exception e) {
		// Any failure ends loading with the flag cleared; the list and map keep whatever was added
		// up to that point.
		mLoading=false;
	}
}



}
