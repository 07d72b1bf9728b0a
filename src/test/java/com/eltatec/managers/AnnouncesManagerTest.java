/*
 * Makes the test server push an announcement, shutdown notices and cancellations to a logged-in
 * alice. Each one must show as a toast whose text is the app's string formatted with the same
 * arguments.
 */
package com.eltatec.managers;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.stub.Notices;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AnnouncesManagerTest extends StandInTestBase {

	@Test
	public void announcesAndShutdownNoticesAreShown() {
		PlayActivity play = login("alice", "secret");
		Notices.announce(server, "admin", "Blitz arena at 8 pm");
		expectToast(play.getString(R.string.ANNOUNCEMENT, "admin", "Blitz arena at 8 pm"));
		Notices.shutdown(server, "admin", 5, 30, "maintenance");
		expectToast(play.getString(R.string.SHUTDOWN_WITH_REASON, "admin", 5, 30, "maintenance"));
		// An empty reason must select the without-reason string.
		Notices.shutdown(server, "admin", 2, 0, "");
		expectToast(play.getString(R.string.SHUTDOWN_WITHOUT_REASON, "admin", 2, 0));
		Notices.shutdownCancelled(server, "admin");
		expectToast(play.getString(R.string.SHUTDOWN_CANCELLED, "admin"));
		Notices.shutdownAbnormal(server);
		expectToast(play.getString(R.string.SHUTDOWN_ABNORMAL));
	}

	private void expectToast(String text) {
		// showedToast looks at every toast shown, so an earlier toast does not hide a later match.
		waitUntil("the toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
	}
}
