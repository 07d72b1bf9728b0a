/*
 * Checks that alice can challenge a player from the available-players tab of her play screen and
 * from the players-list popup menu, and that a challenge to a computer account is refused once her
 * preferences exclude computers. The server's accounts are set up before login. Other players
 * connect as TestClient sessions so the test can read what they receive. Rows are found by the
 * static row helper, which works on any activity holding a players_recyclerview.
 */
package com.eltatec.directplay.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.directplay.activity.PlayersListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class PlayersRecyclerviewAdapterTest extends StandInTestBase {

	@Test
	public void aChosenPlayerIsChallengedFromTheAvailablePlayersAndFromThePlayersList() throws Exception {
		server.addAccount("alice", "pw", "alice@example.org").membership = "m";
		server.addAccount("robot", "pw", "robot@example.org").computer = true;
		TestClient bob = new TestClient(server, "bob", "pw");
		TestClient carol = new TestClient(server, "carol", "pw");
		new TestClient(server, "robot", "pw");
		// alice does not play computers: her formula, set at login, refuses them
		Globals.m_preferences.edit().putBoolean("playvscomputers", false).commit();
		PlayActivity play = login("alice", "pw");

		((ViewPager) play.findViewById(R.id.direct_play_viewpager)).setCurrentItem(2);
		// The rows come from server messages after login, so the test waits for bob's row instead
		// of reading the list at once.
		waitUntil("bob available", () -> row(play, "bob") != null);
		row(play, "bob").findViewById(R.id.player_challenge).performClick();
		// The challenge text is split into fields: index 3 must name alice as the challenger and
		// index 7 must read 5.
		String[] challenge = TestClient.fields(bob.expect("CHALLENGE_RECVD_RATED"));
		assertEquals("alice", challenge[3]);
		assertEquals("5", challenge[7]);

		chooseInDrawer(play, R.id.nav_playerslist);
		PlayersListActivity list = follow(PlayersListActivity.class);
		waitUntil("carol listed", () -> row(list, "carol") != null);
		row(list, "carol").findViewById(R.id.player_settings).performClick();
		clickPopupItem(R.id.menu_player_challenge);
		assertEquals("alice", TestClient.fields(carol.expect("CHALLENGE_RECVD_RATED"))[3]);

		// The robot challenge is only tried once the server has stored alice's formula as "f9",
		// since the refusal depends on that formula being in place.
		waitUntil("alice's formula", () -> "f9".equals(server.getAccount("alice").variables.get("formula")));
		row(list, "robot").findViewById(R.id.player_settings).performClick();
		clickPopupItem(R.id.menu_player_challenge);
		// The expected refusal is the app's own string resource, compared with the latest toast.
		String refused = list.getString(R.string.CHALLENGE_OFFER_RESTRICTION);
		waitUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The row of that player (shown with his title, if any) in the players list on screen, or null. */
	static View row(Activity activity, String player) {
		ViewGroup list = activity.findViewById(R.id.players_recyclerview);
		// A missing recycler yields null rather than a failure. Only the rows currently laid out
		// are searched.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView pseudo = list.getChildAt(i).findViewById(R.id.player_pseudo);
			// Everything from the first opening parenthesis is cut off, so a pseudo shown as
			// "carol(X)" matches "carol".
			if (pseudo != null && pseudo.getText().toString().replaceFirst("\\(.*", "").equals(player)) return list.getChildAt(i);
		}
		return null;
	}
}
