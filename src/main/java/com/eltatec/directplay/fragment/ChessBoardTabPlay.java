/*
 * Shows the current game's moves as a wrapping list of PGN labels inside a scroll view. A
 * toolbar's mode follows the game state, and previous/next buttons step the board's replay
 * position. onCreateView rebuilds the list from the activity's chessboard and registers the
 * fragment as a game listener; onDestroyView unregisters it, so board callbacks arrive only while
 * the views exist. Each move label is tracked in a map keyed by half-move number, which
 * highlightMove uses to colour and scroll to the move being watched. The fragment instance is
 * retained, so the map and flex layout last until onDestroy.
 */
package com.eltatec.directplay.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.eltatec.R;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardGameListener;
import com.eltatec.data.ServerGame;
import com.eltatec.data.ServerGameEnd;
import com.eltatec.data.TimeControl;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.directplay.view.ChessBoardToolbar;
import com.eltatec.directplay.view.PgnMoveTextView;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.chess.MovePlayed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChessBoardTabPlay extends Fragment implements ChessBoardGameListener {
    private FlexboxLayout mFlexPgnMovesList                      = null;
    private ScrollView mScrollPgnMovesList                      = null;
    private ChessBoardToolbar mToolbar    = null;
    private ImageButton mBtnMovePrevious = null;
    private ImageButton mBtnMoveNext = null;
    /**
     * Holders for the move labels now in the list, keyed by MovePlayed.iHalfMoveNumber; putting a
     * move with a number already present replaces the earlier entry.
     */
    HashMap<Integer, PgnMoveViewHolder> mPgnMovesHolderList = null;
    
    public static ChessBoardTabPlay newInstance() {
        Bundle args = new Bundle();
        
        ChessBoardTabPlay fragment = new ChessBoardTabPlay();
        fragment.setArguments(args);
        return fragment;
    }
    
    
    public ChessBoardTabPlay() {
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Keeps this instance, and with it the holder map, when the activity is recreated; only
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);
        mPgnMovesHolderList = new HashMap<>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.directplay_chessboard_fragment_game, container, false);
        final ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        
        mFlexPgnMovesList = v.findViewById(R.id.fbPgnMovesList);
        mScrollPgnMovesList = v.findViewById(R.id.fbScrollPgnMovesList);
        
        mBtnMovePrevious = v.findViewById(R.id.move_previous);
        mBtnMoveNext = v.findViewById(R.id.move_next);
        
        if(mBtnMovePrevious != null) {
            mBtnMovePrevious.setOnClickListener(mButtonClickListener);
        }
        if(mBtnMoveNext != null) {
            mBtnMoveNext.setOnClickListener(mButtonClickListener);
        }
        
        if(mBtnMovePrevious != null) {
            mBtnMovePrevious.setOnLongClickListener(mButtonLongClickListener);
        }
        if(mBtnMoveNext != null) {
            mBtnMoveNext.setOnLongClickListener(mButtonLongClickListener);
        }
        
        mToolbar = v.findViewById(R.id.action_toolbar);
        // Starts with no toolbar actions; updateToolbarFromServerGame picks the real mode only
        // when a current game exists.
        mToolbar.setMode(ChessBoardToolbar.MODE_NONE);
        mToolbar.setActivity(activity);
        
        final ServerGame game = activity.getCurrentGame();
        if (game != null) {
            updateToolbarFromServerGame(game);
            addGameInfos(game);
            
            // Every move but the last is added as a replay, so only the final one could scroll and
            // highlight; with three moves, indices 0 and 1 pass true and index 2 passes false.
            ArrayList<MovePlayed> movelist = activity.getChessboard().getGame().clGetMovePlayedList();
            final int movelistSize = movelist.size();
            for (int i = 0 ; i < movelistSize ; i++) {
                addPgnMove(movelist.get(i), (i < movelistSize-1));
            }
            
            // The board's replay position is highlighted instead, which can be earlier than the
            // last move if the user had stepped back.
            highlightMove(activity.getChessboard().getReplayHalfMoveNum());
            updateNavButtons();
            addEnd(game.end);
        }

        // Registered after the list is rebuilt, so later callbacks append to the full list.
        activity.getChessboard().addGameListener(this);
        
        return v;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        final ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        // Unregistering here stops the board from calling addPgnMove and highlightMove once the
        // view hierarchy is gone.
        activity.getChessboard().removeGameListener(this);
        mToolbar.setActivity(null);
        mToolbar = null;
        mBtnMovePrevious = null;
        mBtnMoveNext = null;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The holder map and flex layout outlive the view and are only released here.
        clearMovesList();
    
        mPgnMovesHolderList = null;
        mFlexPgnMovesList = null;
    }



    @Override
    public void chessboardGameStart(ChessBoard source) {
        // A new game starts from an empty list, and the time-control label then becomes its first
        // item.
        clearMovesList();
        updateNavButtons();
    
        ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        ServerGame game = activity.getCurrentGame();
        if (game != null) {
            updateToolbarFromServerGame(game);
            addGameInfos(game);
        }
    }
    
    @Override
    public void chessboardGameEnded(ChessBoard source) {
        final ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        ServerGame game = activity.getCurrentGame();
        if (game != null) {
            addEnd(game.end);
        }
    }
    
    @Override
    public void chessboardMoveAdded(ChessBoard source, MovePlayed clMove, boolean isReplay) {
        // Replayed moves only append a label; the nav buttons are refreshed for live moves only.
        addPgnMove(clMove, isReplay);
        
        if (! isReplay) {
            updateNavButtons();
        }
    }
  
    @Override
    public void chessboardMovePlayedOnBoard(ChessBoard source, MovePlayed clMove) {
        addPgnMove(clMove, false);
        updateNavButtons();
    }
  
    @Override
    public void chessboardMoveReplayed(ChessBoard source, boolean isReplay, int iMoveNum) {
        // iMoveNum is the half-move the board now shows; a value of 0 or less scrolls the list
        // back to the top in highlightMove.
        highlightMove(iMoveNum);
        updateNavButtons();
    }
    
    
    ////// privates
    
    
    private void clearMovesList() {
        // Each holder's references are dropped and its label's activity link cleared before the
        // map and the views are emptied.
        for (Map.Entry<Integer, PgnMoveViewHolder> entry : mPgnMovesHolderList.entrySet()) {
            PgnMoveViewHolder viewHolder = entry.getValue();
        
            viewHolder.clMove = null;
            viewHolder.move.setToNullActivity();
            viewHolder.move.setText("");
            viewHolder.move = null;
            viewHolder.view = null;
        }
        mPgnMovesHolderList.clear();
    
        mFlexPgnMovesList.removeAllViews();
    }
    
    
    private void updateToolbarFromServerGame(ServerGame game) {
        // Playing and observing modes switch to their _AFTER variant once game.end is set;
        // examining has a single mode, and any other value leaves the current toolbar mode
        // unchanged.
        switch (game.iMode) {
            case ServerGame.GAME_CREATING:
            case ServerGame.GAME_CONTINUING:
            case ServerGame.GAME_RUNNINGCONTINUING: {
                mToolbar.setMode((game.end == null)? ChessBoardToolbar.MODE_GAME_PLAYING : ChessBoardToolbar.MODE_GAME_PLAYING_AFTER);
                break;
            }
            case ServerGame.GAME_OBSERVING: {
                mToolbar.setMode((game.end == null)? ChessBoardToolbar.MODE_GAME_OBSERVING : ChessBoardToolbar.MODE_GAME_OBSERVING_AFTER);
                break;
            }
            case ServerGame.GAME_EXAMINING: {
                mToolbar.setMode(ChessBoardToolbar.MODE_GAME_EXAMINING);
                break;
            }
        }
    }
    
    private void addGameInfos(final ServerGame game) {
        if (game == null) {
            return;
        }
        
        ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        
        // TimeControl
        TimeControl time = new TimeControl(game.iTimeControl, game.iIncrement);
        // The label shows the short time-control text inside square brackets.
        String timeString = "[" + time.toShortString() + "]";
        
        View v = activity.getLayoutInflater().inflate(R.layout.directplay_chessboard_movelist_gameinfo, null, false);
    
        TextView timecontrol = v.findViewById(R.id.text);
        timecontrol.setText(timeString);
        
        mFlexPgnMovesList.addView(v);
    }
    
    private void addEnd(ServerGameEnd end) {
        if (end == null) {
            return;
        }
        
        ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        // Re-evaluated because the game now has an end, which moves playing and observing toolbars
        // to their _AFTER mode.
        updateToolbarFromServerGame(activity.getCurrentGame());
        
        boolean isReplay = activity.getChessboard().bIsInReplayMode();
        
        View v = activity.getLayoutInflater().inflate(R.layout.directplay_chessboard_movelist_score, null, false);
        
        TextView txtScore = v.findViewById(R.id.score);
        String pgnScore = end.sScore + " - " + end.getEndString();
        txtScore.setText(pgnScore);
        
        mFlexPgnMovesList.addView(v);
        
        // While the user is browsing earlier moves, the list is not scrolled to the result.
        if ( ! isReplay) {
            mScrollPgnMovesList.requestChildFocus(v, v);
        }
    }
    
    private void addPgnMove(MovePlayed clMove, boolean isReplay) {
        ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        // Two replay signals are checked: the caller's flag for moves being reloaded, and the
        // board's own mode for a user stepping through history. Only when both are false is the
        // new move scrolled to and highlighted.
        boolean bIsReplay = activity.getChessboard().bIsInReplayMode();
        
        if (mFlexPgnMovesList != null) {
            View vMove = activity.getLayoutInflater().inflate(R.layout.directplay_chessboard_movelist_item, null, false);
    
            mFlexPgnMovesList.addView(vMove);
            PgnMoveViewHolder holder = new PgnMoveViewHolder(vMove, clMove);
            // Keyed by half-move number so that highlightMove can find the label for any replay
            // position.
            mPgnMovesHolderList.put(clMove.iHalfMoveNumber, holder);
    
            if ( !isReplay && ! bIsReplay) {
                mScrollPgnMovesList.requestChildFocus(holder.view, holder.view);
            }
        }
        
        if ( !isReplay && ! bIsReplay) {
            highlightMove(clMove.iHalfMoveNumber);
        }
    }
    
    
    private void updateNavButtons() {
        ChessBoardActivity activity = (ChessBoardActivity) getActivity();
        int iMoveUserIsWatching = activity.getChessboard().getReplayHalfMoveNum();
        int iNumMoves = activity.getChessboard().getGame().iGetNumHalfMoves();
    
        // With 10 half-moves: watching 0 disables previous, watching 10 disables next, and
        // watching 4 enables both; disabled buttons are drawn at half opacity.
        boolean bIsMoveBackward = (iMoveUserIsWatching > 0);
        boolean bIsMoveForward  = (iMoveUserIsWatching < iNumMoves);
    
        if(mBtnMovePrevious != null) {
            mBtnMovePrevious.setEnabled(bIsMoveBackward);
            mBtnMovePrevious.setAlpha(bIsMoveBackward ? 1.0f : 0.5f);
        }
        if(mBtnMoveNext != null) {
            mBtnMoveNext.setEnabled(bIsMoveForward);
            mBtnMoveNext.setAlpha(bIsMoveForward ? 1.0f : 0.5f);
        }
    }
    
    
    /**
     * Binds one inflated move item to its MovePlayed and remembers whether it is highlighted, so
     * the text colour changes only when that state changes.
     */
    public class PgnMoveViewHolder {
        public PgnMoveTextView move;
        public MovePlayed clMove;
        public View view;
        private boolean isHighlighted = false;
        
        public PgnMoveViewHolder(View view, MovePlayed clMove) {
            this.view = view;
            this.clMove = clMove;
            
            ChessBoardActivity activity = (ChessBoardActivity) getActivity();
    
            // White moves carry the move number and black moves do not: white move 12 "Nf3" shows
            // "12.Nf3", while black "Nc6" shows "Nc6".
            String pgnMove = ((clMove.cColor == 'W')? clMove.iMoveNumber + "." : "") + clMove.sPgnMove;
            move = view.findViewById(R.id.move);
            move.setActivity(activity);
            move.setMove(pgnMove, clMove.iHalfMoveNumber);
        }
        
        public void highlight(boolean bHighlight) {
            // Repainting is skipped when the state is unchanged, since highlightMove calls this on
            // every holder.
            if (isHighlighted != bHighlight) {
                int color = (bHighlight)?
                            R.color.cb_movelist_text_active:
                            R.color.cb_movelist_text;
                move.setTextColor(ContextCompat.getColor(getContext(),color));
                
                isHighlighted = bHighlight;
            }
        }
        
    }
    
    
    
    private void highlightMove(int iMoveNum) {
        // Null when no label exists for iMoveNum; every label is then un-highlighted.
        final PgnMoveViewHolder h = getPgnMoveViewHolderFromMoveNum(iMoveNum);
        
        for (Map.Entry<Integer, PgnMoveViewHolder> entry : mPgnMovesHolderList.entrySet()) {
            PgnMoveViewHolder viewHolder = entry.getValue();
            
            viewHolder.highlight(viewHolder == h);
        }
        
        // focus on selected move
        mScrollPgnMovesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scrolling waits for the next layout pass so newly added items have positions;
                // the listener removes itself on its first call, so it runs once per
                // highlightMove.
                mScrollPgnMovesList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The holder's view may have been cleared or detached by clearMovesList before
                // layout, so both the view and its parent are checked first.
                if (h != null && h.view != null && h.view.getParent() != null) {
                    h.view.getParent().requestChildFocus(h.view, h.view);
                } else if (iMoveNum <= 0) {
                    mScrollPgnMovesList.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });
    }
    
    private PgnMoveViewHolder getPgnMoveViewHolderFromMoveNum(int iMoveNum) {
        return mPgnMovesHolderList.get(iMoveNum);
    }
    
    
    /**
     * A short tap steps one half-move back or forward; the highlight and buttons here change only
     * when the board calls chessboardMoveReplayed.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ChessBoardActivity activity = (ChessBoardActivity) getActivity();
            if(activity.getChessboard() == null) {
                return;
            }
            if (v == mBtnMovePrevious) {
                activity.getChessboard().replayMove(ChessBoard.PREVIOUS_MOVE);
            } else if (v == mBtnMoveNext) {
                activity.getChessboard().replayMove(ChessBoard.NEXT_MOVE);
            }
        }
    };
    
    /**
     * A long press jumps to the first or last move; returning true consumes the press, so no click
     * follows.
     */
    private View.OnLongClickListener mButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ChessBoardActivity activity = (ChessBoardActivity) getActivity();
            // True is returned here as well, so the press is consumed even without a board.
            if(activity.getChessboard() == null) {
                return true;
            }
            if (v == mBtnMovePrevious) {
                activity.getChessboard().replayMove(ChessBoard.FIRST_MOVE);
                return true;
            } else if (v == mBtnMoveNext) {
                activity.getChessboard().replayMove(ChessBoard.LAST_MOVE);
                return true;
            }
            return false;
        }
    };
    
    
    
    public class LocalAppMessageChallengesReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            AppMessage msg = intent.getParcelableExtra("msg");
        
        }
    }
}
