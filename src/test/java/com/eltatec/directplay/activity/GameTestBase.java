package com.eltatec.directplay.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.board.ChessBoardTest;
import com.eltatec.config.Globals;
import com.eltatec.managers.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A game on the board against a second player: alice logs in and looks for an opponent from the
 * play screen, bob (a TestClient) seeks the same time control, and the pairing gives alice white
 * at 5 minutes. Moves are made by touch on the board; the sounds started are recorded.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class GameTestBase extends StandInTestBase {

	protected TestClient bob;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void recordSounds() throws Exception {
		// SoundManager keeps its players in a static pool, which outlives a test in the sandbox:
		// emptied, so each sound of this test makes a player. Here the media last an hour, so no
		// player is free again during the test and each sound played makes its own.
		Field pool = SoundManager.class.getDeclaredField("mHashMap");
		pool.setAccessible(true);
		((Map<?, ?>) pool.get(null)).clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void restoreBoardSettings() {
		// ChessBoardConfig keeps them in statics, which outlive the test in the sandbox.
		Globals.m_preferences.edit().putBoolean("autopromotion", true).commit();
	}

	/** The raw resources of the sounds started so far, in order. */
	protected List<Integer> sounds() {
		List<Integer> ids = new ArrayList<>();
		for (ShadowMediaPlayer p : players) {
			if (p.getState() == ShadowMediaPlayer.State.STARTED) ids.add(p.getSourceResId());
		}
		return ids;
	}

	/** Logs the player in (an account of the stand-in, password "secret"), seeks, and bob's seek starts the game. */
	protected ChessBoardActivity startGame(String name) throws Exception {
		PlayActivity play = login(name, "secret");
		play.findViewById(R.id.btn_play_find).performClick();
		waitUntil("the seek", () -> server.getCommands(name).stream().anyMatch(c -> c.startsWith("seek ")));
		bob = new TestClient(server, "bob", "pw");
		bob.send("seek 5+0");
		ChessBoardActivity board = follow(ChessBoardActivity.class);
		waitUntil("the board laid out", () -> board.getChessboard().getSquareSize() > 0 && board.getCurrentGame().iNum > 0);
		return board;
	}

	/** Alice moves by touch (down on one square, up on the other), then bob sees the move. */
	protected void play(ChessBoardActivity a, String from, String to) throws Exception {
		int n = a.getChessboard().getGame().iGetNumHalfMoves();
		move(a, from, to);
		bobSees(a.getChessboard().getGame().getMoveAt(n).algString.replaceAll("(=.)[+#]$", "$1"));
	}

	/** A move by touch, and nothing more (a premove, a promotion waiting for its piece). */
	protected void move(ChessBoardActivity a, String from, String to) {
		ChessBoardTest.touch(a.getChessboard(), from, MotionEvent.ACTION_DOWN);
		ChessBoardTest.touch(a.getChessboard(), to, MotionEvent.ACTION_UP);
	}

	/** Bob plays, and alice's board shows the move. */
	protected void answer(ChessBoardActivity a, String san) {
		int n = a.getChessboard().getGame().iGetNumHalfMoves();
		bob.send("mv " + san);
		waitUntil("bob's " + san + " on the board", () -> a.getChessboard().getGame().iGetNumHalfMoves() == n + 1);
	}

	/** The fields of the MOVE1 bob gets for that move (skipping the others), while the app runs. */
	protected String[] bobSees(String san) {
		String[][] found = new String[1][];
		waitUntil("bob sees " + san, () -> {
			for (String m; found[0] == null && (m = bob.poll("MOVE1")) != null; ) {
				if (TestClient.fields(m)[8].equals(san)) found[0] = TestClient.fields(m);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The next game: alice asks for a rematch from the toolbar and bob accepts it. */
	protected void rematch(ChessBoardActivity a) throws Exception {
		int before = a.getCurrentGame().iNum;
		a.findViewById(R.id.rematch).performClick();
		bob.send("accept " + TestClient.fields(bob.expect("CHALLENGE_RECVD_RATED"))[1]);
		waitUntil("the next game", () -> a.getCurrentGame().iNum != before && a.getCurrentGame().end == null);
	}

	/** The text of a view of a tribune (R.id.tribune_haute: bob, tribune_basse: alice). */
	protected static String tribune(ChessBoardActivity a, int tribune, int id) {
		View t = a.findViewById(tribune);
		return ((TextView) t.findViewById(id)).getText().toString();
	}
}
