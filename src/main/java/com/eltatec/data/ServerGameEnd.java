/*
 * Holds the result of a finished game and turns it into display text. fromEicsMessage fills it
 * from a GAME_END, PZB_END or GAME_END_ERROR message and returns null for any other id; the puzzle
 * battle path splits an end string into a type plus winner and loser codes, and collects the
 * solution of each puzzle. getEndString maps "W" and "B" codes to player names, then picks a
 * localized sentence for sType from the app resources. getScoreForcolor reads a "1-0", "0-1" or
 * half-point score from one colour's side.
 */
package com.eltatec.data;

import android.content.res.Resources;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.network.EicsMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerGameEnd implements Serializable {
    /**
     * Key of the end reason; getEndString selects its sentence by this value.
     */
    public String sType="";

    public int iNum=-1;
    public String sWhitePseudo="", sBlackPseudo="";

    /**
     * These names fill the end sentence; getEndString may overwrite them from the colour codes.
     */
    public String sWinnerPseudo="", sLoserPseudo="";

    public String sScore="";
    public int iWhiteTime=0, iBlackTime=0;
    public String sStartDate14="";

    public Character cWinnerColor=' ';
    public String sEndString = "";
    public int iWhiteScore = 0;
    public int iBlackScore = 0;
    /**
     * Colour codes such as "W" or "B", taken from the puzzle battle end string.
     */
    public String sWinner = "";
    public String sLoser = "";
    public ArrayList<ServerBattlePuzzleSolution> battles_puzzlesSolutions = new ArrayList<>();


    public static ServerGameEnd fromEicsMessage(EicsMessage message)
    {
        switch(message.id)
        {
            case "GAME_END":
            {
                ServerGameEnd res=new ServerGameEnd();
                res.iNum=message.hmap.getInt("numGame");
                res.sType=message.hmap.getString("type");
                res.sWhitePseudo=message.hmap.getString("whitepseudo");
                res.sBlackPseudo=message.hmap.getString("blackpseudo");
                res.sWinnerPseudo=message.hmap.getString("winner");
                res.sLoserPseudo=message.hmap.getString("loser");
                res.sScore=message.hmap.getString("score");
                res.iWhiteTime = message.hmap.getInt("whitetime");
                res.iBlackTime = message.hmap.getInt("blacktime");
                res.sStartDate14 = message.hmap.getString("startDate");
                return res;
            }
            case "PZB_END":
            {
                ServerGameEnd res=new ServerGameEnd();
                res.iNum=message.hmap.getInt("numGame");
                res.sWhitePseudo=message.hmap.getString("whitePseudo");
                res.sBlackPseudo=message.hmap.getString("blackPseudo");
                // Both clocks get the battle's total duration in milliseconds.
                res.iWhiteTime = message.hmap.getInt("lastingTimeMs");
                res.iBlackTime = message.hmap.getInt("lastingTimeMs");
                // Only the first letter is kept, upper-cased, so "white" becomes 'W'; the value
                // must be non-empty.
                res.cWinnerColor=message.hmap.getString("winnerColor").toUpperCase().charAt(0);
                res.sEndString = message.hmap.getString("endString");
                res.iWhiteScore = message.hmap.getInt("whiteScore");
                res.iBlackScore = message.hmap.getInt("blackScore");
                res.sStartDate14 = message.hmap.getString("startDate");
                //split endString into type, winner and loser
                res.sScore = "" + res.iWhiteScore + "-" + res.iBlackScore;
                // Splitting without a limit drops trailing empty fields, hence the length checks;
                // "win_W" gives type "win", winner "W" and loser "".
                String[] arr = res.sEndString.split("_");
                res.sType = arr.length > 0 ? arr[0] : "";
                res.sWinner = arr.length > 1 ? arr[1] : "";
                res.sLoser = arr.length > 2 ? arr[2] : "";
                //get solutions
                ArrayList<AppHashMap> arrayListHmap = message.hmap.getArrayListHmap("_list");
                for(AppHashMap hmapLine:arrayListHmap) {
                    ServerBattlePuzzleSolution solution = new ServerBattlePuzzleSolution();
                    solution.iNumPuzzle = hmapLine.getInt("numPuzzle");
                    solution.cSolverColor = hmapLine.getChar("solverColor");
                    solution.iSolved = hmapLine.getInt("solved");
                    solution.sFen = hmapLine.getString("fen");
                    solution.sPgn = hmapLine.getString("pgn");
                    res.battles_puzzlesSolutions.add(solution);
                }
                return res;
            }
            // Score "-" makes getScoreForcolor return "-", and type "unknown" falls to the default
            // sentence.
            case "GAME_END_ERROR":
            {
                ServerGameEnd res=new ServerGameEnd();
                res.iNum=message.hmap.getInt("numGame");
                res.sScore="-";
                res.sType="unknown";
                return res;
            }
        }
        return null;
    }

    public String getEndString()
    {
        Resources res=Globals.getAppContext().getResources();

        // Only the codes "W" and "B" replace the names; GAME_END messages leave sWinner and sLoser
        // empty, so the names received from the server are kept.
        if(sWinner.equals("W")) {
            sWinnerPseudo = sWhitePseudo;
        }else if(sWinner.equals("B")) {
            sWinnerPseudo = sBlackPseudo;
        }
        if(sLoser.equals("W")) {
            sLoserPseudo = sWhitePseudo;
        }else if(sLoser.equals("B")) {
            sLoserPseudo = sBlackPseudo;
        }

        String endString = "";
        // Sentences that name one player take the loser or the winner; those that name two pass
        // the loser then the winner, except winbyoppdisconnect, which passes the winner first.
        switch(sType)
        {
            case "flagabort": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_FLAGABORT),sLoserPseudo);break;
            case "adjdraw": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_ADJDRAW);break;
            case "adjabort": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_ADJABORT);break;
            case "adjwin": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_ADJWIN),sWinnerPseudo);break;

            case "flagnomaterial": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_FLAGNOMATERIAL),sLoserPseudo,sWinnerPseudo);break;
            case "flag": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_FLAG),sLoserPseudo);break;
            case "bothflag": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_BOTHFLAG);break;
            case "bothflagabort": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_BOTHFLAGABORT);break;
            case "flagabortnomaterial": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_FLAGABORTNOMATERIAL),sLoserPseudo,sWinnerPseudo);break;

            case "abort": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_ABORT);break;
            case "agreeddraw": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_AGREEDDRAW);break;
            case "checkmate": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_CHECKMATE),sLoserPseudo);break;
            case "wineqbytime": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_WINEQUALITYBYTIME),sWinnerPseudo);break;
            case "nomaterial": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_NOMATERIAL);break;
            case "50moverule": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_50MOVERULE);break;
            case "repetition": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_REPETITION);break;
            case "resign": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_RESIGN),sLoserPseudo);break;
            case "resignabort": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_RESIGNABORT),sLoserPseudo);break;
            case "stalemate": endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_STALEMATE);break;

            case "draw": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_DRAW));break;
            case "win": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_WIN),sWinnerPseudo);break;

            case "winbyoppdisconnect": endString=String.format(res.getString(R.string.GLOBAL_GAMEEND_FORMAT_WINBYOPPDISCONNECT),sWinnerPseudo,sLoserPseudo);break;

            // Covers any unlisted type, including "unknown" from an error message and an empty
            // type.
            default: endString=res.getString(R.string.GLOBAL_GAMEEND_FORMAT_UNKNOWN);break;
        }
        return endString;
    }

    /**
     * Any colour other than 'W' is treated as Black; for example "0-1" with 'B' gives "1".
     */
    public String getScoreForcolor(char cc)
    {
        if(sScore.equals("1-0")) {
            return cc == 'W' ? "1" : "0";
        }
        else if(sScore.equals("0-1")) {
            return cc == 'W' ? "0" : "1";
        }
        else if(sScore.contains("1/2")) {
            return "\u00bd";
        }
        else
        {
            return "-";
        }
    }
}
