/*
 * Declares the callbacks a ChessBoard sends observers, each receiving that board: game start and
 * end, moves played, moves added with an import flag, and replay by half-move number.
 */
package com.eltatec.board;

import com.eltatec.lib.chess.MovePlayed;

import java.util.EventListener;

public interface ChessBoardGameListener extends EventListener {
    void chessboardGameStart(ChessBoard cb);
    void chessboardMovePlayedOnBoard(ChessBoard cb, MovePlayed mp);
    void chessboardGameEnded(ChessBoard cb);

    void chessboardMoveAdded(ChessBoard cb, MovePlayed mp, boolean isImport);
    void chessboardMoveReplayed(ChessBoard cb, boolean isReplayMode, int iHalfMoveNumber);
}
