/*
 * Keeps up to three queued premoves in order, each shown on the board as a numbered arrow drawn by
 * a HighlightMove. The three arrows are created up front as a pool; add takes a free one, stores
 * the move and piece code in it as a PremoveStruct and appends it to highlMoves, and the remove
 * methods return arrows to the pool and renumber the rest from 1. highlMoves also serves as the
 * lock for the queue, and board style, size and side changes are forwarded to every pooled arrow.
 */
package com.eltatec.board;

import android.content.Context;
import android.view.View;

import com.eltatec.board.highlight.HighlightMove;
import com.eltatec.lib.chess.MoveAreas;

import java.util.Vector;

public class Premove implements ChessBoardPropertiesListener {
    static private final int MAX_PREMOVES = 3;

    private ChessBoard mCb = null;
    private String sEnvName = "";

    /**
     * Active premoves, oldest at index 0; each entry is a pool arrow whose data is a
     * PremoveStruct.
     */
    private Vector<HighlightMove> highlMoves = new Vector<HighlightMove>();

    /**
     * Data attached to each arrow: the move's areas and the piece code given to add, which may be
     * 0.
     */
    private class PremoveStruct {
        public MoveAreas move = new MoveAreas();
        public int iPieceTypeAndColor;
    }

    /**
     * Pool slot: an arrow plus whether it is currently unused.
     */
    private class MoveObjList {
        public HighlightMove hm = null;
        public boolean isFree = false;
    }

    private MoveObjList[] mMovesObjList = new MoveObjList[MAX_PREMOVES];

    public Premove(ChessBoard cb, Context ctx, String sName) {
        mCb = cb;
        sEnvName = sName;

        for(int i=0;i<mMovesObjList.length;i++) {
            mMovesObjList[i] = new MoveObjList();
            mMovesObjList[i].hm = new HighlightMove(mCb, ctx, sEnvName, HighlightMove.Type.ARROW, HighlightMove.Style.PREMOVE);
            mMovesObjList[i].isFree = true;
        }

        updateSize();
    }

    private void updateSize() {
    }


    /**
     * Marks and returns the first unused slot's arrow. A slot is taken only by add and freed
     * whenever its arrow leaves highlMoves, so a free slot exists whenever the queue is below
     * MAX_PREMOVES.
     */
    private HighlightMove getFreeHm() {
        for(int i=0;i<mMovesObjList.length;i++) {
            if(mMovesObjList[i].isFree) {
                mMovesObjList[i].isFree = false;
                return mMovesObjList[i].hm;
            }
        }

        return null;
    }

    private void setHmFree(HighlightMove hm) {
        for(int i=0;i<mMovesObjList.length;i++) {
            if(mMovesObjList[i].hm == hm) {
                // Resetting the areas to -1 detaches the arrow from any square before the slot is
                // reused.
                mMovesObjList[i].hm.setAreas(-1, -1);
                mMovesObjList[i].isFree = true;
                return;
            }
        }
    }


    public boolean bMaximumReached() {
        synchronized (highlMoves) {
            return highlMoves.size() >= MAX_PREMOVES;
        }
    }

    public boolean add(int iPieceTypeAndColor, int iAreaFrom, int iAreaTo) {

        synchronized (highlMoves) {
            if (highlMoves.size() >= MAX_PREMOVES) return false;

            // A source square already vacated by an earlier premove is refused.
            if (!bIsAreaPremovable(iAreaFrom)) return false;

            HighlightMove hm = null;
            // Numbers are 1-based, so the new arrow shows the queue length after adding.
            int iNewPremoveNumber = highlMoves.size() + 1;

            hm = getFreeHm();
            hm.setAreas(iAreaFrom, iAreaTo);
            hm.setNumber(iNewPremoveNumber);

            PremoveStruct pmv = new PremoveStruct();
            pmv.iPieceTypeAndColor = iPieceTypeAndColor;
            pmv.move.areaFrom = iAreaFrom;
            pmv.move.areaTo = iAreaTo;

            hm.setData(pmv);

            highlMoves.add(hm);

            return true;
        }
    }

    public MoveAreas getFirst() {
        synchronized (highlMoves) {
            if (highlMoves.isEmpty()) return null;

            // Returns the stored MoveAreas object itself, not a copy.
            PremoveStruct pmv = (PremoveStruct) highlMoves.get(0).getData();

            return pmv.move;
        }
    }

    public MoveAreas getLast() {
        synchronized (highlMoves) {
            if (highlMoves.isEmpty()) return null;

            PremoveStruct pmv = (PremoveStruct) highlMoves.get(highlMoves.size() - 1).getData();

            return pmv.move;
        }
    }

    public void removeFirst() {
        synchronized (highlMoves) {
            if (highlMoves.isEmpty()) return;

            HighlightMove hm = highlMoves.get(0);
            highlMoves.remove(0);

            setHmFree(hm);
        }

        // Renumbering runs after the lock is released; updateNumbers takes the lock again itself.
        updateNumbers();
    }

    public void removeLast() {
        synchronized (highlMoves) {
            if (highlMoves.isEmpty()) return;

            // remove it from the board
            setHmFree(highlMoves.get(highlMoves.size() - 1));

            highlMoves.remove(highlMoves.size() - 1);
        }

        updateNumbers();
    }

    public void removeAll() {
        synchronized (highlMoves) {
            while (!highlMoves.isEmpty()) {
                // remove it from the board
                setHmFree(highlMoves.remove(0));
            }
        }

        updateNumbers();
    }

    /**
     * Applies to all pooled arrows, free ones included.
     */
    public void show(boolean bShow) {
        for(int i=0;i<mMovesObjList.length;i++) {
            mMovesObjList[i].hm.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }

    public void updateNumbers() {

        synchronized (highlMoves) {
            for (int i = 0; i < highlMoves.size(); i++) {
                HighlightMove hm = highlMoves.get(i);

                hm.setNumber(i + 1);
            }
        }
    }

    /**
     * Scans from the newest premove back. A square is premovable if the newest premove ends on it,
     * since the piece arriving there can move again; otherwise it is refused if any queued premove
     * starts from it. With e2-e4 then g1-f3: f3 and e4 pass, e2 and g1 are refused; an empty queue
     * allows any square.
     */
    public boolean bIsAreaPremovable(int iArea) {
        synchronized (highlMoves) {

            for (int i = highlMoves.size() - 1; i >= 0; i--) {
                PremoveStruct pmv = (PremoveStruct) highlMoves.get(i).getData();

                if (i == highlMoves.size() - 1 && pmv.move.areaTo == iArea) {
                    return true;
                }

                if (pmv.move.areaFrom == iArea) return false;
            }

            return true;
        }

    }

    /**
     * Follows a chain of premoves backward to find the piece that will stand on iArea: a premove
     * ending there with a non-zero code gives the answer, while a zero code moves the search to
     * its source square among earlier premoves. With e2-e4 carrying the pawn's code and then e4-e5
     * with 0, asking for e5 leads to e4 and returns the pawn's code; 0 means no premove ends
     * there.
     */
    public int getOriginPieceTypeAndColor(int iArea) {
        synchronized (highlMoves) {

            for (int i = highlMoves.size() - 1; i >= 0; i--) {
                PremoveStruct pmv = (PremoveStruct) highlMoves.get(i).getData();

                if (pmv.move.areaTo == iArea) {
                    if(pmv.iPieceTypeAndColor != 0) {
                        return pmv.iPieceTypeAndColor;
                    }

                    iArea = pmv.move.areaFrom;
                }
            }

            return 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////// implements ChessboardPropertiesListener //////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void chessboardStyleChanged() {

        // Every pooled arrow is updated, free or not, so a reused arrow already matches the board.
        synchronized (highlMoves) {
            for (int i = 0; i < mMovesObjList.length; i++) {
                mMovesObjList[i].hm.chessboardStyleChanged();
            }
        }

    }

    @Override
    public void chessboardSizeChanged () {
        updateSize();

        synchronized (highlMoves) {
            for (int i = 0; i < mMovesObjList.length; i++) {
                mMovesObjList[i].hm.chessboardSizeChanged();
            }
        }
    }

    @Override
    public void chessboardSideChanged(int iNewSide) {

        synchronized (highlMoves) {
            for (int i = 0; i < mMovesObjList.length; i++) {
                mMovesObjList[i].hm.chessboardSideChanged(iNewSide);
            }
        }

    }
}
