package com.eltatec.directplay.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.config.Globals;
import com.eltatec.directplay.adapter.WatchGameRecyclerviewAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h640dp")
public class WatchActivityTest extends StandInTestBase {

	@Test
	public void aLiveGameIsChosenFromTheSortedAndSearchedListFollowedToItsEndAndLeft() throws Exception {
		server.addAccount("bob", "pw", "bob@example.org").rating = "b1900";
		server.addAccount("carol", "pw", "carol@example.org").rating = "b1800";
		server.addAccount("dan", "pw", "dan@example.org").rating = "b1500";
		TestClient bob = new TestClient(server, "bob", "pw"), carol = new TestClient(server, "carol", "pw");
		start(bob, carol, "5+0");
		TestClient dan = new TestClient(server, "dan", "pw"), erin = new TestClient(server, "erin", "pw");
		start(dan, erin, "3+2");
		moves(bob, carol, "e4");
		// The sort preference is saved before login so that the list first opens sorted by rating.
		Globals.m_preferences.edit().putString("watch_games_available_sort", "eloforce_desc").commit();

		PlayActivity play = login("alice", "secret");
		play.findViewById(R.id.bottom_direct_watch_btn).performClick();
		WatchActivity watch = follow(WatchActivity.class);
		RecyclerView list = watch.findViewById(R.id.recyclerview);
		WatchGameRecyclerviewAdapter games = (WatchGameRecyclerviewAdapter) list.getAdapter();
		waitUntil("the games", () -> games.getItemCount() == 2);
		assertEquals("bob dan", games.getItemAt(0).sWhitePseudo + " " + games.getItemAt(1).sWhitePseudo);   // strongest first
		shadowOf(watch).clickMenuItem(R.id.game_rateofplay);
		assertEquals("dan bob", games.getItemAt(0).sWhitePseudo + " " + games.getItemAt(1).sWhitePseudo);   // 3+2 before 5+0
		SearchView search = find(watch.getWindow().getDecorView(), SearchView.class);
		// The upper-case query CAR still finds carol.
		search.setQuery("CAR", false);
		waitUntil("the search", () -> games.getItemCount() == 1);
		assertEquals("carol", games.getItemAt(0).sBlackPseudo);
		// a sort during the search sorts all games and keeps the search
		shadowOf(watch).clickMenuItem(R.id.game_eloforce);
		waitUntil("the search, sorted", () -> games.getItemCount() == 1 && games.getItemAt(0).sBlackPseudo.equals("carol"));
		search.setQuery("", false);
		waitUntil("all games", () -> games.getItemCount() == 2);
		assertEquals("bob dan", games.getItemAt(0).sWhitePseudo + " " + games.getItemAt(1).sWhitePseudo);

		tap(list, 0);
		ChessBoardActivity board = follow(ChessBoardActivity.class);
		// The wait requires iMode to be 2 and the one half-move already played, e4, to be on the
		// board.
		waitUntil("the game as it stands", () -> board.getCurrentGame().iMode == 2 && board.getChessboard().getGame().iGetNumHalfMoves() == 1);
		moves(carol, bob, "e5");
		waitUntil("carol's move on the board", () -> board.getChessboard().getGame().iGetNumHalfMoves() == 2);
		bob.send("resign");
		waitUntil("the end", () -> board.getCurrentGame().end != null);
		// Bob resigned with white, so black wins 0-1 by resign.
		assertEquals("0-1 resign", board.getCurrentGame().end.sScore + " " + board.getCurrentGame().end.sType);

		int num = board.getCurrentGame().iNum;
		board.findViewById(R.id.close).performClick();
		// Closing must send unobserve with the game number, and the server must then drop alice
		// from the observers of every finished game.
		waitUntil("unobserve", () -> server.getCommands("alice").contains("unobserve " + num));
		waitUntil("no longer an observer", () -> server.games.finished.stream().noneMatch(g -> g.observers.contains("alice")));
		assertTrue(board.isFinishing());
	}

	/** The first player seeks, the second takes it: the first has white. */
	static void start(TestClient white, TestClient black, String tc) throws Exception {
		white.send("seek " + tc);
		// The second player sends the same time control only after seeing the first offer, so its
		// seek takes the game and the first player keeps white.
		black.expect("SEEK_OFFER");
		black.send("seek " + tc);
		white.expect("GAME_CREATING");
		black.expect("GAME_CREATING");
	}

	/** The moves in turn, the first by the first player; each once both have seen it. */
	static void moves(TestClient first, TestClient second, String... sans) throws Exception {
		for (int i = 0; i < sans.length; i++) {
			(i % 2 == 0 ? first : second).send("mv " + sans[i]);
			first.expect("MOVE1");
			second.expect("MOVE1");
		}
	}

	/** A short game to its end: moves, then the last named resigns ("draw": both agree after the moves). */
	static void game(TestClient white, TestClient black, String tc, String end, TestClient ender, String... sans) throws Exception {
		start(white, black, tc);
		moves(white, black, sans);
		// For a draw the ender offers and the other player accepts once the offer arrives, and any
		// other end value means the ender resigns.
		if (end.equals("draw")) {
			TestClient other = ender == white ? black : white;
			ender.send("draw");
			other.expect("DRAW_OFFER_FROM_PLAYER");
			other.send("draw");
		} else {
			ender.send("resign");
		}
		white.expect("GAME_END");
		black.expect("GAME_END");
	}

	/** A tap on a row of the list, as a finger does. */
	static void tap(RecyclerView list, int row) {
		View child = list.getChildAt(row);
		// The tap lands at the centre of the row, in the list's coordinates.
		float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down event at the same point, so it reads as a tap
		// rather than a drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first search, as in PlayGameTest, returning null if no view of the class lies
		// under v.
		if (cls.isInstance(v)) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}
}
