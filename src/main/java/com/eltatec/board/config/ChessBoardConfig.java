/*
 * Holds the board display settings as static fields with built-in defaults, overwrites them from
 * stored preferences in init, and passes change notices on to registered listeners. Settings and
 * listeners are static, so the whole process shares them; wasUpdated only forwards a key and
 * changes no field, so a caller sets the field first and then notifies.
 */
package com.eltatec.board.config;

import com.eltatec.config.Globals;

import java.util.Vector;

public class ChessBoardConfig {
	public static String board = "base";
	public static String pieces = "merida_3d";
	public static String lastmoveType = "arrow";
	public static boolean hideCoordinates = false;
	public static boolean showInCheckAttack = true;
	public static boolean showPossibleMoves = true;
	public static boolean enablePremove = true;
	public static boolean autopromotion = true;

	private static final Vector<ChessBoardConfigListener> mListeners = new Vector<ChessBoardConfigListener>();

	/**
	 * Each lookup passes the current value as its fallback, so a missing key keeps its default; an
	 * exception stops the reads where it happened, leaving earlier keys loaded and later ones at
	 * their defaults.
	 */
	public static void init() {
		try {
			board = Globals.m_preferences.getString("board", board);
			pieces = Globals.m_preferences.getString("pieces", pieces);
			lastmoveType = Globals.m_preferences.getString("lastmove", lastmoveType);
			hideCoordinates = Globals.m_preferences.getBoolean("hidecoordinates", hideCoordinates);
			showInCheckAttack = Globals.m_preferences.getBoolean("show_in_check_attack", showInCheckAttack);
			showPossibleMoves = Globals.m_preferences.getBoolean("show_possiblemoves", showPossibleMoves);
			enablePremove = Globals.m_preferences.getBoolean("premove", enablePremove);
			autopromotion = Globals.m_preferences.getBoolean("autopromotion", autopromotion);
		} catch (Exception e) {
			// nop
		}
	}

	public static void addListener(ChessBoardConfigListener listener) {
		mListeners.add(listener);
	}

	public static void removeListener(ChessBoardConfigListener listener) {
		mListeners.remove(listener);
	}

	public static void wasUpdated(String key) {
		for (ChessBoardConfigListener listener : mListeners) {
			listener.variableChanged(key);
		}
	}

}
