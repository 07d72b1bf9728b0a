/*
 * Runs the row of action buttons under the chess board. It inflates one layout, shows the buttons
 * listed for the current mode and game type, and then hides some of them based on the current
 * game's state. Every button shares one click listener that dispatches by identity; several
 * buttons open popup menus whose listeners send network commands, edit the friend and black lists,
 * report a player, or open share and analysis links. setMode, setGameType and setActivity each
 * rebuild the whole view and rebind every button field. Open popups are kept in fields, so showing
 * one dismisses its predecessor, and detaching dismisses them all.
 */
package com.eltatec.directplay.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerBattlePuzzleSolution;
import com.eltatec.data.ServerGame;
import com.eltatec.directplay.activity.BattleSolutionActivity;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.AnalyzeManager;
import com.eltatec.managers.DirectServerListsManager;
import com.eltatec.managers.ReportProblemManager;
import com.eltatec.managers.SettingsManager;
import com.eltatec.managers.ShareManager;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Toolbar z przyciskami szachownicy
 */
public class ChessBoardToolbar
	extends LinearLayout
{
	/**
	 * Picks the button sets in reloadView: "pzb" selects a reduced set, and any other value
	 * selects the default set. Assigning it directly has no effect until reloadView runs again,
	 * and it must not be null, because a String switch on null throws.
	 */
	public String mGameType = "classic";
	/**
	 * Holds one of the MODE_ constants and is used as the key into the map built in reloadView. A
	 * mode with no entry for the current game type leaves every button hidden, for example "pzb"
	 * with MODE_GAME_OBSERVING, which shows not even the close button.
	 */
	public int mMode = MODE_NONE;

	/**
	 * Supplies the current game for every visibility and menu decision; until setActivity is
	 * called, reloadView treats the game as absent.
	 */
	private ChessBoardActivity mActivity = null;

	/**
	 * Rebound by findViewById on each reloadView from the freshly inflated layout, so references
	 * from an earlier inflation are replaced.
	 */
	private ImageButton mBtnFlip = null;
	private Button mBtnRematch = null;
	private Button mBtnResign = null;
	private ImageButton mBtnEndGameOtherActions = null;
	private ImageButton mBtnMoreActions = null;
	private ImageButton mBtnLists = null;
	private ImageButton mBtnAnalyze = null;
	private ImageButton mBtnReportProblem = null;
	private ImageButton mBtnShare = null;
	private ImageButton mBtnSettings = null;
	private ImageButton mBtnPuzzleSeeSolution = null;
	private Button mBtnClose = null;

	/**
	 * Each field holds the popup of its kind that is currently shown, or null. The show methods
	 * dismiss the previous one first, so at most one of each kind exists.
	 */
	private PopupMenu mEndGameOtherActionsPopupMenu = null;
	private PopupMenu mReportProblemPopupMenu = null;
	private PopupMenu mSharePopupMenu = null;
	private PopupMenu mListsPopupMenu = null;
	private PopupMenu mMoreActionsPopupMenu = null;

	/**
	 * Sends "abort" or "draw" to the server; returning false for other items leaves them
	 * unhandled.
	 */
	private PopupMenu.OnMenuItemClickListener mEndGameOtherActionsPopupMenuListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick( MenuItem _item )
		{
			final Resources res = getContext().getResources();

			switch( _item.getItemId() )
			{
				case R.id.menu_abort:
					NetworkFactory.sendCommand( "abort" );
					return true;
				case R.id.menu_draw:
					NetworkFactory.sendCommand( "draw" );
					return true;
				default:
					return false;
			}
		}
	};

	/**
	 * Set on all twelve buttons by reloadView and dispatched by comparing the clicked view with
	 * the button fields.
	 */
	private View.OnClickListener mButtonClickListener = new ImageButton.OnClickListener()
	{
		@Override
		public void onClick( View _v )
		{
			// Nothing happens without an activity and its chessboard, which also protects the
			// branches below that use mActivity.
			if( ( mActivity == null ) || ( _v == null ) || ( mActivity.getChessboard() == null ) )
				return;

			final Resources res = getContext().getResources();

			if( _v == mBtnFlip )
			{
				mActivity.getChessboard().flipSide();
			}
			else if( _v == mBtnRematch )
			{
				// The rematch offer is sent at once, with no confirmation, and the toast reports
				// it as sent before the command goes out.
				ToastManager.showInfoToast( res.getString( R.string.REMATCH_OFFER_SENT ), 0 );
				NetworkFactory.sendCommand( "rematch" );
			}
			else if( _v == mBtnResign )
			{
				// Passing false keeps the activity open after a confirmed resignation.
				confirmResign( false );
			}
			else if( _v == mBtnShare )
			{
				showShareMenu();
			}
			else if( _v == mBtnReportProblem )
			{
				showReportProblemMenu();
			}
			else if( _v == mBtnAnalyze )
			{
				showAnalyzePage();
			}
			else if( _v == mBtnEndGameOtherActions )
			{
				showEndGameOtherActions();
			}
			else if( _v == mBtnSettings )
			{
				SettingsManager.openSettings();
			}
			else if( _v == mBtnPuzzleSeeSolution )
			{
				// Only a finished game has solutions; the list is passed under the key
				// "puzzlesSolution", which the receiving activity must read.
				final ServerGame g = (mActivity != null) ? mActivity.getCurrentGame() : null;
				if( (g != null) && (g.end != null) )
				{
					final ArrayList<ServerBattlePuzzleSolution> puzzleSolution = g.end.battles_puzzlesSolutions;

					Context context = Globals.getAppContext();
					Intent intent = new Intent(context, BattleSolutionActivity.class);
					// The activity is started from the application context rather than an
					// Activity, and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle b = new Bundle();
					b.putSerializable("puzzlesSolution", puzzleSolution);
					intent.putExtras(b);
					context.startActivity(intent);
				}
			}
			else if( _v == mBtnLists )
			{
				showListsMenu();
			}
			else if( _v == mBtnMoreActions )
			{
				showMoreActionsMenu();
			}
			else if( _v == mBtnClose )
			{
				// A user playing white or black in an unfinished game must confirm a resignation
				// before the board closes; observers and finished games close at once.
				final ServerGame g = (mActivity != null) ? mActivity.getCurrentGame() : null;
				if( (g != null)
					&& (
						(g.cPlayerColor == 'W')
						|| (g.cPlayerColor == 'B')
					)
					&& (g.end == null)
					)
				{
					confirmResign( true );
				}
				else
				{
					mActivity.close();
				}
			}
		}
	};

	/**
	 * Acts only on a finished game in which the user plays, and always targets the opponent: with
	 * cPlayerColor 'W' the opponent is sPseudoBlack, and with 'B' it is sPseudoWhite.
	 */
	private PopupMenu.OnMenuItemClickListener mListsPopupMenuListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick( MenuItem _item )
		{
			final Resources res = getContext().getResources();

			final ServerGame g = mActivity.getCurrentGame();
			if( (g == null) || (g.end == null) )
			{
				return false;
			}
			if( (g.cPlayerColor != 'W') && (g.cPlayerColor != 'B') )
			{
				return false;
			}
			final String strMyPseudo = g.cPlayerColor == 'W' ?  g.sPseudoWhite : g.sPseudoBlack;
			final String strOppPseudo = g.cPlayerColor == 'W' ?  g.sPseudoBlack : g.sPseudoWhite;
			final String sStartDate14 = g.end.sStartDate14;

			// Returns true for a handled list action and false for any other item id.
			switch( _item.getItemId() )
			{
				case R.id.player_addtofriendlist:
					DirectServerListsManager.requestFriendAdd( strOppPseudo );
					return true;
				case R.id.player_removefromfriendlist:
					DirectServerListsManager.requestFriendRemove( strOppPseudo );
					return true;
				case R.id.player_addtoblacklist:
					DirectServerListsManager.requestBlacklistAdd( strOppPseudo );
					return true;
				case R.id.player_removefromblacklist:
					DirectServerListsManager.requestBlacklistRemove( strOppPseudo );
					return true;
			}
			return false;
		}
	};

	/**
	 * Uses the same guards and opponent choice as the lists listener, and adds reporting the
	 * opponent, sharing the game and opening analysis.
	 */
	private PopupMenu.OnMenuItemClickListener mMoreActionsPopupMenuListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick( MenuItem _item )
		{
			final Resources res = getContext().getResources();

			final ServerGame g = mActivity.getCurrentGame();
			if( (g == null) || (g.end == null) )
			{
				return false;
			}
			if( (g.cPlayerColor != 'W') && (g.cPlayerColor != 'B') )
			{
				return false;
			}
			final String strMyPseudo = g.cPlayerColor == 'W' ?  g.sPseudoWhite : g.sPseudoBlack;
			final String strOppPseudo = g.cPlayerColor == 'W' ?  g.sPseudoBlack : g.sPseudoWhite;
			final String sStartDate14 = g.end.sStartDate14;

			switch( _item.getItemId() )
			{
				case R.id.player_addtofriendlist:
					DirectServerListsManager.requestFriendAdd( strOppPseudo );
					return true;
				case R.id.player_removefromfriendlist:
					DirectServerListsManager.requestFriendRemove( strOppPseudo );
					return true;
				case R.id.player_addtoblacklist:
					DirectServerListsManager.requestBlacklistAdd( strOppPseudo );
					return true;
				case R.id.player_removefromblacklist:
					DirectServerListsManager.requestBlacklistRemove( strOppPseudo );
					return true;
				case R.id.report_problem_opponent:
					ReportProblemManager.reportProblem( strOppPseudo );
					return true;
				// A share link is built from the user's name, the opponent's name and the start
				// date of the finished game.
				case R.id.share_facebook:
					ShareManager.openShareGameLink( ShareManager.SHARE_FACEBOOK, strMyPseudo, strOppPseudo, sStartDate14 );
					return true;
				case R.id.share_twitter:
					ShareManager.openShareGameLink( ShareManager.SHARE_TWITTER, strMyPseudo, strOppPseudo, sStartDate14 );
					return true;
				case R.id.analyze_game:
					showAnalyzePage();
					return true;
			}
			return false;
		}
	};

	/**
	 * Shares only a finished game in which the user plays, passing both names and the game's start
	 * date to the chosen service.
	 */
	private PopupMenu.OnMenuItemClickListener mSharePopupMenuListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick( MenuItem _item )
		{
			final Resources res = getContext().getResources();

			final ServerGame g = mActivity.getCurrentGame();
			if( (g == null) || (g.end == null) )
			{
				return false;
			}
			if( (g.cPlayerColor != 'W') && (g.cPlayerColor != 'B') )
			{
				return false;
			}
			final String sMyPseudo = g.cPlayerColor == 'W' ?  g.sPseudoWhite : g.sPseudoBlack;
			final String sOppPseudo = g.cPlayerColor == 'W' ?  g.sPseudoBlack : g.sPseudoWhite;
			final String sStartDate14 = g.end.sStartDate14;

			switch( _item.getItemId() )
			{
				case R.id.facebook:
					ShareManager.openShareGameLink( ShareManager.SHARE_FACEBOOK, sMyPseudo, sOppPseudo, sStartDate14 );
					return true;
				case R.id.twitter:
					ShareManager.openShareGameLink( ShareManager.SHARE_TWITTER, sMyPseudo, sOppPseudo, sStartDate14 );
					return true;
			}
			return false;
		}
	};

	/**
	 * Unlike the other menu listeners, this one needs neither a finished game nor a playing user;
	 * the chosen item alone decides whether white or black is reported.
	 */
	private PopupMenu.OnMenuItemClickListener mReportProblemPopupMenuListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick( MenuItem _item )
		{
			final Resources res = getContext().getResources();

			final ServerGame g = mActivity.getCurrentGame();
			if( g == null )
			{
				return false;
			}

			String strPseudo = null;

			switch( _item.getItemId() )
			{
				case R.id.whites:
					strPseudo = g.sPseudoWhite;
					break;
				case R.id.blacks:
					strPseudo = g.sPseudoBlack;
					break;
				default:
					return false;
			}

			ReportProblemManager.reportProblem( strPseudo );

			return true;
		}
	};

	/**
	 * Tryby przyciskow
	 */
	public final static int MODE_NONE = 0;
	/**
	 * These values are the keys of the mode-to-buttons map in reloadView; a new mode needs an
	 * entry there, or it shows no buttons.
	 */
	public final static int MODE_GAME_PLAYING = 1;
	public final static int MODE_GAME_PLAYING_AFTER = 2;
	public final static int MODE_GAME_OBSERVING = 3;
	public final static int MODE_GAME_OBSERVING_AFTER = 4;
	public final static int MODE_GAME_EXAMINING = 5;

	/**
	 * Builds the view immediately; no activity is set yet, so no game-based hiding is applied.
	 */
	public ChessBoardToolbar( Context context )
	{
		super( context );
		reloadView();
	}

	public ChessBoardToolbar( Context context, AttributeSet attribs )
	{
		super( context, attribs );
		reloadView();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Dismisses every popup so that none outlives the toolbar, then drops the inflated layout;
		// a later reattach shows nothing until reloadView runs again.
		super.onDetachedFromWindow();

		hideShareMenu();
		hideListsMenu();
		hideReportProblemMenu();
		hideEndGameOtherActions();
		hideMoreActionsMenu();

		removeAllViews();
	}

	/**
	 * Each setter rebuilds the view, so calling several in a row inflates the layout once per
	 * call.
	 */
	public void setMode( int _mode )
	{
		mMode = _mode;
		reloadView();
	}

	public void setGameType( String _gameType )
	{
		mGameType = _gameType;
		reloadView();
	}

	public void setActivity( ChessBoardActivity _activity )
	{
		mActivity = _activity;
		reloadView();
	}

	/**
	 * Rebuilds in a fixed order: clear and reinflate, bind fields, reset every button to hidden,
	 * show the mode's set, and apply the game-based hides last so that they override the mode's
	 * set.
	 */
	public void reloadView()
	{
		final ServerGame g = (mActivity != null) ? mActivity.getCurrentGame() : null;

		removeAllViews();

		// Inflating with a null root ignores the root's layout params; the view is then added as
		// the only child.
		View v = LayoutInflater.from( getContext() ).inflate( R.layout.directplay_chessboard_toolbar_game, null );

		if( v != null )
		{
			addView( v );
		}

		// The casts depend on each id having that widget type in the layout.
		mBtnRematch = (Button) findViewById( R.id.rematch );
		mBtnResign = (Button) findViewById( R.id.resign );
		mBtnEndGameOtherActions = (ImageButton) findViewById( R.id.endgameotheractions );
		mBtnMoreActions = (ImageButton) findViewById( R.id.more_actions );
		mBtnLists = (ImageButton) findViewById( R.id.lists );
		mBtnAnalyze = (ImageButton) findViewById( R.id.analyze );
		mBtnReportProblem = (ImageButton) findViewById( R.id.report );
		mBtnShare = (ImageButton) findViewById( R.id.share );
		mBtnFlip = (ImageButton) findViewById( R.id.flip );
		mBtnSettings = (ImageButton) findViewById( R.id.settings );
		mBtnPuzzleSeeSolution = (ImageButton) findViewById( R.id.ic_puzzles_see_solution );
		mBtnClose = (Button) findViewById( R.id.close );

		View[] allButtons = new View[]
			{
				mBtnRematch
				, mBtnResign
				, mBtnEndGameOtherActions
				, mBtnMoreActions
				, mBtnLists
				, mBtnAnalyze
				, mBtnPuzzleSeeSolution
				, mBtnReportProblem
				, mBtnShare
				, mBtnFlip
				, mBtnSettings
				, mBtnClose
			};

		// Resetting every button to GONE and enabled with the shared listener means a button is
		// visible only if the mode's set below lists it.
		for( View buttonView : allButtons )
		{
			buttonView.setVisibility( View.GONE );
			buttonView.setEnabled( true );
			buttonView.setOnClickListener( mButtonClickListener );
		}

		// Maps each mode to the buttons it shows; MODE_NONE always maps to the close button alone,
		// whatever the game type.
		Map< Integer, View[] > modeButtons = new HashMap<>();

		View[] modeNone = new View[]
			{
				mBtnClose
			};
		modeButtons.put( MODE_NONE, modeNone );

		switch( mGameType )
		{
			// For "pzb" only the two playing modes get entries; the after-game set replaces the
			// analysis, share and report buttons with the puzzle solution and lists buttons.
			case "pzb":
			{
				View[] modePlaying = new View[]
				{
					mBtnResign
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_PLAYING, modePlaying );

				View[] modePlayingAfter = new View[]
				{
					mBtnRematch
					, mBtnPuzzleSeeSolution
					, mBtnLists
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_PLAYING_AFTER, modePlayingAfter );

				break;
			}

			// Any other game type gets examining, observing and playing sets; only observing and
			// playing have after-game variants.
			default:
			{
				View[] modeExamining = new View[]
				{
					mBtnMoreActions
					, mBtnFlip
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_EXAMINING, modeExamining );

				View[] modeObserving = new View[]
				{
					mBtnFlip
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_OBSERVING, modeObserving );

				View[] modeObservingAfter = new View[]
				{
					mBtnMoreActions
					, mBtnAnalyze
					, mBtnReportProblem
					, mBtnShare
					, mBtnFlip
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_OBSERVING_AFTER, modeObservingAfter );

				View[] modePlaying = new View[]
				{
					mBtnResign
					, mBtnEndGameOtherActions
					, mBtnFlip
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_PLAYING, modePlaying );

				View[] modePlayingAfter = new View[]
				{
					mBtnRematch
					, mBtnMoreActions
					, mBtnAnalyze
					, mBtnReportProblem
					, mBtnShare
					, mBtnFlip
					, mBtnSettings
					, mBtnClose
				};
				modeButtons.put( MODE_GAME_PLAYING_AFTER, modePlayingAfter );

				break;
			}
		}

		// A mode missing from the map returns null here and leaves all buttons hidden.
		View[] buttons = modeButtons.get( mMode );
		if( buttons != null )
		{
			for( View buttonView : buttons )
			{
				// The end-game actions button appears only when the user plays white or black; an
				// observer never sees it, even in a playing mode.
				if( (buttonView == mBtnEndGameOtherActions) && ( ! hasMoreActionsMenuItemsToDisplay() ) )
					continue;

				buttonView.setVisibility( View.VISIBLE );
			}
		}

		// Hides share for a finished game that the user only observed, that is unrated, or whose
		// score is "*". For example, a rated game the user played and finished with a score other
		// than "*" keeps it visible.
		if( (g != null) && (g.end != null)
			&& (
					((g.cPlayerColor != 'W')
							&& (g.cPlayerColor != 'B')
					) || (!g.bRated || g.end.sScore.equals("*"))
			)
		)
		{
			if( mBtnShare != null )
			{
				mBtnShare.setVisibility( View.GONE );
			}
		}

		// Analysis and reporting stay hidden for a finished game that is unrated or scored "*",
		// whatever the user's colour.
		if( g != null && g.end != null && (!g.bRated || g.end.sScore.equals("*")) )
		{
			if( mBtnAnalyze != null )
			{
				mBtnAnalyze.setVisibility( View.GONE );
			}

			if( mBtnReportProblem != null )
			{
				mBtnReportProblem.setVisibility( View.GONE );
			}
		}

		// This check ignores whether the game has ended: more actions and lists are hidden
		// throughout any game the user does not play or that is unrated.
		if( (g != null)
			&& (
					((g.cPlayerColor != 'W')
							&& (g.cPlayerColor != 'B')
					) || (!g.bRated )
			)
		)
		{
			if( mBtnMoreActions != null )
			{
				mBtnMoreActions.setVisibility( View.GONE );
			}
			if( mBtnLists != null )
			{
				mBtnLists.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * A new popup anchored to the end-game actions button is built on every click, after any
	 * earlier one is dismissed.
	 */
	private void showEndGameOtherActions()
	{
		hideEndGameOtherActions();

		mEndGameOtherActionsPopupMenu = new PopupMenu( getContext(), mBtnEndGameOtherActions );

		Menu menu = mEndGameOtherActionsPopupMenu.getMenu();
		MenuInflater menuInflater = mEndGameOtherActionsPopupMenu.getMenuInflater();
		menuInflater.inflate( R.menu.directplay_chessboard_toolbar_context_menu_endgameotheractions, menu );

		mEndGameOtherActionsPopupMenu.setOnMenuItemClickListener( mEndGameOtherActionsPopupMenuListener );
		mEndGameOtherActionsPopupMenu.show();
	}

	private void hideEndGameOtherActions()
	{
		if( mEndGameOtherActionsPopupMenu != null )
		{
			mEndGameOtherActionsPopupMenu.dismiss();
			mEndGameOtherActionsPopupMenu = null;
		}
	}

	/**
	 * Asks before resigning: yes sends "resign" and, when _close is set, closes the activity; no
	 * only cancels the dialog.
	 */
	private void confirmResign( final boolean _close )
	{
		// The dialog needs the activity as its context, so this must be called only after
		// setActivity.
		AlertDialog.Builder alert = new AlertDialog.Builder( mActivity );
		alert
			.setMessage( R.string.CHESSBOARD_ALERT_CONFIRMRESIGN_TEXT )
			.setPositiveButton( R.string.BUTTON_YES,
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						NetworkFactory.sendCommand( "resign" );

						if( _close && (mActivity != null) )
						{
							mActivity.close();
							// nie dotykać mActivity po tym
						}
					}
				}
			)
			.setNegativeButton( R.string.BUTTON_NO,
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						dialog.cancel();
					}
				}
			).show();
	}

	/**
	 * Rebuilds the share popup on each click; the fixed items come from the menu resource.
	 */
	private void showShareMenu()
	{
		hideShareMenu();

		mSharePopupMenu = new PopupMenu( getContext(), mBtnShare );

		Menu menu = mSharePopupMenu.getMenu();
		MenuInflater menuInflater = mSharePopupMenu.getMenuInflater();
		menuInflater.inflate( R.menu.directplay_chessboard_toolbar_context_menu_share, menu );

		mSharePopupMenu.setOnMenuItemClickListener( mSharePopupMenuListener );
		mSharePopupMenu.show();
	}

	private void hideShareMenu()
	{
		if( mSharePopupMenu != null )
		{
			mSharePopupMenu.dismiss();
			mSharePopupMenu = null;
		}
	}

	/**
	 * Shows the list actions for the opponent only; it returns silently without a game or when the
	 * user is an observer.
	 */
	private void showListsMenu()
	{
		hideListsMenu();

		final ServerGame g = mActivity.getCurrentGame();

		if( g == null )
			return;
		if( (g.cPlayerColor != 'W') && (g.cPlayerColor != 'B') )
			return;

		final String strMyPseudo = (g.cPlayerColor == 'W') ? g.sPseudoWhite : g.sPseudoBlack;
		final String strOppPseudo = (g.cPlayerColor == 'W') ? g.sPseudoBlack : g.sPseudoWhite;

		mListsPopupMenu = new PopupMenu( getContext(), mBtnLists );

		Menu menu = mListsPopupMenu.getMenu();
		MenuInflater menuInflater = mListsPopupMenu.getMenuInflater();
		menuInflater.inflate( R.menu.directplay_chessboard_toolbar_context_menu_lists, menu );

		mListsPopupMenu.setOnMenuItemClickListener( mListsPopupMenuListener );

		final boolean bPremium = UserInfoManager.isMembershipActive();
		final boolean bPlayerGuest = UserInfoManager.testPlayerGuest( strOppPseudo );
		final boolean bPlayerInFriendsList = DirectServerListsManager.isInFriendsList( strOppPseudo );
		final boolean bPlayerInBlacklist = DirectServerListsManager.isInBlacklist( strOppPseudo );

		MenuItem miPlayerAddToFriendsList = menu.findItem( R.id.player_addtofriendlist );
		MenuItem miPlayerAddToBlacklist = menu.findItem( R.id.player_addtoblacklist );
		MenuItem miPlayerRemoveFromFriendsList = menu.findItem( R.id.player_removefromfriendlist );
		MenuItem miPlayerRemoveFromBlacklist = menu.findItem( R.id.player_removefromblacklist );

		// Items appear only with an active membership and a non-guest opponent, and add or remove
		// is chosen by current membership. For example, with premium access and the opponent
		// already a friend but not blacklisted, remove from friends and add to blacklist show.
		miPlayerAddToFriendsList.setVisible( bPremium && !bPlayerGuest && !bPlayerInFriendsList );
		miPlayerAddToBlacklist.setVisible( bPremium && !bPlayerGuest && !bPlayerInBlacklist );
		miPlayerRemoveFromFriendsList.setVisible( bPremium && !bPlayerGuest && bPlayerInFriendsList );
		miPlayerRemoveFromBlacklist.setVisible( bPremium && !bPlayerGuest && bPlayerInBlacklist );

		// Each title includes the opponent's name through the string's format argument.
		miPlayerAddToFriendsList.setTitle( getContext().getString( R.string.player_add_player_tofriendlist, strOppPseudo ) );
		miPlayerAddToBlacklist.setTitle( getContext().getString( R.string.player_add_player_toblacklist, strOppPseudo ) );
		miPlayerRemoveFromFriendsList.setTitle( getContext().getString( R.string.player_remove_player_fromfriendlist, strOppPseudo ) );
		miPlayerRemoveFromBlacklist.setTitle( getContext().getString( R.string.player_remove_player_fromblacklist, strOppPseudo ) );

		mListsPopupMenu.show();
	}

	private void hideListsMenu()
	{
		if( mListsPopupMenu != null )
		{
			mListsPopupMenu.dismiss();
			mListsPopupMenu = null;
		}
	}

	/**
	 * Builds the combined menu for a playing user; the list items follow the same visibility rules
	 * as the lists menu.
	 */
	private void showMoreActionsMenu()
	{
		hideMoreActionsMenu();

		final ServerGame g = (mActivity != null) ? mActivity.getCurrentGame() : null;

		if( g == null )
			return;

		if( (g.cPlayerColor != 'W') && (g.cPlayerColor != 'B') )
			return;

		final String strMyPseudo = (g.cPlayerColor == 'W') ? g.sPseudoWhite : g.sPseudoBlack;
		final String strOppPseudo = (g.cPlayerColor == 'W') ? g.sPseudoBlack : g.sPseudoWhite;

		mMoreActionsPopupMenu = new PopupMenu( getContext(), mBtnMoreActions );

		Menu menu = mMoreActionsPopupMenu.getMenu();
		MenuInflater menuInflater = mMoreActionsPopupMenu.getMenuInflater();
		menuInflater.inflate( R.menu.directplay_chessboard_toolbar_context_menu_more_actions, menu );

		mMoreActionsPopupMenu.setOnMenuItemClickListener( mMoreActionsPopupMenuListener );

		final boolean bPremium = UserInfoManager.isMembershipActive();
		final boolean bPlayerGuest = UserInfoManager.testPlayerGuest( strOppPseudo );
		final boolean bPlayerInFriendsList = DirectServerListsManager.isInFriendsList( strOppPseudo );
		final boolean bPlayerInBlacklist = DirectServerListsManager.isInBlacklist( strOppPseudo );

		MenuItem miPlayerAddToFriendsList = menu.findItem( R.id.player_addtofriendlist );
		MenuItem miPlayerAddToBlacklist = menu.findItem( R.id.player_addtoblacklist );
		MenuItem miPlayerRemoveFromFriendsList = menu.findItem( R.id.player_removefromfriendlist );
		MenuItem miPlayerRemoveFromBlacklist = menu.findItem( R.id.player_removefromblacklist );
		MenuItem miFacebookShare = menu.findItem( R.id.share_facebook );
		MenuItem miTwitterShare = menu.findItem( R.id.share_twitter );
		MenuItem miReportProblemWithOpponent = menu.findItem( R.id.report_problem_opponent );
		MenuItem miAnalyzeGame = menu.findItem( R.id.analyze_game );

		miPlayerAddToFriendsList.setVisible( bPremium && !bPlayerGuest && !bPlayerInFriendsList );
		miPlayerAddToBlacklist.setVisible( bPremium && !bPlayerGuest && !bPlayerInBlacklist );
		miPlayerRemoveFromFriendsList.setVisible( bPremium && !bPlayerGuest && bPlayerInFriendsList );
		miPlayerRemoveFromBlacklist.setVisible( bPremium && !bPlayerGuest && bPlayerInBlacklist );

		miPlayerAddToFriendsList.setTitle( getContext().getString( R.string.player_add_player_tofriendlist, strOppPseudo ) );
		miPlayerAddToBlacklist.setTitle( getContext().getString( R.string.player_add_player_toblacklist, strOppPseudo ) );
		miPlayerRemoveFromFriendsList.setTitle( getContext().getString( R.string.player_remove_player_fromfriendlist, strOppPseudo ) );
		miPlayerRemoveFromBlacklist.setTitle( getContext().getString( R.string.player_remove_player_fromblacklist, strOppPseudo ) );
		miReportProblemWithOpponent.setTitle( getContext().getString( R.string.TITLE_REPORT_A_PROBLEM_WITH_PLAYER, strOppPseudo ) );

		// Mirrors the share-button rule in reloadView, so the popup offers sharing only when that
		// button would be shown.
		if( (g != null) && (g.end != null)
			&& (
				((g.cPlayerColor != 'W')
					&& (g.cPlayerColor != 'B')
				) || (!g.bRated || g.end.sScore.equals("*"))
			)
		)
		{
			mMoreActionsPopupMenu.getMenu().findItem( R.id.share_facebook ).setVisible( false );
			mMoreActionsPopupMenu.getMenu().findItem( R.id.share_twitter ).setVisible( false );
		}

		// Mirrors the analysis and report rule in reloadView for finished games that are unrated
		// or scored "*".
		if( g != null && g.end != null && (!g.bRated || g.end.sScore.equals("*")) )
		{
			mMoreActionsPopupMenu.getMenu().findItem( R.id.report_problem_opponent ).setVisible( false );
			mMoreActionsPopupMenu.getMenu().findItem( R.id.analyze_game ).setVisible( false );
		}

		mMoreActionsPopupMenu.show();
	}

	/**
	 * Despite its name, this only reports whether a current game exists and the user plays white
	 * or black; reloadView uses it to show the end-game actions button.
	 */
	private boolean hasMoreActionsMenuItemsToDisplay()
	{
		final ServerGame g = (mActivity == null) ? null : mActivity.getCurrentGame();

		if( g == null )
			return false;

		return (g.cPlayerColor == 'W') || (g.cPlayerColor == 'B');
	}

	private void hideMoreActionsMenu()
	{
		if( mMoreActionsPopupMenu != null )
		{
			mMoreActionsPopupMenu.dismiss();
			mMoreActionsPopupMenu = null;
		}
	}

	/**
	 * Offers a report against either side, titled with the player's name; the user's own side is
	 * hidden, so an observer sees both.
	 */
	private void showReportProblemMenu()
	{
		hideReportProblemMenu();

		final ServerGame g = mActivity.getCurrentGame();

		if( g == null )
			return;

		mReportProblemPopupMenu = new PopupMenu( getContext(), mBtnReportProblem );

		Menu menu = mReportProblemPopupMenu.getMenu();
		MenuInflater menuInflater = mReportProblemPopupMenu.getMenuInflater();
		menuInflater.inflate( R.menu.directplay_chessboard_toolbar_context_menu_reportproblem, menu );

		mReportProblemPopupMenu.getMenu().findItem( R.id.whites ).setTitle( getContext().getString( R.string.TITLE_REPORT_A_PROBLEM_WITH_PLAYER, g.sPseudoWhite ) );
		mReportProblemPopupMenu.getMenu().findItem( R.id.blacks ).setTitle( getContext().getString( R.string.TITLE_REPORT_A_PROBLEM_WITH_PLAYER, g.sPseudoBlack ) );

		if (g.cPlayerColor == 'W') {
			mReportProblemPopupMenu.getMenu().findItem( R.id.whites ).setVisible( false );
		}
		else if (g.cPlayerColor == 'B') {
			mReportProblemPopupMenu.getMenu().findItem( R.id.blacks ).setVisible( false );
		}

		mReportProblemPopupMenu.setOnMenuItemClickListener( mReportProblemPopupMenuListener );

		mReportProblemPopupMenu.show();
	}

	private void hideReportProblemMenu()
	{
		if( mReportProblemPopupMenu != null )
		{
			mReportProblemPopupMenu.dismiss();
			mReportProblemPopupMenu = null;
		}
	}

	/**
	 * Opens analysis of a finished game, keyed by the player's name and the game's start date.
	 */
	private void showAnalyzePage()
	{
		final Resources res = getContext().getResources();

		// A non-member only gets a toast; the method still goes on to open the analysis link.
		if( ! UserInfoManager.isMembershipActive() )
		{
			ToastManager.showInfoToast( res.getString( R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS ), 0 );
		}

		final ServerGame g = mActivity.getCurrentGame();
		if( (g != null) && (g.end != null) )
		{
			String sPseudo;
			// Black's name is used when the user plays black; otherwise, observers included,
			// white's name is used.
			if( g.cPlayerColor == 'B' )
				sPseudo = g.sPseudoBlack;
			else
				sPseudo = g.sPseudoWhite;

			AnalyzeManager.openAnalyzeGameLink( sPseudo, g.end.sStartDate14 );
			return;
		}

		return;
	}
}
