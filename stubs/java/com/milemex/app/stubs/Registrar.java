/*
 * Stand-in for the operator's SIP registrar: a UDP server on 127.0.0.1 that answers REGISTER with
 * 200 OK, keeps each user's binding expiry and prints it.
 */
package com.milemex.app.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds a free loopback port and starts itself as a daemon thread, so address() works right after
 * construction; run() loops until close() closes the socket, which makes receive throw and ends
 * the loop without printing an error.
 */
public class Registrar extends Thread {
	/** user -> the Expires of its last REGISTER */
	public final Map<String, Integer> bindings = new ConcurrentHashMap<String, Integer>();
	private final DatagramSocket socket;

	public Registrar() throws Exception {
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public String address() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	public void run() {
		byte[] buf = new byte[4096];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				String request = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
				if (!request.startsWith("REGISTER ")) {
					continue;
				}
				Matcher user = Pattern.compile("(?m)^To:.*<sip:([^@>]+)@").matcher(request);
				Matcher expires = Pattern.compile("(?m)^Expires: *(\\d+)").matcher(request);
				String name = user.find() ? user.group(1) : "";
				int seconds = expires.find() ? Integer.parseInt(expires.group(1)) : 3600;
				bindings.put(name, seconds);
				System.out.println("REGISTRAR " + name + " expires=" + seconds);
				StringBuilder reply = new StringBuilder("SIP/2.0 200 OK\r\n");
				for (String line : request.split("\r\n")) {
					if (line.matches("(?i)(Via|From|To|Call-ID|CSeq|Contact):.*")) {
						reply.append(line).append("\r\n");
					}
				}
				byte[] out = reply.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			} catch (Exception e) {
				if (!socket.isClosed()) {
					System.out.println("REGISTRAR error " + e);
				}
			}
		}
	}

	public void close() {
		socket.close();
	}
}
