/*
 * Runs the login screen. It collects a brand pin, username and password, queries a provisioning
 * service through DataParsing.setOpxmlUDP and, when that returns status 5, fills the SIP profile
 * stored under id 1 from the parsed DataParsing values. The profile is inserted or updated through
 * the content resolver, then HomeSIP opens. Endpoint settings (link, method name, keys) live in
 * several SharedPreferences files and are mirrored into static fields of Splash; both the first
 * attempt and the retry rewrite them. The static status field carries each result from background
 * work to the UI-thread callbacks. The flow is: buildAccount validates the input,
 * getAccount_details makes the first query, and on status 3 get_Second_url retries with a primary
 * and then a secondary endpoint.
 */
package com.milemex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milemex.app.Iconstants.DataParsing;
import com.milemex.app.R;
import com.milemex.app.api.SipProfile;
import com.milemex.app.db.DBProvider;
import com.milemex.app.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class Login extends Activity {
	private EditText mEtUsername, mEtPassword, mEtbrandpin;
	private CheckBox mshowPassword;
	/**
	 * Holds this activity so that Runnables posted from background threads have a context for
	 * their alert dialogs.
	 */
	private Activity showAlert;

	/**
	 * Public static flag that is raised each time the submit button is tapped.
	 */
	public static boolean reg_bal = false;
	Button submit, cancel, registration;
	private InputMethodManager mInputMethodManager;
	private PreferencesProviderWrapper prefProviderWrapper;
	private SipProfile account;

	private String callerId;
	private String password;
	/**
	 * Static, so it is shared by every instance; it is set true in onCreate and onResume, and the
	 * tasks check it before navigating or showing alerts.
	 */
	private static boolean is_screen_active = false;

	/**
	 * Static result code written by background work and read later by UI-thread callbacks. Only 5
	 * leads to saving the account. This class itself writes 3 when the first query throws and 33
	 * from the retry task's outermost catch; other values come from DataParsing.setOpxmlUDP.
	 */
	private static int status = 0;

	/**
	 * Seven separate preference files, each opened in onCreate and holding one endpoint setting
	 * (plus iv and aes_enckey in the method file); they must be opened before any task runs,
	 * because the tasks edit them.
	 */
	private SharedPreferences sp, sp_webmethod, sp_brandkey, sp_countrykey,
			sp_carrierkey, sp_imeikey, sp_versionkey;
	private String branpin;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		showAlert = this;

		mEtbrandpin = (EditText) findViewById(R.id.brandpin);
		mEtUsername = (EditText) findViewById(R.id.screen_identity_editText_impi);
		mEtPassword = (EditText) findViewById(R.id.screen_identity_editText_password);
		mshowPassword = (CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword);

		submit = (Button) findViewById(R.id.screen_identity_btnsubmit);
		cancel = (Button) findViewById(R.id.screen_identity_btncancel);
		registration = (Button) findViewById(R.id.con_add_settings);

		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		// Loads the profile with database id 1. An id of -1 marks that no row exists yet, which
		// later makes every save an insert instead of an update.
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		is_screen_active = true;
		// Prefills the three fields from a stored profile, or shows hints when there is none.
		if (account.id != -1) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}

		sp = getApplicationContext().getSharedPreferences("opxmllink",
				Context.MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences(
				"method_name", Context.MODE_PRIVATE);
		sp_brandkey = getApplicationContext().getSharedPreferences("key",
				Context.MODE_PRIVATE);

		// for country_key , isp_key , imei_key and versionNum_key
		sp_countrykey = getApplicationContext().getSharedPreferences(
				"counrtkey", Context.MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey",
				Context.MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey",
				Context.MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences(
				"versionkey", Context.MODE_PRIVATE);

		// OPXML Settings
		Splash.userSettings_httpLink = sp.getString("opxmllink", "");
		// Each value restored here defaults to an empty string when it was never saved, so a first
		// run leaves Splash with empty endpoint settings until a query stores new ones.
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
		// The SOAP action is kept identical to the method name wherever the method name is set.
		Splash.SOAP_ACTION = Splash.METHOD_NAME;
		Splash.brand_key = sp_brandkey.getString("webkey", "").trim();

		// for country_key , isp_key , imei_key and versionNum_key

		Splash.country_key = sp_countrykey.getString("save_country_key", "")
				.trim();
		Splash.isp_key = sp_carrierkey.getString("save_carrier_key", "").trim();
		Splash.imei_key = sp_imeikey.getString("save_imei_key", "").trim();
		Splash.versionNum_key = sp_versionkey.getString("save_version_key", "")
				.trim();

		// Switches the password field's input type as the checkbox changes, so the same field is
		// redrawn with or without masking.
		mshowPassword
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mEtPassword
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							mEtPassword
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
											| InputType.TYPE_CLASS_TEXT);
						}

					}
				});

		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				reg_bal = true;
				// Hides the keyboard before validation so that a following alert dialog is not
				// covered.
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(
							mEtPassword.getWindowToken(), 0);
				}

				// Validates the fields and, when they pass, starts getAccount_details; the button
				// is disabled only once that task's network check passes.
				buildAccount();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		final TextView tv_loginlink = (TextView) findViewById(R.id.txt_loginlink);
		tv_loginlink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String url = tv_loginlink.getText().toString().trim();
				if (!url.startsWith("https://") && !url.startsWith("http://")) {
					url = "http://" + url;
				}

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		final TextView txt_callnumber1 = (TextView) findViewById(R.id.txt_callnumber1);
		txt_callnumber1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String num = txt_callnumber1.getText().toString().trim();

				// Dashes are removed before building the tel: URI, e.g. "12-34-56" becomes
				// "tel:123456".
				String num1 = num.replace("-", "");
				// ACTION_CALL places the call directly, which requires the CALL_PHONE permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + num1));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);

			}
		});

		final TextView txt_callnumber2 = (TextView) findViewById(R.id.txt_callnumber2);
		txt_callnumber2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String num = txt_callnumber2.getText().toString().trim();
				String num2 = num.replace("-", "");
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + num2));
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		is_screen_active = true;
		// The button reads "Settings" only when the username field is non-empty and a stored
		// profile exists; every other combination reads "Registration".
		if (mEtUsername.getText().toString().length() > 0) {
			if (account.id != -1) {
				registration.setText("Settings");
			} else {
				registration.setText("Registration");
			}
		} else {
			registration.setText("Registration");
		}

	}

	/**
	 * Reads the three fields trimmed and the caller_id from default preferences (empty if unset),
	 * which setProfileAccount later puts in front of the account id. Any empty field gives the
	 * first alert. An inner space in the brand pin or username gives the second, e.g. "ab cd"
	 * fails while " abcd " passes after trimming. The password is not checked for spaces.
	 */
	protected void buildAccount() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		branpin = mEtbrandpin.getText().toString().trim();
		username = mEtUsername.getText().toString().trim();
		password = mEtPassword.getText().toString().trim();
		callerId = prefs.getString("caller_id", "");
		if (branpin.trim().length() == 0 || username.trim().length() == 0
				|| password.length() == 0) {
			new AlertDialog.Builder(this).setTitle("ALERT").setMessage(
					" Please enter the credentials ").show();
		} else if (branpin.contains(" ") || username.contains(" ")) {
			new AlertDialog.Builder(this).setTitle("ALERT").setMessage(
					"Please enter the valid credentials").show();
		} else {
			new getAccount_details().execute();
		}
	}

	/**
	 * Checks the network, then runs the save on a plain background thread along one of three
	 * paths: a local shortcut when the stored profile already matches, a save when a previous
	 * query left status 5, or a second service lookup when status is 311.
	 */
	private void saveAccount() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Either mobile or Wi-Fi counts, and a connection still being set up is accepted as well.
		boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
		boolean isWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		if (!is3g && !isWifi) {

			Toast.makeText(this,
					"Please make sure your Network Connection is ON",
					Toast.LENGTH_LONG).show();

		} else {

			submit.setEnabled(false);

			// Reloads the profile so its id reflects the current database row before the
			// insert-or-update choice below.
			account = SipProfile.getProfileFromDbId(this, 1,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			try {
				// starting background thread
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							// the stored profile matches and the splash check
							// passed, so the opxml link is not called again
							String splash_status = prefProviderWrapper
									.getPreferenceStringValue("splash_status",
											"False");
							// Shortcut: when the stored display name equals the entered brand pin
							// and splash_status is anything but its default "False", status is
							// forced to 5 and the account is saved without contacting the server.
							if (account != null
									&& account.display_name.equals(branpin)
									&& !splash_status.equals("False")) {
								Login.status = 5;
								setProfileAccount();
								if (account.id == -1) {
									getContentResolver()
											.insert(SipProfile.ACCOUNT_URI,
													account.getDbContentValues());
								} else {
									getContentResolver()
											.update(ContentUris
													.withAppendedId(
															SipProfile.ACCOUNT_ID_URI_BASE,
															account.id),
													account.getDbContentValues(),
													null, null);
								}
								close();
							} else {
								// A status of 5 left by an earlier query marks splash_status
								// "True", so the next call with the same brand pin takes the
								// shortcut above.
								if (Login.status == 5) {
									prefProviderWrapper
											.setPreferenceStringValue(
													"splash_status", "True");
									setProfileAccount();
									if (account.id == -1) {
										getContentResolver()
												.insert(SipProfile.ACCOUNT_URI,
														account.getDbContentValues());
									} else {
										getContentResolver()
												.update(ContentUris
														.withAppendedId(
																SipProfile.ACCOUNT_ID_URI_BASE,
																account.id),
														account.getDbContentValues(),
														null, null);
									}
								} else {
									// Only status 311 continues to the second service lookup;
									// every other non-5 status re-enables submit, shows an alert
									// on the UI thread and ends the thread without calling
									// close().
									if (Login.status != 311) {
										showAlert
												.runOnUiThread(new Runnable() {

													public void run() {

														String message = "Server error.";

														if (Login.status == 2) {
															message = "Server error.";
														}

														submit.setEnabled(true);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																showAlert);

														builder.setTitle(
																"ALERT")
																.setMessage(
																		message)
																.show();

													}

												});
										return;
									}

									/*
									 * brand_key and NewUserSettingsHttpLink
									 * value getting from webservice2
									 */
									String respondate = null;
									// Stays null when the request throws, which the check after
									// the request treats as a failure.
									String webservic_detail[] = null;
									// Posts the brand key as a form body and reads the whole
									// reply. The lines are joined with no separator, then the
									// result is split on commas.
									try {
										URL url = new URL(
												"http://service.example/");

										URLConnection conn = url
												.openConnection();
										conn.setDoOutput(true);
										OutputStreamWriter wr = new OutputStreamWriter(
												conn.getOutputStream());
										wr.write("wnbrnj=" + Splash.brand_key);
										wr.flush();

										StringBuffer answer = new StringBuffer();

										BufferedReader rd = new BufferedReader(
												new InputStreamReader(conn
														.getInputStream()));

										String line;
										while ((line = rd.readLine()) != null) {
											answer.append(line);
										}
										wr.close();
										rd.close();

										respondate = answer.toString();
										webservic_detail = respondate
												.split(",");

									} catch (IOException e){
										// Failures are only printed, so control continues to the
										// null check below.
										System.out.println(e);
									} catch(Exception e) {

										System.out.println(e);

									}

									System.out
											.println("Secondxml responcedate ::  "
													+ respondate);

									// A missing reply, or a reply equal to the stored link, shows
									// an alert and stops before any preference is changed.
									if (webservic_detail == null
											|| Splash.userSettings_httpLink
													.equals(respondate)) {

										showAlert.runOnUiThread(new Runnable() {

											public void run() {

												String message = "Server Error";

												submit.setEnabled(true);
												AlertDialog.Builder builder = new AlertDialog.Builder(
														showAlert);

												builder.setTitle("ALERT")
														.setMessage(message)
														.show();

											}

										});
										return;
									}

									SharedPreferences.Editor save_link = sp
											.edit();
									save_link.putString("opxmllink",
											"http://"
													+ webservic_detail[0]);
									save_link.commit();
									SharedPreferences.Editor save_method = sp_webmethod
											.edit();
									save_method.putString("method_name",
											webservic_detail[1]);
									save_method.commit();
									SharedPreferences.Editor save_key = sp_brandkey
											.edit();
									save_key.putString("webkey",
											webservic_detail[2]);
									save_key.commit();

									SharedPreferences.Editor save_country_key = sp_countrykey
											.edit();
									save_country_key.putString(
											"save_country_key",
											webservic_detail[3]);
									save_country_key.commit();

									SharedPreferences.Editor save_isp_key = sp_carrierkey
											.edit();
									save_isp_key.putString("save_carrier_key",
											webservic_detail[4]);
									save_isp_key.commit();

									SharedPreferences.Editor save_imei_key = sp_imeikey
											.edit();
									save_imei_key.putString(
											"save_imei_key",
											webservic_detail[5]);
									save_imei_key.commit();

									SharedPreferences.Editor save_version_key = sp_versionkey
											.edit();
									save_version_key.putString(
											"save_version_key",
											webservic_detail[6]);
									save_version_key.commit();
									System.out.println("respone 3 ::"
											+ webservic_detail[3]);
									System.out.println("respone 4 ::"
											+ webservic_detail[4]);
									System.out.println("respone 5 ::"
											+ webservic_detail[5]);
									System.out.println("respone 6 ::"
											+ webservic_detail[6]);

									// OPXML Settings
									Splash.userSettings_httpLink = sp
											.getString("opxmllink", "");
									// Re-reads everything just committed so the Splash statics
									// match the stored values, trimmed where the onCreate restore
									// trims them.
									Splash.METHOD_NAME = sp_webmethod
											.getString("method_name", "");
									Splash.SOAP_ACTION = Splash.METHOD_NAME;

									Splash.brand_key = sp_brandkey.getString(
											"webkey", "").trim();

									// for country_key , isp_key , imei_key
									// and versionNum_key

									Splash.country_key = sp_countrykey
											.getString("save_country_key",
													"").trim();
									Splash.isp_key = sp_carrierkey
											.getString("save_carrier_key",
													"").trim();
									Splash.imei_key = sp_imeikey
											.getString("save_imei_key", "")
											.trim();
									Splash.versionNum_key = sp_versionkey
											.getString("save_version_key",
													"").trim();

									// Status 3 and any other non-5 value end here with an alert,
									// submit re-enabled and no save.
									if (Login.status != 5) {
										if (Login.status == 3) {

											showAlert
													.runOnUiThread(new Runnable() {

														public void run() {

															String message = "Server Error";

															submit.setEnabled(true);
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	showAlert);

															builder.setTitle(
																	"ALERT")
																	.setMessage(
																			message)
																	.show();

														}

													});
											return;
										}
										showAlert
												.runOnUiThread(new Runnable() {

													public void run() {

														String message = "Server Error.";

														if (Login.status == 2) {
															message = "Server Error.";
														}

														submit.setEnabled(true);
														AlertDialog.Builder builder = new AlertDialog.Builder(
																showAlert);

														builder.setTitle(
																"ALERT")
																.setMessage(
																		message)
																.show();

													}

												});
										return;
									}

									setProfileAccount();
									if (account.id == -1) {
										getContentResolver()
												.insert(SipProfile.ACCOUNT_URI,
														account.getDbContentValues());
									} else {
										getContentResolver().update(
												ContentUris
														.withAppendedId(
																SipProfile.ACCOUNT_ID_URI_BASE,
																account.id),
												account.getDbContentValues(),
												null, null);
									}
								}
								// Reached after the status 5 branch has saved the account; it
								// opens HomeSIP and finishes this screen.
								close();
							}

						} catch (Exception ee) {
							// Any exception in the thread still calls close(), so HomeSIP opens
							// even when nothing was saved.
							close();
							ee.printStackTrace();
						}
					}
				};
				t.start();
			} catch (Exception e) {
				close();
				e.printStackTrace();
			}
		}

	}

	/**
	 * Copies the values parsed by the last successful query from DataParsing into preferences and
	 * into the account fields; it expects those fields to be non-null, since most are trimmed
	 * directly. Blank values fall back to fixed defaults: sprt "2635", RTP port 4000,
	 * re-registration 1800 and keep-alive 5.
	 */
	protected void setProfileAccount() {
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
		prefProviderWrapper.setPreferenceStringValue("oldkey",
				DataParsing.oldkey.trim());

		if (DataParsing.sprt != null && DataParsing.sprt.length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("sprt",
					DataParsing.sprt.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
		}

		if (DataParsing.rtrp.trim() != null
				&& DataParsing.rtrp.trim().length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("rtrp",
					DataParsing.rtrp.trim());
			// The port must be numeric; Integer.parseInt throws NumberFormatException otherwise,
			// and that propagates to the caller.
			account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
			account.rtp_port = Integer.parseInt("4000");

		}

		// The brand pin is stored as the display name and the password in the data field, which is
		// what updateDataBaseDescriptions reads back.
		account.display_name = branpin;
		account.username = username;
		account.data = password;
		if (DataParsing.rereg.trim() != null
				&& DataParsing.rereg.trim().length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("rereg",
					DataParsing.rereg.trim());
			account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
			account.reg_timeout = Integer.parseInt("1800");
		}

		if (	DataParsing.keep.trim() != null && DataParsing.keep.trim().length() != 0) {
			account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
		} else {

			account.ka_interval = Integer.parseInt("5");

		}

		account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
		String[] serverParts = account.reg_uri.split(":");
		account.acc_id = callerId + "<sip:" + Uri.encode(username) + "@"
				+ serverParts[1].trim() + ">";

		account.realm = "*";
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 0;

		// A vpn value of "on" (any case) routes through a single outbound proxy at DataParsing.ip;
		// any other value clears the proxies.
		if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
			account.proxies = new String[] { "sip:" + DataParsing.ip.trim() };
		}else {
			account.proxies = null;
		}

		/* Thread to update call logs with user name */
		Thread t = new Thread() {

			// Stores the call-record URL template, reads it back with a default for when nothing
			// is stored, replaces the user placeholder with the account's SIP user name and passes
			// the result to CallLogsActivity. This runs on its own thread, after the account
			// fields above are set.
			public void run() {

				prefProviderWrapper.setPreferenceStringValue("webcdr",
						DataParsing.webcdr);
				String webcdr = prefProviderWrapper.getPreferenceStringValue(
						"webcdr", "http://cdr.example/c/n.aspx?login=u1s1er");

				CallLogsActivity.upDateCallLogs((webcdr.replace("u1s1er",
						account.getSipUserName())).trim());

			}
		};
		t.start();

	}

	private void close() {
		// CLEAR_TOP brings an existing HomeSIP to the front and drops activities above it;
		// finishing Login keeps Back from returning here.
		Intent intent = new Intent(Login.this, HomeSIP.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void updateDataBaseDescriptions() {

		mEtbrandpin.setText(account.display_name);

		mEtUsername.setText(account.username);

		mEtPassword.setText(account.data);

	}

	/**
	 * Used only when no profile exists, so the fields stay empty and show guidance text instead.
	 */
	private void updateDescriptions() {
		mEtbrandpin.setHint("Enter BrandPin");
		mEtUsername.setHint("Enter Username");
		mEtPassword.setHint("Enter Password");
	}

	/**
	 * First registration attempt: checks the network, disables submit and shows a progress dialog,
	 * runs one provisioning query off the UI thread, then saves or reports based on status.
	 */
	private class getAccount_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			ConnectivityManager manager = (ConnectivityManager) Login.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
			boolean isWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
			if (!is3g && !isWifi) {

				Toast.makeText(Login.this,
						"Please make sure your Network Connection is ON",
						Toast.LENGTH_LONG).show();
				// Cancelling before doInBackground means onPostExecute is not called, so the
				// dialog is never created on this path and submit stays enabled.
				cancel(true);

			} else {
				submit.setEnabled(false);
				// Clears any earlier balance so stale data is not shown after a new login.
				DataParsing.balance = "";

				// Reloaded here so onPostExecute chooses insert or update against the current row.
				account = SipProfile.getProfileFromDbId(Login.this, 1,
						DBProvider.ACCOUNT_FULL_PROJECTION);

				dialog = ProgressDialog.show(Login.this, null,
						"Registering ...", false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			int status;
			try {
				Splash.status_opxml = 11;

				status = DataParsing.setOpxmlUDP(Splash.userSettings_httpLink,
						Splash.METHOD_NAME, branpin);
				// The result is copied to the static field because onPostExecute reads it from
				// there.
				Login.status = status;

				if (Login.status == 5
						&& DataParsing.fip2.equals(Splash.userSettings_httpLink)) {
					// When the query succeeded through the fallback link fip2, the stored link is
					// switched to the primary fip. iv and aes_enckey are written only when
					// non-blank, so empty values never overwrite saved ones.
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

						Splash.userSettings_httpLink = DataParsing.fip;
						Splash.METHOD_NAME = DataParsing.fports;
					} catch (Exception e) {
						System.out
								.println("Responsedata Second:> JSON Parsing Error :: "
										+ e.getLocalizedMessage());
					}
				}

			} catch (Exception e) {
				// Any failure of the query becomes status 3, which onPostExecute turns into a
				// retry with get_Second_url.
				System.out.println("Exception in Reading the Opxml UserInfo");
				status = 3;
				Login.status = status;
				System.out.println("Exception in Readind status :: "
						+ status);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The status checked here is the shared static field, not the local variable in
			// doInBackground.
			if (Login.status == 5) {
				setProfileAccount();

				if (account.id == -1) {

					getContentResolver().insert(SipProfile.ACCOUNT_URI,
							account.getDbContentValues());
				} else {
					getContentResolver()
							.update(ContentUris.withAppendedId(
									SipProfile.ACCOUNT_ID_URI_BASE, account.id),
									account.getDbContentValues(), null, null);

				}

				try {
					// close() runs before the dismiss; any exception from either is caught and
					// only printed.
					if (is_screen_active) {
						close();
						dialog.dismiss();
					} else {
						dialog.dismiss();
					}

				} catch (Exception e) {
					System.out.println("Error displaying progress first");
				}

			} else {

				// Status 111, or an inactive screen, gives no alert here.
				if (is_screen_active && status != 111) {
					/*
					 * status=2 ,inactive brandpin 0=Wrongbrandpin
					 * 3=Servererror
					 */
					if (status == 3) {

						// The first dialog is dismissed before the retry task shows its own.
						try {
							dialog.dismiss();
							new get_Second_url().execute();
						} catch (Exception e) {
							System.out
									.println("Error displaying progress 3");
						}

					} else {

						String message = "Server Error";
						if (status == 0) {
							message = "Wrong Brandpin";
						}
						if (status == 2) {
							message = "Inactive BrandPin";

						}
						// Submit is re-enabled before the alert so the user can correct the brand
						// pin and try again.
						submit.setEnabled(true);
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									showAlert);
							builder.setTitle("ALERT").setMessage(message)
									.show();
						} catch (Exception e) {
							Log.e("UserInfoActivity", "Error in alert first");
						}

						try {
							dialog.dismiss();
						} catch (Exception e) {
							System.out
									.println("Error displaying progress wrong");
						}

					}
				}

			}

		}
	}

	/**
	 * Retry after a failed first query. It queries the primary endpoint first, then the secondary
	 * one. Whichever endpoint ends up in use is saved to preferences and to the Splash statics, so
	 * later launches start from it.
	 */
	private class get_Second_url extends AsyncTask<Void, Void, Void> {

		String responsedata = null;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Login.this, null,
					"Registering ........", false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			int status;
			try {
				try {
					// When no primary link is known, the secondary values are copied into the
					// primary slots; e.g. an empty fip becomes fip2, so the first query below goes
					// to the secondary endpoint.
					if (DataParsing.fip.length() == 0) {
						DataParsing.fip = DataParsing.fip2;
						DataParsing.fports = DataParsing.fports2;
						DataParsing.iv = DataParsing.f_IV2;
						DataParsing.aes_enckey = DataParsing.f_encryptionKey2;
					}

					SharedPreferences.Editor save_link = sp.edit();
					save_link.putString("opxmllink", DataParsing.fip);
					save_link.commit();

					SharedPreferences.Editor save_method = sp_webmethod.edit();
					save_method.putString("method_name", DataParsing.fports);
					save_method.putString("iv", DataParsing.iv);
					save_method.putString("aes_enckey", DataParsing.aes_enckey);
					save_method.commit();

					Splash.userSettings_httpLink = DataParsing.fip;
					Splash.METHOD_NAME = DataParsing.fports;

				} catch (Exception e) {
					System.out.println("Responsedata Second:> JSON Parsing Error :: "
							+ e.getLocalizedMessage());
				}

				try {

					// This query uses the link and method just stored above.
					status = DataParsing.setOpxmlUDP(Splash.userSettings_httpLink,
							Splash.METHOD_NAME, branpin);
					Login.status = status;
					if (Login.status == 5) {
						try {

							SharedPreferences.Editor save_link = sp.edit();
							save_link.putString("opxmllink", DataParsing.fip);
							save_link.commit();

							SharedPreferences.Editor save_method = sp_webmethod
									.edit();
							save_method.putString("method_name", DataParsing.fports);
							// As in the first task, blank iv or key values are skipped so saved
							// ones survive.
							if (DataParsing.iv.trim().length() > 0)
								save_method.putString("iv", DataParsing.iv);
							if (DataParsing.aes_enckey.trim().length() > 0)
								save_method.putString("aes_enckey",
										DataParsing.aes_enckey);

							save_method.commit();

							Splash.userSettings_httpLink = DataParsing.fip;
							Splash.METHOD_NAME = DataParsing.fports;
						} catch (Exception e) {
							System.out
									.println("Responsedata Second:> JSON Parsing Error :: "
											+ e.getLocalizedMessage());
						}
					} else {

						try {

							// On failure, switches to the secondary endpoint and writes its iv and
							// key unconditionally before querying it.
							SharedPreferences.Editor save_link = sp.edit();
							save_link.putString("opxmllink", DataParsing.fip2);
							save_link.commit();

							SharedPreferences.Editor save_method = sp_webmethod
									.edit();
							save_method.putString("method_name", DataParsing.fports2);
							save_method.putString("iv", DataParsing.f_IV2);
							save_method.putString("aes_enckey",
									DataParsing.f_encryptionKey2);

							save_method.commit();

							Splash.userSettings_httpLink = DataParsing.fip2;
							Splash.METHOD_NAME = DataParsing.fports2;

							// The second query's result replaces status; only a 5 here changes the
							// stored link again.
							status = DataParsing.setOpxmlUDP(
									Splash.userSettings_httpLink,
									Splash.METHOD_NAME, branpin);
							Login.status = status;
							if (Login.status == 5) {
								try {

									// After a secondary success, whatever the query left in fip
									// and fports is stored as the link and method, without
									// touching iv or aes_enckey.
									SharedPreferences.Editor save_link2 = sp.edit();
									save_link2.putString("opxmllink", DataParsing.fip);
									save_link2.commit();

									SharedPreferences.Editor save_method2 = sp_webmethod
											.edit();
									save_method2.putString("method_name",
											DataParsing.fports);

									save_method2.commit();

									Splash.userSettings_httpLink = DataParsing.fip;
									Splash.METHOD_NAME = DataParsing.fports;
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

				} catch (Exception e) {
					// An exception from the query sets status 3, which onPostExecute reports as
					// "Server Error 3".
					status = 3;
					Login.status = status;
					System.out.println("resultRequest :: Opxml sec link :: "
							+ e.getLocalizedMessage());
				}
			} catch (Exception e) {
				// Status 33 is reported as "Server Error 2" in onPostExecute.
				Login.status = 33;
				System.out.println("resultRequest :: get sec link :: "
						+ e.getLocalizedMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is cancelled before any branch, so every outcome removes it.
			dialog.cancel();
			// When the screen is inactive the activity finishes, even on status 5, without saving
			// the account.
			if (is_screen_active) {
				if (Login.status == 5) {
					setProfileAccount();

					if (account.id == -1) {

						getContentResolver().insert(SipProfile.ACCOUNT_URI,
								account.getDbContentValues());
					} else {
						getContentResolver()
								.update(ContentUris.withAppendedId(
										SipProfile.ACCOUNT_ID_URI_BASE, account.id),
										account.getDbContentValues(), null, null);

					}

					close();

				}  else {

					// The alerts differ by status: 3 gives "Server Error 3", 33 gives "Server
					// Error 2", 2 gives "Inactive BrandPin." and any other value gives "Wrong
					// Brandpin."; each branch re-enables submit.
					if (status == 3) {

						String message = "Server Error 3";
						submit.setEnabled(true);
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									showAlert);
							builder.setTitle("ALERT").setMessage(message)
									.show();
						} catch (Exception e) {
							Log.e("Settings_Tab", "Error in alert server2");
						}
					} else {
						if (Login.status == 33) {

							String message = "Server Error 2";
							submit.setEnabled(true);
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										showAlert);
								builder.setTitle("ALERT").setMessage(message)
										.show();
							} catch (Exception e) {
								Log.e("UserInfoActivity",
										"Error in alert server2");
							}
						} else {
							String message = "Wrong Brandpin.";
							if (status == 2) {
								message = "Inactive BrandPin.";
							}
							submit.setEnabled(true);
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										showAlert);
								builder.setTitle("ALERT").setMessage(message)
										.show();
							} catch (Exception e) {
								Log.e("UserInfoActivity", "Error in alert second");
							}
						}

					}

				}
			} else {
				finish();
			}

		}
	}

}
