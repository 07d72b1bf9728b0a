package com.eltatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.shared.activity.MainActivity;
import com.eltatec.stub.GameServer;
import com.eltatec.stub.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program against the in-process stand-ins: the game server and the web site listen on
 * free ports of localhost, and the app's server settings point at them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StandInTestBase {

	protected GameServer server;
	protected WebServer web;

	@Before
	public void startStandIns() throws Exception {
		server = new GameServer(0);
		server.start();
		web = new WebServer(server, 0);
		web.start();
		Globals.m_preferences.edit()
				.putString("gaming_zone_host", server.getHost())
				.putInt("gaming_zone_port", server.getPort())
				.putBoolean("gaming_zone_ssl", false)
				.putString("website_url", web.getUrl())
				.commit();
	}

	@After
	public void stopStandIns() throws Exception {
		NetworkFactory.closeNetwork();
		server.stop();
		web.stop();
	}

	/** Runs the main looper, as time goes by, until the condition holds (10 s at most). */
	protected void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the main looper run for a while. */
	protected void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** The next activity the program starts, once it asks for one of that class: the host creates it. */
	protected <T extends Activity> T follow(Class<T> cls) {
		final Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " started", () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		T activity = Robolectric.buildActivity(cls, found[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The launcher activity, as the host starts it. */
	protected MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Types the name and password into the login form and logs in. */
	protected void typeLogin(MainActivity main, String name, String password) {
		((EditText) main.findViewById(R.id.login_username)).setText(name);
		((EditText) main.findViewById(R.id.login_password)).setText(password);
		main.findViewById(R.id.login_btn).performClick();
	}

	/** Logs in from the launcher with an account of the stand-in, arriving on the play screen. */
	protected PlayActivity login(String name, String password) {
		if (server.getAccount(name) == null) server.addAccount(name, password, name + "@example.org");
		typeLogin(launch(), name, password);
		return follow(PlayActivity.class);
	}
}
