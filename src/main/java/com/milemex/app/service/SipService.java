/*
 * Runs as a sticky service that sends SIP REGISTER requests over UDP for accounts read from the
 * accounts provider. Each start registers account 1, and bound clients call setAccountRegistration
 * through the ISipService binder for any account id. A broadcast of ACTION_OUTGOING_UNREGISTER
 * stops the service; its receiver is added in onCreate and removed in onDestroy. Each request runs
 * on its own thread, waits up to five seconds for one reply datagram and logs that reply's first
 * line.
 */
package com.milemex.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.milemex.app.api.ISipService;
import com.milemex.app.api.SipProfile;
import com.milemex.app.db.DBProvider;
import com.milemex.app.utils.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Registers the stored account with its registrar by a SIP REGISTER over UDP. A start registers
 * account 1; ACTION_OUTGOING_UNREGISTER stops the service.
 */
public class SipService extends Service {
	public static final String ACTION_OUTGOING_UNREGISTER = "com.milemex.app.service.ACTION_OUTGOING_UNREGISTER";
	private static final String THIS_FILE = "SipService";

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void setAccountRegistration(int accountId, int renew) {
			// Returns at once, since register does its work on a new thread.
			register(accountId, renew);
		}
	};

	private final BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(unregisterReceiver, new IntentFilter(ACTION_OUTGOING_UNREGISTER));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		register(1, 1);
		// START_STICKY has the system recreate the service after it is killed, and the next
		// onStartCommand registers account 1 again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(unregisterReceiver);
		super.onDestroy();
	}

	/** Sends REGISTER for the account off the main thread: renew 1 registers it, 0 unregisters it. */
	private void register(final int accountId, final int renew) {
		new Thread("Register") {
			public void run() {
				SipProfile account = SipProfile.getProfileFromDbId(SipService.this, accountId,
						DBProvider.ACCOUNT_FULL_PROJECTION);
				// An id of -1 means getProfileFromDbId found no row for accountId.
				if (account.id == -1) {
					Log.e(THIS_FILE, "No account " + accountId);
					return;
				}
				// sip:host[:port] of the first proxy when there is one, else of the registrar
				String registrar = (account.proxies != null ? account.proxies[0] : account.reg_uri)
						.substring(4).trim();
				// The registrar value has already lost its "sip:" prefix through substring(4).
				// "host:5070" gives port 5070, while a bare "host" uses 5060.
				String[] hostPort = registrar.split(":");
				int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 5060;
				String user = account.getSipUserName();
				// This one random hex value serves as the Via branch suffix, the From tag and the
				// Call-ID prefix.
				String tag = Long.toHexString(new Random().nextLong());
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// Without this timeout, receive would block the thread forever when the
					// registrar never answers.
					socket.setSoTimeout(5000);
					// The Via, Call-ID and Contact headers all carry the loopback address with the
					// socket's own port.
					String local = "127.0.0.1:" + socket.getLocalPort();
					// Expires is reg_timeout when renewing and 0 when unregistering; e.g. with
					// reg_timeout 1800 the header reads "Expires: 1800".
					String request = "REGISTER sip:" + registrar + " SIP/2.0\r\n"
							+ "Via: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + tag + "\r\n"
							+ "Max-Forwards: 70\r\n"
							+ "From: <sip:" + user + "@" + hostPort[0] + ">;tag=" + tag + "\r\n"
							+ "To: <sip:" + user + "@" + hostPort[0] + ">\r\n"
							+ "Call-ID: " + tag + "@" + local + "\r\n"
							+ "CSeq: 1 REGISTER\r\n"
							+ "Contact: <sip:" + user + "@" + local + ">\r\n"
							+ "Expires: " + (renew == 1 ? account.reg_timeout : 0) + "\r\n"
							+ "Content-Length: 0\r\n\r\n";
					byte[] out = request.getBytes("UTF-8");
					socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(hostPort[0]), port));
					byte[] in = new byte[2048];
					DatagramPacket answer = new DatagramPacket(in, in.length);
					// Only one datagram is read, and any reply longer than 2048 bytes is cut at
					// that length.
					socket.receive(answer);
					String reply = new String(in, 0, answer.getLength(), "UTF-8");
					Log.d(THIS_FILE, "REGISTER " + user + ": " + reply.split("\r\n")[0]);
				} catch (Exception e) {
					// An unknown host, a non-numeric port, a send error or the five-second timeout
					// all end here, and the request is not retried.
					Log.e(THIS_FILE, "REGISTER failed: " + e);
				} finally {
					// The socket is still null when the DatagramSocket constructor threw.
					if (socket != null) {
						socket.close();
					}
				}
			}
		}.start();
	}
}
