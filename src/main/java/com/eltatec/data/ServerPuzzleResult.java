/*
 * Reports whether one puzzle was solved, how many moves were found and the solve time in
 * milliseconds. It is built only from a PZB_PUZZLE_RESULT message; any other id gives null.
 */
package com.eltatec.data;

import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;

public class ServerPuzzleResult implements Serializable {
    public int iGameNum = 0;
    public int iPuzzleNum = 0;
    /**
     * The solved state stays as the raw int from the message and is not turned into a boolean.
     */
    public int iIsSolved = 0;
    public int iNbMovesFound = 0;
    public int iSolveTimeMs = 0;

    public static ServerPuzzleResult fromEicsMessage(EicsMessage eicsm) {
        switch (eicsm.id) {
            case "PZB_PUZZLE_RESULT":
                ServerPuzzleResult serverPuzzleResult = new ServerPuzzleResult();
                serverPuzzleResult.iGameNum = eicsm.hmap.getInt("numGame");
                serverPuzzleResult.iPuzzleNum = eicsm.hmap.getInt("numPuzzle");
                serverPuzzleResult.iIsSolved = eicsm.hmap.getInt("isSolved");
                serverPuzzleResult.iNbMovesFound = eicsm.hmap.getInt("nbMovesFound");
                serverPuzzleResult.iSolveTimeMs = eicsm.hmap.getInt("solveTimeMs");
                return serverPuzzleResult;
            default:
                return null;
        }
    }
}
