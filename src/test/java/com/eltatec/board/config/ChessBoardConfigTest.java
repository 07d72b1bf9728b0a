/*
 * Checks that writing each board preference makes ChessBoardConfig update the static field that
 * matches it and tell its listeners that field's name, in the order the keys are written. The
 * fields are copied when the test instance is built and written back after the test, so the values
 * set here do not reach later tests that share the same static state.
 */
package com.eltatec.board.config;

import android.os.Looper;

import com.eltatec.config.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChessBoardConfigTest {

	/** The settings as this test found them: the fields are statics, which outlive a test. */
	private final Object[] before = { ChessBoardConfig.board, ChessBoardConfig.pieces, ChessBoardConfig.lastmoveType,
			ChessBoardConfig.hideCoordinates, ChessBoardConfig.showInCheckAttack, ChessBoardConfig.showPossibleMoves,
			ChessBoardConfig.enablePremove, ChessBoardConfig.autopromotion };

	/**
	 * Runs after the test whether it passed or failed. Each cast must match the index used in the
	 * before array, so a new setting needs the same index in both places.
	 */
	@After
	public void restore() {
		ChessBoardConfig.board = (String) before[0];
		ChessBoardConfig.pieces = (String) before[1];
		ChessBoardConfig.lastmoveType = (String) before[2];
		ChessBoardConfig.hideCoordinates = (Boolean) before[3];
		ChessBoardConfig.showInCheckAttack = (Boolean) before[4];
		ChessBoardConfig.showPossibleMoves = (Boolean) before[5];
		ChessBoardConfig.enablePremove = (Boolean) before[6];
		ChessBoardConfig.autopromotion = (Boolean) before[7];
	}

	@Test
	public void eachBoardPreferenceIsReadAndToldUnderTheNameOfItsField() {
		List<String> told = new ArrayList<>();
		// The listener is the list's add method, so told holds every name passed to the listener,
		// in the order they arrive.
		ChessBoardConfigListener listener = told::add;
		ChessBoardConfig.addListener(listener);
		try {
			// The "sound" key is written too, but the expected list ends at autopromotion, so a
			// change to that key must tell listeners nothing.
			String[] keys = { "board", "pieces", "lastmove", "hidecoordinates", "show_in_check_attack", "show_possiblemoves", "premove", "autopromotion", "sound" };
			for (String key : keys) {
				if (key.equals("board")) Globals.m_preferences.edit().putString(key, "blue").apply();
				else if (key.equals("pieces")) Globals.m_preferences.edit().putString(key, "base").apply();
				else if (key.equals("lastmove")) Globals.m_preferences.edit().putString(key, "area").apply();
				else Globals.m_preferences.edit().putBoolean(key, key.equals("hidecoordinates")).apply();
				// Runs whatever the write posted to the paused main looper before the next key is
				// written, so told keeps the same order as keys.
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			// Removed in finally so that a failing write does not leave the listener registered
			// with ChessBoardConfig for later tests.
			ChessBoardConfig.removeListener(listener);
		}
		// Listeners get field names, not preference keys: lastmove comes back as lastmoveType,
		// premove as enablePremove, and show_possiblemoves as showPossibleMoves.
		assertEquals(Arrays.asList("board", "pieces", "lastmoveType", "hideCoordinates", "showInCheckAttack",
				"showPossibleMoves", "enablePremove", "autopromotion"), told);
		assertEquals("blue", ChessBoardConfig.board);
		assertEquals("base", ChessBoardConfig.pieces);
		assertEquals("area", ChessBoardConfig.lastmoveType);
		assertTrue(ChessBoardConfig.hideCoordinates);
		assertFalse(ChessBoardConfig.showInCheckAttack);
		assertFalse(ChessBoardConfig.showPossibleMoves);
		assertFalse(ChessBoardConfig.enablePremove);
		assertFalse(ChessBoardConfig.autopromotion);
	}
}
