package com.eltatec.board;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.eltatec.data.TimeControl;
import com.eltatec.lib.chess.MovePlayed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A battle puzzle on the board, started as ChessBoardActivity does (position, introduction move,
 * the solver's side): the board sends only the solver's legal moves, takes only a reply that fits,
 * and nothing once the puzzle's result has ended it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class PuzzleMoveCheckTest {

	private static void drag(ChessBoard board, String from, String to) {
		ChessBoardTest.touch(board, from, MotionEvent.ACTION_DOWN);
		ChessBoardTest.touch(board, to, MotionEvent.ACTION_UP);
	}

	@Test
	public void onlyTheSolversLegalMovesGoOutAndNoneAfterTheResult() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));   // the move sounds
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChessBoard board = new ChessBoard(activity);
		activity.setContentView(board, new ViewGroup.LayoutParams(800, 800));
		List<String> sent = new ArrayList<>();
		board.addGameListener(new ChessBoardGameListener() {
			public void chessboardGameStart(ChessBoard cb) { }
			public void chessboardMovePlayedOnBoard(ChessBoard cb, MovePlayed mp) { sent.add(mp.sPgnMove); }
			public void chessboardGameEnded(ChessBoard cb) { }
			public void chessboardMoveAdded(ChessBoard cb, MovePlayed mp, boolean isImport) { }
			public void chessboardMoveReplayed(ChessBoard cb, boolean isReplayMode, int iHalfMoveNumber) { }
		});
		assertTrue(board.bStartNewGame(1, 0, new TimeControl(0, 0), "6k1/5ppp/2r5/8/8/8/3Q1PPP/3R2K1 b - - 0 1", "Rc8"));
		shadowOf(Looper.getMainLooper()).idle();

		drag(board, "c8", "c1");    // the other side's piece
		drag(board, "d1", "d3");    // through the queen
		assertEquals(0, sent.size());
		drag(board, "d2", "d8");
		assertFalse(board.bAddMoveToGame("Kh8"));   // a reply that leaves the king in check
		assertTrue(board.bAddMoveToGame("Rxd8"));
		assertEquals(Arrays.asList("Qd8+"), sent);

		board.vEndGame();                           // PZB_PUZZLE_RESULT (here the time ran out)
		drag(board, "d1", "d8");
		assertEquals(1, sent.size());
	}
}
