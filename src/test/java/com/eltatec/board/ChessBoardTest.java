package com.eltatec.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eltatec.R;
import com.eltatec.board.highlight.HighlightArea;
import com.eltatec.config.Globals;
import com.eltatec.data.TimeControl;
import com.eltatec.lib.chess.Area64Utils;
import com.eltatec.lib.chess.MovePlayed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The board's rules for the player's touches: premoves, the squares shown, promotion. The player has white. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp")
public class ChessBoardTest {

	private ChessBoard board;
	/** The moves the player made on the board (what the game screen sends to the server). */
	private final List<String> played = new ArrayList<>();

	@Before
	public void showABoard() {
		// The sounds of the moves play, as on a device (MediaPlayer.create would give null).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		board = new ChessBoard(activity);
		activity.setContentView(board);
		shadowOf(Looper.getMainLooper()).idle();
		board.addGameListener(new ChessBoardGameListener() {
			public void chessboardMovePlayedOnBoard(ChessBoard cb, MovePlayed mp) {
				played.add(mp.sPgnMove);
			}
			public void chessboardGameStart(ChessBoard cb) { }
			public void chessboardGameEnded(ChessBoard cb) { }
			public void chessboardMoveAdded(ChessBoard cb, MovePlayed mp, boolean executed) { }
			public void chessboardMoveReplayed(ChessBoard cb, boolean forward, int pos) { }
		});
	}

	@After
	public void restoreBoardSettings() {
		// ChessBoardConfig keeps them in statics, which outlive the test in the sandbox.
		Globals.m_preferences.edit().putBoolean("autopromotion", true).putBoolean("show_possiblemoves", true).commit();
	}

	@Test
	public void premovesArePlayedInTurnAndDroppedOnceIllegal() {
		board.bStartNewGame(1, 0, new TimeControl(5, 0), "4k3/5n2/8/8/8/8/4P3/4K3 b - - 0 1", "");
		move("e2", "e4");                       // during black's turn: a premove,
		move("e4", "e5");                       // and another one for the same pawn
		assertEquals(Collections.emptyList(), played);
		board.bAddMoveToGame("e8d7");
		assertEquals(Arrays.asList("e4"), played);
		board.bAddMoveToGame("f7e5");           // the knight blocks the second one: dropped
		assertEquals(Arrays.asList("e4"), played);
		move("e1", "d1");                       // nothing left waiting: the move is played
		assertEquals(Arrays.asList("e4", "Kd1"), played);
	}

	@Test
	public void theSquaresAPieceCanReachAreShownWhileItIsChosen() {
		board.bStartNewGame(1, 0, new TimeControl(5, 0), "", "");
		touch(board, "g1", MotionEvent.ACTION_DOWN);
		assertEquals("[f3, h3]", shown());
		touch(board, "g1", MotionEvent.ACTION_UP);  // a tap: the knight stays chosen
		assertEquals("[f3, h3]", shown());
		move("f3", "f3");                          // taps the target
		assertEquals(Arrays.asList("Nf3"), played);
		assertEquals("[]", shown());
		board.bAddMoveToGame("e7e5");
		Globals.m_preferences.edit().putBoolean("show_possiblemoves", false).commit();
		touch(board, "f3", MotionEvent.ACTION_DOWN);
		assertEquals("[]", shown());
	}

	@Test
	public void aPawnIsPromotedToTheChosenPieceOrToAQueenByItself() {
		Globals.m_preferences.edit().putBoolean("autopromotion", false).commit();
		board.bStartNewGame(1, 0, new TimeControl(5, 0), "8/PPP4k/8/8/8/8/8/K7 w - - 0 1", "");
		move("a7", "a8");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.findViewById(R.id.rook).performClick();
		board.bAddMoveToGame("h7h6");
		Globals.m_preferences.edit().putBoolean("autopromotion", true).commit();
		move("b7", "b8");
		move("c7", "c8");                          // during black's turn: a premove
		board.bAddMoveToGame("h6h5");
		assertEquals(Arrays.asList("a8=R", "b8=Q", "c8=Q"), played);
		assertSame("no choice asked", choice, ShadowAlertDialog.getLatestAlertDialog());
	}

	private void move(String from, String to) {
		touch(board, from, MotionEvent.ACTION_DOWN);
		touch(board, to, MotionEvent.ACTION_UP);
	}

	/** A touch at the centre of a square, as the finger gives it to the board. */
	public static void touch(ChessBoard board, String square, int action) {
		Rect r = board.getSquareRectFromArea(Area64Utils.iGet64AreaFromAlgebric(square));
		float margin = (board.getWidth() - board.getBoardSize()) / 2f;
		MotionEvent e = MotionEvent.obtain(0, 0, action, margin + r.exactCenterX(), margin + r.exactCenterY(), 0);
		board.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The squares marked as reachable (the marks above the pieces). */
	private String shown() {
		TreeSet<String> squares = new TreeSet<>();
		ViewGroup over = board.getOverPiecesLayout();
		for (int i = 0; i < over.getChildCount(); i++) {
			View v = over.getChildAt(i);
			if (v instanceof HighlightArea && v.getVisibility() == View.VISIBLE) {
				int size = board.getSquareSize();
				squares.add(Area64Utils.sGetAlgebricFrom64Area((int) (v.getY() / size) * 8 + (int) (v.getX() / size)));
			}
		}
		return squares.toString();
	}
}
