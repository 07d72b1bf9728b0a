/*
 * Shows the solutions of a puzzle list passed in the intent extra "puzzlesSolution" on a
 * replayable chess board. The ChessBoard is created once in onCreate. reloadView inflates the
 * layout again at start and after each configuration change, and reattaches the board once layout
 * has run. displayPuzzle loads a puzzle's FEN and PGN into the board and steps one move forward.
 * The board's game-listener callbacks then rebuild the move list in a FlexboxLayout, keyed by
 * half-move number, highlight the current move and enable or disable the previous and next
 * buttons. Those buttons drive replayMove, and onDestroy detaches every listener it registered.
 */
package com.eltatec.directplay.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardGameListener;
import com.eltatec.board.ChessBoardPropertiesListener;
import com.eltatec.board.HasBoard;
import com.eltatec.board.config.ChessBoardConfig;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerBattlePuzzleSolution;
import com.eltatec.data.TimeControl;
import com.eltatec.directplay.adapter.BattlePuzzlesSolutionRecyclerviewAdapter;
import com.eltatec.directplay.view.PgnMoveTextView;
import com.eltatec.lib.chess.GameEngineStd;
import com.eltatec.lib.chess.MovePlayed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * HasBoard exposes the board through getChessboard. The properties-listener callbacks below are
 * empty, so only game events change this screen.
 */
public class BattleSolutionActivity extends ExtendedActivity implements HasBoard, ChessBoardGameListener, ChessBoardPropertiesListener
{
    // Views
    private RelativeLayout mMainView = null;  // Layout de l'activité
    private RelativeLayout mChessBoardContainer = null;

    private LinearLayout mChessBoardAside = null;

    private RelativeLayout mPuzzleNavigation = null;
    private RecyclerView mPuzzlesListRecyclerView = null;

    // Play Navigation
    private ImageButton mBtnMovePrevious = null;
    private ImageButton mBtnMoveNext = null;

    // Scroll View des moves
    private ScrollView mScrollPgnMovesList = null;
    private FlexboxLayout mFlexPgnMovesList = null;

    // Echiquier
    private ChessBoard mChessBoard = null;
    private BattlePuzzlesSolutionRecyclerviewAdapter mBattlePuzzlesSolutionRecyclerviewAdapter = null;

    // Etat / Variables internes
    private boolean bIsDestroyed = false;
    /**
     * Set at the start of reloadView and cleared only in its deferred layout callback. A reload
     * requested in between is posted again until the first one has finished.
     */
    private boolean mReloadViewInProgress = false;   		// Flag pour éviter de lancer plusieurs fois la procédure de re-chargement de la vue

    private ArrayList<ServerBattlePuzzleSolution> mPuzzlesSolutions = null;
    
    // Liste des holders de moves de la possition courante
    HashMap<Integer, PgnMoveViewHolder> mPgnMovesHolderList = new HashMap<>();

    public int selectedPuzzle=0;


    // Classe de holder
    public class PgnMoveViewHolder
    {
        // Etat
        private boolean isHighlighted = false;

        // Référence vers la view du move
        public View view;

        // Référence vers le texte
        public PgnMoveTextView move;

        // Référence vers l'objet coup joué
        public MovePlayed clMove;

        // Constructeur
        public PgnMoveViewHolder(BattleSolutionActivity clActivityParent, View clView, MovePlayed clMove)
        {
            view = clView;
            this.clMove = clMove;

            // White moves carry their number and black moves do not. For example, move 12 gives
            // "12.e4" for white and just "Nf6" for black.
            String sText = (this.clMove.cColor == 'W' ? this.clMove.iMoveNumber + "." : "") + this.clMove.sPgnMove;

            this.move = (PgnMoveTextView)view.findViewById(R.id.move);
            this.move.setActivity(clActivityParent);
            // The half-move number is passed along with the label, so the text view knows which
            // position in the game it stands for.
            this.move.setMove(sText, this.clMove.iHalfMoveNumber);
        }

        public void highlight(boolean bOnOff)
        {
            // The colour is only set again when the state actually changes. This lets
            // highlightMove call every holder on each selection cheaply.
            if (this.isHighlighted != bOnOff)
            {
                // Text
                this.move.setTextColor(getResources().getColor(bOnOff ? R.color.cb_movelist_text_active : R.color.cb_movelist_text));

                // Retiens l'état
                this.isHighlighted = bOnOff;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bIsDestroyed = false;

        setupActionBar();

        Bundle bundle = getIntent().getExtras();

        // When there are no extras the list is empty rather than null, so size() and get() below
        // can be called.
        mPuzzlesSolutions = bundle != null ? (ArrayList<ServerBattlePuzzleSolution>) bundle.getSerializable("puzzlesSolution") : new ArrayList<ServerBattlePuzzleSolution>();

        mChessBoard = new ChessBoard(this);
        // Registered as a global config listener here and removed in onDestroy. Both calls must
        // stay paired.
        ChessBoardConfig.addListener(mChessBoard);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mChessBoard.setLayoutParams(rlParams);

        mChessBoard.addPropertiesListener(this);
        mChessBoard.addGameListener(this);

        initPuzzlesSolutions();

        // Affichage de la vue
        reloadView();

        // With no puzzles, an empty standard game with no player colour is started so the board
        // still has a game to show.
        if(mPuzzlesSolutions.size()>0)
        {
            // This runs before reloadView's layout callback has added the board to its container.
            // The game is therefore loaded into a board that is not attached yet.
            displayPuzzle(0);
        }
        else
        {
            // Lance une partie vide
            mChessBoard.bStartNewGame(GameEngineStd.VARIANT_STANDARD, GameEngineStd.NOCOLOR, "");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        bIsDestroyed = true;
        ChessBoardConfig.removeListener(mChessBoard);
        mChessBoard.removePropertiesListener(this);
        mChessBoard.removeGameListener(this);
        mChessBoard = null;
        mChessBoardContainer = null;
        mChessBoardAside = null;

        mBtnMovePrevious = null;
        mBtnMoveNext = null;

        // Must run before mFlexPgnMovesList is nulled, because clearMovesList calls removeAllViews
        // on it.
        clearMovesList();
        mPgnMovesHolderList = null;
        mFlexPgnMovesList = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The reload waits for the next layout pass so that the view sizes reflect the new
        // orientation. The listener removes itself so it runs once per change.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                reloadView();
            }
        });
    }


    private void reloadView()
    {
        if (mReloadViewInProgress)
        {
            // Posting to the message queue, instead of calling again directly, gives the pending
            // layout callback a chance to clear the flag before the retry.
            frameLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadView();
                }
            });

            return;
        }
        mReloadViewInProgress = true;

        // The board is detached from the old container first. Android views can have only one
        // parent, so adding it to the new container later would fail otherwise.
        if (mChessBoardContainer != null)
        {
            mChessBoardContainer.removeAllViews();
        }

        // Clean layout
        frameLayout.removeAllViews();

        // Update layout
        LayoutInflater inflater = getLayoutInflater();
        final View activityView = inflater.inflate(R.layout.directplay_battle_solution_chessboard_activity, null, false);
        frameLayout.addView(activityView);

        // Init layout
        mMainView = (RelativeLayout)findViewById(R.id.cbactmain);

        mChessBoardAside = (LinearLayout)findViewById(R.id.chessboardAside);
        mChessBoardContainer = (RelativeLayout)findViewById(R.id.chessboardContainer);

        mPuzzleNavigation = (RelativeLayout)findViewById(R.id.pz_navigation);
        // Boutons de navigation
        mBtnMovePrevious = (ImageButton)findViewById(R.id.move_previous);
        mBtnMoveNext = (ImageButton)findViewById(R.id.move_next);

        // Scroll view des coups
        mScrollPgnMovesList = (ScrollView)findViewById(R.id.fbScrollPgnMovesList);
        mFlexPgnMovesList = (FlexboxLayout)findViewById(R.id.fbPgnMovesList);

        // A new adapter is built on each reload over the same puzzle list, because the
        // RecyclerView itself is newly inflated.
        mBattlePuzzlesSolutionRecyclerviewAdapter = new  BattlePuzzlesSolutionRecyclerviewAdapter(this,mPuzzlesSolutions);

        mPuzzlesListRecyclerView = (RecyclerView) findViewById(R.id.battle_solution_puzzles_list);
        mPuzzlesListRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mPuzzlesListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPuzzlesListRecyclerView.setAdapter(mBattlePuzzlesSolutionRecyclerviewAdapter);

        // Masque le frame de l'échiquier
        mChessBoard.setWithFrame(false, false);

        // Click listeners bouton de navigation
        if (mBtnMovePrevious != null)
            mBtnMovePrevious.setOnClickListener(mButtonClickListener);

        if (mBtnMoveNext != null)
            mBtnMoveNext.setOnClickListener(mButtonClickListener);

        // Long Click listeners bouton de navigation
        if (mBtnMovePrevious != null)
            mBtnMovePrevious.setOnLongClickListener(mButtonLongClickListener);

        if (mBtnMoveNext != null)
            mBtnMoveNext.setOnLongClickListener(mButtonLongClickListener);

        // Attend que la vue soit chargée pour continuer
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // One-shot listener: sizes are only valid after this first layout pass, so the
                // board is sized and then attached here.
                activityView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                orientationDisposition();
                mChessBoardContainer.addView(mChessBoard);

                // Hauteur minimale de la navigation des puzzles
                final int MOVE_LIST_MIN_HEIGHT = Globals.convertDpToPixel(75);

                // Impose la hauteur minimale
                if (mPuzzleNavigation.getHeight() < MOVE_LIST_MIN_HEIGHT)
                {
                    RelativeLayout.LayoutParams rparms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MOVE_LIST_MIN_HEIGHT);
                    mPuzzleNavigation.setLayoutParams(rparms);
                }

                // Clearing the flag here, and not at the end of reloadView, keeps reloads from
                // overlapping while a layout is still pending.
                mReloadViewInProgress = false;
            }
        });
    }

    // Gestion de la disposition liée à l'orientation de l'écran
    private void orientationDisposition()
    {
        // Applies to portrait tablets whose height-to-width ratio is at most 4:3. For example,
        // 1200×1500 gives 125, so the board is 1080 px square with a 60 px left margin that
        // centres it.
        if (isTablet() && !isLandscape() && (Math.floor(mMainView.getHeight() * 100 / mMainView.getWidth())) <= 133)  // Portrait Tablette
        {
            int mainWidth = mMainView.getWidth();

            // Dimension
            double target = mainWidth * 0.90;

            int mSquareDim = (int)target;

            // Recalcule la largeur division échiquier
            RelativeLayout.LayoutParams lparms = (RelativeLayout.LayoutParams)mChessBoardContainer.getLayoutParams();
            lparms.width = mSquareDim;

            lparms.leftMargin = (mMainView.getWidth() - lparms.width) / 2;

            // Recalcule la hauteur de l'échiquier
            lparms.height = mSquareDim;
            mChessBoardContainer.setLayoutParams(lparms);
        }

        // Mode paysage
        else if (isLandscape())
        {
            // Le coté de l'échiquier est la hauteur de la vue principale
            int mSquareDim = mMainView.getHeight();

            // Recalcule la largeur division échiquier
            RelativeLayout.LayoutParams lparms = (RelativeLayout.LayoutParams)mChessBoardContainer.getLayoutParams();

            lparms.width = mSquareDim;
            // Recalcule la hauteur de l'échiquier
            lparms.height = mSquareDim;
            mChessBoardContainer.setLayoutParams(lparms);

            // Recalcule le layout principale droite de l'échiquier
            RelativeLayout chessboardGroup = (RelativeLayout)findViewById(R.id.chessboard_group);
            if (chessboardGroup != null)
            {
                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(mSquareDim, ViewGroup.LayoutParams.MATCH_PARENT);
                chessboardGroup.setLayoutParams(rParams);
            }
        }

        // Affiche ou non grille d'échiquier en fonction de l'orientation
        mChessBoard.setWithFrame(!isLandscape(), true);
    }

    private void setupActionBar()
    {
        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The action bar's up arrow closes the screen.
        switch (menuItem.getItemId()) { case android.R.id.home:

            finish();

            return true; }

        return super.onOptionsItemSelected(menuItem);
    }

    public void displayPuzzle(int selectedPuzzle)
    {
        // An index at or past the end of the list is ignored.
        if(selectedPuzzle >= mPuzzlesSolutions.size())
            return;

        // Paramètres de lancement de nouvelle partie
        ServerBattlePuzzleSolution puzzle = mPuzzlesSolutions.get(selectedPuzzle);

        // Paramètres de la nouvelle partie
        mChessBoard.bStartNewGame(GameEngineStd.VARIANT_STANDARD, puzzle.cSolverColor=='b'?GameEngineStd.BLACK:GameEngineStd.WHITE, new TimeControl(0, 0), puzzle.sFen, puzzle.sPgn, false);
        // The loaded game is ended at once, and a single NEXT_MOVE replay step follows.
        mChessBoard.vEndGame();
        // Avance d'un coup
        mChessBoard.replayMove(ChessBoard.NEXT_MOVE);
    }

    /**
     * Side, size and style changes need no action on this screen.
     */
    @Override
    public void chessboardSideChanged(int iSide)
    {
    }

    @Override
    public void chessboardSizeChanged()
    {
    }

    @Override
    public void chessboardStyleChanged()
    {
    }

    // Ajoute un coup à la liste ; un ajout silencieux ne scrolle pas et ne met pas le coup en évidence
    private void addPgnMove(MovePlayed clMove, Boolean bIsSilent)
    {
        // Indicateur de mode replay
        boolean bBackward = mChessBoard.bIsInReplayMode();

        // Ajout au flexboxlayout
        if (mFlexPgnMovesList != null)
        {
            View v = getLayoutInflater().inflate(R.layout.directplay_chessboard_movelist_item, null, false);

            // Views are appended in the order the moves arrive, so the list order follows the
            // board's callback order.
            mFlexPgnMovesList.addView(v);

            // Gestion des holders de moves
            PgnMoveViewHolder clPgnMove = new PgnMoveViewHolder(this, v, clMove);
            mPgnMovesHolderList.put(clMove.iHalfMoveNumber, clPgnMove);

            // Scroll sur le dernier move si le move ajouté est non silencieux et hors replay
            if (!bIsSilent && !bBackward)
            {
                // Asking the ScrollView to focus the new child scrolls it into view.
                mScrollPgnMovesList.requestChildFocus(clPgnMove.view, clPgnMove.view);
            }
        }

        // Highlight uniquement si l'ajout est non silencieux et hors replay (replay géré par l'évènement chessboardMoveReplayed)
        if (!bIsSilent && !bBackward)
        {
            highlightMove(clMove.iHalfMoveNumber);
        }
    }

    @Override
    public ChessBoard getChessboard()
    {
        return mChessBoard;
    }

    private void highlightMove(int iHalfMoveNumber)
    {
        // The result is null when no move has that number, as at the start position. In that case
        // every move is unhighlighted and the list scrolls to the top.
        final PgnMoveViewHolder selectedHolder = getPgnMoveViewHolderFromMoveNum(iHalfMoveNumber);

        // Supprime les précédents cadres sélectionnés
        for (Map.Entry<Integer, PgnMoveViewHolder> entry : mPgnMovesHolderList.entrySet())
        {
            PgnMoveViewHolder pgnViewHolder = entry.getValue();
            pgnViewHolder.highlight(pgnViewHolder == selectedHolder);
        }

        // Scrolling waits for the next layout pass so that just-added views have their positions.
        mScrollPgnMovesList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                mScrollPgnMovesList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(selectedHolder != null && selectedHolder.view != null && selectedHolder.view.getParent() != null)
                    selectedHolder.view.getParent().requestChildFocus(selectedHolder.view, selectedHolder.view);
                else
                    mScrollPgnMovesList.fullScroll(View.FOCUS_UP);
            }
        });
    }

    private PgnMoveViewHolder getPgnMoveViewHolderFromMoveNum(int iHalfMoveNumber)
    {
        return mPgnMovesHolderList.get(iHalfMoveNumber);
    }


    // Efface la liste des moves
    private void clearMovesList()
    {
        // Supprime les holders
        for (Map.Entry<Integer, PgnMoveViewHolder> entry : mPgnMovesHolderList.entrySet())
        {
            // Each holder's references are cleared, and setToNullActivity drops the activity held
            // by the text view, before the map and the views are emptied.
            PgnMoveViewHolder clPgnMove = entry.getValue();

            // Nullification des informations du holder
            clPgnMove.clMove = null;
            clPgnMove.move.setToNullActivity();
            clPgnMove.move.setText("");
            clPgnMove.move = null;
            clPgnMove.view = null;
        }
        mPgnMovesHolderList.clear();

        // Nettoyage de l'affichage
        mFlexPgnMovesList.removeAllViews();
    }

    // Initialisation des listener sur les boutons de navigation
    private View.OnClickListener mButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clicks that arrive after onDestroy has nulled the board are ignored.
            if (mChessBoard == null)
                return;

            if (v == mBtnMovePrevious)
            {
                // Recule d'un coup
                mChessBoard.replayMove(ChessBoard.PREVIOUS_MOVE);
            }
            else if (v == mBtnMoveNext)
            {
                // Avance d'un coup
                mChessBoard.replayMove(ChessBoard.NEXT_MOVE);
            }
        }
    };

    // Initialisation des listener long clicks sur les boutons de navigation
    private View.OnLongClickListener mButtonLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // The long click is still consumed when the board is gone. Only views other than the
            // two buttons return false.
            if (mChessBoard == null)
                return true;

            if (v == mBtnMovePrevious)
            {
                // Retour au début
                mChessBoard.replayMove(ChessBoard.FIRST_MOVE);

                return true;
            }
            else if (v == mBtnMoveNext)
            {
                // Aller à la fin
                mChessBoard.replayMove(ChessBoard.LAST_MOVE);

                return true;
            }

            return false;
        }
    };

    // Mise à jour des indicateurs des boutons de navigation
    private void updateNavButtons()
    {
        // For example, with 3 half-moves replayed up to 3, previous is enabled and next is
        // disabled and dimmed to alpha 0.5. At 0, previous is disabled instead.
        int iReplayHalfMoveNum = mChessBoard.getReplayHalfMoveNum();
        int iNumHalfMoves = mChessBoard.getGame().iGetNumHalfMoves();

        // Moves previous/next
        boolean bPrevious = iReplayHalfMoveNum > 0 ;
        boolean bNext = iReplayHalfMoveNum < iNumHalfMoves;

        // Boutons
        if (mBtnMovePrevious != null)
        {
            mBtnMovePrevious.setEnabled(bPrevious);
            mBtnMovePrevious.setAlpha(bPrevious ? 1.0f : 0.5f);
        }

        if (mBtnMoveNext != null)
        {
            mBtnMoveNext.setEnabled(bNext);
            mBtnMoveNext.setAlpha(bNext ? 1.0f : 0.5f);
        }
    }

    @Override
    public void chessboardMoveAdded(ChessBoard board, MovePlayed move, boolean bSkipUpdateNavButtons)
    {
        // bSkipUpdateNavButtons lets the board skip the button refresh for this addition.
        addPgnMove(move, false);

        if (!bSkipUpdateNavButtons)
            updateNavButtons();
    }

    @Override
    public void chessboardMovePlayedOnBoard(ChessBoard board, MovePlayed movePlayed)
    {
        addPgnMove(movePlayed, false);

        updateNavButtons();
    }

    @Override
    public void chessboardMoveReplayed(ChessBoard board, boolean isReplayMode, int iHalfMoveNumber)
    {
        // The highlight during replay comes from here, because addPgnMove leaves it alone in
        // replay mode.
        highlightMove(iHalfMoveNumber);
        updateNavButtons();
    }

    @Override
    public void chessboardGameStart(ChessBoard board)
    {
        // The list is emptied on each new game so the moves of the previous puzzle are not kept.
        clearMovesList();

        updateNavButtons();
    }

    @Override
    public void chessboardGameEnded(ChessBoard board)
    {

    }

    private void initPuzzlesSolutions()
    {

    }
}
