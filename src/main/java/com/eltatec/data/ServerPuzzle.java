/*
 * Holds one puzzle sent by the server: position, solver color, introductory moves, number of moves
 * to find and a time in milliseconds. fromEicsMessage fills it only from a PZB_PUZZLE message and
 * returns null for any other id, so callers must check for null.
 */
package com.eltatec.data;

import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;

public class ServerPuzzle implements Serializable {
    public int iGameNum = 0;
    public int iPuzzleNum = 0;
    public String sSolverColor = "";
    public String sFen = "";
    public String sIntroductionMoves = "";
    public int iNbMovesToFind = 0;
    public int iLastingTimeMs = 0;

    public static ServerPuzzle fromEicsMessage(EicsMessage eicsm) {
        switch (eicsm.id) {
            case "PZB_PUZZLE":
                ServerPuzzle serverPuzzle = new ServerPuzzle();
                // Fields use the getters without defaults, so the value for a missing key depends
                // on AppHashMap, not on these initial values.
                serverPuzzle.iGameNum = eicsm.hmap.getInt("numGame");
                serverPuzzle.iPuzzleNum = eicsm.hmap.getInt("numPuzzle");
                serverPuzzle.sSolverColor = eicsm.hmap.getString("solverColor");
                serverPuzzle.sFen = eicsm.hmap.getString("fen");
                serverPuzzle.sIntroductionMoves = eicsm.hmap.getString("introductionMoves");
                serverPuzzle.iNbMovesToFind = eicsm.hmap.getInt("nbMovesToFind");
                serverPuzzle.iLastingTimeMs = eicsm.hmap.getInt("lastingTimeMs");
                return serverPuzzle;
            default:
                return null;
        }
    }
}
