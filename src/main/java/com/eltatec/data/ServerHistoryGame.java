/*
 * Holds one game from a player's history, seen from that player: their result, color, rating and
 * points, the opponent, time control, opening code and start time. The display helpers format
 * ratings, point changes and the result character as text. The result text comes from string
 * resources of the app context returned by Globals.
 */
package com.eltatec.data;

import android.content.Context;

import com.eltatec.R;
import com.eltatec.config.Globals;

import java.io.Serializable;

public class ServerHistoryGame implements Serializable {

    private static final long serialVersionUID = 1L;

    public int iListNum = -1;
    public char cResult = ' ';
    public String sPseudo = "";
    public int iRatingSpe = 0;
    public char cColor = ' ';
    public int iPoints = 0;
    public int iPointsSpe = 0;
    public String sOpponentPseudo = "";
    public int iOpponentRating = 0;
    public int iOpponentRatingSpe = 0;
    public boolean bPrivate = false;
    public char cGameType = ' ';
    public boolean bRated = false;
    public int iTimeControl = 0;
    public int iIncrement = 0;
    public String sEcoCode = "";
    public String sEcoCodePlus = "";
    public String sEcoLabel = "";
    public String sEndSymbol = "";
    public String sTimeOfStart = "";
    public String sTimeOfStart14 = "";
    public int iHalfMoveNumber = 0;

    public String sGetEloAff () {
        // A non-positive rating shows as "----". Ratings under 1000 get one leading space so that
        // three- and four-digit values line up; for example 950 gives " 950".
        if (iRatingSpe <= 0) return "----";
        if (iRatingSpe < 1000) return " " + String.valueOf(iRatingSpe);
        return String.valueOf(iRatingSpe);
    }
    public String sGetOpponentEloAff () {
        if (iOpponentRatingSpe <= 0) return "----";
        if (iOpponentRatingSpe < 1000) return " " + String.valueOf(iOpponentRatingSpe);
        return String.valueOf(iOpponentRatingSpe);
    }
    public String getPointsAff () {
        // Zero and gains get an explicit plus sign, so 0 gives "+0" and 12 gives "+12"; losses
        // keep their own minus sign.
        if (iPointsSpe >= 0) {
            return "+" + String.valueOf(iPointsSpe);
        }
        return String.valueOf(iPointsSpe);
    }
    public String getResultAff () {
        Context context = Globals.getAppContext();
        // '+', '=' and '-' map to the localized win, draw and loss texts; any other character
        // gives an empty string.
        switch (cResult) {
            case '+' :
                return context.getResources().getString(R.string.GAME_RESULT_WIN);
            case '=' :
                return context.getResources().getString(R.string.GAME_RESULT_DRAW);
            case '-' :
                return context.getResources().getString(R.string.GAME_RESULT_LOSS);
            default:
                return "";
        }
    }

}
