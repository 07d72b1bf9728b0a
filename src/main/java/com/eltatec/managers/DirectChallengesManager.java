/*
 * Keeps one process-wide list of server challenge offers, guarded by the dataSync lock, and after
 * each change sends a CHALLENGES_UPDATED app message on the CHALLENGES channel. Adds and removes
 * pass every entry through the post-exec hooks, which raise received and removed notifications for
 * offers of type 'C'. In interactive mode, removals only mark entries, and a timer purges marked
 * entries and re-sorts every five seconds; leaving that mode stops the timer and purges once. Two
 * separate methods turn server error messages and multi-match results into toasts.
 */
package com.eltatec.managers;

import android.content.res.Resources;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.AppNotificationMsg;
import com.eltatec.data.ServerChallenge;
import com.eltatec.data.ServerChallengeParams;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.display.Toast;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DirectChallengesManager
{
	/**
	 * Period of the purge timer in milliseconds; the timer's first run has no delay.
	 */
	private static final int DELAY_CLEAN_AND_REORDER_LIST = 5000;
	
	/**
	 * Shared with the timer thread, so every read and write goes through dataSync.
	 */
	private static ArrayList<ServerChallenge> list = new ArrayList<>();
	
	private static Object dataSync = new Object();
	
	/**
	 * At most one timer is live, because setInteractiveMode always calls stopTimer before creating
	 * a new one.
	 */
	private static Timer mTimer = null;
	
	/**
	 * When true, removal methods only set bRemoved and leave the entry in the list;
	 * cleanAndReorderList deletes it later.
	 */
	private static boolean mInteractiveMode = false;
	private static boolean mIsOnChessBoardPage = false;

	
	// GETTERs & SETTERs

	public static ArrayList<ServerChallenge> getList()
	{
		synchronized( dataSync )
		{
			// Copying under the lock gives callers a snapshot that later adds, removes and sorts
			// cannot change; the ServerChallenge objects inside are still the shared ones.
			return new ArrayList<>(list);
		}
	}
	
	public static void setInteractiveMode( boolean value )
	{
		synchronized( dataSync )
		{
			mInteractiveMode = value;
		}

		// The flag is stored before the purge, so the purge and any later removal already see the
		// new mode.
		if( value )
		{
			stopTimer();
			// This synchronous purge runs on the caller's thread; the new timer then runs again at
			// once on its own thread and every 5000 ms after.
			cleanAndReorderList();

			// Démarrer le Timer
			synchronized( dataSync )
			{
				mTimer = new Timer();
				
				mTimer.schedule( new TimerTask()
				{
					@Override
					public void run()
					{
						cleanAndReorderList();
					}
				}, 0, DELAY_CLEAN_AND_REORDER_LIST );
			}
		}
		else
		{
			// Stops periodic purging and purges once, so entries marked while interactive do not
			// stay in the list.
			stopTimer();
			cleanAndReorderList();
		}
	}

	public static void setIsOnChessBoardPage( boolean value )
	{
		synchronized( dataSync )
		{
			mIsOnChessBoardPage = value;
		}
	}
	
	private static void stopTimer()
	{
		synchronized( dataSync )
		{
			if( mTimer != null )
			{
				// Timer.cancel stops future runs but does not interrupt a run already in progress.
				mTimer.cancel();
				mTimer = null;
			}
		}	
	}
	
	
	// METHODEs Classe
	
	public static void addChallenge( ServerChallenge ch )
	{
		// There is no duplicate check; the update message is sent only after the lock is released.
		synchronized( dataSync )
		{
			list.add( ch );
	
			// Post-exec
			addChallenge_postExec( ch );
		}

		// Envoyer un message
		AppFactory.sendAppMessage( new AppMessage( "CHALLENGES_UPDATED" ), "CHALLENGES" );
	}
	
	public static void setChallengesList( ArrayList<ServerChallenge> newList )
	{
		synchronized( dataSync )
		{
			// Every old entry gets the removal hook before the list is replaced, even in
			// interactive mode, so notified personal offers get a removed notification; each new
			// entry then gets the received hook.
			for( ServerChallenge ch : list )
			{
				removeChallenge_postExec( ch );
			}
			list.clear();
			list.addAll( newList );
			
			// Post-exec
			for( ServerChallenge ch : newList )
			{
				addChallenge_postExec( ch );
			}
		}

		// Envoyer un message
		AppFactory.sendAppMessage( new AppMessage( "CHALLENGES_UPDATED" ), "CHALLENGES" );
	}
	
	public static void addChallenges( ArrayList<ServerChallenge> newList )
	{
		synchronized( dataSync )
		{
			// Appends without checking whether an offer is already present, so a repeated offer is
			// listed and notified twice.
			list.addAll( newList );
			
			// Post-exec
			for( ServerChallenge ch : newList )
			{
				addChallenge_postExec( ch );
			}
		}

		// Envoyer un message
		AppFactory.sendAppMessage( new AppMessage( "CHALLENGES_UPDATED" ), "CHALLENGES" );
	}
	
	public static void removeAllChallenges()
	{
		synchronized( dataSync )
		{
			// Marks every entry in interactive mode; otherwise removes each one and steps i back.
			// For [a, b], removing a at i=0 shifts b to index 0, and i-- followed by i++ reads
			// index 0 again.
			for( int i=0; i<list.size(); i++ )
			{
				ServerChallenge ch = list.get( i );
				
				if( mInteractiveMode )
					ch.bRemoved = true;
				else
				{
					list.remove( i );
					
					// Post-exec
					removeChallenge_postExec( ch );
					
					i--;
				}
			}
		}
	
		// Envoyer un message
		AppFactory.sendAppMessage( new AppMessage( "CHALLENGES_UPDATED" ), "CHALLENGES" );
	}
	
	/**
	 * Removes offers of type cOfferType, or of any type when it is '*', that match criterion:
	 * "user" compares the challenger name, "id" the offer number, "tc" the name plus time control
	 * and increment, and "all" matches every offer. Any other criterion matches nothing, and
	 * params is read only for user, id and tc.
	 */
	public static void removeChallenge( char cOfferType, String criterion, ServerChallengeParams params )
	{
		synchronized( dataSync )
		{
			for( int i=0; i<list.size(); i++ )
			{
				ServerChallenge ch = list.get( i );
					
				boolean bDelete = false;
				
				// Example: 'C' with "tc" and params for one user at 3 plus 2 removes only that
				// user's 'C' offers with iTimeControl 3 and iIncrement 2.
				if( cOfferType == ch.cOfferType  ||  cOfferType == '*' )
				{
					if( (criterion.equals( "user" )  &&  Globals.isSameUsername(ch.sChallengerPseudo, params.sUsername)) ||
						(criterion.equals( "id" )  &&  ch.iNum == params.iOfferNum)  ||
							(criterion.equals( "tc" )  &&  Globals.isSameUsername(ch.sChallengerPseudo,params.sUsername) &&  ch.iTimeControl == params.iTimeControl &&  ch.iIncrement == params.iIncrement)  ||
								criterion.equals( "all" ) )
					  bDelete = true;
				}		
				
				if( bDelete )
				{
					// Same rule as removeAllChallenges: mark in interactive mode, otherwise remove
					// at once with the hook.
					if( mInteractiveMode )
						ch.bRemoved = true;
					else
					{
						list.remove( i );
					
						// Post-exec
						removeChallenge_postExec( ch );
					
						// Steps back so the entry that shifted into index i is also checked.
						i--;
					}
				}
			}
		}

		// Envoyer un message
		AppFactory.sendAppMessage( new AppMessage( "CHALLENGES_UPDATED" ), "CHALLENGES" );
	}
	
	/**
	 * Maps a server error id to a localized error toast, always with a long duration and
	 * FLAG_DISABLE_DISPLAY_IF_PLAYING; ids not listed show nothing.
	 */
	public static void challengeErrorMessage( EicsMessage eicsMsg )
	{
		switch( eicsMsg.id )
		{
			case "SEEKPLAY_NOTELIGIBLE":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.SEEK_ERROR_NOT_ELIGIBLE), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
		
			case "SEEK_PLAY_BLOCKED":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.SEEK_ERROR_PLAYER_BLOCKED), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			case "SEEK_PLAY_OPPONENTISPLAYING":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.SEEK_ERROR_OPPONENT_IS_PLAYING), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			case "SEEK_ACCEPT_NOSUCHAD":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.SEEK_ERROR_NO_SUCH_AD), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			case "SEEK_ERROR_YOU_ALREADYPLAYING":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.SEEK_ERROR_YOU_ALREADY_PLAYING), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			// These four ids share one syntax message and also send a log line to the server.
			case "SEEK_ERROR_NEGATIVETIMECONTROLS":
			case "SEEK_ERROR_TOOHIGHTIMECONTROLS":
			case "SEEK_ERROR_BADTIMECONTROLS":
			case "SEEK_ERROR_CANT_INTERPRET":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.SEEK_ERROR_SYNTAX), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				NetworkFactory.sendLogError( "seek cant interpret" );
				break;

			case "CHALLENGE_DECLINE_NO_OFFER":
			case "CHALLENGE_ACCEPT_NO_OFFER":
			case "CHALLENGE_DECLINE_OFFERNOTFOUND":
			case "CHALLENGE_ACCEPT_OFFERNOTFOUND":
			case "CHALLENGE_ACCEPT_OUTOFRANGE":
			case "CHALLENGE_DECLINE_OUTOFRANGE":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_OFFER_NOTFOUND), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			case "MATCH_ERROR_PLAY_BLOCKED":
			case "MATCH_ERROR_START_FAILED":
				// err is declared in this case and reused by the later cases, which share the
				// switch block's scope and assign it before use.
				String err = Globals.getResources().getString(R.string.CHALLENGE_OFFER_RESTRICTION);
				ToastManager.showErrorToast( err, Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;	
	
			case "MATCH_ERROR_YOURSELF":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_YOURSELF);
				// The reason text becomes the format argument of the outer
				// CHALLENGE_NOTSENT_ERRORS string.
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_ERRORS, err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;	
	
			case "MATCH_ERROR_YOU_ALREADYPLAYING":
				err = Globals.getResources().getString(R.string.CHALLENGE_OFFER_I_PLAY);
				ToastManager.showErrorToast( err, Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;	
	
			case "MATCH_ERROR_PLAYERNOTOPEN":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_PLAYERNOTOPEN);
				// The opponent name comes from the message's "pseudo" field and the reason is the
				// second format argument.
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_PLAYER_ERRORS, eicsMsg.hmap.getString("pseudo"), err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			case "MATCH_ERROR_OPPONENT_ALREADYPLAYING":
				err = Globals.getResources().getString(R.string.CHALLENGE_WITHDRAWN_PLAYER_JOINEDANOTHER, eicsMsg.hmap.getString("pseudo"));
				ToastManager.showErrorToast( err, Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;	
	
			case "MATCH_NOSUCHUSERLOGGUED":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_OPPONENT_NOTONLINE);
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_PLAYER_ERRORS, eicsMsg.hmap.getString("pseudo"), err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
	
			case "MATCH_YOUAREONPLAYERCENSORLIST":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_YOUAREONPLAYERCENSORLIST, eicsMsg.hmap.getString("pseudo"));
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_PLAYER_ERRORS, eicsMsg.hmap.getString("pseudo"), err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;	

			case "MATCH_PLAYERISINYOURCENSORLIST":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_PLAYERISINYOURCENSORLIST, eicsMsg.hmap.getString("pseudo"));
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_PLAYER_ERRORS, eicsMsg.hmap.getString("pseudo"), err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;

			case "MATCH_QUOTA":
				// The quota is read as an integer and passed as the format argument.
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_QUOTA_REACHED, eicsMsg.hmap.getInt("quota"));
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_ERRORS, err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;

			case "MATCH_ADD_ERROR":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_UNKNOWN);
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_ERRORS, err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				NetworkFactory.sendLogError( "match add error (" + eicsMsg.hmap.getString("pseudo") + ")" );
				break;

			case "MATCH_GUEST_CANTMATCH_REG":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_GUESTS_CANT_MATCH_MEMBERS, eicsMsg.hmap.getString("pseudo")),
											 Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
				
			case "MATCH_OPPONENTFORMULA_BLOCKS":
				err = Globals.getResources().getString(R.string.CHALLENGE_ERROR_OPPONENT_FORMULA_BLOCKS, eicsMsg.hmap.getString("formula"));
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_PLAYER_ERRORS, eicsMsg.hmap.getString("pseudo"), err), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;

			case "REMATCH_NOLASTMATCH":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.REMATCH_ERROR_NOLASTMATCH), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );				
				NetworkFactory.sendLogError( "rematch no last match" );
				break;
				
			case "CHALLENGE_DECLINED":
				ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_DECLINED_BY_PLAYER, eicsMsg.hmap.getString("challenged")),
						 Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				break;
				
			default:
				break;
		}
	}

	// Affichage du résultat d'envoi de match (challenge multimatchs)
	public static void challengeSentFeedback( EicsMessage eicsMsg )
	{
		// Only MULTIMATCH_RESULT is handled; every other id does nothing.
		switch( eicsMsg.id )
		{
			case "MULTIMATCH_RESULT":
				Resources resources = Globals.getResources();
				
				// This local list hides the static field, so no lock is needed; it holds one
				// result per time control sent.
				ArrayList<AppHashMap> list = eicsMsg.hmap.getArrayListHmap( "_list" );
				
				// Regrouper les résultats
				ArrayList<AppHashMap> listFormula = new ArrayList<>();
				ArrayList<AppHashMap> listRevertToUnrated = new ArrayList<>();
				ArrayList<AppHashMap> listExists = new ArrayList<>();			
				ArrayList<AppHashMap> listError = new ArrayList<>();
				ArrayList<AppHashMap> listCantMatchReg = new ArrayList<>();
				int nbCatErrors = 0;
				
				// Results coded "sent", and any unknown code, fall into no group; successes are
				// counted only through nbSent.
				for( AppHashMap hmap : list )
				{
					switch( hmap.getString( "returnCode" ) )
					{
						case "sent":
							break;
						case "reverttounrated":
							listRevertToUnrated.add( hmap );
							break;			
						case "error":
							listError.add( hmap );
							break;
						case "formulablocks":
							listFormula.add( hmap );
							break;
						case "offerexists":
							listExists.add( hmap );
							break;
						case "cantmatchreg":
							listCantMatchReg.add( hmap );
							break;
					}
				}
				
				// Verifier quelles statut d'envois existent dans les résultats de match, ainsi que la liste des temps contrôles de chaque cat.
				HashMap<String,ArrayList<AppHashMap>> hmap = new HashMap<>();
				hmap.put( "formula", listFormula );
				hmap.put( "exists", listExists );
				hmap.put( "error", listError );
				hmap.put( "cantmatchreg", listCantMatchReg );
				String catErrors = "";
				
				for( Map.Entry<String,ArrayList<AppHashMap>> entry : hmap.entrySet() )
				{
					String cat = entry.getKey();
					ArrayList<AppHashMap> catList = entry.getValue();
					int size = catList.size();
					String listTcs = "";

					if( size>0 )
					{
						for( int i=0; i<size; i++ )
						{
							AppHashMap catHmap = catList.get(i);
							
							int timeControl = catHmap.getInt("timecontrol");
							int increment = catHmap.getInt("increment");
						
							// Formats each time control as minutes with a quote mark, adding the
							// increment only when positive, joined by " , ". Example: 5 with 3 and
							// 10 with 0 give "5' + 3 , 10'".
							listTcs += timeControl + "'" + (increment>0 ? " + " + increment : "") + (i<size-1  ? " , " : "");
							
							// Counts failed time controls across all categories, not the number of
							// categories.
							nbCatErrors++;
						}

						switch( cat )
						{
							case "formula":
								catErrors += resources.getString( R.string.CHALLENGE_SENT_CAT_ERROR, listTcs, resources.getString(R.string.CHALLENGE_SENT_CAT_ERROR_FORMULA_TEXT) ) + "\n";
								break;
							case "error":
								catErrors += resources.getString( R.string.CHALLENGE_SENT_CAT_ERROR, listTcs, resources.getString(R.string.CHALLENGE_SENT_CAT_ERROR_SERVERERROR_TEXT) ) + "\n";
								break;
							case "exists":
								catErrors += resources.getString( R.string.CHALLENGE_SENT_CAT_ERROR, listTcs, resources.getString(R.string.CHALLENGE_SENT_CAT_ERROR_EXISTS_TEXT) ) + "\n";
								break;
							case "cantmatchreg":
								catErrors += resources.getString( R.string.CHALLENGE_SENT_CAT_ERROR, listTcs, resources.getString(R.string.CHALLENGE_SENT_CAT_ERROR_CANTMATCHREG_TEXT) ) + "\n";
								break;
						}
					}
				}
				
				// Number of successful sends, as reported by the server.
				int totalSent = eicsMsg.hmap.getInt("nbSent");
				
				// With partial failures only the sent message appears, styled as an error; the
				// per-category details are shown only when nothing was sent. With no sends and no
				// errors no toast is shown.
				if( nbCatErrors > 0 )
				{
					if( totalSent > 0 )
						ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_SENT_TO_PLAYER, eicsMsg.hmap.getString("pseudo")),
													 Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
					else
						ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_NOTSENT_PLAYER_ERRORS, eicsMsg.hmap.getString("pseudo"), catErrors.trim()),
													 Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
					
				}
				else if( totalSent > 0  &&  nbCatErrors == 0 )
					ToastManager.showSuccessToast( Globals.getResources().getString(R.string.CHALLENGE_SENT_TO_PLAYER, eicsMsg.hmap.getString("pseudo")),
												   Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				
				// Time controls accepted but turned unrated get their own toast, in addition to
				// any shown above.
				if( listRevertToUnrated.size() > 0 )
				{
					String txt = "";
					
					for( int i=0; i<listRevertToUnrated.size(); i++ )
					{
						AppHashMap catHmap = listRevertToUnrated.get(i);
						
						int timeControl = catHmap.getInt("timecontrol");
						int increment = catHmap.getInt("increment");
					
						txt += timeControl + "'" + (increment>0 ? " + " + increment : "") + (i<listRevertToUnrated.size()-1  ? " , " : "");
					}
					
					ToastManager.showErrorToast( Globals.getResources().getString(R.string.CHALLENGE_SENT_BUT_REVERT_TO_UNRATED, txt), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING );
				}
				break;
		}
	}
	
	public static void cleanAndReorderList()
	{
		long startCleanDateMS = new Date().getTime();

		synchronized( dataSync )
		{
			// Removes marked entries with the same index step-back, running each removal hook.
			for( int i=0; i<list.size(); i++ )
			{
				ServerChallenge ch = list.get( i );
				
				if( ch.bRemoved )
				{
					list.remove( i );
					
					// Post-exec
					removeChallenge_postExec( ch );
					
					i--;
				}
			}
		}
		
		// Sorting takes the lock again separately, and the update message is sent even if nothing
		// was removed, so in interactive mode listeners hear from each timer run.
		sortList();
		
		// Envoyer un message
		AppFactory.sendAppMessage( new AppMessage( "CHALLENGES_UPDATED" ), "CHALLENGES" );
	}
	
	private static void sortList()
	{
		synchronized( dataSync )
		{
			// Order: offer type by ascending char value, then higher iChallengerEloSpe first, then
			// challenger name ignoring case. Example: two 'C' offers rated 1800 and 1500 list 1800
			// first. Collections.sort is stable, so fully equal entries keep their order.
			Collections.sort( list, new Comparator<ServerChallenge>()
			{
				@Override
				public int compare( ServerChallenge lhs, ServerChallenge rhs )
				{
					if( lhs.cOfferType < rhs.cOfferType )
						return -1;
					else if( lhs.cOfferType > rhs.cOfferType )
						return 1;
					else
					{
						if( lhs.iChallengerEloSpe < rhs.iChallengerEloSpe )
							return 1;
						else if( lhs.iChallengerEloSpe > rhs.iChallengerEloSpe )
							return -1;
						else
							return lhs.sChallengerPseudo.compareToIgnoreCase( rhs.sChallengerPseudo );
					}
				}
			});
		}
	}
	
	// Méthodes avancées
	
	private static void addChallenge_postExec( ServerChallenge ch )
	{
		// Only personal offers of type 'C' notify; the flag set here lets the removal hook notify
		// only offers that were announced. Callers hold dataSync, so NotificationsManager runs
		// inside the lock.
		if( ch.cOfferType == 'C' )
		{
			// Marquer le challenge comme notifié
			ch.bNotificationSent = true;
			
			// Envoyer une notification
			AppNotificationMsg notificationMsg = new AppNotificationMsg( AppNotificationMsg.CATEGORY_CHALLENGES, "PERSONAL_CHALLENGE_RECEIVED" );
			notificationMsg.data = new AppHashMap();
			notificationMsg.data.put( "challenge", ch );
			
			NotificationsManager.messageReceived( notificationMsg );
		}
	}
	
	private static void removeChallenge_postExec( ServerChallenge ch )
	{
		if( ch.cOfferType == 'C' )
		{
			// An offer never marked as notified gets no removal notification.
			if( ch.bNotificationSent )
			{
				// Envoyer une notification de suppression du challenge
				AppNotificationMsg notificationMsg = new AppNotificationMsg( AppNotificationMsg.CATEGORY_CHALLENGES, "PERSONAL_CHALLENGE_REMOVED" );
				notificationMsg.data = new AppHashMap();
				notificationMsg.data.put( "challenge", ch );
				
				NotificationsManager.messageReceived( notificationMsg );
			}
		}
	}
}
