/*
 * Tests seeking from the play screen. Pressing find sends a seek with the chosen time controls and
 * rating range. Cancelling the finding dialog sends unseek, and the other player is told the ads
 * are removed. A second seek that another player's seek meets opens the board with the new game.
 */
package com.eltatec.directplay.activity;

import android.app.Dialog;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.data.ServerGame;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayActivityTest extends StandInTestBase {

	/** On a tablet, where the rating choice "between" needs no range dialog: the range sent starts at 0. */
	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void aSeekStopsWithUnseekAndStartsTheGameWhenAnotherSeekMatches() throws Exception {
		server.addAccount("alice", "pw", "alice@example.org").membership = "m";
		// Bob's rating b1500 reaches the game as 1500, which GAME_CREATING reports below.
		server.addAccount("bob", "pw", "bob@example.org").rating = "b1500";
		TestClient bob = new TestClient(server, "bob", "pw");
		PlayActivity play = login("alice", "pw");
		play.findViewById(R.id.opponent_elo_between).performClick();

		play.findViewById(R.id.btn_play_find).performClick();
		// Both default controls, 5+0 and 10+0, are sought, with the range 0-3000.
		waitUntil("the seek", () -> server.getCommands("alice").contains("seek 5+0 10+0 0-3000"));
		bob.expect("SEEK_OFFER");
		Dialog finding = ShadowDialog.getLatestDialog();
		finding.findViewById(R.id.btn_cancel).performClick();
		waitUntil("unseek", () -> server.getCommands("alice").contains("unseek"));
		assertTrue(bob.expect("SEEK_PLAYER_ALLADS_REMOVED").endsWith("alice"));

		play.findViewById(R.id.btn_play_find).performClick();
		bob.expect("SEEK_OFFER");
		// 10+0 is the only control the two seeks share, so the game is created at 10+0.
		bob.send("seek 10+0 0-9999");
		ChessBoardActivity board = follow(ChessBoardActivity.class);
		// Fields 2 to 9 are white, black, their two ratings, rated, game type s, time and
		// increment, and field 1 is the game number.
		String[] start = TestClient.fields(bob.expect("GAME_CREATING"));
		assertArrayEquals(new String[] { "alice", "bob", "0", "1500", "rated", "s", "10", "0" },
				java.util.Arrays.copyOfRange(start, 2, 10));
		waitUntil("the board shows the game", () -> board.getCurrentGame().iNum == Integer.parseInt(start[1]));
		ServerGame game = board.getCurrentGame();
		assertEquals("bob", game.sPseudoBlack);
		// Alice is white in GAME_CREATING, so her colour on the board is W.
		assertEquals('W', game.cPlayerColor);
		assertTrue(server.games.isPlaying("alice"));
	}
}
