/*
 * Routes each decoded EicsMessage from the server to the manager that owns its feature, choosing
 * first by the numeric category and then by the string id. processMessage is the entry point: it
 * switches on catId and calls one processMessage_* handler. That handler switches on message.id,
 * or for notifications on fields inside the payload map. It then forwards the message as is,
 * rewrites fields in its hmap first, or parses rows under "_list" and totals under "_total" into
 * data objects for a Direct*Manager. The class holds only constant fields, so all state lives in
 * the managers it calls; ids with no case or an empty case are dropped silently.
 */
package com.eltatec.lib.network;

import com.eltatec.data.AppNotificationMsg;
import com.eltatec.data.ChatMessage;
import com.eltatec.data.ServerChallenge;
import com.eltatec.data.ServerChallengeParams;
import com.eltatec.data.ServerGameList;
import com.eltatec.data.ServerListMember;
import com.eltatec.data.ServerPlayer;
import com.eltatec.data.ServerVariableFormula;
import com.eltatec.data.UsernameWithAttr;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.Utils;
import com.eltatec.managers.AnnouncesManager;
import com.eltatec.managers.DirectChallengesManager;
import com.eltatec.managers.DirectChatManager;
import com.eltatec.managers.DirectGameManager;
import com.eltatec.managers.DirectGamesListManager;
import com.eltatec.managers.DirectPlayersListManager;
import com.eltatec.managers.DirectServerListsManager;
import com.eltatec.managers.DirectStatsManager;
import com.eltatec.managers.DirectVariablesManager;
import com.eltatec.managers.EventManager;
import com.eltatec.managers.NotificationsManager;
import com.eltatec.managers.ReportProblemManager;
import com.eltatec.managers.SubscriptionManager;
import com.eltatec.managers.UserEventManager;
import com.eltatec.managers.UserInfoManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Every member used here is static, so handlers are called through the class name and an instance
 * carries nothing.
 */
public class EicsMessageProcess {

    /**
     * Category numbers matched against message.catId in processMessage; each value from 1 to 20
     * selects one handler method.
     */
    public static final int TYPE_FINGER = 1;
    public static final int TYPE_HISTORY = 2;
    public static final int TYPE_VARIABLES = 3;
    public static final int TYPE_IVARIABLES = 4;
    public static final int TYPE_PLAYERSLIST = 5;
    public static final int TYPE_GAMESLIST = 6;
    public static final int TYPE_GAMES = 7;
    public static final int TYPE_CHALLENGES = 8;
    public static final int TYPE_SEEKS = 9;
    public static final int TYPE_CHAT = 10;
    public static final int TYPE_NOTIFY = 11;
    public static final int TYPE_LISTS = 12;
    public static final int TYPE_ANNOUNCES = 13;
    public static final int TYPE_UEVENTS = 14;
    public static final int TYPE_NEWS = 15;
    public static final int TYPE_TOURNAMENTS = 16;
    public static final int TYPE_GENERAL = 17;
    public static final int TYPE_GREPLAY = 18;
    public static final int TYPE_MISC = 19;
    public static final int TYPE_PZBATL = 20;
    /**
     * No case in processMessage matches 21, so messages in this category reach the default branch
     * and then the empty processMessage_other.
     */
    public static final int TYPE_PZTRAINING = 21;
	
	/**
	 * Holds no fields to set up; every handler is static.
	 */
	public EicsMessageProcess(){
		
	}
	
	/**
	 * Dispatches on catId only; the handlers read message.id themselves, so an id that belongs to
	 * another category is never seen by the right handler.
	 */
	public static void processMessage(EicsMessage message){
	    // Category 0 goes to processMessage_other, the same place the default branch sends
	    // unlisted categories, so both paths end in the same empty handler.
	    if(message.catId == 0){
            EicsMessageProcess.processMessage_other(message);
            return;
        }

		switch (message.catId){
			case TYPE_FINGER:
				EicsMessageProcess.processMessage_finger(message);
				break;
			case TYPE_HISTORY:
				EicsMessageProcess.processMessage_history(message);
				break;
			case TYPE_VARIABLES:
				EicsMessageProcess.processMessage_variables(message);
				break;
			case TYPE_IVARIABLES:
				EicsMessageProcess.processMessage_ivariables(message);
				break;
			case TYPE_PLAYERSLIST:
				EicsMessageProcess.processMessage_playersList(message);
				break;
			case TYPE_GAMESLIST:
				EicsMessageProcess.processMessage_gamesList(message);
				break;
			case TYPE_GAMES:
				EicsMessageProcess.processMessage_games(message);
				break;
			case TYPE_CHALLENGES:
				EicsMessageProcess.processMessage_challenges(message);
				break;
			case TYPE_SEEKS:
				EicsMessageProcess.processMessage_seeks(message);
				break;
			case TYPE_CHAT:
				EicsMessageProcess.processMessage_chat(message);
				break;
			case TYPE_NOTIFY:
				EicsMessageProcess.processMessage_notify(message);
				break;
			case TYPE_LISTS:
				EicsMessageProcess.processMessage_lists(message);
				break;
			case TYPE_ANNOUNCES:
				EicsMessageProcess.processMessage_announces(message);
				break;
			case TYPE_UEVENTS:
				EicsMessageProcess.processMessage_uevents(message);
				break;
			case TYPE_NEWS:
				EicsMessageProcess.processMessage_news(message);
				break;
			case TYPE_TOURNAMENTS:
				EicsMessageProcess.processMessage_tournaments(message);
				break;
			case TYPE_GENERAL:
				EicsMessageProcess.processMessage_general(message);
				break;
			case TYPE_GREPLAY:
				EicsMessageProcess.processMessage_greplay(message);
				break;
			case TYPE_MISC:
				EicsMessageProcess.processMessage_misc(message);
				break;
			case TYPE_PZBATL:
                EicsMessageProcess.processMessage_pzbatl(message);
                break;
			// Unknown categories, including TYPE_PZTRAINING, end here.
			default:
			    EicsMessageProcess.processMessage_other(message);
		}
	} 
	
	/**** FINGER messages ****/
	
	public static void processMessage_finger(EicsMessage message){
		// Only the "FINGER" id does work; the two error ids are recognised and dropped.
		switch (message.id){
			case "PLAYER_CANNOTBELOADED_FINGER":
				break;
			case "PLAYER_UNKNOWN_FINGER":
                break;
            case "FINGER":
                // The "_list" rows each carry a "variable" name and a "value"; all rows are
                // gathered into one map that is stored back on the message.
                String sPseudo = message.hmap.getString("pseudo");
                ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
                AppHashMap finger_values = new AppHashMap();
                // Every row is copied into finger_values after the inner switch, whatever its
                // variable name, so recognised names get extra handling without being removed.
                for(AppHashMap vals : al){
                    String sKey = vals.getString("variable");
                    switch (sKey){
                        // An "inlist" row adds a marker flag to the message's own map:
                        // "_isComputer" for the value "computer", "_isAbuser" for "abuser". Other
                        // list values add no flag.
                        case "inlist":
                            String sListValue = vals.getString("value");
                            switch (sListValue){
                                case "computer":
                                    message.hmap.put("_isComputer", "true");
                                    break;
                                case "abuser":
                                    message.hmap.put("_isAbuser", "true");
                                    break;
                            }
                            break;

                        case "rating":
                            Utils.isMyPseudo(sPseudo);
                            break;

                        // The introduction arrives with tabs in place of line breaks; each tab is
                        // turned into a newline, so "Hi\tthere" becomes two lines, and the result
                        // is put on the message map under "value".
                        case "introduction":
                            String sIntro = vals.getString("value");
                            sIntro = sIntro.replaceAll("\t", "\n");
                            message.hmap.put("value", sIntro);
                            break;
                    }
                    // finger_values is keyed by variable name, so when a name repeats, the later
                    // row replaces the earlier one.
                    finger_values.put(sKey, vals);
                }
                // The collected map is attached as "_variables" on the same message; this handler
                // passes the message to no manager.
                message.hmap.put("_variables", finger_values);
                break;
		}
	}
	
	/**** HISTORY messages ****/
	
	public static void processMessage_history(EicsMessage message){
		// Every listed history and stored-moves id, errors included, goes to
		// DirectGameManager.historyMessageReceived unchanged; other ids are dropped.
		switch (message.id){
			case "PLAYER_CANNOTBELOADED_HISTORY":
			case "HISTORY":
            case "GAME_MOVES_LIST":
            case "PLAYER_UNKNOWN_HISTORY":
			case "PLAYER_UNKNOWN_SMOVES":
			case "SMOVES_NOSUCHGAME":
			case "SMOVES_ERRORLOADINGGAME":
			case "PLAYER_CANNOTBELOADED_SMOVES":
			case "HISTORY_NOGAMES":
			    DirectGameManager.historyMessageReceived(message);
			    break;
		}
	}

	
	/**** VARIABLES messages ****/
	
	public static void processMessage_variables(EicsMessage message){
		// Only "VARIABLES" is acted on; the other listed ids are recognised and dropped.
		switch (message.id){
			case "PLAYER_CANNOTBELOADED_VARIABLES":
				break;
			case "VARIABLE_BADVALUE":
				break;
			case "VARIABLE_SETTO":
				break;
			case "VARIABLENOTFOUND":
				break;
			case "MATCH_INFO_SETTINGYOUOPEN":
				break;
			case "MATCH_INFO_SEEK_SETTINGYOUOPEN":
				break;
            // Builds one map from the "_list" rows, with plain variables stored as name to string
            // value and the formula stored as a ServerVariableFormula object.
            case "VARIABLES":
                AppHashMap variables = new AppHashMap();
                ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
                // A single formula object is shared by all rows, so a later "formula" row
                // overwrites the formula text and any f-line with the same index.
                ServerVariableFormula sFormula = new ServerVariableFormula();

                for(AppHashMap vals : al){
                    String sKey = vals.getString("variable");
                    String sVal = vals.getString("value");

                    switch (sKey) {
                        // Example: the value "A\nB\nC" gives formula "A", f1 "B" and f2 "C"; the
                        // index i of each later line becomes the suffix of its key.
                        case "formula":
                            // first line is the formula itself, the following ones are f1, f2, ...
                            String[] formulas_lines = sVal.split("\n");

                            if(formulas_lines.length > 0) {
                                for(int i = 0; i < formulas_lines.length; i ++) {
                                    if(i != 0) {
                                        sFormula.lines.put("f" + i, formulas_lines[i]);
                                    } else {
                                        sFormula.formula = formulas_lines[i];
                                    }
                                }
                            }
                            break;
                        default:
                            // Any variable other than "formula" is stored as its raw string; a
                            // repeated name keeps the last value.
                            variables.put(sKey, sVal);
                            break;
                    }
                }
                // Stored after the loop, so "formula" is always present in the map, as an empty
                // ServerVariableFormula when no formula row came in.
                variables.put("formula", sFormula);

                // The whole map replaces the manager's variables in one call.
                DirectVariablesManager.setList(variables);
                break;
			case "VARIABLE_RATED_CANNOTCHANGE":
				break;
			case "VARIABLE_MAILPGN_CANNOTCHANGE":
				break;
			case "VARIABLE_FORMULA_CANNOTCHANGE":
				break;
		}

	}
	
	/**** IVARIABLES messages ****/
	public static void processMessage_ivariables(EicsMessage message){
		// All interface-variable ids are recognised and dropped; no manager is called for this
		// category.
		switch(message.id){
			case "IVARS_NOINTERFACESET":
				break;
			case "IVARIABLES":
				break;
			case "INTERFACE_SETTO":
				break;
			case "ISET_SET":
				break;
			case "ISET_UNSET":
				break;
		}
	}
	
	/**** PLAYERS LIST messages (who+) ****/
	public static void processMessage_playersList(EicsMessage message){
		// The "_total" block tells whether this is a full list or a delta, gives the list version
		// for the manager and gives the total player count.
		AppHashMap total_son = message.hmap.getHashMap("_total");
		int version = total_son.getInt("version");
		// Declared as Boolean and compared with == false, so the value is unboxed for the test.
		Boolean isIncremental = total_son.getBoolean("isIncremental");
		int nbPlayersTotal = total_son.getInt("nbPlayersTotal");
		// Full list: every row becomes a ServerPlayer and the whole list replaces the manager's
		// list under the given version.
		if(isIncremental == false){
			ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
			ArrayList<ServerPlayer> sServerPlayerList = new ArrayList<ServerPlayer>();
			if(al != null){
				for(AppHashMap vals : al) { 
					// The raw pseudo may carry attributes; separatePseudoFromAttr splits them, the
					// bare name becomes sPseudo and the attributes become sTitle.
					UsernameWithAttr user = Utils.separatePseudoFromAttr(vals.getString("pseudo"));
					ServerPlayer sServerPlayer = new ServerPlayer();
					sServerPlayer.sPseudo = user.sPseudo;
					sServerPlayer.sTitle = user.sAttributes;
					sServerPlayer.cStatus = vals.getChar("status");
					// Guest detection is a case-sensitive prefix test on the bare name, so
					// "guest123" is a guest and "Guest123" is not.
					sServerPlayer.isGuest = sServerPlayer.sPseudo.startsWith("guest");
					String sRatingSpeWithType = vals.getString("eloSpeWithType");
					// eloSpeWithType is a type character followed by the rating digits. For
					// "R1500", iRatingSpe becomes 1500; a tail that is not a number, such as
					// "R----", falls into the catch and gives 0. Guests always get 0.
					try{
						if(!sServerPlayer.isGuest){
							sServerPlayer.iRatingSpe = Integer.parseInt(sRatingSpeWithType.substring(1));
						}else{
							sServerPlayer.iRatingSpe = 0;
						}
					}catch(NumberFormatException e){
						sServerPlayer.iRatingSpe = 0;
					}
					sServerPlayer.sRatingSpeWithType = sRatingSpeWithType;
					// The first character is kept as the rating type and the full string is kept
					// for display, even when the numeric rating was set to 0.
					sServerPlayer.cRatingSpeType = sRatingSpeWithType.charAt(0);
					sServerPlayerList.add(sServerPlayer);
				}
			}
			// Called even when "_list" is missing, with an empty list, so the manager's list is
			// cleared at that version.
			DirectPlayersListManager.setList(version, sServerPlayerList);
		}else{
            // Delta list: each row has an "op" character, and rows are sorted into adds, updates
            // and removals that are handed over together in one call.
            ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
            ArrayList<String> sPlayersToRemove = new ArrayList<String>();
            HashMap<String, ServerPlayer> sServerPlayersToUpdate = new HashMap<String, ServerPlayer>();
            HashMap<String, ServerPlayer> sServerPlayersToAdd = new HashMap<String, ServerPlayer>();
            if(al != null){
            	for(AppHashMap vals : al){
            		UsernameWithAttr user = Utils.separatePseudoFromAttr(vals.getString("pseudo"));
            		// Keys are the lowercased bare name, so "Bob" and "bob" refer to the same
            		// entry in the add and update maps and in the removal list.
            		String sPlayerKey = user.sPseudo.toLowerCase();
            		// Rows with an op other than '+', '-' or '!' are skipped.
            		switch(vals.getChar("op")){
            			case '+' : //ADD
            				ServerPlayer sServerPlayer = new ServerPlayer();
            				sServerPlayer.sPseudo = user.sPseudo;
            				sServerPlayer.sTitle = user.sAttributes;
            				sServerPlayer.cStatus = vals.getChar("status");
            				sServerPlayer.isGuest = sServerPlayer.sPseudo.startsWith("guest");
            				String sRatingSpeWithType = vals.getString("eloSpeWithType");
							try{
								if(!sServerPlayer.isGuest){
									sServerPlayer.iRatingSpe = Integer.parseInt(sRatingSpeWithType.substring(1));
								}else{
									sServerPlayer.iRatingSpe = 0;
								}
							}catch(NumberFormatException e){
								sServerPlayer.iRatingSpe = 0;
							}
            				sServerPlayer.sRatingSpeWithType = sRatingSpeWithType;
            				sServerPlayer.cRatingSpeType = sRatingSpeWithType.charAt(0);
            				// A second add for the same key in one message replaces the first, so
            				// only the last row per player is kept.
            				sServerPlayersToAdd.put(sPlayerKey, sServerPlayer);
            				break;
            			case '-' : //REMOVE
            				// Removals are kept in a list, so a name repeated in one message
            				// appears more than once; only the key is needed, other fields of the
            				// row are not read.
            				sPlayersToRemove.add(sPlayerKey);
            				break;
            			// An update builds a full ServerPlayer the same way as an add, so the
            			// manager receives complete records, not changed fields only.
            			case '!' : //UPDATE
            				ServerPlayer sServerPlayerToUpdate = new ServerPlayer();
            				sServerPlayerToUpdate.sPseudo = user.sPseudo;
            				sServerPlayerToUpdate.sTitle = user.sAttributes;
            				sServerPlayerToUpdate.cStatus = vals.getChar("status");
            				sServerPlayerToUpdate.isGuest = sServerPlayerToUpdate.sPseudo.startsWith("guest");
            				String sRatingSpeWithTypeToUpdate = vals.getString("eloSpeWithType");
							try{
								if(!sServerPlayerToUpdate.isGuest){
									sServerPlayerToUpdate.iRatingSpe = Integer.parseInt(sRatingSpeWithTypeToUpdate.substring(1));
								}else{
									sServerPlayerToUpdate.iRatingSpe = 0;
								}
							}catch(NumberFormatException e){
								sServerPlayerToUpdate.iRatingSpe = 0;
							}
            				sServerPlayerToUpdate.sRatingSpeWithType = sRatingSpeWithTypeToUpdate;
            				sServerPlayerToUpdate.cRatingSpeType = sRatingSpeWithTypeToUpdate.charAt(0);
            				sServerPlayersToUpdate.put(sPlayerKey, sServerPlayerToUpdate);
            				break;
            		}
            	}
            }
        	// The three collections carry no order between them; how a player listed in more than
        	// one of them is resolved is left to updateIncremental. Only the delta branch passes
        	// nbPlayersTotal.
        	DirectPlayersListManager.updateIncremental(version, nbPlayersTotal, sServerPlayersToAdd, sServerPlayersToUpdate, sPlayersToRemove);
		}
	}
	
	/**** GAMES LIST messages (games) ****/
	
	public static void processMessage_gamesList(EicsMessage message){
        // "_total" is optional here: without it the total count stays 0.
        ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
        AppHashMap params_son = message.hmap.getHashMap("_total");
        ArrayList<ServerGameList> sServerGameList = new ArrayList<ServerGameList>();
        int iNbTotal = 0;
        if(params_son != null){
            iNbTotal = params_son.getInt("total", 0);
        }
		// A missing "_list" leaves the game list empty, and it is still handed to the manager
		// below.
		if(al != null){
            for(AppHashMap vals : al) {
                ServerGameList sServerGame = new ServerGameList();
                sServerGame.iNum = vals.getInt("num");
                sServerGame.iWhiteRatingSpe = vals.getInt("whiteeloSpe", 0);
                sServerGame.sWhitePseudo = vals.getString("whitepseudo");
                sServerGame.iBlackRatingSpe = vals.getInt("blackeloSpe", 0);
                // Computer flags are true only for the exact string "1"; any other value gives
                // false.
                sServerGame.bWhiteIsComputer = vals.getString("whiteiscomputer").equals("1");
                sServerGame.sBlackPseudo = vals.getString("blackpseudo");
                sServerGame.bBlackIsComputer = vals.getString("blackiscomputer").equals("1");
                // Private and rated flags compare against the words themselves, so "private" and
                // "rated" give true and any other text gives false.
                sServerGame.bPrivate = vals.getString("private").equals("private");
                sServerGame.cGameType = vals.getChar("type");
                sServerGame.bRated = vals.getString("rated").equals("rated");
                sServerGame.iTimeControl = vals.getInt("timecontrol");
                sServerGame.iIncrement = vals.getInt("increment");
                sServerGame.sWhiteRemainingTime = vals.getString("whitetime");
                sServerGame.sBlackRemainingTime = vals.getString("blacktime");
                // Remaining times are stored both as received and as a number converted by
                // ServerGameList.getIntTimeFromString, so display and comparisons use the same
                // source.
                sServerGame.iWhiteRemainingTime = ServerGameList.getIntTimeFromString(sServerGame.sWhiteRemainingTime);
                sServerGame.iBlackRemainingTime = ServerGameList.getIntTimeFromString(sServerGame.sBlackRemainingTime);
                sServerGame.iWhiteStrength = vals.getInt("whitestrength");
                sServerGame.iBlackStrength = vals.getInt("blackstrength");
                sServerGame.cOnMoveColor = vals.getChar("onmovecolor");
                sServerGame.iLastMoveNum = vals.getInt("lastmovenum");
				sServerGame.cSpecificGameType = vals.getChar("specificGameType");
                sServerGameList.add(sServerGame);
            }
        }
        // Replaces the manager's game list with this snapshot and its total count in one call.
        DirectGamesListManager.setList(sServerGameList, iNbTotal);
	}
	
	/**** GAMES (game) ****/
	public static void processMessage_games(EicsMessage message){
		// Almost every id, including the default branch, goes to
		// DirectGameManager.gameMessageReceived; the named cases mainly document the ids known to
		// arrive.
		switch(message.id){
            case "ABORT_REQUEST_SENT":
            case "ABORT_REQUEST_ERROR":
            case "ABORT_OFFER_FROM_PLAYER":
			case "DRAW_OFFER_FROM_PLAYER":
			case "DRAW_REQUEST_SENT":
			case "DRAW_REQUEST_ERROR":
			case "GAME_CONTINUING":
            case "GAME_RUNNINGCONTINUING":
			case "GAME_END":
			case "GAME_RATING_NOADJUSTMENT":
			case "GAME_RATING_ADJUSTMENT":
			case "GDISCOASKEND_ERROR":
			case "GAMENOTRUNNING":
			case "GOPPONENTBACK":
			case "GMEBACK":
			case "GAME_CREATING":
			case "GAME_NOT_OBSERVABLE":
			case "OBSERVE_ALREADYPLAYING":
			case "OBSERVE_NOWOBSERVING":
			case "OBSERVE_NOSUCHGAME":
			case "OBSERVE_PLAYERNOTPLAYING":
			case "OBSERVE_NOSUCHTOURNAMENTGAME":
			case "OBSERVE_STOPPEDOBSERVING":
			case "OBSERVE_NOSUCHUSERCONNECTED":
			case "OPP_CONN_PROBLEM_START":
            case "GAME_OBSERVING":
			case "GAME_OPP_DISCO":
			case "GAME_OPP_DISCO_WAIT":
			case "OPP_CONN_PROBLEM_END":
			case "REFUSE_ENDGAME_PROPOSITION_SUCCESS":
			case "OPPONENT_REFUSED_ENDGAMEPROP":
            case "TAKEBACK_NOTPLAYING":
            case "MORETIME_NOTPLAYING":
            case "ABORT_IMPOSSIBLE_TOURNAMENTGAME":
				DirectGameManager.gameMessageReceived(message);
				break;
			// these are ignored
			case "ABORT_NOTPLAYING":
			case "DRAW_NOTPLAYING":
			case "RESIGN_NOTPLAYING":
			case "UNOBSERVE_DOESNOTOBSERVE":
			case "UNOBSERVE_NOGAMES":
			case "UNOBSERVE_NOSUCHGAME":
				break;
			case "AYT_OPPONENT_NOTANSWERING":
				DirectGameManager.gameMessageReceived(message);
				break;
			case "MOVE_NOTPLAYING":
				DirectGameManager.gameMessageReceived(message);
				break;
			// Illegal, ambiguous and not-understood moves are forwarded first and then logged with
			// the move text through NetworkFactory.sendLogError.
			case "MOVE_ILLEGAL":
			    DirectGameManager.gameMessageReceived(message);
			    NetworkFactory.sendLogError("move illegal " + message.hmap.getString("move"));
			    break;
            case "MOVE_AMBIGUOUS":
                DirectGameManager.gameMessageReceived(message);
                NetworkFactory.sendLogError("move ambiguous " + message.hmap.getString("move"));
                break;
            case "MOVE_NOTUNDERSTOOD":
                DirectGameManager.gameMessageReceived(message);
                NetworkFactory.sendLogError("move notunderstood " + message.hmap.getString("move"));
                break;
            case "MOVE1":
                DirectGameManager.gameMessageReceived(message);
                break;
			case "MOVE_NOTYOURMOVE":
				DirectGameManager.gameMessageReceived(message);
				break;

            case "GAME_END_ERROR":
                DirectGameManager.gameMessageReceived(message);
                break;
			// Ids not named above are still forwarded, so a new game id reaches DirectGameManager
			// without a change here.
			default:
				DirectGameManager.gameMessageReceived(message);
				break;
		}
	}

    /*** pzbatl messages ***/
    public static void processMessage_pzbatl(EicsMessage message){
        // The six listed ids go to DirectGameManager.gameMessageReceived; unlike
        // processMessage_games there is no default, so any other id in this category is dropped.
        switch(message.id){

            case "PZB_START":
                DirectGameManager.gameMessageReceived(message);
                break;

            case "PZB_END":
                DirectGameManager.gameMessageReceived(message);
                break;

            case "PZB_PUZZLE_MOVE":
                DirectGameManager.gameMessageReceived(message);
                break;

            case "PZB_PUZZLE_RESULT":
                DirectGameManager.gameMessageReceived(message);
                break;

            case "PZB_PLAYER_PUZZLE_STATS":
                DirectGameManager.gameMessageReceived(message);
                break;

            case "PZB_PUZZLE":
                DirectGameManager.gameMessageReceived(message);
                break;

        }
    }
	
	/**** LIST messages ****/
	public static void processMessage_lists(EicsMessage message){
		String sListName = message.hmap.getString("list");
		switch(sListName){
			case "censor":
			case "notify":
				break;
		}
		// "censor" maps to the blacklist and "notify" to the friends list. In every branch below,
		// any other list name is ignored.
		switch(message.id){
			case "SHOW_LIST":
				switch(sListName){
					case "censor":
					case "notify":
						// Rows carry "value" for the member name, "date" for when it was added and
						// "isOnline".
						ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
						ArrayList<ServerListMember> sListMembers = new ArrayList<ServerListMember>();
						if(al != null){
							for(AppHashMap vals : al) { 
								ServerListMember sListMember = new ServerListMember();
								sListMember.member = vals.getString("value");
								sListMember.dateAdded = vals.getString("date");
								// A member counts as online only when "isOnline" is exactly "*".
								sListMember.isOnline = vals.getString("isOnline").equals("*");
								// Online friends are added as chat locutors while the list is
								// built, so they can be chatted with before the friends list is
								// stored.
								if(sListName.equals("notify") && sListMember.isOnline){
									DirectChatManager.addLocutor(sListMember.member);
								}
								sListMembers.add(sListMember);
							}
						}
						// The built list replaces the whole stored list for that name.
						switch(sListName){
							case "censor":
								DirectServerListsManager.setBlacklistList(sListMembers);
								break;
							case "notify":
								DirectServerListsManager.setFriendsList(sListMembers);
								break;
						}
						break;
				}
				break;
			// An empty list is stored explicitly so a list that had members before is cleared.
			case "SHOW_LIST_NOMEMBERS":
				switch(sListName){
					case "censor":
						DirectServerListsManager.setBlacklistList(new ArrayList<ServerListMember>());
						break;
					case "notify":
						DirectServerListsManager.setFriendsList(new ArrayList<ServerListMember>());
						break;
				}
				break;
			// The error branches pass a short reason code and the member name to the manager's add
			// or remove error report; the codes used are "member_unknown", "already_in",
			// "cant_add_yourself", "save" and "not_in".
			case "LIST_MEMBER_UNKNOWN":
				switch(sListName){
					case "censor":
						DirectServerListsManager.reportAddBlackListError("member_unknown", message.hmap.getString("member"));
						break;
					case "notify":
						DirectServerListsManager.reportAddFriendError("member_unknown", message.hmap.getString("member"));
						break;
				}
				break;
			case "LIST_MEMBER_ALREADYIN":
				switch(sListName){
					case "censor":
						DirectServerListsManager.reportAddBlackListError("already_in", message.hmap.getString("member"));
						break;
					case "notify":
						DirectServerListsManager.reportAddFriendError("already_in", message.hmap.getString("member"));
						break;
				}
				break;
			case "LIST_CANTADDYOURSELF":
				switch(sListName){
					case "censor":
						DirectServerListsManager.reportAddBlackListError("cant_add_yourself", message.hmap.getString("member"));
						break;
					case "notify":
						DirectServerListsManager.reportAddFriendError("cant_add_yourself", message.hmap.getString("member"));
						break;
				}
				break;
			case "LIST_ADD_ERROR":
				switch(sListName){
					case "censor":
						DirectServerListsManager.reportAddBlackListError("save", message.hmap.getString("member"));
						break;
					case "notify":
						DirectServerListsManager.reportAddFriendError("save", message.hmap.getString("member"));
						break;
				}
				break;
			case "LIST_ADD_OK":
				// The add confirmation carries only the member name, so the entry is built
				// locally.
				ServerListMember sListMember = new ServerListMember();
				sListMember.member = message.hmap.getString("member");
				// The date added is taken from the local clock at the moment the confirmation
				// arrives, in the format of Utils.getDate14FromDate.
				sListMember.dateAdded = Utils.getDate14FromDate(new Date());
				// Online status comes from the current players list held by
				// DirectPlayersListManager, not from this message.
				sListMember.isOnline = DirectPlayersListManager.isPlayerOnline(sListMember.member);
				switch(sListName){
					// A blacklisted member is stored, then removed from chat locutors, and only
					// then reported as a success.
					case "censor":
						DirectServerListsManager.addBlacklisted(sListMember);
						DirectChatManager.removeLocutor(sListMember.member);
						DirectServerListsManager.reportAddBlacklistSuccess(sListMember.member);
						break;
					// A new friend is stored and added as a chat locutor before the success
					// report.
					case "notify":
						DirectServerListsManager.addFriend(sListMember);
						DirectChatManager.addLocutor(sListMember.member);
						DirectServerListsManager.reportAddFriendSuccess(sListMember.member);
						break;
				}
				break;
			case "LIST_MEMBER_NOTIN":
				switch(sListName){
					case "censor":
						DirectServerListsManager.reportRemoveBlackListError("not_in", message.hmap.getString("member"));
						break;
					case "notify":
						DirectServerListsManager.reportRemoveFriendError("not_in", message.hmap.getString("member"));
						break;
				}
				break;
			case "LIST_SUB_ERROR":
				switch(sListName){
					case "censor":
						DirectServerListsManager.reportRemoveBlackListError("save", message.hmap.getString("member"));
						break;
					case "notify":
						DirectServerListsManager.reportRemoveFriendError("save", message.hmap.getString("member"));
						break;
				}
				break;
			// Removing from the blacklist does not add the member back as a locutor; removing a
			// friend removes the locutor.
			case "LIST_SUB_OK":
				String sPseudo = message.hmap.getString("member");
				switch(sListName){
					case "censor":
						DirectServerListsManager.removeBlacklisted(sPseudo);
						DirectServerListsManager.reportRemoveBlacklistSuccess(sPseudo);
						break;
					case "notify":
						DirectServerListsManager.removeFriend(sPseudo);
						DirectChatManager.removeLocutor(sPseudo);
						DirectServerListsManager.reportRemoveFriendSuccess(sPseudo);
						break;
				}
				break;
		}
	}

	/**** CHALLENGES messages ****/
	public static void processMessage_challenges(EicsMessage message){
		// Challenge handling either replaces or edits the manager's challenge list, or reports
		// errors through challengeErrorMessage or only through NetworkFactory.sendLogError.
		switch(message.id){
			// The full offers list replaces the stored challenges; each row is converted by
			// ServerChallenge.createFromOffersListHashmap.
			case "OFFERS":
				ArrayList<AppHashMap> al = message.hmap.getArrayListHmap("_list");
				ArrayList<ServerChallenge> sServerChallenges = new ArrayList<ServerChallenge>();
				for(AppHashMap map : al) { 
					sServerChallenges.add(ServerChallenge.createFromOffersListHashmap(map));
				}
				DirectChallengesManager.setChallengesList(sServerChallenges);
				break;
			// No offers means the stored list is emptied.
			case "OFFERS_NOOFFER":
				DirectChallengesManager.removeAllChallenges();
				break;
			// chtype "C" is written into the payload before createFromEicsMessage reads it,
			// marking the entry as a direct challenge; seeks use "S" in processMessage_seeks.
			case "CHALLENGE_RECVD_RATED":
			case "CHALLENGE_RECVD_UNRATED":
				message.hmap.put("chtype", "C");
				DirectChallengesManager.addChallenge(ServerChallenge.createFromEicsMessage(message));
				break;
            // A withdrawn, declined or joined challenge is removed by matching kind 'C' in "tc"
            // mode on challenger name, time control and increment, so all three must match the
            // stored entry.
            case "CHALLENGE_PLAYER_WITHDRAWS_OFFER":
                ServerChallengeParams sParamsC = new ServerChallengeParams();
                sParamsC.sUsername = message.hmap.getString("challenger");
                sParamsC.iTimeControl = message.hmap.getInt("timecontrol");
                sParamsC.iIncrement = message.hmap.getInt("increment");
                DirectChallengesManager.removeChallenge('C', "tc", sParamsC);
                break;
			// Both "censor" and "noplay" list refusals are renamed to one MATCH_ id before being
			// passed on, so challengeErrorMessage handles them like the same error coming from a
			// match request. The rename stays on the message object.
			case "YOUAREONPLAYERCENSORLIST":
			case "YOUAREONPLAYERNOPLAYLIST":
				message.id = "MATCH_YOUAREONPLAYERCENSORLIST";
				DirectChallengesManager.challengeErrorMessage(message);
				break;
			case "PLAYERISINYOURCENSORLIST":
				message.id = "MATCH_PLAYERISINYOURCENSORLIST";
				DirectChallengesManager.challengeErrorMessage(message);
				break;
			case "CHALLENGE_DECLINE_OUTOFRANGE":
			case "CHALLENGE_ACCEPT_OUTOFRANGE":
			case "CHALLENGE_DECLINE_OFFERNOTFOUND":
			case "CHALLENGE_ACCEPT_OFFERNOTFOUND":
			case "CHALLENGE_DECLINE_NO_OFFER":
			case "CHALLENGE_ACCEPT_NO_OFFER":
			case "CHALLENGE_DECLINED":
				DirectChallengesManager.challengeErrorMessage(message);
				break;
			case "MY_CHALLENGE_DECLINE_OK":
                ServerChallengeParams sParamsMyC = new ServerChallengeParams();
                sParamsMyC.sUsername = message.hmap.getString("challenger");
                sParamsMyC.iTimeControl = message.hmap.getInt("timecontrol");
				sParamsMyC.iIncrement = message.hmap.getInt("increment");
				DirectChallengesManager.removeChallenge('C', "tc", sParamsMyC);
				break;
			// These time-control, parse and multiple-offer errors are only logged through
			// NetworkFactory.sendLogError; no manager is told.
			case "MATCH_ERROR_NEGATIVETIMECONTROLS":
				NetworkFactory.sendLogError("match negative timecontrols");
				break;
			case "MATCH_ERROR_PLAYERNOTOPEN":
			case "MATCH_NOSUCHUSERLOGGUED":
			case "MATCH_OPPONENTFORMULA_BLOCKS":
			case "MATCH_ADD_ERROR":
			case "MATCH_QUOTA":
			case "MATCH_GUEST_CANTMATCH_REG":
			case "MATCH_PLAYERISINYOURCENSORLIST":
			case "MATCH_YOUAREONPLAYERCENSORLIST":
			case "MATCH_ERROR_OPPONENT_ALREADYPLAYING":
			case "MATCH_ERROR_YOU_ALREADYPLAYING":
			case "MATCH_ERROR_YOURSELF":
			case "MATCH_ERROR_PLAY_BLOCKED":
			case "REMATCH_NOLASTMATCH":
				DirectChallengesManager.challengeErrorMessage(message);
				break;
			case "MATCH_ERROR_CANT_INTERPRET":
				NetworkFactory.sendLogError("match cant interpret (" + message.hmap.getString("variable") + ")");
				break;
			case "MATCH_ERROR_BADTIMECONTROLS":
				NetworkFactory.sendLogError("match bad timecontrols");
				break;
			case "MATCH_ERROR_TOOHIGHTIMECONTROLS":
				NetworkFactory.sendLogError("match too high timecontrols (" + message.hmap.getString("limitInc") + " " + message.hmap.getString("limitIncr") + ")");
				break;
			case "CHALLENGE_DECLINE_MORETHANONE_OFFER":
			case "CHALLENGE_ACCEPT_MORETHANONE_OFFER":
				NetworkFactory.sendLogError("match accept morethanoneoffer");
				break;
			case "CHALLENGE_DECLINED_JOIN_MATCH":
                ServerChallengeParams sParamsC1 = new ServerChallengeParams();
                sParamsC1.sUsername = message.hmap.getString("challenger");
                sParamsC1.iTimeControl = message.hmap.getInt("timecontrol");
                sParamsC1.iIncrement = message.hmap.getInt("increment");
                DirectChallengesManager.removeChallenge('C', "tc", sParamsC1);
				break;
			// The result of a challenge sent to several players goes to the sent-challenge
			// feedback path, not the error path.
			case "MULTIMATCH_RESULT":
			    DirectChallengesManager.challengeSentFeedback(message);
			    break;
		}
	}

	/**** SEEKS messages ****/
	public static void processMessage_seeks(EicsMessage message){
		// Seek ads share the challenge store with direct challenges and are told apart by kind
		// 'S'.
		switch(message.id){
			case "SEEK_OFFER":
				// chtype "S" must be in the payload before createFromEicsMessage, which reads it
				// to build a seek entry.
				message.hmap.put("chtype", "S");
				DirectChallengesManager.addChallenge(ServerChallenge.createFromEicsMessage(message));
				break;
			case "SEEKPLAY_NOTELIGIBLE":
			case "SEEK_PLAY_OPPONENTISPLAYING":
			case "SEEK_ERROR_TOOHIGHTIMECONTROLS":
			case "SEEK_ERROR_NEGATIVETIMECONTROLS":
			case "SEEK_ERROR_BADTIMECONTROLS":
			case "SEEK_ERROR_CANT_INTERPRET":
			    DirectChallengesManager.challengeErrorMessage(message);
			    break;
            // A single removed ad is matched in "id" mode by its offer number.
            case "SEEK_PLAYER_AD_REMOVED":
                ServerChallengeParams sSeekParams = new ServerChallengeParams();
                sSeekParams.iOfferNum = message.hmap.getInt("num");
                DirectChallengesManager.removeChallenge('S', "id", sSeekParams);
                break;
            // When all of a player's ads go, removal matches in "user" mode by pseudo, so every
            // seek from that player is removed.
            case "SEEK_PLAYER_ALLADS_REMOVED":
                ServerChallengeParams sSeekParams1 = new ServerChallengeParams();
                sSeekParams1.sUsername = message.hmap.getString("pseudo");
                DirectChallengesManager.removeChallenge('S', "user", sSeekParams1);
                break;
            case "SEEK_ACCEPT_NOSUCHAD":
                DirectChallengesManager.challengeErrorMessage(message);
                break;
            case "SEEK_ERROR_YOU_ALREADYPLAYING":
                DirectChallengesManager.challengeErrorMessage(message);
                break;
            case "SEEK_PLAY_BLOCKED":
                DirectChallengesManager.challengeErrorMessage(message);
                break;
		}
	}
	
	/**** CHAT messages ****/
	
	public static void processMessage_chat(EicsMessage message){
		// Incoming tell, xtell and kibitz ids are stored as chat messages and announced; listed
		// error ids go to the chat manager; sent confirmations are dropped.
		switch(message.id){
			case "CHAT_TELL":
            case "CHAT_TELL_DELAY":
                // When the user is not VIP the incoming text is dropped before anything is stored
                // or announced; the same check guards xtell and kibitz.
                if(!UserInfoManager.isVip()){
                    return;
                }
			    // Attributes are stripped so the message is filed under the bare name, matching
			    // the names added as locutors.
			    String sTellPseudo = Utils.separatePseudoFromAttr(message.hmap.getString("pseudo")).sPseudo;
                ChatMessage tellMessage = new ChatMessage(message.hmap.getString("message"), ChatMessage.TYPE_RECEIVED, ChatMessage.LOCUTOR_TYPE_NORMAL, sTellPseudo);
				DirectChatManager.addMessage(tellMessage);
				// The message is stored before the notification is sent, and the notification
				// carries the same ChatMessage object under "message".
				AppNotificationMsg notifTell = new AppNotificationMsg(AppNotificationMsg.CATEGORY_CHAT, "MESSAGE_RECEIVED");
				notifTell.data = new AppHashMap();
				notifTell.data.put("message", tellMessage);
				NotificationsManager.messageReceived(notifTell);
				break;
            case "CHAT_XTELL":
                if(!UserInfoManager.isVip()){
                    return;
                }
                String sXTellPseudo = Utils.separatePseudoFromAttr(message.hmap.getString("pseudo")).sPseudo;
                ChatMessage xtellMessage = new ChatMessage(message.hmap.getString("message"), ChatMessage.TYPE_RECEIVED, ChatMessage.LOCUTOR_TYPE_NORMAL, sXTellPseudo);
                DirectChatManager.addMessage(xtellMessage);
                AppNotificationMsg notifXTell = new AppNotificationMsg(AppNotificationMsg.CATEGORY_CHAT, "MESSAGE_RECEIVED");
                notifXTell.data = new AppHashMap();
                notifXTell.data.put("message", xtellMessage);
                NotificationsManager.messageReceived(notifXTell);
                break;
            case "CHAT_KIBITZ":
                if(!UserInfoManager.isVip()){
                    return;
                }
                String sKibitzPseudo = Utils.separatePseudoFromAttr(message.hmap.getString("pseudo")).sPseudo;
                // Kibitz differs from a tell only in its locutor type, LOCUTOR_TYPE_KIBITZ.
                ChatMessage kibitzMessage = new ChatMessage(message.hmap.getString("message"), ChatMessage.TYPE_RECEIVED, ChatMessage.LOCUTOR_TYPE_KIBITZ, sKibitzPseudo);
                DirectChatManager.addMessage(kibitzMessage);
                AppNotificationMsg notifKibitz = new AppNotificationMsg(AppNotificationMsg.CATEGORY_CHAT, "MESSAGE_RECEIVED");
                notifKibitz.data = new AppHashMap();
                notifKibitz.data.put("message", kibitzMessage);
                NotificationsManager.messageReceived(notifKibitz);
				break;
            // Delivery refusals are passed whole to DirectChatManager.messageReceived.
            case "CHAT_PLAYERSILENCETOTAL":
            case "CHAT_PLAYERSILENCEGUEST":
            case "CHAT_PLAYERISCENSORINGYOU":
            case "CHAT_UNPRINTABLEMESSAGE":
            case "CHAT_NOSUCHUSERCONNECTED":
            case "CHAT_YOUAREMUZZLED":
            case "CHAT_CANTTALKTOYOURSELF":
            case "CHAT_TOLDTODELAIED":
            case "CHAT_YOUSILENCEPLAY":
            case "CHAT_YOUSILENCETOTAL":
            case "CHAT_YOUSILENCEGUEST":
            case "CHAT_YOUARECENSORINGPLAYER":
            case "CHAT_KIBITZ_NOTOBSERVINGORPLAYING":
                DirectChatManager.messageReceived(message);
                break;
            // Sent confirmations and delayed-tell replies are recognised and dropped.
            case "CHAT_NOPREVIOUSTELL":
            case "CHAT_NOTPLAYING":
            case "CHAT_PARTNER_NOTFOUND":
            case "CHAT_PLAYERSILENCEPLAY":
            case "CHAT_TOLDTO":
            case "CHAT_KIBITZEDTO":
            case "CHAT_TDTELL":
            case "CHAT_XTOLDTO":
            case "CHAT_TELL_DTELLINSTEAD":
            case "CHAT_KIBITZ_DKIBITZINSTEAD":
            case "CHAT_DTELL_SENTENCENOTFOUND":
            case "CHAT_DKIBITZ_SENTENCENOTFOUND":
            case "CHAT_DTELLSENTENCES":
            case "CHAT_DKIBITZSENTENCES":
                break;
		}
	}
	
	/**** NOTIFY messages ****/
	
	public static void processMessage_notify(EicsMessage message){
		// Notifications are chosen by "module" and "id" inside the payload map, not by message.id;
		// only the "player" module is handled.
		switch(message.hmap.getString("module")){
			case "player":
				switch(message.hmap.getString("id")){
				// Arrival marks the friend online, reports it, and makes the player a chat
				// locutor.
				case "arrival":
					String sPseudoIn = message.hmap.getString("pseudo");
					DirectServerListsManager.setFriendOnlineStatus(sPseudoIn, true);
					DirectServerListsManager.notifyFriendArrival(sPseudoIn);
					DirectChatManager.addLocutor(sPseudoIn);
					break;
				// Departure reverses each step of arrival: offline status, a departure report, and
				// removal as a locutor.
				case "departure":
					String sPseudoOut = message.hmap.getString("pseudo");
					DirectServerListsManager.setFriendOnlineStatus(sPseudoOut, false);
					DirectServerListsManager.notifyFriendDeparture(sPseudoOut);
					DirectChatManager.removeLocutor(sPseudoOut);
					break;
				}
				break;
		}
	}
	
	/**** ANNOUNCES messages ****/
	
	public static void processMessage_announces(EicsMessage message){
		// Announcements and every shutdown-related id are passed whole to AnnouncesManager; other
		// ids are dropped.
		switch(message.id){
        case "ANNOUNCEMENT":
        case "SERVER_SHUTDOWN":
        case "SERVER_SHUTDOWN_ABNORMAL":
        case "SERVER_SHUTDOWN_NOTSCHEDULED":
        case "SERVER_SHUTDOWN_CANCELLED":
        	AnnouncesManager.messageReceived(message);
        	break;
		}
	}
	
	/**** UEVENTS messages ****/
	
	public static void processMessage_uevents(EicsMessage message){
		// "UEVENT" goes to UserEventManager, while badge and overlay events go to EventManager.
		switch(message.id){
			case "UEVENT":
				UserEventManager.messageReceived(message);
				break;
            case "EVT_BADGE":
                EventManager.messageReceived(message);
                break;
            case "EVT_SHOW_OVERLAY":
                EventManager.messageReceived(message);
                break;
		}
	}
	
	/**** NEWS messages ****/
    public static void processMessage_news(EicsMessage message){
        // Both news ids are recognised and dropped.
        switch(message.id){
            case "NEWS":
                break;
            case "NO_NEWS":
                break;
        }
    }
    
    /**** TOURNAMENTS messages ****/
    public static void processMessage_tournaments(EicsMessage message){
		// Every listed tournament id is recognised and dropped; no manager is called for this
		// category.
		switch(message.id){
			case "FUNC_TOURNAMENTS_NOTAVAILABLE":
				break;
			case "TRN_EVT_OPEN":
				break;
			case "TRN_EVT_CANCEL":
				break;
			case "TRN_EVT_START":
				break;
			case "TRN_EVT_ANOMALY":
				break;
			case "TRN_EVT_END":
				break;
			case "TRN_EVT_ROUND_START":
				break;
			case "TRN_EVT_ROUND_END":
				break;
			case "TRN_EVT_PLAYER_LEFT":
				break;
			case "TRN_EVT_REGISTRATION_CANCEL":
				break;
			case "TRN_EVT_PLAYER_REGISTERED":
				break;
			case "TRN_EVT_PLAYER_UNREGISTERED":
				break;
			case "TRN_EVT_PODIUM":
				break;
			case "TRN_STATE":
				break;
			case "TRN_CREATE":
				break;
			case "TRN_CREATE_ERROR":
				break;
			case "TRN_LIST":
				break;
			case "TRN_LIST_ERROR":
				break;
			case "TRN_INFO":
				break;
			case "TRN_INFO_ERROR":
				break;
			case "TRN_REGISTER":
				break;
			case "TRN_REGISTER_ERROR":
				break;
			case "TRN_UNREGISTER":
				break;
			case "TRN_UNREGISTER_ERROR":
				break;	
			case "TRN_PLAYERS":
				break;
			case "TRN_PLAYERS_ERROR":
				break;
			case "TRN_ONLINE":
				break;			
			case "TRN_PAIRINGS":
				break;
			case "TRN_PAIRINGS_ERROR":
				break;
			case "TRN_MATCHS":
				break;
			case "TRN_MATCHS_ERROR":
				break;
			case "TRN_ANALYSE_GAME":
				break;
			case "TRN_ANALYSE_GAME_ERROR":
				break;
			case "TRN_RANKING":
				break;
			case "TRN_RANKING_ERROR":
				break;
			case "TRN_GRID":
				break;
			case "TRN_GRID_ERROR":
				break;
			case "TRN_LEAVE":
				break;
			case "TRN_LEAVE_ERROR":
				break;
		}
	}
    
    /**** GENERAL messages ****/
    public static void processMessage_general(EicsMessage message){
    	// Problem-report ids go to ReportProblemManager and player-stats ids to
    	// DirectStatsManager, each with the message unchanged.
    	switch(message.id){
    		case "GENERAL_LAST_MATCHS_24H":
    			ReportProblemManager.messageReceived(message);
    			break;
    		case "GENERAL_REPORTPROBLEM":
    			ReportProblemManager.messageReceived(message);
    			break;
    		case "GENERAL_REPORTPROBLEM_ERROR":
    			ReportProblemManager.messageReceived(message);
    			break;
    		case "PLSTATS_PERIOD":
    			DirectStatsManager.messageReceived(message);
    			break;
    		case "PLSTATS_GEN":
    			DirectStatsManager.messageReceived(message);
    			break;
    	}
    }
    
    /**** GREPLAY messages ****/
    public static void processMessage_greplay(EicsMessage message){
    	// The only listed replay id is dropped.
    	switch(message.id){
    		case "GREPLAY_NOSUCHGAME":
    			break;
    	}
    }
    
    /**** MISC messages ****/
    public static void processMessage_misc(EicsMessage message){
    	// Only "EXPIRE" is forwarded, to SubscriptionManager.
    	switch(message.id){
    		case "EXPIRE":
    			SubscriptionManager.messageReceived(message);
    			break;
    	}
    }
	
	/**** OTHER messages ****/
    public static void processMessage_other(EicsMessage message){
	}
	
}
