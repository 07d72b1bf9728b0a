/*
 * Declares board callbacks for style, size and side changes; the side callback receives the new
 * side.
 */
package com.eltatec.board;

import java.util.EventListener;

public interface ChessBoardPropertiesListener extends EventListener {
    public void chessboardStyleChanged();
    public void chessboardSizeChanged();
    public void chessboardSideChanged(int iNewSide);
}
