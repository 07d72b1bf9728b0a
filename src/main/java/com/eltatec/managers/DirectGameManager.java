/*
 * Turns game, puzzle-battle and history messages from the server into application messages,
 * showing error or info toasts and updating chat locutors, challenges and stats along the way.
 * Game-channel messages pass through a queue guarded by dataSync. When a game, an observed game, a
 * puzzle battle or an examined game begins and the board screen is not active, the queue is
 * cleared, the opening message is queued and the screen is launched. The queue is delivered on the
 * "GAME" channel once chessBoardActivityIsStarted reports the screen active. History results skip
 * the queue and go straight out on the "HISTORY" channel.
 */
package com.eltatec.managers;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerGame;
import com.eltatec.data.ServerGameEnd;
import com.eltatec.data.ServerHistory;
import com.eltatec.data.ServerMove;
import com.eltatec.data.ServerPuzzle;
import com.eltatec.data.ServerPuzzleMove;
import com.eltatec.data.ServerPuzzleResult;
import com.eltatec.data.ServerPuzzleStats;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayDeque;

public class DirectGameManager {
    /**
     * Lock for the three fields below. Every method that touches them synchronizes on it, and
     * because Java monitors are reentrant, the nested calls (queueAppMessage from
     * startChessBoardActivity, processQueueAppMessages from queueAppMessage) take it again without
     * blocking.
     */
    private static Object dataSync = new Object();
    /**
     * True from the moment a board screen reports itself active until that same instance reports
     * itself inactive; while it is false, game messages stay in the queue.
     */
    private static boolean isChessBoardActivityStarted;
    /**
     * The board instance that last reported itself active, kept only so that a later inactive
     * report can be matched against it.
     */
    private static ChessBoardActivity chessBoardActivity;
    /**
     * Game-channel messages waiting for delivery, oldest first; the queue is drained completely
     * whenever the board is active.
     */
    private static ArrayDeque<AppMessage> mQueueMessages = new ArrayDeque<>();

    /**
     * Sends the "hist" command and returns without waiting for the reply.
     */
    public static void requestUpdateHistory()
    {
        NetworkFactory.sendCommand("hist");
    }


    /**
     * Builds a short text from a game or move message, e.g. game 12 between A and B gives "(game)
     * g12,A-B" and move e4 in game 12 gives "(move) g=12,mv=e4". Other ids, or a missing "game" or
     * "move" entry, give an empty string; the casts expect the entry to have that type.
     */
    public static String msgGameToString(AppMessage msg)
    {
        String text = "";

        switch (msg.id)
        {
            case "GAME_CONTINUING":
            case "GAME_END":
            case "GAME_RUNNINGCONTINUING":
            case "GAME_CREATING":
            case "GAME_NEW":
            case "GAME_OBSERVING":
                ServerGame game = (ServerGame) msg.hmap.get("game");
                if (game != null)
                    text = "(game) g" + game.iNum + "," + game.sPseudoWhite + "-" + game.sPseudoBlack;
                break;
            case "MOVE1":
            case "GAME_MOVE":
                ServerMove move = (ServerMove) msg.hmap.get("move");
                if (move != null)
                    text = "(move) g=" + move.iNumGame + ",mv=" + move.sPgnMove;
                break;
        }

        return text;
    }

    /**
     * Maps one server message onto side effects and at most one AppMessage. Cases that open the
     * board queue their message themselves, other cases set msg for queueing at the end, and cases
     * that leave msg null only show a toast or update managers.
     */
    public static void gameMessageReceived(EicsMessage eicsMsg)
    {
        AppMessage msg = null;

        switch (eicsMsg.id)
        {
            case "GAME_RUNNINGCONTINUING":
            case "GAME_CREATING":
            case "GAME_CONTINUING":
                // notify the ChessBoardActivity
                DirectChallengesManager.removeAllChallenges();

                String pseudoWhite = eicsMsg.hmap.getString("whitepseudo");
                String pseudoBlack = eicsMsg.hmap.getString("blackpseudo");
                // The opponent is whichever side is not the local user; if neither side is the
                // user, white is picked.
                String pseudoOpp = UserInfoManager.isMyPseudo(pseudoWhite)?
                        pseudoBlack : pseudoWhite;
                DirectChatManager.addLocutor(pseudoOpp);
                ServerGame game = ServerGame.fromEicsMessage(eicsMsg);
                // Running-continuing, creating and continuing are all renamed to "GAME_NEW", so
                // the board gets a single id for every way a game can begin.
                msg = new AppMessage("GAME_NEW");
                msg.hmap.put("game", game);
                startChessBoardActivity(msg);
                msg = null; // already queued by startChessBoardActivity
                // The "#game" chat target is added for players and observers alike; GAME_END and
                // PZB_END remove it.
                DirectChatManager.addLocutor("#game");
                break;
            case "GAME_OBSERVING":
                ServerGame sg = ServerGame.fromEicsMessage(eicsMsg);
                msg = new AppMessage("GAME_NEW");
                msg.hmap.put("game", sg);
                startChessBoardActivity(msg);
                msg = null; // already queued by startChessBoardActivity
                DirectChatManager.addLocutor("#game");
                break;
            case "MOVE1":
                // Moves do not go through startChessBoardActivity: if the board is not active, the
                // move waits in the queue, and a later board launch clears it.
                ServerMove mv = ServerMove.fromEicsMessage(eicsMsg);
                msg = new AppMessage("GAME_MOVE");
                msg.hmap.put("move", mv);
                break;
            case "GAME_END":
                ServerGameEnd ge = ServerGameEnd.fromEicsMessage(eicsMsg);
                msg = new AppMessage(eicsMsg.id);
                msg.hmap.put("end", ge);
                // "#game" is removed for observers too, while dropping the opponent locutor and
                // resetting stats requests happen only when the user was one of the two players.
                DirectChatManager.removeLocutor("#game");

                //gets who played the game
                String pseudoWhiteEnd = eicsMsg.hmap.getString("whitepseudo");
                String pseudoBlackEnd = eicsMsg.hmap.getString("blackpseudo");

                //if the user was a player on this game (not an observer)
                if (UserInfoManager.isMyPseudo(pseudoWhiteEnd) ||
                        UserInfoManager.isMyPseudo(pseudoBlackEnd))
                {
                    pseudoOpp = UserInfoManager.isMyPseudo(pseudoWhiteEnd)?
                            pseudoBlackEnd : pseudoWhiteEnd;
                    DirectChatManager.removeLocutorIfNotInteracted(pseudoOpp, 60000);
                    DirectStatsManager.resetLastRequests();
                }
                break;
            case "GAME_END_ERROR":
                // Reported to listeners under the same "GAME_END" id with "error" set to true, so
                // one handler covers both; unlike GAME_END, this case keeps the "#game" locutor
                // and does not reset stats requests.
                ServerGameEnd serverGameEndError = ServerGameEnd.fromEicsMessage(eicsMsg);
                msg = new AppMessage("GAME_END");
                msg.hmap.put("error", true);
                msg.hmap.put("end", serverGameEndError);
                String pseudoWhite2 = eicsMsg.hmap.getString("whitepseudo");
                String pseudoBlack2 = eicsMsg.hmap.getString("blackpseudo");
                //if the user was a player on this game (not an observer)
                if (UserInfoManager.isMyPseudo(pseudoWhite2) ||
                        UserInfoManager.isMyPseudo(pseudoBlack2))
                {
                    pseudoOpp = UserInfoManager.isMyPseudo(pseudoWhite2)?
                            pseudoBlack2 : pseudoWhite2;
                    DirectChatManager.removeLocutorIfNotInteracted(pseudoOpp, 60000);
                }
                break;

            // From here to OPP_CONN_PROBLEM_END, each case only shows a toast and forwards
            // nothing, except GOPPONENTBACK and GAME_RATING_ADJUSTMENT, which also forward the
            // message.
            case "GAMENOTRUNNING":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.GAME_ACTION_NOTDONE_GAME_ENDED),
                        Toast.LENGTH_LONG
                );
                break;
            case "MOVE_NOTPLAYING":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.MOVE_NOT_PLAYED_GAME_ENDED),
                        Toast.LENGTH_LONG
                );
                break;
            case "MOVE_NOTYOURMOVE":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.MOVE_NOT_YOURTURN),
                        Toast.LENGTH_LONG
                );
                break;
            case "MOVE_AMBIGUOUS":
            case "MOVE_NOTUNDERSTOOD":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.MOVE_PROBLEM),
                        Toast.LENGTH_LONG
                );
                break;
            // Illegal moves show the same MOVE_PROBLEM text as ambiguous or unparsed ones.
            case "MOVE_ILLEGAL":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.MOVE_PROBLEM),
                        Toast.LENGTH_LONG
                );
                break;
            case "OBSERVE_NOSUCHGAME":
                // "numGame" is read as an int here and "pseudo" as a string in the cases below,
                // each matching the placeholder of its resource string.
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.OBSERVE_ERROR_NOSUCHGAME,
                                eicsMsg.hmap.getInt("numGame")),
                        Toast.LENGTH_LONG
                );
                break;
            case "OBSERVE_ALREADYPLAYING":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.OBSERVE_ERROR_YOU_ARE_PLAYING),
                        Toast.LENGTH_LONG
                );
                break;
            case "OBSERVE_NOSUCHUSERCONNECTED":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.OBSERVE_ERROR_NOSUCHUSER,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG
                );
                break;
            case "OBSERVE_NOSUCHTOURNAMENTGAME":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.OBSERVE_ERROR_NOSUCHTOURNAMENTGAME,
                                eicsMsg.hmap.getInt("numGame")),
                        Toast.LENGTH_LONG
                );
                break;
            case "GAME_NOT_OBSERVABLE":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.OBSERVE_ERROR_GAMETYPE_NOTOBSERVABLE),
                        Toast.LENGTH_LONG
                );
                break;
            case "OBSERVE_PLAYERNOTPLAYING":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.OBSERVE_ERROR_PLAYER_NOT_PLAYING,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                break;
            case "GDISCOASKEND_ERROR":
                //got an error - can't ask for the game to be ended
                String sError = "";
                // The server's error code selects the inner text; a code not listed leaves sError
                // empty, and the wrapping message is still shown with nothing inserted.
                switch (eicsMsg.hmap.getString("error"))
                {
                    case "not_playing":
                    case "game_not_in_progress":
                        sError = Globals.getResources().getString(R.string.GDISCOASKEND_ERROR_NOGAMEINPROGRESS);
                        break;
                    case "too_early":
                        // The fixed value 30 is passed as the format argument of this string.
                        sError = Globals.getResources().getString(R.string.GDISCOASKEND_TOOEARLY, 30);
                        break;
                    case "opponent_not_disconnected":
                        sError = Globals.getResources().getString(R.string.GDISCOASKEND_OPPISONLINE);
                        break;
                    case "bad_param":
                        sError = Globals.getResources().getString(R.string.GDISCOASKEND_ERROR_BADPARAM);
                        break;
                    case "discowait_not_activated":
                        sError = Globals.getResources().getString(R.string.GDISCOASKEND_FUNCTION_NOT_ENABLED);
                        break;
                    case "abort_impossible_tournament_game":
                        sError = Globals.getResources().getString(R.string.GDISCOASKEND_CANTABORTTOURNAMENTGAME);
                        break;
                }
                String sMessage = Globals.getResources().getString(R.string.GDISCO_ASKEND_ERROR, sError);
                ToastManager.showErrorToast(sMessage, Toast.LENGTH_LONG);
                break;
            case "GMEBACK":
                // The toast appears only when "haswaited" equals 1; nothing is forwarded for
                // GMEBACK.
                if (eicsMsg.hmap.getInt("haswaited") == 1)
                    ToastManager.showInfoToast(
                            Globals.getResources().getString(R.string.GAME_ME_BACK_OPPONENT_WAITED,
                                    eicsMsg.hmap.getString("opponent")),
                            Toast.LENGTH_LONG);
                break;
            case "GOPPONENTBACK":
                // The thanks text is the second format argument and stays empty when the opponent
                // did not wait. The whole toast is skipped unless "discomsgwassent" is 1, and the
                // message is forwarded in every case.
                String sHasWaitedMsg = "";
                if (eicsMsg.hmap.getInt("discomsgwassent") == 1) //if the DISCO_REASON msg was sent
                {
                    if (eicsMsg.hmap.getInt("haswaited") == 1) //if the player has waited before returning
                        sHasWaitedMsg = Globals.getResources().getString(R.string.THANKS_FOR_SPORTSMANSHIP);

                    ToastManager.showInfoToast(
                            Globals.getResources().getString(R.string.GAME_OPPONENT_IS_BACK,
                                    eicsMsg.hmap.getString("opponent"),
                                    sHasWaitedMsg),
                            Toast.LENGTH_LONG);
                }
                msg = new AppMessage(eicsMsg);
                break;

            case "GAME_RATING_ADJUSTMENT":
                // Type and value are joined with no separator, e.g. "X" and "1500" become "X1500".
                UserInfoManager.setNewRating(eicsMsg.hmap.getString("ratingSpeType") + eicsMsg.hmap.getString("newRatingSpe"));
                msg = new AppMessage(eicsMsg); // forward it to the listeners
                break;

            case "OPP_CONN_PROBLEM_START":
                ToastManager.showInfoToast(
                        Globals.getResources().getString(R.string.OPP_CONN_PROBLEM_START,
                                eicsMsg.hmap.getString("opponent")),
                        Toast.LENGTH_LONG
                );
                break;
            case "OPP_CONN_PROBLEM_END":
                ToastManager.showInfoToast(
                        Globals.getResources().getString(R.string.OPP_CONN_PROBLEM_END,
                                eicsMsg.hmap.getString("opponent")),
                        Toast.LENGTH_LONG
                );
                break;

            case "PZB_START":
                //notify the ChessBoardActivity
                DirectChallengesManager.removeAllChallenges();
                // Puzzle-battle messages use the keys "whitePseudo" and "blackPseudo", with a
                // capital P, unlike the "whitepseudo" keys of game messages.
                String pseudoWhitePZB = eicsMsg.hmap.getString("whitePseudo");
                String pseudoBlackPZB = eicsMsg.hmap.getString("blackPseudo");
                String opponent = UserInfoManager.isMyPseudo(pseudoWhitePZB)?
                        pseudoBlackPZB:pseudoWhitePZB;
                DirectChatManager.addLocutor(opponent);
                ServerGame sgPZBstart = ServerGame.fromEicsMessage(eicsMsg);
                // Opens the board through the same queue as a game, under the id "PZB_NEW" instead
                // of "GAME_NEW".
                msg = new AppMessage("PZB_NEW");
                msg.hmap.put("game", sgPZBstart);
                startChessBoardActivity(msg);
                msg = null; // already queued by startChessBoardActivity
                DirectChatManager.addLocutor("#game");
                break;
            case "PZB_PUZZLE":
                // Puzzle, puzzle move, result and stats messages keep their ids and carry the
                // parsed object under "puzzle", "move", "result" and "stats"; like moves, they
                // wait in the queue until the board is active.
                ServerPuzzle pzbPuzzle = ServerPuzzle.fromEicsMessage(eicsMsg);
                msg = new AppMessage("PZB_PUZZLE");
                msg.hmap.put("puzzle", pzbPuzzle);
                break;
            case "PZB_PUZZLE_MOVE":
                ServerPuzzleMove puzzMove = ServerPuzzleMove.fromEicsMessage(eicsMsg);
                msg = new AppMessage("PZB_PUZZLE_MOVE");
                msg.hmap.put("move", puzzMove);
                break;
            case "PZB_PUZZLE_RESULT":
                ServerPuzzleResult puzzRes = ServerPuzzleResult.fromEicsMessage(eicsMsg);
                msg = new AppMessage("PZB_PUZZLE_RESULT");
                msg.hmap.put("result", puzzRes);
                break;
            case "PZB_PLAYER_PUZZLE_STATS":
                ServerPuzzleStats puzzStats = ServerPuzzleStats.fromEicsMessage(eicsMsg);
                msg = new AppMessage("PZB_PLAYER_PUZZLE_STATS");
                msg.hmap.put("stats", puzzStats);
                break;
            case "PZB_END":
                // The same cleanup as GAME_END, with the result stored under "battleEnd" instead
                // of "end".
                ServerGameEnd endBattle = ServerGameEnd.fromEicsMessage(eicsMsg);
                msg = new AppMessage("PZB_END");
                msg.hmap.put("battleEnd", endBattle);
                DirectChatManager.removeLocutor("#game");


                //gets who played the game
                String pseudoWhiteBE = eicsMsg.hmap.getString("whitePseudo");
                String pseudoBlackBE = eicsMsg.hmap.getString("blackPseudo");

                //if the user was a player on this game (not an observer)
                if (UserInfoManager.isMyPseudo(pseudoWhiteBE) ||
                        UserInfoManager.isMyPseudo(pseudoBlackBE))
                {
                    opponent = UserInfoManager.isMyPseudo(pseudoWhiteBE)?
                            pseudoBlackBE : pseudoWhiteBE;
                    DirectChatManager.removeLocutorIfNotInteracted(opponent, 60000);
                    DirectStatsManager.resetLastRequests();
                }
                break;
            default:
                // Any other id is wrapped unchanged and queued for the board's listeners.
                msg = new AppMessage(eicsMsg);
                break;
        }

        // msg is null when the case has already queued its own message or had nothing to forward.
        if (msg != null)
        {
            queueAppMessage(msg);
        }
    }

    /**
     * Appends the message and, if the board is active, drains the queue at once, so delivery runs
     * on the calling thread while dataSync is held.
     */
    private static void queueAppMessage(AppMessage msg)
    {
        synchronized (dataSync) {
            mQueueMessages.add(msg);
            // if the ChessBoardActivity is loaded, we can process the queue
            // if not, when the ChessBoardActivity will be started, processQueueAppMessages will be called
            if (isChessBoardActivityStarted)
                processQueueAppMessages();
        }
    }

    /**
     * Sends queued messages in arrival order on the "GAME" channel until the queue is empty; the
     * lock is held throughout, so messages from other threads wait until draining finishes.
     */
    private static void processQueueAppMessages()
    {
        synchronized (dataSync) {
            while (!mQueueMessages.isEmpty())
            {
                AppMessage msg = mQueueMessages.removeFirst();
                if (msg != null)
                {
                    AppFactory.sendAppMessage(msg, "GAME");
                }
            }
        }
    }

    /**
     * GAME_MOVES_LIST opens the board in examine mode through the game queue, list replies go out
     * on "HISTORY", and failures show a toast, while failures to load moves also send a log line
     * to the server.
     */
    public static void historyMessageReceived(EicsMessage eicsMsg)
    {
        AppMessage msg = null;

        switch (eicsMsg.id)
        {
            case "GAME_MOVES_LIST":
                ServerGame sg = ServerGame.fromEicsMessage(eicsMsg);
                // A separate variable keeps this message out of msg, so it travels only through
                // the game queue and is not also sent on "HISTORY".
                AppMessage examineMsg = new AppMessage("GAME_EXAMINE_NEW");
                examineMsg.hmap.put("game", sg);
                startChessBoardActivity(examineMsg);
                break;
            case "HISTORY":
            case "HISTORY_NOGAMES":
                // HISTORY and HISTORY_NOGAMES both become "HISTORY_GAMES_LIST", so an empty
                // history still refreshes the list shown.
                msg = new AppMessage("HISTORY_GAMES_LIST");
                ServerHistory hist = ServerHistory.fromEicsMessage(eicsMsg);
                msg.hmap.put("hist", hist);
                break;
            case "PLAYER_UNKNOWN_HISTORY":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.MEMBER_UNKNOWN,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                break;
            case "PLAYER_UNKNOWN_SMOVES":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.HISTORY_GAME_ERROR_LOADING,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                NetworkFactory.sendLogError("smoves unknown " + eicsMsg.hmap.getString("pseudo"));
                break;
            case "PLAYER_CANNOTBELOADED_SMOVES":
                NetworkFactory.sendLogError("smoves cannot be loaded " + eicsMsg.hmap.getString("pseudo"));
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.HISTORY_GAME_ERROR_LOADING,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                break;
            case "PLAYER_CANNOTBELOADED_HISTORY":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.MEMBER_CANNOT_BE_LOADED,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                break;
            case "SMOVES_ERRORLOADINGGAME":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.HISTORY_GAME_ERROR_LOADING,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                NetworkFactory.sendLogError("smoves error loading game " + eicsMsg.hmap.getString("num") +
                        " - " + eicsMsg.hmap.getString("pseudo"));
                break;
            case "SMOVES_NOSUCHGAME":
                ToastManager.showErrorToast(
                        Globals.getResources().getString(R.string.HISTORY_GAME_ERROR_LOADING,
                                eicsMsg.hmap.getString("pseudo")),
                        Toast.LENGTH_LONG);
                NetworkFactory.sendLogError("smoves no such game " + eicsMsg.hmap.getString("num") +
                        " - " + eicsMsg.hmap.getString("pseudo"));
                break;
            default:
                msg = new AppMessage(eicsMsg);
                break;
        }

        if (msg != null)
        {
            AppFactory.sendAppMessage(msg, "HISTORY");
        }
    }

    /**
     * If the board is not active, this clears the queue, queues msg and launches the screen, and
     * the message waits until the screen reports in. Otherwise msg is only queued and delivered at
     * once. A second call before the screen reports active clears the queue and launches again.
     */
    private static void startChessBoardActivity(AppMessage msg)
    {
        synchronized (dataSync) {
            if (!isChessBoardActivityStarted)
            {
                Context context = Globals.getAppContext();
                Intent intent = new Intent(context, ChessBoardActivity.class);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-activity context such as the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Clearing before queueing drops messages left over from before, so the new board
                // receives its opening message first.
                resetQueueAppMessage();
                queueAppMessage(msg);
                context.startActivity(intent);
            }
            else
                queueAppMessage(msg);
        }
    }

    private static void resetQueueAppMessage()
    {
        synchronized (dataSync) {
            mQueueMessages.clear();
        }
    }

    /**
     * An active report records the instance, sets the flag and drains everything queued while the
     * screen was loading. An inactive report clears both only if it comes from the recorded
     * instance, so an older screen closing after a newer one has registered does not stop
     * delivery.
     */
    public static void chessBoardActivityIsStarted(boolean isActive, ChessBoardActivity activity)
    {
        synchronized (dataSync) {
            if (isActive) {
                isChessBoardActivityStarted = isActive;
                chessBoardActivity = activity;
                // now that the ChessBoardActivity is loaded, process the queue
                processQueueAppMessages();
            }
            else {
                // only set the activity to inactive if this is the activity that is recorded
                if (chessBoardActivity == activity)
                {
                    isChessBoardActivityStarted = false;
                    chessBoardActivity = null;
                }
            }
        }
    }
}
