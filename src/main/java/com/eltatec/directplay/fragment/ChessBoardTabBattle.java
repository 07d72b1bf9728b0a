/*
 * Shows the puzzle-battle tab of the chessboard screen: both players' pseudos, scores,
 * consecutive-solve bonus bars, a scrolling list of puzzles and an action toolbar. onCreateView
 * builds the views, fills them from the activity's current game, and registers the fragment as a
 * chessboard game listener. onDestroyView removes that listener. Scores and the list are refreshed
 * when puzzle stats arrive through addPlayerStats or the game ends, and board start events refresh
 * only the toolbar. Every update reads the current game from the host activity instead of keeping
 * its own copy.
 */
package com.eltatec.directplay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardGameListener;
import com.eltatec.data.ServerGame;
import com.eltatec.data.ServerPuzzleStats;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.directplay.adapter.BattlePuzzlesRecyclerviewAdapter;
import com.eltatec.directplay.view.ChessBoardToolbar;
import com.eltatec.directplay.view.PuzzleBonusBarView;
import com.eltatec.lib.chess.MovePlayed;

public class ChessBoardTabBattle extends Fragment implements ChessBoardGameListener {
    /**
     * Game type passed to the toolbar so it can configure itself for this tab.
     */
    String mGameType = "pzb";
    ChessBoardActivity mActivity = null;

    private ChessBoardToolbar mToolbar = null;

    private TextView whitePseudoLabel = null;
    private TextView whiteScoreLabel = null;
    private PuzzleBonusBarView whiteBonusView = null;
    private TextView blackPseudoLabel = null;
    private TextView blackScoreLabel = null;
    private PuzzleBonusBarView blackBonusView = null;

    private RecyclerView puzzlesTable = null;
    private BattlePuzzlesRecyclerviewAdapter mBattlePuzzlesRecyclerviewAdapter = null;

    public static ChessBoardTabBattle newInstance() {
        Bundle args = new Bundle();
        ChessBoardTabBattle fragment = new ChessBoardTabBattle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive configuration changes, while the views are rebuilt
        // in onCreateView each time.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directplay_chessboard_fragment_battle, container, false);
        // mActivity is set only here, so gameStarted, gameEnded and updateTotal must not run
        // before the view exists.
        mActivity = (ChessBoardActivity) getActivity();
        whitePseudoLabel = view.findViewById(R.id.battle_white_pseudo);
        whiteScoreLabel = view.findViewById(R.id.battle_white_score);
        whiteBonusView = view.findViewById(R.id.battle_white_bonus);
        blackPseudoLabel = view.findViewById(R.id.battle_black_pseudo);
        blackScoreLabel = view.findViewById(R.id.battle_black_score);
        blackBonusView = view.findViewById(R.id.battle_black_bonus);

        mBattlePuzzlesRecyclerviewAdapter = new BattlePuzzlesRecyclerviewAdapter(getActivity(), mActivity);

        puzzlesTable = view.findViewById(R.id.battle_puzzles_list);
        puzzlesTable.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        puzzlesTable.setLayoutManager(llm);
        puzzlesTable.setAdapter(mBattlePuzzlesRecyclerviewAdapter);

        mToolbar = view.findViewById(R.id.action_toolbar);
        mToolbar.setMode(ChessBoardToolbar.MODE_NONE);
        mToolbar.setGameType(mGameType);
        mToolbar.setActivity(mActivity);
        // Fills the tab from a game already in progress before listening for board events, so a
        // rebuilt view shows current scores at once.
        gameStarted();
        ((ChessBoardActivity) getActivity()).getChessboard().addGameListener(this);

        return view;
    }

    public void gameStarted() {
        ServerGame game = mActivity.getCurrentGame();
        if (game != null) {
            initFromGame(game);
            updateToolbarFromServerGame(game);
            // Scrolls to the newest puzzle. A game with 4 puzzles passes 4, which becomes row
            // index 3.
            int puzzleSize = game.puzzles.size();
            if (puzzleSize > 0) {
                scrollTableToPuzzleNum(puzzleSize);
            }
        }
    }

    public void gameEnded() {
        ServerGame game = mActivity.getCurrentGame();
        if (game != null) {
            updateToolbarFromServerGame(game);
            updateTotal();
        }
    }

    /**
     * Redraws the whole list, scrolls to the puzzle the stats belong to, and recomputes the
     * totals.
     */
    public void addPlayerStats(ServerPuzzleStats playerStats) {
        mBattlePuzzlesRecyclerviewAdapter.notifyDataSetChanged();
        scrollTableToPuzzleNum(playerStats.iPuzzleNum);
        updateTotal();
    }

    private void scrollTableToPuzzleNum(int iPuzzleNum) {
        final int puzzleNum = iPuzzleNum;
        final ChessBoardTabBattle that = this;
        // Posting runs the scroll after the UI thread finishes its current work, so it follows the
        // data change just notified.
        puzzlesTable.post(new Runnable() {
            @Override
            public void run() {
                int itemCount = that.mBattlePuzzlesRecyclerviewAdapter.getItemCount();
                // Converts the 1-based puzzle number to a 0-based row and ignores numbers past the
                // end. With 5 rows, puzzle 5 scrolls to row 4 and puzzle 6 does nothing.
                if ((puzzleNum - 1) < itemCount) {
                    puzzlesTable.smoothScrollToPosition(puzzleNum - 1);
                }
            }
        });
    }

    private void initFromGame(ServerGame game) {
        whitePseudoLabel.setText(game.sPseudoWhite);
        blackPseudoLabel.setText(game.sPseudoBlack);
        updateTotal();
    }

    /**
     * This method expects a current game and reads it without a null check. Once the game has an
     * end record, the final scores are shown; until then the running puzzle totals are. Bonus
     * levels are capped at 3, so 5 consecutive solves shows level 3 and 2 shows level 2.
     */
    public void updateTotal() {
        ServerGame currentGame = mActivity.getCurrentGame();
        int whiteScore = currentGame.end != null ? currentGame.end.iWhiteScore : currentGame.puzzlesTotal.iWhiteScore;
        int blackScore = currentGame.end != null ? currentGame.end.iBlackScore : currentGame.puzzlesTotal.iBlackScore;
        whiteScoreLabel.setText(String.valueOf(whiteScore));
        blackScoreLabel.setText(String.valueOf(blackScore));
        whiteBonusView.setBonusLevel(Math.min(currentGame.puzzlesTotal.iWhiteNbConsecutiveSolved, 3));
        blackBonusView.setBonusLevel(Math.min(currentGame.puzzlesTotal.iBlackNbConsecutiveSolved, 3));
    }

    /**
     * Only the creating and continuing modes change the toolbar, to the after-game mode once an
     * end record exists and to the playing mode before that. Other modes keep whatever mode was
     * set, MODE_NONE at first.
     */
    private void updateToolbarFromServerGame(ServerGame game) {
        if (game.iMode == ServerGame.GAME_CREATING
         || game.iMode == ServerGame.GAME_CONTINUING
         || game.iMode == ServerGame.GAME_RUNNINGCONTINUING) {
            mToolbar.setMode(game.end != null ? ChessBoardToolbar.MODE_GAME_PLAYING_AFTER : ChessBoardToolbar.MODE_GAME_PLAYING);
        }
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its view, so the listener added in onCreateView is
        // removed here. The toolbar is also detached from the activity.
        super.onDestroyView();
        ((ChessBoardActivity) getActivity()).getChessboard().removeGameListener(this);
        mToolbar.setActivity(null);
        mToolbar = null;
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
    }

    @Override
    public void chessboardGameStart(ChessBoard chessboard) {
        ServerGame currentGame = ((ChessBoardActivity) getActivity()).getCurrentGame();
        if (currentGame != null) {
            updateToolbarFromServerGame(currentGame);
        }
    }

    @Override
    public void chessboardGameEnded(ChessBoard chessboard) {
        ((ChessBoardActivity) getActivity()).getCurrentGame();
    }

    /**
     * Individual move events need no handling in this tab.
     */
    @Override
    public void
        chessboardMoveAdded(ChessBoard chessboard, MovePlayed movePlayed, boolean isReceived) {
    }

    @Override
    public void chessboardMovePlayedOnBoard(ChessBoard chessboard, MovePlayed movePlayed) {
    }

    @Override
    public void
        chessboardMoveReplayed(ChessBoard chessboard, boolean isPlayedOnBoard, int moveNumber) {
    }
}
