/*
 * Checks that snackbar notifications for received tells show one at a time. A second one must wait
 * until the first has been shown for 5 seconds. The wait mixes real time, through Thread.sleep,
 * with the main looper's clock, through idleFor, so the notification clock's next tick can run.
 */
package com.eltatec.managers;

import android.os.Looper;
import android.widget.TextView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.directplay.activity.PlayActivity;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsManagerTest extends StandInTestBase {

	@Test
	public void notificationsShowOneAtATimeEachForItsTime() throws Exception {
		server.addAccount("alice", "secret", "alice@example.org").membership = "v";
		TestClient bob = new TestClient(server, "bob", "pw");
		TestClient carol = new TestClient(server, "carol", "pw");
		PlayActivity play = login("alice", "secret");
		String first = play.getString(R.string.MESSAGE_RECEIVED, "bob", "first");
		String second = play.getString(R.string.MESSAGE_RECEIVED, "carol", "second");
		bob.send("tell alice first");
		waitUntil("bob's notification", () -> first.equals(shown(play)));
		// Real time is noted when bob's notification appears, to measure its 5 s from then.
		long shownAt = System.currentTimeMillis();
		carol.send("tell alice second");
		// Waits until the server has delivered carol's tell before checking that it is held back.
		carol.expect("CHAT_TOLDTO");
		runFor(1500);
		assertEquals("carol's waits", first, shown(play));
		// Once bob's has been shown 5 s, the next tick of the notifications' clock takes it away.
		Thread.sleep(Math.max(0, 5000 - (System.currentTimeMillis() - shownAt)));
		// Advancing the looper by one second lets the next tick remove bob's notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil("carol's notification, after bob's", () -> second.equals(shown(play)));
		bob.close();
		carol.close();
	}

	/** The text of the snackbar on screen, or null. */
	private static String shown(PlayActivity play) {
		TextView text = play.findViewById(R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}
}
