/*
 * Carries one move played in a puzzle game, tagged with game and puzzle numbers and a time in
 * milliseconds. fromEicsMessage builds it only from a PZB_PUZZLE_MOVE message and returns null for
 * any other id.
 */
package com.eltatec.data;

import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;

public class ServerPuzzleMove implements Serializable {
    public int iGameNum = 0;
    public int iPuzzleNum = 0;
    public String sPgnMove = "";
    public int iLastingTimeMs = 0;

    public static ServerPuzzleMove fromEicsMessage(EicsMessage eicsm) {
        switch (eicsm.id) {
            case "PZB_PUZZLE_MOVE":
                ServerPuzzleMove serverPuzzleMove = new ServerPuzzleMove();
                serverPuzzleMove.iGameNum= eicsm.hmap.getInt("numGame");
                serverPuzzleMove.iPuzzleNum = eicsm.hmap.getInt("numPuzzle");
                // The move string is copied unchanged from the "pgnMove" key.
                serverPuzzleMove.sPgnMove = eicsm.hmap.getString("pgnMove");
                serverPuzzleMove.iLastingTimeMs = eicsm.hmap.getInt("lastingTimeMs");
                return serverPuzzleMove;
            default:
                return null;
        }
    }
}
