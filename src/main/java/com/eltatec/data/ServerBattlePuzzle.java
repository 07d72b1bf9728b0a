/*
 * Per-puzzle state of a battle: separate done, solved, bonus, correct-move and solve-time counters
 * for white and black, plus solver colour, FEN and PGN.
 */
package com.eltatec.data;

public class ServerBattlePuzzle {



    /**
     * Starts at -1 before a number is set.
     */
    public int iNum = -1;

    public int iNumMoves = 0;
    public int iWhiteDone = 0;
    public int iWhiteSolved = 0;
    public int iWhiteBonus = 0;
    public int iWhiteMovesOK = 0;
    public int iWhiteSolveTimeMs = 0;

    public int iBlackDone = 0;
    public int iBlackSolved = 0;
    public int iBlackBonus = 0;
    public int iBlackMovesOK = 0;
    public int iBlackSolveTimeMs = 0;

    public Character cSolverColor = ' ';
    public int iSolved = 0;
    public String sFen = "";
    public String sPgn = "";
}
