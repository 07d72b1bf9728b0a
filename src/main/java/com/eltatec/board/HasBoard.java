/*
 * Lets an implementer hand out the ChessBoard it holds through a single getter.
 */
package com.eltatec.board;

public interface HasBoard {
	abstract public ChessBoard getChessboard();
}
