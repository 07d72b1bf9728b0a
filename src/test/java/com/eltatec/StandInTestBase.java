package com.eltatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.directplay.activity.StatsActivity;
import com.eltatec.directplay.fragment.StatsTab;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
	/** The activities the host created (launch, follow): paused (those still resumed), then destroyed after the test. */
	private final List<ActivityController<? extends Activity>> created = new ArrayList<>();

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
		// Every sound resource plays (for a tenth of a second), as on a device: MediaPlayer.create
		// would otherwise give null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopStandIns() throws Exception {
		// Paused as when the user leaves the app: some screens keep their state in statics (chat
		// page, lists page) that would otherwise reach the next test.
		for (int i = created.size() - 1; i >= 0; i--) {
			if (created.get(i).get().isResumed()) created.get(i).pause();
		}
		// Then destroyed as when the system reclaims them: the open board (DirectGameManager) and
		// the snackbar on screen (NotificationsManager, dismissed once its view is detached) are
		// statics too.
		for (int i = created.size() - 1; i >= 0; i--) {
			created.get(i).stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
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

	/** The page of the tab of that rating type. */
	protected View tab(StatsActivity stats, char type) {
		View[] page = new View[1];
		waitUntil("the tab " + type, () -> {
			for (Fragment f : stats.getSupportFragmentManager().getFragments()) {
				if (f instanceof StatsTab && f.getArguments().getChar("type") == type && f.getView() != null) page[0] = f.getView();
			}
			return page[0] != null;
		});
		return page[0];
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
		ActivityController<T> controller = Robolectric.buildActivity(cls, found[0]).setup();
		created.add(controller);
		T activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Pauses and stops an activity the host created, as Android does once another screen covers it. */
	protected void putBehind(Activity activity) {
		for (ActivityController<? extends Activity> c : created) {
			if (c.get() == activity) {
				if (activity.isResumed()) c.pause();
				c.stop();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(activity + " was not created by the host");
	}

	/** Clicks the item of that id in the popup menu on screen (the last one shown); fails if it is not offered. */
	protected void clickPopupItem(int itemId) {
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = WindowInspector.getGlobalWindowViews();
		for (int w = windows.size() - 1; w >= 0; w--) {
			ListView list = findListView(windows.get(w));
			if (list == null || list.getAdapter() == null) continue;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
					list.performItemClick(null, i, list.getAdapter().getItemId(i));
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		fail("no popup menu on screen offers the item " + itemId);
	}

	private static ListView findListView(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (!(v instanceof ViewGroup)) return null;
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			ListView found = findListView(g.getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Chooses items of the drawer one after the other, e.g. a submenu's item then an item of it. */
	protected void chooseInDrawer(com.eltatec.base.activity.DirectPlayDrawerActivity activity, int... items) {
		for (int item : items) {
			activity.navigationView.getMenu().performIdentifierAction(item, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The launcher activity, as the host starts it. */
	protected MainActivity launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		created.add(controller);
		MainActivity main = controller.get();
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
