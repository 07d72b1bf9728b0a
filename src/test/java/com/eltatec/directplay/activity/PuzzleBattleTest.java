package com.eltatec.directplay.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.TestClient;
import com.eltatec.board.ChessBoard;
import com.eltatec.data.ChatLocutor;
import com.eltatec.managers.DirectChatManager;
import com.eltatec.managers.DirectStatsManager;
import com.eltatec.stub.Battles;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Puzzle battles from the play screen: alice on the app, bob a test client. Bob seeks first, so
 * here he has white and alice black. The stand-in's first puzzle: white mates in 2 after 1...Rc8
 * (Qd8+ Rxd8 Rxd8#); the second: black mates at once after 2.g4 (Qh4#).
 */
@Config(qualifiers = "w360dp-h800dp")
public class PuzzleBattleTest extends GameTestBase {

	/**
	 * The waits compare these FENs with the game's last FEN to know which puzzle is on the board.
	 */
	private static final String PUZZLE1 = "2r3k1/5ppp/8/8/8/8/3Q1PPP/3R2K1 w - - 1 2";
	private static final String PUZZLE2 = "rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq g3 0 2";

	/**
	 * Set by seekBattle and read afterwards to reach the play screen's buttons once the battle is
	 * over.
	 */
	private PlayActivity play;

	@Test
	public void theBattleModeSoughtStartsABattleWithItsCountdown() throws Exception {
		ChessBoardActivity board = seekBattle();
		// These are fields 2 to 15 of PZB_START as bob receives it, and the 180000 ms matches the
		// 3+0 seek.
		assertArrayEquals(new String[] { "bob", "0", "---", "0", "alice", "0", "---", "0", "1", "t", "w", "3", "180000", "3" },
				java.util.Arrays.copyOfRange(TestClient.fields(bob.expect("PZB_START")), 2, 16));
		waitUntil("the battle board", () -> board.getCurrentGame().sGameType.equals("pzb"));
		assertEquals("bob", text(board, R.id.battle_white_pseudo));
		assertEquals("alice", text(board, R.id.battle_black_pseudo));
		assertTrue(locutors().contains("bob"));
		// Bob is added to the chat locutors, and no blank name is added.
		assertFalse(locutors().contains(""));

		Dialog countdown = null;
		// The dialog that holds a countdown view is picked out from all the shown dialogs.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.battle_countdown) != null) countdown = d;
		}
		int seconds = Integer.parseInt(((TextView) countdown.findViewById(R.id.battle_countdown)).getText().toString());
		// The count may have ticked down before it is read, so only the range 1 to 3 is checked.
		assertTrue(seconds >= 1 && seconds <= 3);
		waitUntil("the first puzzle", () -> PUZZLE1.equals(board.getChessboard().getGame().sGetLastFENpos()));
		assertFalse(countdown.isShowing());
		// Side is 0 here, with white to move, and 128 for the second puzzle, where black is to
		// move.
		assertEquals(0, board.getChessboard().getSide());
	}

	@Test
	public void aPuzzleSolvedScoresAndFillsTheBonusBarAMissedOneIsLost() throws Exception {
		ChessBoardActivity board = startedBattle(5);
		move(board, "d2", "d8");
		waitUntil("the reply", () -> board.getChessboard().getGame().sGetLastPgnString().equals("Rxd8"));
		// The first move of the mate does not yet count as a success, so no success sound has
		// played.
		assertFalse(sounds().contains(R.raw.pz_success));
		move(board, "d1", "d8");
		// The wait needs the result view to be visible and to hold exactly that text.
		waitUntil("the puzzle solved", () -> shows(board.findViewById(R.id.battle_result), "\uf00c"));
		assertTrue(sounds().contains(R.raw.pz_success));
		waitUntil("the score", () -> "1".equals(text(board, R.id.battle_black_score)));
		assertEquals("1", text(board.findViewById(R.id.tribune_basse), R.id.score));
		assertEquals("0", text(board.findViewById(R.id.tribune_haute), R.id.score));
		// bonusLevel reads the bar's private field by reflection: 1 after this solve, then 0 after
		// the miss below.
		assertEquals(1, bonusLevel(board.findViewById(R.id.battle_black_bonus)));
		waitUntil("the first row", () -> text(row(board, 0), R.id.pz_black_result).startsWith("\uf00c"));

		waitUntil("the second puzzle", () -> PUZZLE2.equals(board.getChessboard().getGame().sGetLastFENpos()));
		assertEquals(128, board.getChessboard().getSide());
		// Nc6 is not the mate Qh4#, so the puzzle is lost and the score stays at 1.
		move(board, "b8", "c6");
		waitUntil("the puzzle lost", () -> shows(board.findViewById(R.id.battle_result), "\uf00d"));
		assertTrue(sounds().contains(R.raw.pz_error));
		waitUntil("the second row", () -> text(row(board, 1), R.id.pz_black_result).startsWith("\uf00d"));
		assertEquals("1", text(board, R.id.battle_black_score));
		assertEquals(0, bonusLevel(board.findViewById(R.id.battle_black_bonus)));
	}

	@Test
	public void theBattleEndsWithTheWinnerTheScoresAndTheApplause() throws Exception {
		ChessBoardActivity board = battleWonByAlice();

		String end = bob.expect("PZB_END");
		// These are fields 9 to 12 of the end message as bob receives it.
		assertArrayEquals(new String[] { "B", "win_B_W", "0", "1" }, java.util.Arrays.copyOfRange(TestClient.fields(end), 9, 13));
		waitUntil("the end shown", () -> board.getCurrentGame().end != null);
		assertEquals("0-1 - " + board.getString(R.string.GLOBAL_GAMEEND_FORMAT_WIN, "alice"), ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(board.findViewById(R.id.tribune_basse), R.id.score));
		assertEquals("0", text(board.findViewById(R.id.tribune_haute), R.id.score));
		assertEquals("1", text(board, R.id.battle_black_score));
		assertTrue(sounds().contains(R.raw.applause));
		assertEquals(View.VISIBLE, board.findViewById(R.id.ic_puzzles_see_solution).getVisibility());
		// The server no longer counts alice as playing once the battle is over.
		assertFalse(server.games.isPlaying("alice"));
	}

	@Test
	public void theSolutionsOfASinglePuzzleBattleAreSteppedThroughOnTheirBoard() throws Exception {
		ChessBoardActivity board = startedBattle(1);
		// Bob waits for the puzzle and then plays h3, and alice also plays h3, so neither of them
		// solves the single puzzle.
		bob.expect("PZB_PUZZLE");
		bob.send("mv h3");
		move(board, "h2", "h3");
		waitUntil("the end", () -> board.getCurrentGame().end != null);

		board.findViewById(R.id.ic_puzzles_see_solution).performClick();
		BattleSolutionActivity solutions = follow(BattleSolutionActivity.class);
		// The pause gives the solutions list time to lay out its first row.
		runFor(200);
		assertEquals("Puzzle 1", text(((RecyclerView) solutions.findViewById(R.id.battle_solution_puzzles_list)).getChildAt(0), R.id.pz_num));
		ChessBoard cb = solutions.getChessboard();
		assertEquals("Rc8 Qd8+ Rxd8 Rxd8#", cb.getGame().sGetPgnMoves(false).trim());
		// The solution board opens after the first half-move, Rc8, and each click on next goes one
		// further, up to the fourth, Rxd8#, where next is disabled.
		assertEquals(1, cb.getReplayHalfMoveNum());
		View next = solutions.findViewById(R.id.move_next);
		for (int i = 2; i <= 4; i++) {
			next.performClick();
			assertEquals(i, cb.getReplayHalfMoveNum());
		}
		assertFalse(next.isEnabled());
		solutions.findViewById(R.id.move_previous).performClick();
		assertEquals(3, cb.getReplayHalfMoveNum());
		// Going back one half-move enables next again.
		assertTrue(next.isEnabled());
	}

	@Test
	public void aBattleWonCountsInTheBattleStatsWithTheRatingItMovedTo() throws Exception {
		DirectStatsManager.resetLastRequests();
		server.addAccount("alice", "pw", "alice@example.org").membership = "m";
		ChessBoardActivity board = battleWonByAlice();
		waitUntil("the end shown", () -> board.getCurrentGame().end != null);

		play.findViewById(R.id.bottom_direct_stats_btn).performClick();
		StatsActivity stats = follow(StatsActivity.class);
		((ViewPager) stats.findViewById(R.id.direct_play_stats_viewpager)).setCurrentItem(4);
		View battles = tab(stats, 'p');
		waitUntil("the battle stats", () -> text(battles, R.id.dashboard_games_played).equals("1"));
		assertEquals("1+, 0-, 0=", text(battles, R.id.dashboard_games_played_details));
		// Non-digits are stripped from the shown rating before it is compared.
		assertEquals("1516", text(battles, R.id.dashboard_current_elo).replaceAll("\\D", ""));
		// The stats are requested with the same letter p that is used to find the tab.
		assertTrue(server.getCommands("alice").contains("cmd-gen gen plstats_gen p"));
	}

	// ------------------------------------------------------------------ helpers

	/** Bob seeks a 3-minute battle; alice chooses the battle mode alone and seeks: the board comes. */
	private ChessBoardActivity seekBattle() throws Exception {
		bob = new TestClient(server, "bob", "pw");
		// Bob seeks first so that alice's matching seek meets his, which is why he gets white.
		bob.send("seek 3+0/p");
		play = login("alice", "pw");
		// The two clicks must leave battle as the only mode sought, so that alice's seek matches
		// bob's 3+0/p.
		play.findViewById(R.id.btn_pzb_switch).performClick();
		play.findViewById(R.id.btn_std_switch).performClick();
		play.findViewById(R.id.btn_play_find).performClick();
		// Waiting for alice's seek on the server ties the board that opens to this seek.
		waitUntil("the seek", () -> server.getCommands("alice").stream().anyMatch(c -> c.startsWith("seek 3+0/p")));
		return follow(ChessBoardActivity.class);
	}

	/** A battle of that many puzzles without countdown, the first puzzle on the board. */
	private ChessBoardActivity startedBattle(int puzzles) throws Exception {
		Battles.of(server).countdownSec = 0;
		Battles.of(server).puzzleCount = puzzles;
		ChessBoardActivity board = seekBattle();
		waitUntil("the first puzzle", () -> PUZZLE1.equals(board.getChessboard().getGame().sGetLastFENpos()));
		return board;
	}

	/** A one-puzzle battle: bob misses it, alice solves it (Qd8+ Rxd8 Rxd8#) and wins. */
	private ChessBoardActivity battleWonByAlice() throws Exception {
		ChessBoardActivity board = startedBattle(1);
		bob.expect("PZB_PUZZLE");
		bob.send("mv h3");
		move(board, "d2", "d8");
		waitUntil("the reply", () -> board.getChessboard().getGame().sGetLastPgnString().equals("Rxd8"));
		move(board, "d1", "d8");
		return board;
	}

	private static int bonusLevel(View bar) throws Exception {
		// The field is looked up by name, so renaming it in the bar's class breaks this helper.
		Field level = bar.getClass().getDeclaredField("mBonusValue");
		level.setAccessible(true);
		return level.getInt(bar);
	}

	private static List<String> locutors() {
		List<String> names = new ArrayList<>();
		for (ChatLocutor c : DirectChatManager.getLocutorsList()) names.add(c.pseudo);
		return names;
	}

	private static View row(ChessBoardActivity board, int position) {
		RecyclerView list = board.findViewById(R.id.battle_puzzles_list);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		// The result is null while the row is not bound, and text then gives an empty string so
		// the wait keeps going.
		return holder == null ? null : holder.itemView;
	}

	private static boolean shows(View v, String text) {
		return v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().equals(text);
	}

	private static String text(View parent, int id) {
		// A null parent or a missing view gives an empty string, so waits poll instead of
		// throwing.
		if (parent == null) return "";
		TextView v = parent.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	private static String text(ChessBoardActivity a, int id) {
		// The search starts from the content view, so only views in the activity's layout are
		// found.
		return text(a.findViewById(android.R.id.content), id);
	}
}
