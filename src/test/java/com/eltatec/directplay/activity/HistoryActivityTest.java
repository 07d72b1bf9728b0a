/*
 * UI tests of the history screen. For a member, two games are first played through two direct
 * connections. The history then lists them newest first, one is replayed on the board, and the
 * other is opened for analysis, whose URL is fetched from the test web server. For a player
 * without membership, history and stats show a subscribe invitation, and stats sends no request to
 * the server.
 */
package com.eltatec.directplay.activity;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.data.ServerHistoryGame;
import com.eltatec.directplay.adapter.HistoryRecyclerviewAdapter;
import com.eltatec.shared.activity.PurchaseActivity;
import com.eltatec.shared.activity.WebViewController;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h640dp")
public class HistoryActivityTest extends StandInTestBase {

	@Test
	public void aMemberSeesHisGamesReplaysOneAndAnalysesAnother() throws Exception {
		server.addAccount("alice", "secret", "alice@example.org").membership = "m";
		TestClient alice = new TestClient(server, "alice", "secret"), bob = new TestClient(server, "bob", "pw");
		// As the assertions below show, alice is white in this game and wins when bob resigns
		// after three half moves. In the next game she is black and resigns after two.
		WatchActivityTest.game(alice, bob, "5+0", "resign", bob, "e4", "e5", "Nf3");
		WatchActivityTest.game(bob, alice, "5+0", "resign", alice, "d4", "d5");
		alice.closeBlocking();
		// Waiting for both games to finish and for alice's direct connection to be gone leaves the
		// app's login as her only session.
		waitUntil("alice gone", () -> !server.isOnline("alice") && server.games.finished.size() == 2);

		PlayActivity play = login("alice", "secret");
		play.findViewById(R.id.bottom_direct_history_btn).performClick();
		HistoryActivity history = follow(HistoryActivity.class);
		RecyclerView list = history.findViewById(R.id.recyclerview);
		HistoryRecyclerviewAdapter games = (HistoryRecyclerviewAdapter) list.getAdapter();
		// The list is filled when the server's reply arrives, so the test waits for both rows.
		waitUntil("the history", () -> games.getItemCount() == 2);
		// Newest first: index 0 is the second game, which alice lost as black.
		ServerHistoryGame last = games.getItemAt(0), first = games.getItemAt(1);
		assertEquals("bob - B, bob + W", last.sOpponentPseudo + " " + last.cResult + " " + last.cColor + ", "
				+ first.sOpponentPseudo + " " + first.cResult + " " + first.cColor);
		// Gives the list time to lay out its rows before their child views are read.
		runFor(100);
		// Child 1 is the first game, a win, shown with its gain of 16 points.
		assertEquals(history.getString(R.string.GAME_RESULT_WIN) + " (+16)",
				((TextView) list.getChildAt(1).findViewById(R.id.result)).getText().toString());

		list.getChildAt(1).findViewById(R.id.settings).performClick();
		clickPopupItem(R.id.menu_game_replay);
		ChessBoardActivity board = follow(ChessBoardActivity.class);
		// The replay loads all three half moves of the first game, and its end holds the score and
		// how the game ended.
		waitUntil("the game replayed", () -> board.getChessboard().getGame().iGetNumHalfMoves() == 3);
		assertEquals("alice bob 1-0 resign", board.getCurrentGame().sPseudoWhite + " " + board.getCurrentGame().sPseudoBlack
				+ " " + board.getCurrentGame().end.sScore + " " + board.getCurrentGame().end.sType);
		// Closing the board returns to the history, whose list is used again below.
		board.findViewById(R.id.close).performClick();

		list.getChildAt(0).findViewById(R.id.settings).performClick();
		clickPopupItem(R.id.menu_game_analyze);
		WebViewController page = follow(WebViewController.class);
		String url = shadowOf(WatchActivityTest.find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
		// The URL names the player and the game's start time as the 14-digit stamp of that history
		// row.
		assertTrue(url, url.contains("/common/gamezone/analyzeGame.php?") && url.contains("&ps=alice&d=" + last.sTimeOfStart14 + "&"));
		// The page the site gives (the manager keeps the site's address it first saw).
		try (InputStream in = new URL(web.getUrl() + url.substring(url.indexOf("/common/"))).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The page describes the second game, with bob as white, and lists its moves.
			assertTrue(html, html.contains("bob - alice: 1-0 (resign)") && html.contains("1.d4 d5"));
		}
	}

	@Test
	public void aPlayerWithoutMembershipIsInvitedToSubscribeInsteadOfHistoryAndStats() throws Exception {
		// Here alice gets no membership, so the history is not available to her.
		PlayActivity play = login("alice", "secret");
		play.findViewById(R.id.bottom_direct_history_btn).performClick();
		HistoryActivity history = follow(HistoryActivity.class);
		assertEquals(history.getString(R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS),
				((TextView) history.findViewById(R.id.notavailable_title)).getText().toString());
		assertEquals(history.getString(R.string.INVITATION_SUBSCRIBE),
				((TextView) history.findViewById(R.id.notavailable_text)).getText().toString());
		Button renew = history.findViewById(R.id.create_account_btn);
		// For this account the invitation button reads as a renewal.
		assertEquals(history.getString(R.string.RENEW_TITLE), renew.getText().toString());
		renew.performClick();
		follow(PurchaseActivity.class);

		history.findViewById(R.id.bottom_direct_stats_btn).performClick();
		StatsActivity stats = follow(StatsActivity.class);
		assertEquals(stats.getString(R.string.INVITATION_SUBSCRIBE),
				((TextView) stats.findViewById(R.id.notavailable_text)).getText().toString());
		// Allows 300 ms for a stats request to go out, then checks that none was sent.
		runFor(300);
		assertTrue(server.getCommands("alice").stream().noneMatch(c -> c.startsWith("cmd-gen gen plstats")));
	}
}
