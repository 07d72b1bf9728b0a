package com.eltatec;

import com.eltatec.stub.GameServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * A second player in the tests: a WebSocket client of the game-server stand-in that speaks the
 * protocol as the app does, signs in and keeps every message it receives.
 */
public class TestClient extends WebSocketClient {

	private final String name;
	private final String password;
	private final List<String> received = new ArrayList<>();

	/** Connects and signs in; a null password signs in as a guest. */
	public TestClient(GameServer server, String name, String password) throws Exception {
		super(new URI("ws://" + server.getHost() + ":" + server.getPort()));
		this.name = name;
		this.password = password;
		if (password != null && server.getAccount(name) == null) server.addAccount(name, password, name + "@example.org");
		if (!connectBlocking(5, TimeUnit.SECONDS)) fail("test client could not connect");
		expect("CONNECTED");
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onMessage(String text) {
		for (String message : text.split(String.valueOf(GameServer.END))) {
			if (message.startsWith("login:")) {
				send("::android_4::");
			} else if (message.startsWith("LOGIN" + GameServer.SEP)) {
				send(password == null ? "guest" : name);
			} else if (message.startsWith("PASSWORD" + GameServer.SEP)) {
				send(password);
			}
			synchronized (received) {
				received.add(message);
				received.notifyAll();
			}
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}

	/** Waits for the first message with this id not yet taken, and takes it with what came before. */
	public String expect(String id) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (received) {
			while (true) {
				for (int i = 0; i < received.size(); i++) {
					String m = received.get(i);
					if (m.equals(id) || m.startsWith(id + GameServer.SEP)) {
						received.subList(0, i + 1).clear();
						return m;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) fail(name + " never received " + id + "; got " + received);
				received.wait(left);
			}
		}
	}

	/** Like expect, without waiting: the message, or null if none with this id has come yet. */
	public String poll(String id) {
		synchronized (received) {
			for (int i = 0; i < received.size(); i++) {
				String m = received.get(i);
				if (m.equals(id) || m.startsWith(id + GameServer.SEP)) {
					received.subList(0, i + 1).clear();
					return m;
				}
			}
			return null;
		}
	}

	/** The fields of a message, its id first. */
	public static String[] fields(String message) {
		return message.split("\n")[0].split(String.valueOf(GameServer.SEP), -1);
	}
}
