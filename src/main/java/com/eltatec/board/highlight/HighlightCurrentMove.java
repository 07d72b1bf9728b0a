/*
 * Shows the squares of the move in progress as two current-move highlights, one for the
 * from-square and one for the to-square, each a HighlightArea that adds itself to the board's
 * layout when created. Both start at area -1, so they stay hidden until setAreaFrom or setAreaTo
 * gives them a square, and resetAreas hides both again. Board style, side and size changes are
 * forwarded to each highlight, and this view draws nothing itself.
 */
package com.eltatec.board.highlight;

import android.content.Context;
import android.view.View;

import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardPropertiesListener;

public class HighlightCurrentMove extends View implements ChessBoardPropertiesListener {


    private String sEnvName;
    private int iAreaSizePx = -1;
    private int nAreaFrom = -1;
    private int nAreaTo = -1;


    /**
     * Index 0 is the from-square highlight and index 1 the to-square highlight.
     */
    HighlightArea[] highlArea = new HighlightArea[2];

    private ChessBoard mCb;


    public HighlightCurrentMove(ChessBoard cb, Context context,String sEnvName) {
        super (context);
        this.mCb = cb;
        this.sEnvName = sEnvName;

        highlArea[0] = new HighlightArea(cb, context, sEnvName, HighlightArea.Style.CURRENTMOVE,HighlightArea.Destination.FROM,nAreaFrom );
        highlArea[1] = new HighlightArea(cb, context, sEnvName, HighlightArea.Style.CURRENTMOVE,HighlightArea.Destination.TO,nAreaTo);

    }

    public void resetAreas() {
        setAreaFrom(-1);
        setAreaTo(-1);
    }


    public void setAreaFrom(int nAreaFrom) {
        this.nAreaFrom = nAreaFrom;
        highlArea[0].setArea(this.nAreaFrom);
        highlArea[0].setVisibility(this.nAreaFrom > -1 ? View.VISIBLE : View.GONE);
    }

    public void setAreaTo(int nAreaTo) {
        this.nAreaTo = nAreaTo;
        highlArea[1].setArea(this.nAreaTo);
        highlArea[1].setVisibility(this.nAreaTo > -1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void chessboardStyleChanged() {
        highlArea[0].chessboardStyleChanged();
        highlArea[1].chessboardStyleChanged();
    }

    @Override
    public void chessboardSideChanged(int nSide) {
        highlArea[0].chessboardSideChanged(nSide);
        highlArea[1].chessboardSideChanged(nSide);
    }

    @Override
    public void chessboardSizeChanged() {
        highlArea[0].chessboardSizeChanged();
        highlArea[1].chessboardSizeChanged();
    }
}
