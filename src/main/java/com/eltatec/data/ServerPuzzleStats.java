/*
 * Holds a player's running puzzle statistics: score, solve streak, bonus state, counts of puzzles
 * done and solved, moves found, and solve and lag times in milliseconds. fromEicsMessage fills
 * every field from a PZB_PLAYER_PUZZLE_STATS message and returns null for any other id.
 */
package com.eltatec.data;

import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;

public class ServerPuzzleStats implements Serializable {

    public int iGameNum = 0;
    /**
     * Declared as a boxed Character, so the char from getChar is autoboxed on assignment; it
     * starts as a space.
     */
    public Character cPlayerColor = ' ';
    public int iScore = 0;
    public int iNbConsecutiveSolve = 0;
    /**
     * Yes/no values such as bonus activity stay as raw ints from the message, not booleans.
     */
    public int iIsBonusActive = 0;
    public int iPuzzleNum = 0;
    public int iNumMoves = 0;
    public int iDone = 0;
    public int iSolved = 0;
    public int iBonus = 0;
    public int iMovesOk = 0;
    public int iSolveTimeMs = 0;
    public int iLagTimeMs = 0;

    public static ServerPuzzleStats fromEicsMessage(EicsMessage eicsm) {
        switch (eicsm.id) {
            case "PZB_PLAYER_PUZZLE_STATS":
                ServerPuzzleStats serverPuzzleStats = new ServerPuzzleStats();
                serverPuzzleStats.iGameNum = eicsm.hmap.getInt("numGame");
                serverPuzzleStats.cPlayerColor = eicsm.hmap.getChar("playerColor");
                serverPuzzleStats.iScore = eicsm.hmap.getInt("score");
                serverPuzzleStats.iNbConsecutiveSolve = eicsm.hmap.getInt("nbConsecutiveSolve");
                serverPuzzleStats.iIsBonusActive = eicsm.hmap.getInt("isBonusActive");
                serverPuzzleStats.iPuzzleNum = eicsm.hmap.getInt("numPuzzle");
                serverPuzzleStats.iNumMoves = eicsm.hmap.getInt("numMoves");
                serverPuzzleStats.iDone = eicsm.hmap.getInt("done");
                serverPuzzleStats.iSolved = eicsm.hmap.getInt("solved");
                serverPuzzleStats.iBonus = eicsm.hmap.getInt("bonus");
                serverPuzzleStats.iMovesOk = eicsm.hmap.getInt("movesOk");
                serverPuzzleStats.iSolveTimeMs = eicsm.hmap.getInt("solveTimeMs");
                serverPuzzleStats.iLagTimeMs = eicsm.hmap.getInt("lagTimeMs");
                return serverPuzzleStats;
            default:
                return null;
        }
    }

}
