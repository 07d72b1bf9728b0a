/*
 * Builds a serializable snapshot of one game from a server message, choosing one of three parsing
 * paths by message id: a game being played or watched, a finished game being examined, or the
 * start of a puzzle battle. Each path fills player names, ratings, time settings and the local
 * player's colour, which it finds by checking each name with UserInfoManager. Each path then adds
 * its own data: moves parsed from an inline pgn string, moves rebuilt row by row with both clocks
 * replayed into a ServerGameEnd, or a puzzle list with running totals. getPgnFromMovesList turns
 * the moves back into a space-separated string in the same "move{time}" shape the first path
 * reads, and isFirstMove tells whether a classic game has no moves yet.
 */
package com.eltatec.data;

import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.managers.UserInfoManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class ServerGame implements Serializable {

    private static final long serialVersionUID = 1L;

    //imode
    public static final int GAME_NONE = 0;
    public static final int GAME_CREATING = 1;
    public static final int GAME_OBSERVING = 2;
    public static final int GAME_CONTINUING = 3;
    public static final int GAME_RUNNINGCONTINUING = 4;
    public static final int GAME_EXAMINING = 5;

    /**
     * Holds one of the GAME_* constants above; fromEicsMessage sets it from the message id.
     */
    public int iMode=GAME_NONE;
    /**
     * Stays -1 when no game number applies; the examining path sets -1 explicitly.
     */
    public int iNum=-1;

    public String sPseudoWhite="", sPseudoBlack="";
    public int iWhiteEloSpe=0, iBlackEloSpe=0;
    public boolean bRated=false;

    public char cType=' '; //'n', 'p', 'N', 'P', ' '=examining
    public String sGameType=""; //classic, pzb


    /**
     * iTimeControl is in minutes and iIncrement in seconds, while both initial times are in
     * milliseconds, as the conversions in fromEicsMessage show.
     */
    public int iTimeControl=0, iIncrement=0, iWhiteInitialTime=0, iBlackInitialTime=0;
    public String sWhiteCountry="", sBlackCountry="";
    public boolean bWhiteIsComputer=false, bBlackIsComputer=false;
    public String startFen="";

    /**
     * One entry per ply, in play order, each pairing the move text with its time value.
     */
    public Vector<ServerMoveList> moves=new Vector<>();

    /**
     * Stays '-' when the local user plays neither side, for example when observing.
     */
    public char cPlayerColor='-'; // 'W' or 'B'
    public ServerMove firstMove=null;

    public ServerRatingForecast ratingForecast =null;
    public ServerRatingForecast ratingForecastSpe =null;

    public ServerGameEnd end=null;

    public long lastMoveReceiveTime=0;

    public boolean hasPgnProblem=false;

    public String sStartDate14="";

    public Boolean isTimeStartTriggered = false; //useful for puzzle battle

    /**
     * Stays ' ' except in puzzle battles, where it is read from the PZB_START message.
     */
    public Character cBattleType = ' ';
    public int iTcOrPuzzleCount = 0;
    public int iLastingTimeMs = 0;
    public int iStartInSec = 0;
    /**
     * Filled only by the PZB_START path, one entry per row of the message list.
     */
    public ArrayList<ServerBattlePuzzle> puzzles = new ArrayList<>();
    public ServerBattleTotal puzzlesTotal = null;

    public String getPgnFromMovesList()
    {
        return getPgnFromMovesList(false);
    }

    /**
     * Appends each move, with "{time}" when includeTimes is set, followed by a space, then trims
     * the last space; moves e4 with time 0 and e5 with time 1200 give "e4{0} e5{1200}", and an
     * empty list gives "".
     */
    public String getPgnFromMovesList(boolean includeTimes)
    {
        String res="";
        for(ServerMoveList entry:moves)
        {
            res+=entry.sMove+(includeTimes?("{"+entry.iTime+"}"):"")+" ";
        }
        return res.trim();
    }


    /**
     * Returns null for any message id that none of the branches below handle.
     */
    public static ServerGame fromEicsMessage(EicsMessage message)
    {
        // All four live-game ids share this path; iMode starts at GAME_NONE and exactly one of the
        // following ifs replaces it with the constant matching the id.
        if(message.id.equals("GAME_CONTINUING") || message.id.equals("GAME_RUNNINGCONTINUING") || message.id.equals("GAME_CREATING") || message.id.equals("GAME_OBSERVING"))
        {
            //when playing a game
            ServerGame res=new ServerGame();
            res.iMode=ServerGame.GAME_NONE;
            if(message.id.equals("GAME_CREATING"))
            {
                res.iMode=ServerGame.GAME_CREATING;
            }
            if(message.id.equals("GAME_CONTINUING"))
            {
                res.iMode=ServerGame.GAME_CONTINUING;
            }
            if(message.id.equals("GAME_RUNNINGCONTINUING"))
            {
                res.iMode=ServerGame.GAME_RUNNINGCONTINUING;
            }
            if(message.id.equals("GAME_OBSERVING"))
            {
                res.iMode=ServerGame.GAME_OBSERVING;
            }
            // Marking the game as classic makes isFirstMove judge it by its move count.
            res.sGameType="classic";
            res.sPseudoWhite=message.hmap.getString("whitepseudo");
            res.sPseudoBlack=message.hmap.getString("blackpseudo");
            res.iWhiteEloSpe=message.hmap.getInt("whiteeloSpe", 0);
            res.iBlackEloSpe=message.hmap.getInt("blackeloSpe", 0);
            // Only the exact text "rated" counts as rated; any other value leaves bRated false.
            res.bRated=message.hmap.getString("rated").equals("rated");
            res.cType=message.hmap.getChar("type");
            res.iTimeControl=message.hmap.getInt("timecontrol", 0);
            // A time control of 5 gives 5*60*1000 = 300000 ms, which both sides start with.
            res.iWhiteInitialTime=(res.iTimeControl==0? 10*1000:res.iTimeControl*60*1000); //10s when no time control given
            res.iBlackInitialTime=res.iWhiteInitialTime;
            res.iIncrement=message.hmap.getInt("increment",0);
            res.iNum=message.hmap.getInt("numGame");
            res.sWhiteCountry=message.hmap.getString("whitecountry");
            res.sBlackCountry=message.hmap.getString("blackcountry");
            res.bWhiteIsComputer=message.hmap.getInt("whiteiscomputer",0)==1;
            res.bBlackIsComputer=message.hmap.getInt("blackiscomputer",0)==1;
            res.startFen=message.hmap.getString("startFen");
            res.cPlayerColor='-';
            // White is checked first, so if both names match the user the colour is 'W'.
            if(UserInfoManager.isMyPseudo(res.sPseudoWhite)) {
                res.cPlayerColor = 'W';
            } else if(UserInfoManager.isMyPseudo(res.sPseudoBlack)) {
                res.cPlayerColor = 'B';
            }

            //add moves if there are some (previous moves in a continuing game)
            String pgn=message.hmap.getString("pgn");
            // An empty pgn leaves the move list empty, as for a game that has just been created.
            if(pgn.length()>0) {
                // Each token must contain a braced time; for example "Nf3{1500}" yields move "Nf3"
                // and time 1500.
                String[] tab = pgn.split(" ");
                for (String pgnMove : tab) {
                    //ex: e4{0}
                    int indexTimeStart=pgnMove.indexOf("{");
                    int indexTimeEnd=pgnMove.indexOf("}");
                    ServerMoveList entry=new ServerMoveList();
                    entry.sMove=pgnMove.substring(0, indexTimeStart);
                    entry.iTime=Integer.parseInt(pgnMove.substring(indexTimeStart+1, indexTimeEnd));
                    res.moves.add(entry);
                }
            }
            // The opening move, if the message carries one, is read from the same message.
            res.firstMove=ServerMove.fromEicsMessage(message);

            // A missing "ifwin" yields -1 and leaves ratingForecast null; when it is present, all
            // four values are read again with 0 as their default.
            int currentRatingForecast = message.hmap.getInt("ifwin", -1);
            if (currentRatingForecast != -1) {
                res.ratingForecast = new ServerRatingForecast();
                res.ratingForecast.ifWin = message.hmap.getInt("ifwin", 0);
                res.ratingForecast.ifDraw = message.hmap.getInt("ifdraw", 0);
                res.ratingForecast.ifLoss = message.hmap.getInt("ifloss", 0);
                res.ratingForecast.sterr = message.hmap.getFloat("ifsterr", 0);
            }

            // Same rule for the alternate forecast, keyed on "ifwinSpe".
            int currentRatingForecastSpe = message.hmap.getInt("ifwinSpe", -1);
            if (currentRatingForecastSpe != -1) {
                res.ratingForecastSpe = new ServerRatingForecast();
                res.ratingForecastSpe.ifWin = message.hmap.getInt("ifwinSpe", 0);
                res.ratingForecastSpe.ifDraw = message.hmap.getInt("ifdrawSpe", 0);
                res.ratingForecastSpe.ifLoss = message.hmap.getInt("iflossSpe", 0);
                res.ratingForecastSpe.sterr = message.hmap.getFloat("ifsterrSpe", 0);
            }
            return res;
        }
        else if(message.id.equals("GAME_MOVES_LIST"))
        {
            //examining a game
            ServerGame res=new ServerGame();
            // An examined game is finished, so it has no live game number and gets an end record
            // below.
            res.iMode=ServerGame.GAME_EXAMINING;
            res.sPseudoWhite=message.hmap.getString("whitepseudo");
            res.sPseudoBlack=message.hmap.getString("blackpseudo");
            res.iWhiteEloSpe=message.hmap.getInt("whiteeloSpe", 0);
            res.iBlackEloSpe=message.hmap.getInt("blackeloSpe", 0);
            res.bRated=message.hmap.getString("rated").equals("rated");
            res.cType=message.hmap.getChar("type");
            res.iTimeControl=message.hmap.getInt("timecontrol", 0);
            res.iIncrement=message.hmap.getInt("increment",0);
            res.iWhiteInitialTime=(res.iTimeControl==0? 10*1000:res.iTimeControl*60*1000); //10s when no time control given
            res.iBlackInitialTime=res.iWhiteInitialTime;
            res.iNum=-1;
            res.sStartDate14=message.hmap.getString("startDate");
            res.startFen=message.hmap.getString("startFen");
            res.cPlayerColor='-';
            if(UserInfoManager.isMyPseudo(res.sPseudoWhite)) {
                res.cPlayerColor = 'W';
            } else if(UserInfoManager.isMyPseudo(res.sPseudoBlack)) {
                res.cPlayerColor = 'B';
            }

            // Both clocks start at the initial time, and the loop below subtracts each move's
            // elapsed time to rebuild the remaining time at the end.
            int whiteTime=res.iWhiteInitialTime, blackTime=res.iBlackInitialTime;

            //add moves
            ArrayList<AppHashMap> arrayListHmap=message.hmap.getArrayListHmap("_list");
            // Counts moves actually added across both colours, so it is the ply index of the next
            // move.
            int plyIndex=0;
            String[] colorArr={"White", "Black"};
            for(AppHashMap hmapLine:arrayListHmap) {
                // Each row holds up to one white and one black move; an empty string means that
                // colour has no move in the row.
                for(String color:colorArr) {
                    //check if there is a move for this color
                    String sm=hmapLine.getString("move" + color);
                    if (!sm.equals("")) {
                        //there is a move
                        int iTime=hmapLine.getInt("move" + color + "TimeElapsed");
                        switch(color) {
                            case "White":
                                // With timecontrol 5 and increment 2, White starts at 300000;
                                // spending 3000 on ply 0 gives 297000 with no bonus, and spending
                                // 4000 on ply 2 gives 297000-4000+2000 = 295000.
                                whiteTime+=-iTime+(plyIndex>=2?res.iIncrement*1000:0); //increment from ply 3
                                break;
                            case "Black":
                                blackTime+=-iTime+(plyIndex>=2?res.iIncrement*1000:0); //increment from ply 3
                                break;
                        }
                        ServerMoveList entry=new ServerMoveList();
                        entry.sMove=sm;
                        entry.iTime=iTime;
                        res.moves.add(entry);
                        plyIndex++;
                    }
                }
            }

            //get the results
            AppHashMap resmap=message.hmap.getHashMap("_total");
            // The remaining times from the replay become the final clocks of the examined game.
            res.end=new ServerGameEnd();
            res.end.sScore = resmap.getString("score");
            res.end.iWhiteTime= whiteTime;
            res.end.iBlackTime= blackTime;
            // The limit of -1 keeps empty fields, so "draw__" splits into "draw", "" and ""; the
            // reason needs at least two underscores for the winner and loser indexes.
            String[] reasonInfo = resmap.getString("reason").split("_", -1);
            res.end.sType = reasonInfo[0];
            res.end.sWinnerPseudo=reasonInfo[1];
            res.end.sLoserPseudo=reasonInfo[2];
            res.end.sStartDate14=res.sStartDate14;
            return res;
        }
        else if(message.id.equals("PZB_START"))
        {
            // A puzzle battle is treated as a newly created game of type 'p' with sGameType "pzb".
            ServerGame res = new ServerGame();
            res.iMode=ServerGame.GAME_CREATING;
            res.iNum = message.hmap.getInt("numGame");
            res.cType = 'p';
            res.sGameType = "pzb";
            res.cBattleType = message.hmap.getChar("battleType");
            res.iTcOrPuzzleCount = message.hmap.getInt("tcOrPuzzleCount");
            res.iLastingTimeMs = message.hmap.getInt("lastingTimeMs");

            // This message uses camel-case keys, unlike the keys in the other two paths.
            res.sPseudoWhite=message.hmap.getString("whitePseudo");
            res.sPseudoBlack=message.hmap.getString("blackPseudo");
            res.iWhiteEloSpe=message.hmap.getInt("whiteRating", 0);
            res.iBlackEloSpe=message.hmap.getInt("blackRating", 0);
            res.sWhiteCountry=message.hmap.getString("whiteCountry");
            res.sBlackCountry=message.hmap.getString("blackCountry");
            res.bWhiteIsComputer=message.hmap.getInt("whiteIsComputer",0)==1;
            res.bBlackIsComputer=message.hmap.getInt("blackIsComputer",0)==1;
            // Here rated status arrives as an int, where 1 means rated.
            res.bRated=message.hmap.getInt("isRated")==1;
            res.cPlayerColor='-';
            res.iStartInSec = message.hmap.getInt("startInSec");
            if(UserInfoManager.isMyPseudo(res.sPseudoWhite)) {
                res.cPlayerColor = 'W';
            } else if(UserInfoManager.isMyPseudo(res.sPseudoBlack)) {
                res.cPlayerColor = 'B';
            }

            //puzzles...
            ArrayList<AppHashMap> arrayListHmap=message.hmap.getArrayListHmap("_list");
            // The total is created before the loop so that each puzzle's done and solved counts
            // add into it; two puzzles with whiteSolved 1 and 0 give iNbWhiteSolved 1.
            res.puzzlesTotal = new ServerBattleTotal();
            for(AppHashMap hmapLine:arrayListHmap) {
                ServerBattlePuzzle puzzle = new ServerBattlePuzzle();
                puzzle.iNum = hmapLine.getInt("numPuzzle");
                puzzle.iNumMoves = hmapLine.getInt("numMoves");
                puzzle.iWhiteDone = hmapLine.getInt("whiteDone");
                puzzle.iWhiteSolved = hmapLine.getInt("whiteSolved");
                puzzle.iWhiteBonus = hmapLine.getInt("whiteBonus");
                puzzle.iWhiteMovesOK = hmapLine.getInt("whiteMovesOk");
                puzzle.iWhiteSolveTimeMs = hmapLine.getInt("whiteSolveTimeMs");
                puzzle.iBlackDone = hmapLine.getInt("blackDone");
                puzzle.iBlackSolved = hmapLine.getInt("blackSolved");
                puzzle.iBlackBonus = hmapLine.getInt("blackBonus");
                puzzle.iBlackMovesOK = hmapLine.getInt("blackMovesOk");
                puzzle.iBlackSolveTimeMs = hmapLine.getInt("blackSolveTimeMs");
                res.puzzlesTotal.iNbWhiteDone += puzzle.iWhiteDone;
                res.puzzlesTotal.iNbWhiteSolved += puzzle.iWhiteSolved;
                res.puzzlesTotal.iNbBlackDone += puzzle.iBlackDone;
                res.puzzlesTotal.iNbBlackSolved += puzzle.iBlackSolved;
                res.puzzles.add(puzzle);
            }

            //get the results
            AppHashMap resmap=message.hmap.getHashMap("_total");
            res.puzzlesTotal.iWhiteScore = resmap.getInt("whiteScore", 0);
            res.puzzlesTotal.iWhiteNbConsecutiveSolved = resmap.getInt("whiteNbConsecutiveSolve", 0);
            res.puzzlesTotal.iWhiteBonusActive = resmap.getInt("whiteIsBonusActive", 0);
            res.puzzlesTotal.iBlackScore = resmap.getInt("blackScore", 0);
            res.puzzlesTotal.iBlackNbConsecutiveSolved = resmap.getInt("blackNbConsecutiveSolve", 0);
            res.puzzlesTotal.iBlackBonusActive = resmap.getInt("blackIsBonusActive", 0);

            return res;
        }
        return null;
    }

    /**
     * The default label falls through to "classic", so any type other than "pzb", including the
     * empty type of examined games, is judged by whether the move list is empty.
     */
    public Boolean isFirstMove()
    {
        switch(sGameType)
        {
            default:
            case "classic":
                return moves.size()==0;
            // A puzzle battle never reports a first move.
            case "pzb":
                return false;
        }
    }

}
