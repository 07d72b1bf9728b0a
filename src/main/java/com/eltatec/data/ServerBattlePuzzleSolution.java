/*
 * Serializable record of one puzzle's result: puzzle number, solver colour, solved value, FEN and
 * PGN.
 */
package com.eltatec.data;

import java.io.Serializable;

public class ServerBattlePuzzleSolution implements Serializable {

    public int iNumPuzzle = -1;
    public Character cSolverColor = ' ';
    public int iSolved = 0;
    public String sFen = "";
    public String sPgn = "";
}
