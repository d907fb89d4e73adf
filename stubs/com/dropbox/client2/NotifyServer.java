/*
 * Stand-in for Dropbox's notification server (the long-poll of the delta feed), which can't be
 * had here. It answers GET /1/longpoll_delta?cursor=C&timeout=T on this machine's loopback
 * address: it holds the request until the local Dropbox folder (see DropboxAPI) changed after the
 * cursor, then answers {"changes": true}, or after T seconds (30 when not given)
 * {"changes": false}. A missing or unknown cursor answers {"changes": true} at once. The server
 * starts once per process, on a free port; whenever the Dropbox API stand-in is made or used, its
 * address is put into the app's setting "dropbox_notify_url" (default SharedPreferences), which
 * the app's long-poll client reads.
 */
package com.dropbox.client2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.localcloud.LocalCloudFolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

final class NotifyServer {
	static final String SETTING_URL = "dropbox_notify_url";
	private static final long POLL_INTERVAL = 1000;

	private static String url;

	private NotifyServer() {
	}

	/** Starts the server when it isn't running yet and points the setting at it. */
	static synchronized void start() {
		if (url == null) {
			try {
				InetAddress loopback = InetAddress.getLoopbackAddress();
				final ServerSocket server = new ServerSocket(0, 50, loopback);
				String host = loopback.getHostAddress();
				if (host.contains(":"))
					host = "[" + host + "]";
				url = "http://" + host + ":" + server.getLocalPort();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						accept(server);
					}
				}, "Dropbox notify stand-in");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				throw new IllegalStateException("Can't start the Dropbox notify stand-in", e);
			}
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocalCloudFolder.context());
		if (!url.equals(preferences.getString(SETTING_URL, null)))
			preferences.edit().putString(SETTING_URL, url).commit();
	}

	private static void accept(ServerSocket server) {
		while (true) {
			try {
				final Socket socket = server.accept();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						answer(socket);
					}
				}, "Dropbox long-poll");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void answer(Socket socket) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
				// headers are not needed
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			String target = parts.length > 1 ? parts[1] : "";
			int question = target.indexOf('?');
			String path = question < 0 ? target : target.substring(0, question);
			if (!parts[0].equals("GET") || !path.equals("/1/longpoll_delta")) {
				reply(socket, "404 Not Found", "{\"error\": \"Not found\"}");
				return;
			}
			Map<String, String> query = query(question < 0 ? "" : target.substring(question + 1));
			int timeout = 30;
			if (!TextUtils.isEmpty(query.get("timeout")))
				timeout = Integer.parseInt(query.get("timeout"));
			reply(socket, "200 OK", "{\"changes\": " + waitForChanges(query.get("cursor"), timeout * 1000L) + "}");
		} catch (Exception e) {
			try {
				reply(socket, "400 Bad Request", "{\"error\": \"" + e.getClass().getSimpleName() + "\"}");
			} catch (IOException ignored) {
				// the client is gone
			}
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
				// already closed
			}
		}
	}

	private static boolean waitForChanges(String cursor, long timeout) throws InterruptedException {
		int since;
		try {
			since = Integer.parseInt(cursor);
		} catch (NumberFormatException e) {
			return true;
		}
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			SortedMap<String, Boolean> changes = LocalCloudFolder.get(DropboxAPI.SERVICE).changesSince(since);
			if (changes == null || !changes.isEmpty())
				return true;
			if (System.currentTimeMillis() >= end)
				return false;
			Thread.sleep(POLL_INTERVAL);
		}
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> result = new HashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
			result.put(name, value);
		}
		return result;
	}

	private static void reply(Socket socket, String status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}
}
