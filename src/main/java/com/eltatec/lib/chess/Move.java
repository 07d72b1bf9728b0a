/*
 * Records one played move: its squares, colour, capture, promotion, material counts, resulting
 * FEN, clocks and check display data. getKingArea reads the stored FEN to locate a king.
 */
package com.eltatec.lib.chess;

import com.eltatec.data.MaterialDiff;

public class Move {
        public int fromRank;
        public int fromFile;
        public int toRank;
        public int toFile;
        public int color; // 0 = whites ; 128 = blacks
        public double atTime;
        public String algString;
        public String coordString;
        public String moveString;
        public int pieceCaptured;
        public int piecePromotionTo; 
        public int enPassant;
        public int doublePawn;
        public MaterialDiff materialDiffWhites; //the count for only whites
        public MaterialDiff materialDiffBlacks; 
        public String FENpos;
        public int wTime; //remaining time at the end of the move
        public int bTime;
        public int numMove;
        public int tookTime = 0;
        
        public boolean bInCheck = false; //if move is played, mark this boolean
        public PosFileRank posFileRankCheckAttaquingSquare = null; //only for display
        
        /**
         * Expands FENpos with sGetFen64FromFen and returns the index of the first 'K' for WHITE or
         * 'k' for BLACK, used as the square area. Returns -1 when that king is absent or the
         * player is neither colour.
         */
        public int getKingArea(int playerWhoMoved) {
                String sfen64 = GameEngineStd.sGetFen64FromFen(FENpos);
                char c = '-';
                for(int i=0; i<sfen64.length(); i++) {
                        c = sfen64.charAt(i);
                        if(playerWhoMoved == GameEngineStd.WHITE && c == 'K')
                                return i;
                        else if(playerWhoMoved == GameEngineStd.BLACK && c == 'k')
                                return i;
                }
                return -1;
        }
        
}
