/*
 * Checks that a friend's arrival and departure each show a toast and flip the friend's online flag
 * in DirectServerListsManager. Alice's friends list is seeded on her server account before login.
 */
package com.eltatec.managers;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.directplay.activity.PlayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DirectServerListsManagerTest extends StandInTestBase {

	@Test
	public void aFriendArrivingAndLeavingIsToldInAToast() throws Exception {
		server.addAccount("bob", "pw", "bob@example.org");
		// Bob is put on alice's notify list with a date before she logs in.
		server.addAccount("alice", "pw", "alice@example.org").notify.put("bob", "20240101120000");
		PlayActivity play = login("alice", "pw");
		// The list from login must be loaded before bob connects, so his connection is seen as an
		// arrival.
		waitUntil("the friends list", () -> DirectServerListsManager.isInFriendsList("bob"));

		TestClient bob = new TestClient(server, "bob", "pw");
		String arrival = play.getString(R.string.FRIEND_ARRIVAL, "bob");
		waitUntil("the arrival toast", () -> arrival.equals(ShadowToast.getTextOfLatestToast()));
		// get(0) relies on bob being alice's only friend.
		assertTrue(DirectServerListsManager.getFriendsList().get(0).isOnline);

		// Closing bob's session is what produces the departure.
		bob.close();
		String departure = play.getString(R.string.FRIEND_DEPARTURE, "bob");
		waitUntil("the departure toast", () -> departure.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(DirectServerListsManager.getFriendsList().get(0).isOnline);
	}
}
