/*
 * Plain record of one played move in text form, with its move numbers, colour, captured piece and
 * both remaining clocks.
 */
package com.eltatec.lib.chess;

public class MovePlayed {
        public int iMoveNumber; //1,2,3,...
        public int iHalfMoveNumber; //0,1,2...
        public char cColor; //w, b
        public char cPieceCaptured; //space or p, n, k, q ,...
        public int iWhiteRemainingTime;
        public int iBlackRemainingTime;
        public String sAlgMove; //a2a4    
        public String sPgnMove; //Nxa2#
        public String sBasicMove; //N a2 a3    
        
        /**
         * -1 and '-' mark fields not yet filled; the move strings start empty rather than null.
         */
        public MovePlayed() {
                iMoveNumber = -1;
                iHalfMoveNumber = -1;
                cColor = '-';
                cPieceCaptured = '-';
                sAlgMove = "";
                sPgnMove = "";
                sBasicMove = "";
                iWhiteRemainingTime = 0;
                iBlackRemainingTime = 0;
        }
        
}
