/*
 * Tests that settings changed on the settings screen take effect: a member's server-side choices
 * become account variables, and the board, pieces, coordinates and sound settings reach a board
 * already open. CountedMediaPlayer counts every sound started, so a test can tell whether playing
 * a move made a sound. The board settings live in static fields, so the test saves them when it is
 * created and puts them back after it runs. The private helpers act as a user would: they click
 * preference rows, pick list entries in their dialogs and tap squares, then run the main looper.
 */
package com.eltatec.shared.activity;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.Piece;
import com.eltatec.board.config.ChessBoardConfig;
import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.stub.GameServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SettingsActivityTest.CountedMediaPlayer.class)
public class SettingsActivityTest extends StandInTestBase {

	/** The platform's MediaPlayer double, counting the sounds started. */
	@Implements(MediaPlayer.class)
	public static class CountedMediaPlayer extends ShadowMediaPlayer {
		/**
		 * Static, so one count covers every MediaPlayer the app creates; tests compare counts
		 * before and after instead of relying on zero.
		 */
		static final AtomicInteger started = new AtomicInteger();

		@Implementation
		@Override
		protected void start() {
			started.incrementAndGet();
			// Calls the shadow's own start so its playback state still changes as usual.
			super.start();
		}
	}

	/** The board settings as this test found them: ChessBoardConfig's fields are statics, which outlive a test. */
	private final Object[] boardSettings = { ChessBoardConfig.board, ChessBoardConfig.pieces, ChessBoardConfig.hideCoordinates };

	@After
	public void restoreTheBoardSettings() {
		ChessBoardConfig.board = (String) boardSettings[0];
		ChessBoardConfig.pieces = (String) boardSettings[1];
		// Cast to Boolean and unboxed into the static field.
		ChessBoardConfig.hideCoordinates = (Boolean) boardSettings[2];
	}

	@Test
	public void theServerSettingsOfAMemberReachTheServer() {
		GameServer.Account alice = server.addAccount("alice", "secret", "alice@example.org");
		alice.membership = "m";
		PlayActivity play = login("alice", "secret");
		// The settings are opened only after the login has reached the var command.
		waitUntil("the variables", () -> server.getCommands("alice").contains("var"));
		chooseInDrawer(play, R.id.nav_direct_settings);
		SettingsActivity settings = follow(SettingsActivity.class);

		click(settings, "gamesbyemail");
		waitUntil("games by e-mail on", () -> "1".equals(alice.variables.get("mailpgn")));
		click(settings, "chat_enabled");
		waitUntil("chat off", () -> "1".equals(alice.variables.get("silencetotal")));
		click(settings, "chat_receive_during_games");
		waitUntil("no chat while playing", () -> "1".equals(alice.variables.get("silenceplay")));
		// Refusing computers sets formula to f9 and f9 to !computer; the second click clears
		// formula back to an empty string.
		click(settings, "playvscomputers");
		waitUntil("computers refused", () -> "f9".equals(alice.variables.get("formula")));
		assertEquals("!computer", alice.variables.get("f9"));
		click(settings, "playvscomputers");
		waitUntil("computers accepted", () -> "".equals(alice.variables.get("formula")));
	}

	@Test
	public void theBoardAndSoundSettingsReachTheOpenBoard() throws Exception {
		TestClient bob = new TestClient(server, "bob", "pw");
		PlayActivity play = login("alice", "secret");
		play.findViewById(R.id.btn_play_find).performClick();
		bob.expect("SEEK_OFFER");
		bob.send("seek 10+0");
		ChessBoardActivity game = follow(ChessBoardActivity.class);
		ChessBoard board = game.getChessboard();
		// A board smaller than the view's width means the coordinate frame takes room; this is
		// compared with the hidden-coordinates case below.
		waitUntil("the board laid out with its coordinates", () -> board.getWidth() > 0 && board.getBoardSize() < board.getWidth());
		// The game start must already have played a sound, so the later unchanged count really
		// means the sound was turned off.
		assertTrue("the game start is heard", CountedMediaPlayer.started.get() > 0);

		game.findViewById(R.id.settings).performClick();
		SettingsActivity settings = follow(SettingsActivity.class);
		choose(settings, "board", "green");
		choose(settings, "pieces", "base");
		click(settings, "hidecoordinates");
		click(settings, "sound");
		// Finishing the settings returns to the board; runFor gives the board time to apply the
		// new values.
		settings.finish();
		runFor(200);

		assertEquals("board_green_fullscreen_" + Globals.getScreenSizeType(), boardImage(board));
		// Reads Piece's private static image properties by reflection; the value is also the
		// failure message.
		assertTrue((String) ReflectionHelpers.getStaticField(Piece.class, "mCurrentImagesProperties"),
				((String) ReflectionHelpers.getStaticField(Piece.class, "mCurrentImagesProperties")).startsWith("base_"));
		// With coordinates hidden, the board fills the width rounded down to a multiple of 8, for
		// example 803 → 800.
		assertEquals("no frame of coordinates", board.getWidth() / 8 * 8, board.getBoardSize());

		// alice (white) plays e2-e4 on the board: no sound.
		int sounds = CountedMediaPlayer.started.get();
		View squares = boardView(board);
		int square = board.getSquareSize();
		// Column 4, row 6 is e2 from White's side, and row 4 is e4, so these two taps play e2-e4.
		tap(squares, 4, 6, square);
		tap(squares, 4, 4, square);
		waitUntil("the move sent", () -> server.getCommands("alice").stream().anyMatch(c -> c.startsWith("mv e4")));
		runFor(200);
		// No new sound since the snapshot, because sound was switched off.
		assertEquals(sounds, CountedMediaPlayer.started.get());
		bob.close();
	}

	/** The preference list of the settings screen. */
	private static ListView list(SettingsActivity settings) {
		return settings.mPreferenceFragment.getView().findViewById(android.R.id.list);
	}

	/** Clicks the row of the preference with that key, as the user does. */
	private static Preference click(SettingsActivity settings, String key) {
		ListView list = list(settings);
		ListAdapter adapter = list.getAdapter();
		// Searches the adapter's items for the preference with that key and clicks its row with a
		// fresh row view, as a tap would.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Runs the work the click posted to the main looper, so its effects are done when
				// this returns.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return (Preference) item;
			}
		}
		// fail throws, so the null return is never reached.
		fail("no setting " + key);
		return null;
	}

	/** Opens the list setting and picks the entry of that value in its dialog. */
	private static void choose(SettingsActivity settings, String key, String value) {
		ListPreference pref = (ListPreference) click(settings, key);
		// The latest dialog is the picker that clicking the list setting just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		int index = pref.findIndexOfValue(value);
		// Position and id are both the entry's index; no row view is needed for the click to pick
		// it.
		dialog.getListView().performItemClick(null, index, index);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(value, pref.getValue());
	}

	/** The view showing the squares (the board image). */
	private static ImageView boardView(ChessBoard board) {
		// The board image is the child ImageView whose drawable came from a resource named
		// board_...
		for (int i = 0; i < board.getChildCount(); i++) {
			View v = board.getChildAt(i);
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
					&& resourceName(((ImageView) v)).startsWith("board_")) return (ImageView) v;
		}
		fail("no board image");
		return null;
	}

	private static String boardImage(ChessBoard board) {
		return resourceName(boardView(board));
	}

	private static String resourceName(ImageView v) {
		int id = shadowOf(v.getDrawable()).getCreatedFromResId();
		// A drawable not made from a resource gives an id of 0 or less, and so an empty name that
		// never matches board_.
		return id <= 0 ? "" : v.getResources().getResourceEntryName(id);
	}

	/** A tap on the square of that column and row as seen on screen. */
	private static void tap(View squares, int col, int row, int square) {
		// Taps the centre of the square: with 100-pixel squares, column 4 gives x = 450.
		float x = (col + 0.5f) * square, y = (row + 0.5f) * square;
		long t = SystemClock.uptimeMillis();
		squares.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down then up at the same point, 50 ms apart, makes one tap; idling the looper lets the
		// board handle it.
		squares.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
