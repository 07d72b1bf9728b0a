/*
 * Mutable holder for a move being entered: three area indices starting at -1, a move string
 * starting empty, and a toString that lists all four values comma-separated.
 */
package com.eltatec.board;

public class CurrentMove {
    public int  nCurrentMoveLastAreaOn = -1;
    public int  iCurrentMoveAreaFrom = -1;
    public int  i2TimeMoveAreaFrom = -1;
    public String  sCurrentMove = "";

    public String toString() {
        String s = "";
        s += "nCurrentMoveLastAreaOn: " + nCurrentMoveLastAreaOn +",";
        s += "iCurrentMoveAreaFrom=" + iCurrentMoveAreaFrom + ",";
        s += "i2TimeMoveAreaFrom=" + i2TimeMoveAreaFrom + ",";
        s += "sCurrentMove=" + sCurrentMove;

        return s;
    }
}
