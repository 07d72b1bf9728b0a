/*
 * Builds a player's game history from a server message whose id is HISTORY or HISTORY_NOGAMES, and
 * returns null for any other id. It reads the player name once, then maps each entry of the
 * message's "_list" array into a ServerHistoryGame. Games keep the order they have in that list.
 */
package com.eltatec.data;

import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerHistory implements Serializable {

    /**
     * Name of the player the history belongs to; stays empty until fromEicsMessage fills it.
     */
    public String pseudo = "";
    public ArrayList<ServerHistoryGame> games = new ArrayList<ServerHistoryGame>();

    public static ServerHistory fromEicsMessage (EicsMessage eicsm) {
        switch (eicsm.id) {
            case "HISTORY":
            case "HISTORY_NOGAMES":
                ServerHistory sh = new ServerHistory();
                sh.pseudo = eicsm.hmap.getString("pseudo");
                // Both ids run the same loop, so games gets one entry per list element and none
                // when the list is empty.
                ArrayList<AppHashMap> lgames = eicsm.hmap.getArrayListHmap("_list");
                ServerHistoryGame ssg;
                for (AppHashMap hmg : lgames) {
                    ssg = new ServerHistoryGame();
                    ssg.iListNum = hmg.getInt("num");
                    ssg.cResult = hmg.getChar("myresult");
                    // Each game takes the history owner's name from the top-level pseudo, not from
                    // the game entry.
                    ssg.sPseudo = sh.pseudo;
                    ssg.iRatingSpe = hmg.getInt("myeloSpe");
                    ssg.cColor = hmg.getChar("mycolor");
                    ssg.iPoints = hmg.getInt("mypoints");
                    ssg.iPointsSpe = hmg.getInt("mypointsSpe");
                    ssg.sOpponentPseudo = hmg.getString("opponentpseudo");
                    ssg.iOpponentRating = hmg.getInt("opponentelo");
                    ssg.iOpponentRatingSpe = hmg.getInt("opponenteloSpe");
                    // The private and rated flags are true only when the field is exactly "r"; any
                    // other string gives false.
                    ssg.bPrivate = hmg.getString("private").equals("r");
                    ssg.cGameType = hmg.getChar("gametype");
                    ssg.bRated = hmg.getString("rated").equals("r");
                    ssg.iTimeControl = hmg.getInt("timecontrol");
                    ssg.iIncrement = hmg.getInt("increment");
                    ssg.sEcoCode = hmg.getString("ecocode");
                    ssg.sEcoCodePlus = hmg.getString("ecocodeplus");
                    ssg.sEcoLabel = hmg.getString("ecolabel");
                    ssg.sEndSymbol = hmg.getString("endsymbol");
                    ssg.sTimeOfStart = hmg.getString("timeofstart");
                    ssg.sTimeOfStart14 = hmg.getString("timeofstart14");
                    ssg.iHalfMoveNumber = hmg.getInt("fullmoves");
                    sh.games.add(ssg);
                }
                return sh;
            default:
                return null;
        }
    }

}
