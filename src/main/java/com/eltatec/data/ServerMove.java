/*
 * Represents one move of a server game: the move in two notations, both clocks, lag values and a
 * recredit value, built from a server message. fromEicsMessage accepts MOVE1 and four game-state
 * ids. A game-state message becomes a move only when it carries a game number; otherwise the
 * result is null, as it is for any other id.
 */
package com.eltatec.data;

import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;

public class ServerMove implements Serializable {

    public int iNumGame = -1;
    public int iNumMove = -1;
    public char cColor = ' ';
    /**
     * Starts at -2, which differs from the 0 that fromEicsMessage stores when the message has no
     * relation value.
     */
    public int iRelationToGame = -2;
    public String sPgnMove = "";
    public String sAlgMove = "";
    public int iWhiteRemainingTime = 0;
    public int iBlackRemainingTime = 0;
    public int iWhiteLag = 0;
    public int iBlackLag = 0;
    public int iRecredit = 0;

    public String getAlgMove4Chessboard() {
        // Drops the first two characters, then removes every dash; for example "P/e2-e4" becomes
        // "e2-e4" and then "e2e4". Throws if the string is shorter than two characters.
        return sAlgMove.substring(2).replace("-", "");
    }

    public static ServerMove fromEicsMessage (EicsMessage eicsm) {
        switch (eicsm.id) {
            case "GAME_CONTINUING":
            case "GAME_RUNNINGCONTINUING":
            case "GAME_CREATING":
            case "GAME_OBSERVING":
                // A game-state message without numGame returns null here; one with a game number
                // falls through into the MOVE1 case.
                if (eicsm.hmap.getInt("numGame", -1) == -1) return null;
                // game messages with a game number are read like a move
            case "MOVE1":
                ServerMove sm = new ServerMove();
                // Keys read with a default fall back to 0, not to the field's initial value such
                // as -1.
                sm.iNumGame = eicsm.hmap.getInt("numGame", 0);
                sm.iNumMove = eicsm.hmap.getInt("halfmoves", 0);
                sm.iRelationToGame = eicsm.hmap.getInt("relationtogame", 0);
                sm.cColor = eicsm.hmap.getChar("color");
                sm.iWhiteRemainingTime = eicsm.hmap.getInt("whitetime", 0);
                sm.iBlackRemainingTime = eicsm.hmap.getInt("blacktime", 0);
                sm.sAlgMove = eicsm.hmap.getString("movestd");
                sm.sPgnMove = eicsm.hmap.getString("movepgn");
                sm.iWhiteLag = eicsm.hmap.getInt("whitelag");
                sm.iBlackLag = eicsm.hmap.getInt("blacklag");
                sm.iRecredit = eicsm.hmap.getInt("recredit");
                return sm;
            default:
                return null;
        }
    }

}
