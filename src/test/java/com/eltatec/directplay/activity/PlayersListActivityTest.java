/*
 * Checks, on a tablet configuration, how two player lists are ordered and filtered: the available
 * players opened from the play screen's button, and the online players opened from the drawer.
 * Bob, carol and dave log in as test clients rated 1700, 1500 and 1900 before alice logs in, so
 * the rating order is dave, bob, carol. Each step changes the toolbar sort or search and then
 * waits for the names read from the recycler view.
 */
package com.eltatec.directplay.activity;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.base.activity.ExtendedActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class PlayersListActivityTest extends StandInTestBase {

	/** On a tablet, whose find tab opens the available players in a screen of their own. */
	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp-port")
	public void thePlayersOnlineAreSortedByTheMenuAndFilteredBySearch() throws Exception {
		server.addAccount("alice", "pw", "alice@example.org").membership = "m";
		server.addAccount("bob", "pw", "bob@example.org").rating = "b1700";
		server.addAccount("carol", "pw", "carol@example.org").rating = "b1500";
		server.addAccount("dave", "pw", "dave@example.org").rating = "b1900";
		for (String name : new String[] { "bob", "carol", "dave" }) new TestClient(server, name, "pw");
		PlayActivity play = login("alice", "pw");

		play.findViewById(R.id.btn_players_available).performClick();
		PlayersListAvailableActivity available = follow(PlayersListAvailableActivity.class);
		// Alice is absent from the available list, though she appears in the online list further
		// down.
		waitUntil("best rated first", () -> shown(available).equals(Arrays.asList("dave", "bob", "carol")));
		search(available, "a");
		// The search for a keeps dave and carol, drops bob, and leaves the rating order as it was.
		waitUntil("the names with an a", () -> shown(available).equals(Arrays.asList("dave", "carol")));
		choose(available, R.id.player_pseudo);
		waitUntil("those by name", () -> shown(available).equals(Arrays.asList("carol", "dave")));
		search(available, "");
		// An empty query shows everyone again, and the name sort chosen during the search still
		// holds.
		waitUntil("all by name", () -> shown(available).equals(Arrays.asList("bob", "carol", "dave")));

		chooseInDrawer(play, R.id.nav_playerslist);
		PlayersListActivity online = follow(PlayersListActivity.class);
		waitUntil("everyone by name", () -> shown(online).equals(Arrays.asList("alice", "bob", "carol", "dave")));
		choose(online, R.id.player_elo);
		// Alice, who has no rating set, comes last when sorted by rating.
		waitUntil("best rated first", () -> shown(online).equals(Arrays.asList("dave", "bob", "carol", "alice")));
		search(online, "a");
		waitUntil("the names with an a", () -> shown(online).equals(Arrays.asList("dave", "carol", "alice")));
	}

	private void choose(ExtendedActivity activity, int item) {
		// The toolbar menu runs the item's action directly, and idling the main looper lets the
		// re-sorted list lay out.
		activity.myToolbar.getMenu().performIdentifierAction(item, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void search(ExtendedActivity activity, String text) {
		Menu menu = activity.myToolbar.getMenu();
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(text, false);
	}

	/** The names in the players list, as shown from top to bottom. */
	private static List<String> shown(ExtendedActivity activity) {
		List<String> names = new ArrayList<>();
		ViewGroup list = activity.findViewById(R.id.players_recyclerview);
		// A missing list yields no names, so waitUntil keeps polling instead of throwing.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.player_pseudo)).getText().toString());
		}
		return names;
	}
}
