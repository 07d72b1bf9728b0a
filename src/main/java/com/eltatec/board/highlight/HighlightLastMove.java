/*
 * Shows the last move played and, when that move gives check and the option is on, an arrow from
 * the checking piece to the king plus a highlight on the king's square. setMove is the entry
 * point: it stores the move, converts its from and to squares to areas and shows or hides the
 * check highlights, while setShowInCheckAttack reapplies the stored move so the option takes
 * effect at once. It draws nothing itself and forwards board style, side and size changes to its
 * three highlights.
 */
package com.eltatec.board.highlight;

import android.content.Context;

import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardPropertiesListener;
import com.eltatec.lib.chess.Area64Utils;
import com.eltatec.lib.chess.GameEngineStd;
import com.eltatec.lib.chess.Move;

public class HighlightLastMove implements ChessBoardPropertiesListener {

    private String sEnvName = "";

    private int nMoveAreaFrom = -1;
    private int nMoveAreaTo = -1;

    private HighlightMove highlMove;
    private HighlightMove highlInCheckAttack;
    private HighlightArea highlInCheckKing;

    private Move lastMove = null;
    private ChessBoard mCb;
    private HighlightMove.Type iTypeForMove;
    private boolean showInCheckAttack;

    public HighlightLastMove(ChessBoard cb, Context context, String env, HighlightMove.Type type,boolean inCheckAttack) {
        mCb = cb;
        sEnvName = env;
        iTypeForMove = type;
        showInCheckAttack = inCheckAttack;
        highlMove = new HighlightMove(cb,context,env, iTypeForMove, HighlightMove.Style.LASTMOVE);
        highlInCheckAttack = new HighlightMove(cb,context,env,HighlightMove.Type.ARROW,HighlightMove.Style.INCHECK);        //always show in check attack as arrows
        highlInCheckKing=new HighlightArea(cb,context,env,HighlightArea.Style.INCHECK, HighlightArea.Destination.NEUTRAL);

        // All three highlights start hidden until the first setMove.
        reset();
    }

    public void reset() {
        highlMove.setAreas(-1,-1);
        highlInCheckAttack.setAreas(-1,-1);
        highlInCheckKing.setArea(-1);
    }

    /**
     * Only the last-move highlight changes type; the check attack keeps its arrow.
     */
    public void setType(HighlightMove.Type iNewType) {
        iTypeForMove = iNewType;
        highlMove.setType(iTypeForMove);
    }

    public void setShowInCheckAttack(boolean show){
        showInCheckAttack = show;
        setMove(lastMove);
    }

    public void setMove(Move m) {
        lastMove = m;
        // A null move hides all three highlights, as also happens when setShowInCheckAttack runs
        // with no move stored.
        if (m==null){
            reset();
            return;
        }
        // Characters 2–3 and 4–5 of coordString hold the algebraic from and to squares, such as
        // "e2" and "e4".
        nMoveAreaFrom = Area64Utils.iGet64AreaFromAlgebric(m.coordString.substring(2, 4));
        nMoveAreaTo = Area64Utils.iGet64AreaFromAlgebric(m.coordString.substring(4, 6));
        highlMove.setAreas(nMoveAreaFrom, nMoveAreaTo);
        if(m.bInCheck){
            if (showInCheckAttack) {
                int attAreaFrom = m.posFileRankCheckAttaquingSquare.toArea();
                // The king is the one whose colour is toggled from m.color, the side this move put
                // in check; its square is both the arrow tip and the highlighted king square.
                int attAreaTo = m.getKingArea(GameEngineStd.CToggle(m.color));
                highlInCheckAttack.setAreas(attAreaFrom, attAreaTo);
                highlInCheckKing.setArea(attAreaTo);
            }
            else{
                highlInCheckAttack.setAreas(-1, -1);
                highlInCheckKing.setArea(-1);
            }
        }
        else{
            highlInCheckAttack.setAreas(-1, -1);
            highlInCheckKing.setArea(-1);
        }
    }

    @Override
    public void chessboardStyleChanged() {
        highlMove.chessboardStyleChanged();
        highlInCheckAttack.chessboardStyleChanged();
        highlInCheckKing.chessboardStyleChanged();
    }

    @Override
    public void chessboardSideChanged(int newSide) {
        highlMove.chessboardSideChanged(newSide);
        highlInCheckAttack.chessboardSideChanged(newSide);
        highlInCheckKing.chessboardSideChanged(newSide);
    }

    @Override
    public void chessboardSizeChanged() {
        highlMove.chessboardSizeChanged();
        highlInCheckAttack.chessboardSizeChanged();
        highlInCheckKing.chessboardSizeChanged();
    }
}
