package com.eltatec.board.config;

/**
 * The argument is whatever key string was passed to ChessBoardConfig.wasUpdated.
 */
public interface ChessBoardConfigListener {
	/**
	 * Called if a variable of the config was changed
	 */
	public void variableChanged(String variable);
}
