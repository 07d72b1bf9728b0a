/*
 * Tests logging in and out against the test server: with an account, as a guest, with refused
 * input, after creating an account, from the drawer, and when the server or the keep-alive ends
 * the session. It also tests the help page opened from the login screen. Each test drives the
 * screens as a user would and checks both what the app shows and the server's record of sessions
 * and commands. The alertText helper finds the message of the last alert a given activity shows,
 * so the tests can wait for a specific refusal.
 */
package com.eltatec.shared.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.UserInfoManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends StandInTestBase {

	@Test
	public void logInWithAnAccount() {
		PlayActivity play = login("alice", "secret");
		assertEquals("alice", UserInfoManager.getPseudo());
		assertTrue(server.isOnline("alice"));
		// "remember me" is on by default: the next launch fills the form with what was typed
		MainActivity again = launch();
		assertEquals("alice", text(again, R.id.login_username));
		assertEquals("secret", text(again, R.id.login_password));
	}

	@Test
	public void logInAsAGuest() {
		launch().findViewById(R.id.guest_btn).performClick();
		PlayActivity play = follow(PlayActivity.class);
		List<String> online = server.getOnlineNames();
		// Only the guest is connected, so its generated name can be read from the server.
		assertEquals(1, online.size());
		String guest = online.get(0);
		// The name must carry something after guest; the name is the failure message.
		assertTrue(guest, guest.startsWith("guest") && guest.length() > 5);
		TextView header = play.navigationView.getHeaderView(0).findViewById(R.id.my_pseudo);
		waitUntil("guest name shown", () -> guest.contentEquals(header.getText()));
		assertEquals(guest, UserInfoManager.getPseudo());
		assertTrue(UserInfoManager.isPlayerGuest());
	}

	@Test
	public void refusedLoginsAreExplained() {
		server.addAccount("alice", "secret", "alice@example.org");
		MainActivity main = launch();
		// An empty name is refused on the field itself, with an error text set on it.
		typeLogin(main, "", "secret");
		assertEquals(main.getString(R.string.ROOT_CONNERROR_PSEUDO_TOO_SHORT),
				String.valueOf(((EditText) main.findViewById(R.id.login_username)).getError()));
		typeLogin(main, "alice", "wrong");
		waitUntil("bad password alert", () -> main.getString(R.string.ROOT_CONNERROR_BADPASSWORD).equals(alertText(main)));
		// After the wrong password, alice must not be online.
		assertFalse(server.isOnline("alice"));
	}

	@Test
	public void createAnAccountThenLogInWithIt() {
		server.addAccount("alice", "secret", "alice@example.org");
		launch().findViewById(R.id.create_account_btn).performClick();
		CreateAccountActivity create = follow(CreateAccountActivity.class);
		// alice already exists, so the first attempt is refused with a name taken alert.
		submitAccount(create, "alice");
		waitUntil("name taken alert", () -> String.valueOf(alertText(create)).contains("already taken"));
		// Dismisses the alert before trying another name.
		clickAlertButton();
		submitAccount(create, "bob42");
		waitUntil("account created alert",
				() -> create.getString(R.string.CREATE_ACCOUNT_ALERT_SUCCESS_TEXT).equals(alertText(create)));
		clickAlertButton();
		MainActivity main = follow(MainActivity.class);
		// After creation the login form comes back with the new name and an empty password; the
		// password is read from the server's account.
		assertEquals("bob42", text(main, R.id.login_username));
		assertEquals("", text(main, R.id.login_password));
		typeLogin(main, "bob42", server.getAccount("bob42").password);
		follow(PlayActivity.class);
		assertEquals("bob42", UserInfoManager.getPseudo());
		assertTrue(server.isOnline("bob42"));
	}

	@Test
	public void logOutFromTheDrawer() {
		PlayActivity play = login("alice", "secret");
		play.navigationView.getHeaderView(0).findViewById(R.id.logout_btn).performClick();
		follow(MainActivity.class);                     // "disconnecting", then the closed session
		// The second MainActivity replaces the disconnecting one because its intent clears the
		// task.
		MainActivity main = follow(MainActivity.class); // replaces it (the intent clears the task)
		String told = main.getString(R.string.ROOT_CONNCLOSED_TITLE) + ": " + main.getString(R.string.ROOT_CONNEND_EXIT);
		waitUntil("logged out toast", () -> told.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.isOnline("alice"));
		assertTrue(server.getCommands("alice").contains("exit"));
	}

	@Test
	public void serverEndsTheSession() {
		login("alice", "secret");
		server.endSession("alice", "NUKED");
		MainActivity main = follow(MainActivity.class);
		waitUntil("nuked alert", () -> main.getString(R.string.ROOT_CONNERROR_NUKED).equals(alertText(main)));
	}

	@Test
	public void keepAliveUnansweredEndsTheSession() {
		login("alice", "secret");
		// The server stops answering keep-alives, so only the moved-back time below can end the
		// session.
		server.setAnswerKeepAlive(false);
		// as if the server had been silent for 61 s: the next keep-alive tick (every 4 s) gives up
		NetworkFactory.nw.setLastMessageReceivedTime(System.currentTimeMillis() - 61000);
		MainActivity main = follow(MainActivity.class);
		waitUntil("signal lost alert", () -> main.getString(R.string.ROOT_CONNERROR_LOST).equals(alertText(main)));
		// Digits become # on both sides, so the toast matches whatever number of seconds it
		// reports.
		assertEquals(main.getString(R.string.CONNECTION_MAY_BE_LOST, 61).replaceAll("\\d+", "#"),
				String.valueOf(ShadowToast.getTextOfLatestToast()).replaceAll("\\d+", "#"));
		// The client logs the lost signal to the server before closing.
		assertTrue(server.getCommands("alice").stream().anyMatch(c -> c.startsWith("log ayt_signal_lost|")));
	}

	@Test
	public void helpPageOpensFromTheLoginScreen() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.help_btn).performClick();
		// Triggers the FAQ entry of the help popup menu directly.
		main.mHelpPopup.getMenu().performIdentifierAction(R.id.menu_read_faq, 0);
		WebViewController page = follow(WebViewController.class);
		assertEquals(page.getString(R.string.FAQ_TITLE), String.valueOf(page.getTitle()));
		String url = shadowOf(page.mWebView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(web.getUrl() + "/inapp/qa.php"));
		// Fetches the loaded URL from the test web server to check the page content.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Questions and answers"));
		}
	}

	private static String text(MainActivity main, int id) {
		return ((EditText) main.findViewById(id)).getText().toString();
	}

	private void submitAccount(CreateAccountActivity create, String name) {
		create.mUsernameView.setText(name);
		create.mEmailView.setText(name + "@example.org");
		create.mAcceptChart.setChecked(true);
		// Submits with the charter accepted and the e-mail derived from the name.
		create.mValidateBtn.performClick();
	}

	/** The message of the alert this activity shows last, if it is still up. */
	private static String alertText(Activity owner) {
		// Scans from the newest dialog backwards.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c != owner && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			// Skips dialogs of other activities and those that are not androidx AlertDialogs.
			if (c != owner || !(d instanceof AlertDialog)) continue;
			TextView message = d.findViewById(android.R.id.message);
			// Only the newest matching dialog counts: if it has been dismissed, or has no message
			// view, the result is null even when an older alert is still up.
			return d.isShowing() && message != null ? message.getText().toString() : null;
		}
		return null;
	}

	private void clickAlertButton() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runFor(100);
	}
}
