/*
 * Checks the snackbar that offers bob's challenges while alice is on the players list, with her
 * play screen behind it. offeredByBob must run first in each test, since it connects bob and
 * stores him in the field both tests use. The tests check that the snackbar follows bob's changed
 * offers and that accepting one starts a game at the remaining time control.
 */
package com.eltatec.managers;

import android.app.Activity;
import android.widget.TextView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.directplay.activity.PlayersListActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChallengeNotificationTest extends StandInTestBase {

	private TestClient bob;

	@Test
	public void aChallengeReceivedOnAnotherScreenIsOfferedInASnackbarWhoseAcceptStartsTheGame() throws Exception {
		PlayersListActivity players = offeredByBob("5+0", " - 5'");
		// bob changes his offer: 3' instead of 5'
		bob.send("match alice multi 3+0");
		// The second line of MULTIMATCH_RESULT carries, at index 3, the offer identifier that
		// alice's accept command must name.
		String offer = TestClient.fields(bob.expect("MULTIMATCH_RESULT").split("\n")[1])[3];
		waitUntil("the offer updated", () -> shown(players).endsWith(" - 3'"));

		players.findViewById(R.id.snackbar_action).performClick();
		waitUntil("accept", () -> server.getCommands("alice").contains("accept " + offer));
		follow(ChessBoardActivity.class);
		String[] start = TestClient.fields(bob.expect("GAME_CREATING"));
		assertEquals("bob", start[2]);
		// Index 8 of the game creation reads 3, the updated offer, not the first 5.
		assertEquals("3", start[8]);
		// The snackbar is removed once the offer is accepted.
		waitUntil("the snackbar gone", () -> shown(players) == null);
	}

	@Test
	public void anOfferPickedFromTheOpenMenuAfterAnotherWasWithdrawnIsTheOneAccepted() throws Exception {
		PlayersListActivity players = offeredByBob("3+0 5+0", " - 3' - 5'");
		players.findViewById(R.id.snackbar_action).performClick();
		// the menu lists 3' then 5'; bob withdraws 3' while it is open
		bob.send("match alice multi 5+0");
		bob.expect("MULTIMATCH_RESULT");
		waitUntil("3' withdrawn", () -> shown(players).endsWith(" - 5'"));
		// Menu item 2 is expected to be the 5' offer, the one still open after 3' is withdrawn.
		clickPopupItem(2);
		waitUntil("5' accepted", () -> server.getCommands("alice").stream().anyMatch(c -> c.startsWith("accept ")));
		// The game starts at 5, so the entry picked after the withdrawal is the one accepted.
		assertEquals("5", TestClient.fields(bob.expect("GAME_CREATING"))[8]);
	}

	/** alice on the players list, her play screen behind it, once bob's offers of these time controls show in a snackbar. */
	private PlayersListActivity offeredByBob(String tcs, String shownEnd) throws Exception {
		bob = new TestClient(server, "bob", "pw");
		PlayActivity play = login("alice", "pw");
		chooseInDrawer(play, R.id.nav_playerslist);
		PlayersListActivity players = follow(PlayersListActivity.class);
		putBehind(play);
		bob.send("match alice multi " + tcs);
		bob.expect("MULTIMATCH_RESULT");
		// shown is checked for null before endsWith, because the snackbar may not exist yet.
		waitUntil("the snackbar", () -> shown(players) != null && shown(players).endsWith(shownEnd));
		return players;
	}

	/** The text of the snackbar on screen, or null. */
	private static String shown(Activity activity) {
		TextView text = activity.findViewById(R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}
}
