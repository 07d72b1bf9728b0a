/*
 * Drives a full-screen chess board for server games: live classic games, examined or finished
 * games, and puzzle battles (mode "pzb"). App messages arrive through a local broadcast, wait in a
 * queue, and are drained only once the view has been rebuilt, because reloadView can replace every
 * view at any time. Each handler updates mCurrentGame, the board and the two TribuneData objects,
 * then pushes that data to whichever tribune view shows the colour. Clocks keep a remaining time
 * per colour plus one shared lastMoveReceiveTime, and a 100 ms timer redraws them. Local moves are
 * sent as commands, end-game offers appear as snackbars, and opponent disconnects open a countdown
 * dialog.
 */
package com.eltatec.directplay.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardGameListener;
import com.eltatec.board.ChessBoardPropertiesListener;
import com.eltatec.board.HasBoard;
import com.eltatec.board.config.ChessBoardConfig;
import com.eltatec.config.Globals;
import com.eltatec.data.MaterialDiff;
import com.eltatec.data.ServerBattlePuzzle;
import com.eltatec.data.ServerGame;
import com.eltatec.data.ServerGameEnd;
import com.eltatec.data.ServerMove;
import com.eltatec.data.ServerMoveList;
import com.eltatec.data.ServerPuzzle;
import com.eltatec.data.ServerPuzzleMove;
import com.eltatec.data.ServerPuzzleResult;
import com.eltatec.data.ServerPuzzleStats;
import com.eltatec.data.TimeControl;
import com.eltatec.data.TribuneData;
import com.eltatec.directplay.fragment.ChessBoardTabBattle;
import com.eltatec.directplay.fragment.ChessBoardTabChat;
import com.eltatec.directplay.fragment.ChessBoardTabPlay;
import com.eltatec.directplay.view.MaterialView;
import com.eltatec.directplay.view.TribuneView;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.lib.UITimer;
import com.eltatec.lib.Utils;
import com.eltatec.lib.chess.GameEngineStd;
import com.eltatec.lib.chess.Move;
import com.eltatec.lib.chess.MovePlayed;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.DirectGameManager;
import com.eltatec.managers.SoundManager;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Vector;

/**
 * Screen activity that owns the board and also listens to it. Board events (moves played,
 * replayed, side or size changes) update the material line and the clocks. Server events reach
 * processAppMessageReceived, either from the launching intent or through the queue filled by
 * LocalAppMessageGamesReceiver.
 */
public class ChessBoardActivity extends ExtendedActivity implements HasBoard, ChessBoardGameListener, ChessBoardPropertiesListener {
    private RelativeLayout mChessBoardContainer = null;
    private ChessBoard mChessBoard = null;
    private TribuneView mTribuneTop = null;
    private TribuneView mTribuneBottom = null;
    private MaterialView mMaterial = null;
    private LinearLayout mChessBoardAside = null;
    /**
     * Display state for white's tribune. Each start method replaces this object, and
     * getTribuneDataByColor returns it for 'W'.
     */
    public TribuneData mTribuneDataWhite = new TribuneData();
    public TribuneData mTribuneDataBlack = new TribuneData();
    /**
     * Messages waiting to be processed. The broadcast receiver adds to it and processMessageQueue
     * drains it, both while holding its lock.
     */
    private ArrayDeque<AppMessage> mMessageQueue;
    private LocalAppMessageGamesReceiver mAppMessageGamesReceiver = null;
    private UITimer mClockTimer = null;
    /**
     * Types ("draw" or "abort") of offers that arrived while another offer's snackbar was still on
     * screen. They are shown one at a time when the current snackbar is dismissed.
     */
    private Vector<String> mEndPropositionsQueue = new Vector<String>();
    private UITimer mEndPropositionsTimer = null;
    private Snackbar mEndPropositionsSnackbar = null;
    private UITimer mGDiscoTimer = null;
    private AlertDialog mGDiscoDialog = null;
    /**
     * Countdown settings of the opponent-disconnect dialog, read on each tick by
     * discoWaitClockRunner.
     */
    private DiscoWaitData mGDiscoData = new DiscoWaitData();
    private ViewPager mViewPager;
    private TabLayout mCBTabs;
    /**
     * Index of the last selected pager tab, restored by reloadView. The value -1 means no tab has
     * been selected yet, so no restore happens.
     */
    private int mViewPagerCurrentTab = -1;
    private SampleFragmentStatePagerAdapter mViewPagerAdapter;
    LocalBroadcastManager localBroadcastManager = null;
    private RelativeLayout mMainView = null;
    /**
     * True from the start of reloadView until its layout callback has placed the board. While it
     * is set, processMessageQueue leaves messages queued and a second reloadView call is
     * postponed.
     */
    private boolean mReloadViewInProgress = false;
    private boolean bIsDestroyed = false;
    private ServerGame mCurrentGame = new ServerGame();
    private ProgressDialog mBattlesMoveResultAlertDialog = null;

    private BattleCountdownData mBattleCountdownData = new BattleCountdownData();
    private TextView mResultView = null;

    /**
     * Either "classic" or "pzb". It decides which fragment the adapter builds for tab 0 and how
     * reloadView labels that tab.
     */
    private String mGameMode = "classic";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Board setup order matters here: mChessBoard must exist before reloadView, because the
        // layout callback in reloadView adds it to the container. The empty standard game gives
        // the board a valid state before any server message arrives.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bIsDestroyed = false;
        myToolbar.setVisibility(View.GONE);
        mTabs.setVisibility(View.GONE);
        mChessBoard = new ChessBoard(this);
        ChessBoardConfig.addListener(mChessBoard);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mChessBoard.setLayoutParams(lp);
        mChessBoard.addPropertiesListener(this);
        mChessBoard.addGameListener(this);
        mViewPagerAdapter = new SampleFragmentStatePagerAdapter(getSupportFragmentManager());
        mMessageQueue = new ArrayDeque<AppMessage>();
        reloadView();
        mChessBoard.bStartNewGame(GameEngineStd.VARIANT_STANDARD, GameEngineStd.NOCOLOR, "");
        // A game message passed in the launching intent is handled right away. The tribune and
        // material views already exist at this point, because reloadView looks them up
        // synchronously.
        AppMessage msg = getIntent().getParcelableExtra("game");
        if (msg != null) {
            processAppMessageReceived(msg);
        }
        // The receiver is registered only after the first view is built, so broadcast messages
        // that arrive later go through the queue.
        IntentFilter appMsgFilter = new IntentFilter("APPMSG_GAME");
        mAppMessageGamesReceiver = new LocalAppMessageGamesReceiver();
        localBroadcastManager.registerReceiver(mAppMessageGamesReceiver, appMsgFilter);
        DirectGameManager.chessBoardActivityIsStarted(true, this);
    }

    public void onDestroy() {
        // The flag is set first so that any processMessageQueue or processAppMessageReceived call
        // still posted on the main thread returns without touching the fields released below.
        bIsDestroyed = true;
        super.onDestroy();
        DirectGameManager.chessBoardActivityIsStarted(false, this);
        ChessBoardConfig.removeListener(mChessBoard);
        mChessBoard.removePropertiesListener(this);
        mChessBoard.removeGameListener(this);
        stopClockTimer();
        stopEndPropositionTimer();
        hideEndPropositionSnackbar();
        hideGDiscoWaitDialog();
        hideBattlePuzzleResult();
        // Setting the receiver field to null also makes a late onReceive call return early,
        // because the receiver checks this field.
        if (null != mAppMessageGamesReceiver) {
            localBroadcastManager.unregisterReceiver(mAppMessageGamesReceiver);
            mAppMessageGamesReceiver = null;
        }
        mMessageQueue.clear();
        mMessageQueue = null;
        localBroadcastManager = null;
        mChessBoard = null;
        mViewPagerAdapter = null;
        mChessBoardContainer = null;
        mTribuneTop = null;
        mTribuneBottom = null;
        mMaterial = null;
        mChessBoardAside = null;
        mTribuneDataWhite = null;
        mTribuneDataBlack = null;
        mClockTimer = null;
        mEndPropositionsQueue.clear();
        mEndPropositionsQueue = null;
        mEndPropositionsTimer = null;
        mEndPropositionsSnackbar = null;
        mGDiscoTimer = null;
        mGDiscoDialog = null;
        mGDiscoData = null;
        mViewPagerCurrentTab = -1;
        mMainView = null;
        mViewPager = null;
        mCBTabs = null;
        mViewPagerAdapter = null;
        mCurrentGame = null;
        cancelBattleStartCountdown();
    }

    /**
     * The rebuild waits for the next global layout pass, so reloadView measures the frame at its
     * new size. The listener removes itself first, so it runs once per configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reloadView();
            }
        });
    }

    public ServerGame getCurrentGame() {
        return mCurrentGame;
    }

    /**
     * Shows the material balance after half-move iHalfMovePos by reading the move at index
     * iHalfMovePos - 1. For example, position 3 reads the third move played. If getMoveAt yields
     * null, the material line is cleared.
     */
    private void updateMaterialDiff(int iHalfMovePos) {
        Move move = mChessBoard.getGame().getMoveAt(iHalfMovePos - 1);
        if (mMaterial != null) {
            if (move == null) mMaterial.setMaterialDiff(null, null);
            else mMaterial.setMaterialDiff(move.materialDiffWhites, move.materialDiffBlacks);
        }
    }

    /**
     * Rebuilds the whole screen from the layout and carries state across the rebuild: the tribune
     * data, the material difference, the selected tab and the board view itself. The board is
     * reattached only in the layout callback, once sizes are known. That callback then clears
     * mReloadViewInProgress and drains queued messages.
     */
    private void reloadView() {
        // A rebuild that is already running owns the views, so this call is re-posted to the
        // frame's message queue and retried after the current one.
        if (mReloadViewInProgress) {
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    reloadView();
                }
            });
            return;
        }
        mReloadViewInProgress = true;
        // The old pager is detached from its adapter and listener before the views are discarded,
        // so the shared adapter and listener can be attached to the new pager.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager.removeOnPageChangeListener(mViewPagerOnPageChangeListener);
        }
        if (mCBTabs != null) {
            mCBTabs.removeAllViews();
        }
        // The board view is removed from its old container so it has no parent when the layout
        // callback adds it to the new container.
        if (mChessBoardContainer != null) {
            mChessBoardContainer.removeAllViews();
        }
        // The material difference is read before the old views are dropped, because the new
        // MaterialView starts empty. It is reapplied after inflation.
        MaterialDiff[] materialDiff = null;
        if (mMaterial != null) {
            materialDiff = mMaterial.getMaterialDiff();
        }
        frameLayout.removeAllViews();
        final View activityView = getLayoutInflater().inflate(R.layout.directplay_chessboard_activity, null, false);
        frameLayout.addView(activityView);
        mMainView = findViewById(R.id.cbactmain);
        mChessBoardAside = findViewById(R.id.chessboardAside);
        mChessBoardContainer = findViewById(R.id.chessboardContainer);
        mTribuneTop = findViewById(R.id.tribune_haute);
        mTribuneBottom = findViewById(R.id.tribune_basse);
        mMaterial = findViewById(R.id.material);
        mCBTabs = findViewById(R.id.cb_sliding_tabs);
        mViewPager = findViewById(R.id.viewpager);
        mResultView = findViewById(R.id.battle_result);
        mResultView.bringToFront();
        hideBattlePuzzleResult();
        String sMainViewTag = (String) mMainView.getTag();
        // The tribune data objects outlive the views, so they are rebound here.
        // getTribuneViewByColor decides from the board side and game type which new view shows
        // each colour.
        TribuneView tribuneWhite = getTribuneViewByColor('W');
        if (tribuneWhite != null) {
            tribuneWhite.setTribuneData(mTribuneDataWhite);
        }
        updateTribuneTimeDisplayed('W');
        TribuneView tribuneBlack = getTribuneViewByColor('B');
        if (tribuneBlack != null) {
            tribuneBlack.setTribuneData(mTribuneDataBlack);
        }
        updateTribuneTimeDisplayed('B');
        if (materialDiff != null) {
            mMaterial.setMaterialDiff(materialDiff[0], materialDiff[1]);
        }
        // A frame is drawn around the board only in portrait.
        mChessBoard.setWithFrame(!isLandscape(), false);

        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mViewPagerOnPageChangeListener);
            mViewPager.setAdapter(mViewPagerAdapter);
            mViewPagerAdapter.notifyDataSetChanged();
            mCBTabs.setupWithViewPager(mViewPager);

            LinearLayout customTab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.directplay_chessboard_custom_tab, null);
            TextView customTabText = (TextView) customTab.findViewById(R.id.tab);

            // In battle mode, tab 0 gets a label made of one icon glyph followed by "BATTLE". The
            // glyph comes from parsing the hex string into a char, and a span sets the icon
            // typeface on character 0 and the text typeface on the rest. The material line is
            // hidden in battle mode.
            if (mGameMode.equals("pzb")) {

                String fontAwesomeFlaticon = "f12e";

                String battleText = (char) Integer.parseInt(fontAwesomeFlaticon, 16) + "  " + "BATTLE";

                Typeface fa = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
                Typeface roboto = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

                SpannableStringBuilder spanBattle = new SpannableStringBuilder(battleText);
                spanBattle.setSpan(new CustomTypefaceSpan("", fa), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanBattle.setSpan(new CustomTypefaceSpan("", roboto), 1, battleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                customTabText.setText(spanBattle);

                mMaterial.setVisibility(View.GONE);
            } else {
                customTabText.setText("  " + Globals.getResources().getString(R.string.chessboard_tab_game));
                customTabText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
            }
            // The label TextView itself is set as the tab's custom view, not the inflated
            // LinearLayout that wraps it.
            mCBTabs.getTabAt(0).setCustomView(customTabText);

            LinearLayout customTab2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.directplay_chessboard_custom_tab, null);
            TextView customTabText2 = (TextView) customTab2.findViewById(R.id.tab);
            customTabText2.setText("  " + Globals.getResources().getString(R.string.chessboard_tab_chat));
            customTabText2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat, 0, 0, 0);
            mCBTabs.getTabAt(1).setCustomView(customTabText2);
        }

        // Returns the user to the tab that was selected before the rebuild.
        if (mViewPagerCurrentTab >= 0) {
            mViewPager.setCurrentItem(mViewPagerCurrentTab);
        }
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                activityView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // In battle mode the battle fragment is notified again once the new pager exists.
                // instantiateItem returns the fragment for position 0.
                if(mGameMode.equals("pzb")) {
                    ChessBoardTabBattle tabPlayFragment = (ChessBoardTabBattle) mViewPagerAdapter.instantiateItem(mViewPager, 0);
                    tabPlayFragment.gameStarted();
                }

                // The board is sized from the measured main view. ratio is height * 100 / width,
                // rounded down. For a 1200 x 1600 portrait tablet the ratio is 133, so the board
                // becomes 1080 px square (90% of the width) with a left margin of (1200 - 1080) /
                // 2 = 60.
                int width = mMainView.getWidth();
                int height = mMainView.getHeight();
                int ratio = (int) (Math.floor(height * 100 / width));
                if (isTablet() && !isLandscape() && ratio <= 133) {
                    int newCbw = (int) (width * 0.9);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChessBoardContainer.getLayoutParams();
                    params.width = newCbw;
                    params.leftMargin = (mMainView.getWidth() - params.width) / 2;
                    params.height = newCbw;
                    mChessBoardContainer.setLayoutParams(params);

                } else if (isLandscape()) {
                    int newCbw = height - (mTribuneBottom.getHeight() + mTribuneTop.getHeight());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChessBoardContainer.getLayoutParams();
                    params.width = newCbw;
                    params.height = newCbw;
                    mChessBoardContainer.setLayoutParams(params);
                    RelativeLayout chessboardGroup = (RelativeLayout) findViewById(R.id.chessboard_group);
                    if (null != chessboardGroup) {
                        RelativeLayout.LayoutParams chessboardGroupParams = new RelativeLayout.LayoutParams(newCbw, RelativeLayout.LayoutParams.MATCH_PARENT);
                        chessboardGroup.setLayoutParams(chessboardGroupParams);
                    }
                }

                mChessBoardContainer.addView(mChessBoard);
                // The flag is cleared only after the board is attached. Queued messages are
                // drained in a separate posted run, after this layout pass has finished.
                mReloadViewInProgress = false;

                frameLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        processMessageQueue();
                    }
                });
            }
        });
    }

    @Override
    public ChessBoard getChessboard() {
        return mChessBoard;
    }

    @Override
    public void chessboardSizeChanged() {
        if(mMaterial != null) {
            MaterialDiff[] materialDiff = mMaterial.getMaterialDiff();
            if (materialDiff == null) {
                mMaterial.setMaterialDiff(null, null);
                return;
            }
            mMaterial.setMaterialDiff(materialDiff[0], materialDiff[1]);
        }
    }

    @Override
    public void chessboardSideChanged(int iNewSide) {
        TribuneView vtw = getTribuneViewByColor('W');
        if (vtw != null) {
            vtw.setTribuneData(mTribuneDataWhite);
        }
        TribuneView vtb = getTribuneViewByColor('B');
        if (vtb != null) {
            vtb.setTribuneData(mTribuneDataBlack);
        }
    }

    @Override
    public void chessboardMoveAdded(ChessBoard cb, MovePlayed move, boolean isMoveFromScratch) {
        // Moves added while importing a game from scratch, or while browsing in replay mode, leave
        // the material line unchanged.
        if (!isMoveFromScratch && !mChessBoard.bIsInReplayMode()) {
            updateMaterialDiff(move.iHalfMoveNumber);
        }
    }

    @Override
    public void chessboardMovePlayedOnBoard(ChessBoard cb, MovePlayed move) {
        if (!mChessBoard.bIsInReplayMode()) {
            updateMaterialDiff(move.iHalfMoveNumber);
        }
        removeAllEndPropositions();
        String cmd = "mv " + move.sPgnMove;
        // Append the thinking time and a short checksum of move, time and pseudo
        if (mCurrentGame.lastMoveReceiveTime > 0) {
            // totalTime is the time in ms since the last server move or clock reset. The checksum
            // is built from the string "move|time|pseudo" and only its first 6 hex characters are
            // sent. If md5 returns null, the plain "mv" command is sent.
            int totalTime = (int) (new Date().getTime() - mCurrentGame.lastMoveReceiveTime);
            String md5Sum = Utils.md5(move.sPgnMove + "|" + totalTime + "|" + UserInfoManager.getPseudo());
            if (null != md5Sum) {
                cmd = "mv " + move.sPgnMove + " " + totalTime + " " + md5Sum.substring(0, 6);
            }
        }
        NetworkFactory.sendCommand(cmd);
        char moveDone = move.cColor;
        // The colour is held as an int, so it is cast back to char for every lookup below.
        int iOpponentColor = moveDone == 'W' ? 'B' : 'W';
        TribuneData tdMoveDoneDone = getTribuneDataByColor(moveDone);
        TribuneData tdMoveDoneOpp = getTribuneDataByColor((char)iOpponentColor);
        // The increment is credited only from the third half-move onward. For example, with a 2 s
        // increment, half-moves 1 and 2 add 0 and half-move 3 adds 2000 ms.
        int iTimeAdd = move.iHalfMoveNumber <= 2 ? 0 : mCurrentGame.iIncrement * 1000;
        if (mCurrentGame.sGameType.equals("classic")) {
            // The mover's remaining time must be read before lastMoveReceiveTime is reset two
            // lines below. Otherwise the elapsed thinking time would be lost. Example: 60000 ms
            // stored, 4000 ms elapsed and a 2000 ms increment give 58000.
            tdMoveDoneDone.clock = getTribuneTime(moveDone) + iTimeAdd;
            tdMoveDoneDone.active = false;
            tdMoveDoneDone.clockRunning = false;
            tdMoveDoneDone.savingMove = true;
            mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
            // The opponent's clock was not running, so getTribuneTime returns its stored value. It
            // starts counting down from the new lastMoveReceiveTime.
            tdMoveDoneOpp.clock = getTribuneTime((char)iOpponentColor);
            tdMoveDoneOpp.clockRunning = true;
            tdMoveDoneOpp.active = true;
        }
        TribuneView tvDone = getTribuneViewByColor(moveDone);
        if (tvDone != null) {
            tvDone.setTribuneData(tdMoveDoneDone);
        }
        TribuneView tvOpp = getTribuneViewByColor((char)iOpponentColor);
        if (tvOpp != null) {
            tvOpp.setTribuneData(tdMoveDoneOpp);
        }
        updateTribuneTimeDisplayed((char)iOpponentColor);
        updateTribuneTimeDisplayed(moveDone);
    }

    @Override
    public void chessboardMoveReplayed(ChessBoard cb, boolean isReplayMode, int iHalfMovePos) {
        if (mCurrentGame.sGameType.equals("classic")) {
            // Clocks are rewound only when examining or once the game has ended. Otherwise only the
            // material display follows the replay.
            if (mCurrentGame.iMode == ServerGame.GAME_EXAMINING || mCurrentGame.end != null) {
                // Position 0 (before any move) is treated as 1, so the clocks after the first move
                // are shown. In this branch, the material update at the end also uses the clamped
                // position.
                iHalfMovePos = iHalfMovePos <= 0 ? 1 : iHalfMovePos;
                Move move = cb.getGame().getMoveAt(iHalfMovePos - 1);
                // The side that just moved is marked active and the side to move next inactive.
                // Both clocks come from the times stored with that move.
                int iMoveAlreadyPlayedColor = move.color == GameEngineStd.WHITE ? 'W' : 'B';
                int iMoveWillPlayedColor = iMoveAlreadyPlayedColor == 'B' ? 'W' : 'B';
                TribuneData tdMoveAlreadyPlayed = getTribuneDataByColor((char)iMoveAlreadyPlayedColor);
                tdMoveAlreadyPlayed.active = true;
                tdMoveAlreadyPlayed.clock = iMoveAlreadyPlayedColor == 'W' ? move.wTime : move.bTime;
                TribuneData tdMoveWillBePlayed = getTribuneDataByColor((char)iMoveWillPlayedColor);
                tdMoveWillBePlayed.active = false;
                tdMoveWillBePlayed.clock = iMoveWillPlayedColor == 'W' ? move.wTime : move.bTime;
                // At the last half-move of an ended game, the clocks come from the end record
                // instead of the move, so they show the final times.
                if (mCurrentGame.end != null && iHalfMovePos == mChessBoard.getGame().iGetNumHalfMoves()) {
                    tdMoveAlreadyPlayed.clock = iMoveAlreadyPlayedColor == 'W' ? mCurrentGame.end.iWhiteTime : mCurrentGame.end.iBlackTime;
                    tdMoveWillBePlayed.clock = iMoveWillPlayedColor == 'W' ? mCurrentGame.end.iWhiteTime : mCurrentGame.end.iBlackTime;
                }
                TribuneView tvDone = getTribuneViewByColor((char) iMoveAlreadyPlayedColor);
                if (tvDone != null) {
                    tvDone.setTribuneData(tdMoveAlreadyPlayed);
                }
                TribuneView tvOpp = getTribuneViewByColor((char) iMoveWillPlayedColor);
                if (tvOpp != null) {
                    tvOpp.setTribuneData(tdMoveWillBePlayed);
                }
            }
        }
        updateMaterialDiff(iHalfMovePos);
    }

    @Override
    public void chessboardGameEnded(ChessBoard cb) {
    }

    @Override
    public void chessboardGameStart(ChessBoard cb) {
        // Passes -1, so the lookup is for the move at index -2, a position before any move. The
        // material line is cleared when getMoveAt yields null for it.
        updateMaterialDiff(-1);
    }

    /**
     * Receives game messages from the local broadcast. Each message is queued first, then the
     * queue is drained, so messages that arrive during a view rebuild wait for processMessageQueue
     * to be called again.
     */
    public class LocalAppMessageGamesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early once onDestroy has unregistered the receiver and set the field to
            // null.
            if (mAppMessageGamesReceiver == null) return;
            final AppMessage msg = intent.getParcelableExtra("msg");
            synchronized (mMessageQueue) {
                mMessageQueue.add(msg);
            }
            processMessageQueue();
        }
    }

    /**
     * Starts a puzzle battle. Both clocks begin from the same lasting time and stay stopped until
     * a puzzle arrives. The battle tab is filled with the stats of every puzzle already stored in
     * mCurrentGame. The caller must set mCurrentGame and switch the adapter to battle mode first,
     * because tab 0 is cast to the battle fragment.
     */
    public void startServerLiveBattle(final ServerGame serverGame) {
        mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
        mTribuneDataWhite = new TribuneData();
        mTribuneDataWhite.color = 'W';
        mTribuneDataWhite.pseudo = serverGame.sPseudoWhite;
        mTribuneDataWhite.elo = serverGame.iWhiteEloSpe;
        mTribuneDataWhite.eloType = serverGame.cType;
        mTribuneDataWhite.isComputer = serverGame.bWhiteIsComputer;
        mTribuneDataWhite.lag = serverGame.firstMove != null ? serverGame.firstMove.iWhiteLag : 0;
        mTribuneDataWhite.clock = serverGame.iLastingTimeMs;
        mTribuneDataWhite.recredit = serverGame.firstMove != null  && serverGame.firstMove.cColor == 'W' ? serverGame.firstMove.iRecredit : 0;
        mTribuneDataWhite.clockRunning = false;
        mTribuneDataWhite.active = true;
        mTribuneDataBlack = new TribuneData();
        mTribuneDataBlack.color = 'B';
        mTribuneDataBlack.pseudo = serverGame.sPseudoBlack;
        mTribuneDataBlack.elo = serverGame.iBlackEloSpe;
        mTribuneDataBlack.eloType = serverGame.cType;
        mTribuneDataBlack.isComputer = serverGame.bBlackIsComputer;
        mTribuneDataBlack.lag = serverGame.firstMove != null ? serverGame.firstMove.iBlackLag : 0;
        mTribuneDataBlack.clock = serverGame.iLastingTimeMs;
        mTribuneDataBlack.recredit = serverGame.firstMove != null && serverGame.firstMove.cColor == 'B' ? serverGame.firstMove.iRecredit : 0;
        mTribuneDataBlack.clockRunning = false;
        mTribuneDataBlack.active = true;

        ChessBoardTabBattle tabPlayFragment = (ChessBoardTabBattle) mViewPagerAdapter.instantiateItem(mViewPager, 0);
        tabPlayFragment.gameStarted();

        // Builds one stats entry per colour for each puzzle in mCurrentGame.puzzles, with colours
        // written in lowercase as the battle tab expects. Lag always starts at 0.
        for(ServerBattlePuzzle p : mCurrentGame.puzzles) {
            ServerPuzzleStats stats = new ServerPuzzleStats();
            stats.iGameNum = serverGame.iNum;
            stats.iPuzzleNum = p.iNum;
            stats.cPlayerColor = 'w';
            stats.iLagTimeMs =  0;
            stats.iDone = p.iWhiteDone;
            stats.iSolved = p.iWhiteSolved;
            stats.iSolveTimeMs = p.iWhiteSolveTimeMs;
            stats.iBonus = p.iWhiteBonus;
            stats.iIsBonusActive = p.iWhiteBonus;
            stats.iMovesOk = p.iWhiteMovesOK;
            tabPlayFragment.addPlayerStats(stats);

            ServerPuzzleStats statsBlack = new ServerPuzzleStats();
            statsBlack.iGameNum = serverGame.iNum;
            statsBlack.iPuzzleNum = p.iNum;
            statsBlack.cPlayerColor = 'b';
            statsBlack.iLagTimeMs =  0;
            statsBlack.iDone = p.iBlackDone;
            statsBlack.iSolved = p.iBlackSolved;
            statsBlack.iSolveTimeMs = p.iBlackSolveTimeMs;
            statsBlack.iBonus = p.iBlackBonus;
            statsBlack.iIsBonusActive = p.iBlackBonus;
            statsBlack.iMovesOk = p.iBlackMovesOK;
            tabPlayFragment.addPlayerStats(statsBlack);
        }
        mTribuneDataWhite.score = ""+serverGame.puzzlesTotal.iWhiteScore;
        mTribuneDataBlack.score = ""+serverGame.puzzlesTotal.iBlackScore;
        // The second argument true is passed on a full reset of the tribune. The non-null views
        // are guaranteed here because reloadView always ran in onCreate.
        getTribuneViewByColor('W').setTribuneData(mTribuneDataWhite,true);
        getTribuneViewByColor('B').setTribuneData(mTribuneDataBlack,true);

        // A positive start delay opens the countdown dialog. battlePuzzleNew closes it when puzzle
        // 1 arrives, and battlePuzzleEnd closes it too.
        if (serverGame.iStartInSec > 0) {
            setBattleStartCountdown(serverGame.iStartInSec);
        }
        mMaterial.setVisibility(View.GONE);
        removeAllEndPropositions();
        hideBattlePuzzleResult();
        SoundManager.playSound(R.raw.game_start);
    }

    /**
     * Loads a puzzle onto the board from its FEN and introduction moves. The board takes the
     * solver's colour: "b" means black and any other value means white. The puzzle's lasting time
     * then resets both clocks.
     */
    private void battlePuzzleNew(ServerPuzzle p) {
        if(p.iPuzzleNum == 1) {
            cancelBattleStartCountdown();
        }
        if (!mChessBoard.bStartNewGame(GameEngineStd.VARIANT_STANDARD, p.sSolverColor.equals("b") ? GameEngineStd.BLACK : GameEngineStd.WHITE, new TimeControl(0, 0), p.sFen, p.sIntroductionMoves)) {
            // hasPgnProblem limits the error log and toast to one per game, even if later
            // positions also fail to import.
            if (!mCurrentGame.hasPgnProblem) {
                NetworkFactory.sendLogError("wrong fen import in battle " + p.iGameNum+" (" + p.sFen + ") , battle " + p);
                ToastManager.showErrorToast(getString(R.string.importmoves_logic_error), Toast.LENGTH_LONG);
                mCurrentGame.hasPgnProblem = true;
            }
        }
        battleUpdateClock(p.iLastingTimeMs);
    }

    private void battlePuzzleMove(ServerPuzzleMove p) {
        // Applies an opponent or solution move inside the current puzzle. A rejected move is
        // reported once per game through the same hasPgnProblem flag.
        if (!mChessBoard.bAddMoveToGame(p.sPgnMove)) {
            if (!mCurrentGame.hasPgnProblem) {
                NetworkFactory.sendLogError("wrong move import in game " + p.iGameNum+" [scopeGameNum="+mCurrentGame.iNum + "] ("+p.sPgnMove+") in puzzle battle "+mCurrentGame.sPseudoWhite+" "+mCurrentGame.sPseudoBlack + " (is ended: "+mChessBoard.getGame().bIsEnded());
                ToastManager.showErrorToast(getString(R.string.playmove_logic_error, p.sPgnMove), Toast.LENGTH_LONG);
                mCurrentGame.hasPgnProblem = true;
            }
        }
        battleUpdateClock(p.iLastingTimeMs);
    }

    private void battlePuzzleResult(ServerPuzzleResult p) {
        // Stops input on the puzzle, then shows the success or failure icon over the board with a
        // matching sound. The icon stays until the next puzzle or a reload hides it.
        mChessBoard.vEndGame();
        displayPuzzleResult(p.iIsSolved == 1);
        SoundManager.playSound(p.iIsSolved == 1 ? R.raw.pz_success : R.raw.pz_error);
    }

    /**
     * Merges one player's per-puzzle stats into mCurrentGame and updates that colour's tribune.
     * Done and solved counts add up across calls, while score, streak and bonus state are
     * overwritten with the latest values.
     */
    private void battlePuzzleStats(ServerPuzzleStats stats) {
        // The puzzle list grows with placeholder entries numbered in order until the reported
        // puzzle exists. Example: with 2 stored puzzles, stats for puzzle 4 add puzzles 3 and 4,
        // then index 3 is updated.
        while(stats.iPuzzleNum > mCurrentGame.puzzles.size()) {
            ServerBattlePuzzle p = new ServerBattlePuzzle();
            p.iNum = mCurrentGame.puzzles.size() + 1;
            mCurrentGame.puzzles.add(p);
        }
        int pIndex = stats.iPuzzleNum - 1;
        if(stats.cPlayerColor == 'w') {
            mCurrentGame.puzzles.get(pIndex).iWhiteDone = stats.iDone;
            mCurrentGame.puzzles.get(pIndex).iWhiteSolved = stats.iSolved;
            mCurrentGame.puzzles.get(pIndex).iWhiteBonus = stats.iBonus;
        } else {
            mCurrentGame.puzzles.get(pIndex).iBlackDone = stats.iDone;
            mCurrentGame.puzzles.get(pIndex).iBlackSolved = stats.iSolved;
            mCurrentGame.puzzles.get(pIndex).iBlackBonus = stats.iBonus;
        }
        Boolean playBonusSound = false;
        if(stats.cPlayerColor == 'w') {
            // The bonus sound plays only when this colour's bonus-active flag changes. It is
            // compared before the totals are overwritten below.
            playBonusSound = mCurrentGame.puzzlesTotal.iWhiteBonusActive != stats.iIsBonusActive;
            mCurrentGame.puzzlesTotal.iNbWhiteDone += stats.iDone;
            mCurrentGame.puzzlesTotal.iNbWhiteSolved += stats.iSolved;
            mCurrentGame.puzzlesTotal.iWhiteScore = stats.iScore;
            mCurrentGame.puzzlesTotal.iWhiteNbConsecutiveSolved = stats.iNbConsecutiveSolve;
            mCurrentGame.puzzlesTotal.iWhiteBonusActive = stats.iIsBonusActive;
        } else {
            playBonusSound = mCurrentGame.puzzlesTotal.iBlackBonusActive != stats.iIsBonusActive;
            mCurrentGame.puzzlesTotal.iNbBlackDone += stats.iDone;
            mCurrentGame.puzzlesTotal.iNbBlackSolved += stats.iSolved;
            mCurrentGame.puzzlesTotal.iBlackScore = stats.iScore;
            mCurrentGame.puzzlesTotal.iBlackNbConsecutiveSolved = stats.iNbConsecutiveSolve;
            mCurrentGame.puzzlesTotal.iBlackBonusActive = stats.iIsBonusActive;
        }

        ChessBoardTabBattle tabPlayFragment = (ChessBoardTabBattle) mViewPagerAdapter.instantiateItem(mViewPager, 0);
        tabPlayFragment.addPlayerStats(stats);


        // Each colour's stats go to the tribune that shows that colour. The lag value is also
        // written as the recredit.
        if(stats.cPlayerColor == 'w') {
            TribuneData td = getTribuneDataByColor('W');
            String sd = "" + mCurrentGame.puzzlesTotal.iWhiteScore;
            td.lag = stats.iLagTimeMs;
            td.recredit = stats.iLagTimeMs;
            td.score = sd;
            getTribuneViewByColor('W').setTribuneData(td);
        } else {
            TribuneData td = getTribuneDataByColor('B');
            String sd = "" + mCurrentGame.puzzlesTotal.iBlackScore;
            td.lag = stats.iLagTimeMs;
            td.recredit = stats.iLagTimeMs;
            td.score = sd;
            getTribuneViewByColor('B').setTribuneData(td);
        }

        if(playBonusSound) {
            SoundManager.playSound(stats.iIsBonusActive == 1 ? R.raw.puzzle_bonus : R.raw.puzzle_bonus_lost);
        }
    }

    private void battlePuzzleEnd(ServerGameEnd end) {
        // Ends the battle. The end record is stored before any display work, because
        // mCurrentGame.end also drives the clock logic during replay. Every battle-only overlay
        // and timer is closed, and the final times and scores are frozen on both tribunes.
        mCurrentGame.end = end;
        mChessBoard.vEndGame();
        ToastManager.showInfoToast(mCurrentGame.end.sScore+" - "+mCurrentGame.end.getEndString(), Toast.LENGTH_LONG);

        ChessBoardTabBattle tabPlayFragment = (ChessBoardTabBattle) mViewPagerAdapter.instantiateItem(mViewPager, 0);

        tabPlayFragment.gameEnded();

        cancelBattleStartCountdown();
        hideBattlePuzzleResult();

        stopClockTimer();
        removeAllEndPropositions();
        mTribuneDataWhite.clock = mCurrentGame.end.iWhiteTime;
        mTribuneDataWhite.score = "" + end.iWhiteScore;
        mTribuneDataWhite.clockRunning = false;
        mTribuneDataWhite.active = false;
        mTribuneDataBlack.clock = mCurrentGame.end.iBlackTime;
        mTribuneDataBlack.score = "" + end.iBlackScore;
        mTribuneDataBlack.clockRunning = false;
        mTribuneDataBlack.active = false;
        TribuneView vtw = getTribuneViewByColor('W');
        TribuneView vtb = getTribuneViewByColor('B');
        vtw.setTribuneData(mTribuneDataWhite,true);
        vtb.setTribuneData(mTribuneDataBlack,true);
        // Sounds play only for a viewer who took part and whose colour is the winner. A plain win
        // gets full applause, and "wineqbytime" or "draw" get the short version.
        if (mCurrentGame.cPlayerColor == 'W' || mCurrentGame.cPlayerColor == 'B') {
            if(end.cWinnerColor == mCurrentGame.cPlayerColor) {
                if (end.sType.equals("win")) SoundManager.playSound(R.raw.applause);
                else if (end.sType.equals("wineqbytime")) SoundManager.playSound(R.raw.mini_applause);
                else if (end.sType.equals("draw")) SoundManager.playSound(R.raw.mini_applause);
            }
        }
    }

    /**
     * Loads a live classic game, including every move already played, onto the board. The local
     * user's colour is found by comparing pseudos, and a spectator gets NOCOLOR. Type 'f' selects
     * the Fischer random variant.
     */
    public void startServerLiveGame(final ServerGame serverGame) {
        mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
        int cPlayerColor = UserInfoManager.isMyPseudo(serverGame.sPseudoWhite) ? GameEngineStd.WHITE : UserInfoManager.isMyPseudo(serverGame.sPseudoBlack) ? GameEngineStd.BLACK : GameEngineStd.NOCOLOR;
        String allMoves = serverGame.getPgnFromMovesList(true);
        int gameMode = serverGame.cType == 'f' ? GameEngineStd.VARIANT_FISCHERRANDOM : GameEngineStd.VARIANT_STANDARD;
        if (!mChessBoard.bStartNewGame(gameMode, cPlayerColor, new TimeControl(serverGame.iTimeControl, serverGame.iIncrement), serverGame.startFen, allMoves)) {
            if (!mCurrentGame.hasPgnProblem) {
                NetworkFactory.sendLogError("importmoves: " + allMoves + " [" + serverGame.sPseudoWhite + "/" + serverGame.sPseudoBlack +"/"+serverGame.sStartDate14+"] ended: " + mChessBoard.getGame().bIsEnded());
                ToastManager.showErrorToast(getString(R.string.importmoves_logic_error), Toast.LENGTH_LONG);
                mCurrentGame.hasPgnProblem = true;
            }
        }
        mTribuneDataWhite = new TribuneData();
        mTribuneDataWhite.color = 'W';
        mTribuneDataWhite.pseudo = serverGame.sPseudoWhite;
        mTribuneDataWhite.elo = serverGame.iWhiteEloSpe;
        mTribuneDataWhite.eloType = serverGame.cType;
        mTribuneDataWhite.isComputer = serverGame.bWhiteIsComputer;
        mTribuneDataWhite.lag = serverGame.firstMove != null ? serverGame.firstMove.iWhiteLag : 0;
        // Remaining times and lag come from firstMove. Only the colour named by firstMove.cColor
        // gets a running, active clock. With no firstMove, both clocks are 0 and stopped.
        mTribuneDataWhite.clock = serverGame.firstMove != null ? serverGame.firstMove.iWhiteRemainingTime : 0;
        mTribuneDataWhite.recredit = serverGame.firstMove != null && serverGame.firstMove.cColor == 'W' ? serverGame.firstMove.iRecredit : 0;
        mTribuneDataWhite.clockRunning = mTribuneDataWhite.active = (serverGame.firstMove != null && serverGame.firstMove.cColor == 'W');
        mTribuneDataBlack = new TribuneData();
        mTribuneDataBlack.color = 'B';
        mTribuneDataBlack.pseudo = serverGame.sPseudoBlack;
        mTribuneDataBlack.elo = serverGame.iBlackEloSpe;
        mTribuneDataBlack.eloType = serverGame.cType;
        mTribuneDataBlack.isComputer = serverGame.bBlackIsComputer;
        mTribuneDataBlack.lag = serverGame.firstMove != null ? serverGame.firstMove.iBlackLag : 0;
        mTribuneDataBlack.clock = serverGame.firstMove != null ? serverGame.firstMove.iBlackRemainingTime : 0;
        mTribuneDataBlack.recredit = serverGame.firstMove != null && serverGame.firstMove.cColor == 'B' ? serverGame.firstMove.iRecredit : 0;
        mTribuneDataBlack.clockRunning = mTribuneDataBlack.active = (serverGame.firstMove != null && serverGame.firstMove.cColor == 'B');
        if (mTribuneTop != null) {
            // Side 0 puts white at the bottom and black at the top, the same mapping
            // getTribuneViewByColor uses for non-battle games.
            mTribuneTop.setTribuneData(mChessBoard.getSide() == 0 ? mTribuneDataBlack : mTribuneDataWhite,true);
        }
        if (mTribuneBottom != null) {
            mTribuneBottom.setTribuneData(mChessBoard.getSide() == 0 ? mTribuneDataWhite : mTribuneDataBlack,true);
        }
        mMaterial.setVisibility(View.VISIBLE);
        removeAllEndPropositions();
        startClockTimer();
        SoundManager.playSound(R.raw.game_start);
        mChessBoard.replayLastMove();
    }

    /**
     * Applies a move announced by the server. move.cColor is the colour now to move, so
     * iMoveDoneCOlor is the colour that just moved. The board gets the move unless it is the echo
     * of the local player's own move. The clocks then take the server's remaining times, with the
     * side to move running.
     */
    private void playServerLiveMove(final ServerMove move) {
        mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
        int iMoveDoneCOlor = move.cColor == 'W' ? 'B' : 'W';
        ServerMoveList sml = new ServerMoveList();
        sml.sMove = move.sPgnMove;
        sml.iTime = 0;
        mCurrentGame.moves.add(sml);
        // The move is added in coordinate form, with the promotion suffix taken from the PGN text.
        // Example: "e7e8" with PGN "e8=Q+" becomes "e7e8=Q+".
        String sMoveToRack = move.sAlgMove;
        int iPgnPos = move.sPgnMove.indexOf("=");
        if (iPgnPos >= 0) {
            sMoveToRack += move.sPgnMove.substring(iPgnPos);
        }
        // The board changes only when iRelationToGame is not -1. Otherwise only the move list and
        // the clocks are updated.
        if (move.iRelationToGame != -1) {
            int onTurnColor = mChessBoard.getGame().iGetOnMoveColor() == GameEngineStd.WHITE ? 'W' : 'B';
            String sChessboardLastMove = mChessBoard.getGame().sGetLastPgnString();
            // The move is added if the board still expects that colour to move, or if the board's
            // last move differs. If neither holds, the move was already played locally and only a
            // warning is logged.
            if (iMoveDoneCOlor == onTurnColor || !move.sPgnMove.equals(sChessboardLastMove)) {
                if (!mChessBoard.bAddMoveToGame(sMoveToRack)) {
                    if (!mCurrentGame.hasPgnProblem) {
                        NetworkFactory.sendLogError("playmove: " + move.iNumMove + " - " + (char) onTurnColor + "/" + sChessboardLastMove + " - " + (char) iMoveDoneCOlor + "/" + move.sPgnMove + " (" + mChessBoard.getGame().sGetPgnMoves(true) + ") [" + mCurrentGame.sPseudoWhite + "/" + mCurrentGame.sPseudoBlack + "] ended: " + mChessBoard.getGame().bIsEnded());
                        ToastManager.showErrorToast(getString(R.string.playmove_logic_error, move.sPgnMove), Toast.LENGTH_LONG);
                        mCurrentGame.hasPgnProblem = true;
                    }
                }
            } else {
                NetworkFactory.sendLogError("[WARN] playmoveecho: " + move.iNumMove + " - " + (char) onTurnColor + "/" + sChessboardLastMove + " - " + (char) iMoveDoneCOlor + "/" + move.sPgnMove + " (" + mChessBoard.getGame().sGetPgnMoves(true) + ") [" + mCurrentGame.sPseudoWhite + "/" + mCurrentGame.sPseudoBlack + "] ended: " + mChessBoard.getGame().bIsEnded());
            }
        }
        TribuneData tdDone = getTribuneDataByColor((char)iMoveDoneCOlor);
        TribuneData tdOpp = getTribuneDataByColor(move.cColor);
        // The server has confirmed the move, so the saving state set in
        // chessboardMovePlayedOnBoard ends and the mover's lag and recredit are shown.
        tdDone.savingMove = false;
        tdDone.active = false;
        tdDone.clockRunning = false;
        tdDone.clock = iMoveDoneCOlor == 'W' ? move.iWhiteRemainingTime : move.iBlackRemainingTime;
        tdDone.lag = iMoveDoneCOlor == 'W' ? move.iWhiteLag : move.iBlackLag;
        tdDone.recredit = move.iRecredit;
        tdOpp.clock = move.cColor == 'W' ? move.iWhiteRemainingTime : move.iBlackRemainingTime;
        tdOpp.lag = move.cColor == 'W' ? move.iWhiteLag : move.iBlackLag;
        tdOpp.clockRunning = true;
        tdOpp.active = true;
        TribuneView tvDone = getTribuneViewByColor((char)iMoveDoneCOlor);
        if (tvDone != null) {
            tvDone.setTribuneData(tdDone);
        }
        TribuneView tvOpp = getTribuneViewByColor(move.cColor);
        if (tvOpp != null) {
            tvOpp.setTribuneData(tdOpp);
        }
        updateTribuneTimeDisplayed(move.cColor);
    }

    private void endLiveServerGame(final ServerGameEnd end) {
        // Finishes a live game. The board and clock timer are stopped, the disconnect dialog and
        // any offers are closed, and the final times and scores come from the end record.
        mCurrentGame.end = end;
        mChessBoard.vEndGame();
        stopClockTimer();
        hideGDiscoWaitDialog();
        removeAllEndPropositions();
        mTribuneDataWhite.clock = mCurrentGame.end.iWhiteTime;
        mTribuneDataWhite.clockRunning = false;
        mTribuneDataWhite.score = end.getScoreForcolor('W');
        mTribuneDataWhite.clockRunning = mTribuneDataWhite.active = false;
        mTribuneDataBlack.clock = mCurrentGame.end.iBlackTime;
        mTribuneDataBlack.clockRunning = false;
        mTribuneDataBlack.score = end.getScoreForcolor('B');
        mTribuneDataBlack.clockRunning = mTribuneDataBlack.active = false;
        TribuneView vtw = getTribuneViewByColor('W');
        TribuneView vtb = getTribuneViewByColor('B');
        if (vtw != null) {
            vtw.setTribuneData(mTribuneDataWhite);
        }
        if (vtb != null) {
            vtb.setTribuneData(mTribuneDataBlack);
        }
        // Full applause is for a checkmate won by the viewer's colour, and the short version for a
        // win by resignation or flag. A draw, recognised by black's half-point score, also gets
        // the short version. Spectators get no sound.
        if (mCurrentGame.cPlayerColor == 'W' || mCurrentGame.cPlayerColor == 'B') {
            String sMyPseudo = mCurrentGame.cPlayerColor == 'W' ? end.sWhitePseudo : end.sBlackPseudo;
            String sHisPseudo = mCurrentGame.cPlayerColor == 'W' ? end.sBlackPseudo : end.sWhitePseudo;
            if (mTribuneDataWhite.score.equals("1") && end.sType.equals("checkmate") && mCurrentGame.cPlayerColor == 'W') {
                SoundManager.playSound(R.raw.applause);
            } else if (mTribuneDataWhite.score.equals("1") && (end.sType.equals("resign") || end.sType.equals("flag")) && mCurrentGame.cPlayerColor == 'W') {
                SoundManager.playSound(R.raw.mini_applause);
            } else if (mTribuneDataBlack.score.equals("1") && end.sType.equals("checkmate") && mCurrentGame.cPlayerColor == 'B') {
                SoundManager.playSound(R.raw.applause);
            } else if (mTribuneDataBlack.score.equals("1") && (end.sType.equals("resign") || end.sType.equals("flag")) && mCurrentGame.cPlayerColor == 'B') {
                SoundManager.playSound(R.raw.mini_applause);
            } else if (mTribuneDataBlack.score.equals("\u00bd")) {
                SoundManager.playSound(R.raw.mini_applause);
            }
        }
    }

    /**
     * Opens a finished or examined game for browsing. Clocks start at the initial times and never
     * run. The game is ended on the board and shown from the first move. serverGame.end must be
     * present, because it supplies the scores.
     */
    public void startServerHistoryGame(final ServerGame serverGame) {
        mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
        int cPlayerColor = UserInfoManager.isMyPseudo(serverGame.sPseudoWhite) ? GameEngineStd.WHITE : UserInfoManager.isMyPseudo(serverGame.sPseudoBlack) ? GameEngineStd.BLACK : GameEngineStd.NOCOLOR;
        String allMoves = serverGame.getPgnFromMovesList(true);
        int gameMode = serverGame.cType == 'f' ? GameEngineStd.VARIANT_FISCHERRANDOM : GameEngineStd.VARIANT_STANDARD;
        // A spectator is shown the game from white's side. Only a black player gets black's side.
        if (!mChessBoard.bStartNewGame(gameMode, cPlayerColor == GameEngineStd.BLACK ? GameEngineStd.BLACK : GameEngineStd.WHITE, new TimeControl(serverGame.iTimeControl, serverGame.iIncrement), serverGame.startFen, allMoves)) {
            if (!mCurrentGame.hasPgnProblem) {
                NetworkFactory.sendLogError("importmoves: " + allMoves + " [" + mCurrentGame.sPseudoWhite + "/" + mCurrentGame.sPseudoBlack +"/"+mCurrentGame.sStartDate14+"] ended: " + mChessBoard.getGame().bIsEnded());
                ToastManager.showErrorToast(getString(R.string.importmoves_logic_error), Toast.LENGTH_LONG);
                mCurrentGame.hasPgnProblem = true;
            }
        }
        mTribuneDataWhite = new TribuneData();
        mTribuneDataWhite.color = 'W';
        mTribuneDataWhite.pseudo = serverGame.sPseudoWhite;
        mTribuneDataWhite.elo = serverGame.iWhiteEloSpe;
        mTribuneDataWhite.eloType = serverGame.cType;
        mTribuneDataWhite.clock = serverGame.iWhiteInitialTime;
        mTribuneDataWhite.score = serverGame.end.getScoreForcolor('W');
        mTribuneDataWhite.clockRunning = false;
        mTribuneDataWhite.active = true;
        mTribuneDataBlack = new TribuneData();
        mTribuneDataBlack.color = 'B';
        mTribuneDataBlack.pseudo = serverGame.sPseudoBlack;
        mTribuneDataBlack.elo = serverGame.iBlackEloSpe;
        mTribuneDataBlack.eloType = serverGame.cType;
        mTribuneDataBlack.clock = serverGame.iBlackInitialTime;
        mTribuneDataBlack.score = serverGame.end.getScoreForcolor('B');
        mTribuneDataBlack.clockRunning = false;
        mTribuneDataBlack.active = false;
        if (null != mTribuneTop) {
            mTribuneTop.setTribuneData(mChessBoard.getSide() == 0 ? mTribuneDataBlack : mTribuneDataWhite,true);
        }
        if (null != mTribuneBottom) {
            mTribuneBottom.setTribuneData(mChessBoard.getSide() == 0 ? mTribuneDataWhite : mTribuneDataBlack,true);
        }
        mChessBoard.vEndGame();
        mChessBoard.replayMove(ChessBoard.FIRST_MOVE);
        removeAllEndPropositions();
        stopClockTimer();
    }

    /**
     * Processes queued messages in arrival order. While a rebuild runs or after destruction
     * nothing is removed, so messages stay queued for the drain that reloadView posts when it
     * finishes.
     */
    private void processMessageQueue() {
        if (mReloadViewInProgress || bIsDestroyed) return;
        synchronized (mMessageQueue) {
            while (!mMessageQueue.isEmpty()) {
                processAppMessageReceived(mMessageQueue.removeFirst());
            }
        }
    }

    /**
     * Routes each server message by its id. Nearly every case first checks that the message
     * concerns the current game number and otherwise ignores it. In those cases return and break
     * both end the method.
     */
    private void processAppMessageReceived(final AppMessage appMsg) {
        if (bIsDestroyed) return;
        switch (appMsg.id) {
            case "GAME_MOVE":
                final ServerMove move = (ServerMove) appMsg.hmap.get("move");
                if (mCurrentGame != null && mCurrentGame.iNum == move.iNumGame) {
                    playServerLiveMove(move);
                }
                break;
            case "GAME_NEW":
                final ServerGame newGame = (ServerGame) appMsg.hmap.get("game");
                // A new-game message for the same game number with fewer moves than are already
                // known is ignored. Example: 12 known moves and an incoming list of 10 moves means
                // the message is dropped.
                if (mCurrentGame != null && mCurrentGame.iNum == newGame.iNum && mCurrentGame.moves.size() > newGame.moves.size()) {
                    return;
                }
                mCurrentGame = newGame;
                // A classic game that follows a battle on this board gets the game tab and toolbar back.
                if (mGameMode.equals("pzb")) {
                    mGameMode = "classic";
                    // reloadView runs before startServerLiveGame so the rebuilt pager holds the
                    // play tab. If a rebuild is already in progress, the call is postponed
                    // instead.
                    reloadView();
                }
                startServerLiveGame(newGame);
                break;
            case "GAME_EXAMINE_NEW":
                final ServerGame examineGame = (ServerGame) appMsg.hmap.get("game");
                mCurrentGame = examineGame;
                startServerHistoryGame(examineGame);
                break;
            case "GAME_END": {
                final ServerGameEnd end = (ServerGameEnd) appMsg.hmap.get("end");
                if (mCurrentGame != null && mCurrentGame.iNum == end.iNum) {
                    if (appMsg.hmap.getBoolean("error", false)) {
                        ToastManager.showErrorToast(getString(R.string.GAME_END_ERROR), Toast.LENGTH_LONG);
                    }
                    endLiveServerGame(end);
                }
                break;
            }

            case "DRAW_OFFER_FROM_PLAYER": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                showEndProposition("draw");
                break;
            }
            case "DRAW_REQUEST_SENT": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                ToastManager.showInfoToast(getString(R.string.DRAW_PROPOSAL_SENT), Toast.LENGTH_SHORT);
                break;
            }
            case "ABORT_OFFER_FROM_PLAYER": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                showEndProposition("abort");
                break;
            }
            case "ABORT_REQUEST_SENT": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                ToastManager.showInfoToast(getString(R.string.ABORT_PROPOSAL_SENT), Toast.LENGTH_SHORT);
                break;
            }
            case "GAME_RATING_ADJUSTMENT": {
                int oldRating = appMsg.hmap.getInt("oldRatingSpe");
                int newRating = appMsg.hmap.getInt("newRatingSpe");
                TribuneData td = getTribuneDataByColor(mCurrentGame.cPlayerColor);
                // The tribune of the local player's colour shows the rating change as points.
                // Example: 1500 to 1512 shows 12.
                int eloDiff = newRating - oldRating;
                TribuneView tribuneView = getTribuneViewByColor(mCurrentGame.cPlayerColor);
                if (null != td && null != tribuneView) {
                    td.points = eloDiff;
                    tribuneView.setTribuneData(td);
                }
                break;
            }
            case "DRAW_REQUEST_ERROR": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                ToastManager.showInfoToast(getString(R.string.DRAW_REQUEST_ERROR, endGameOfferGetSubErrorText("draw", appMsg.hmap.getString("error"))), Toast.LENGTH_LONG);
                break;
            }
            case "ABORT_REQUEST_ERROR": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                ToastManager.showInfoToast(getString(R.string.ABORT_REQUEST_ERROR, endGameOfferGetSubErrorText("abort", appMsg.hmap.getString("error"))), Toast.LENGTH_LONG);
                break;
            }
            case "ABORT_IMPOSSIBLE_TOURNAMENTGAME": {
                ToastManager.showInfoToast(getString(R.string.ABORT_IMPOSSIBLE_TOURNAMENT), Toast.LENGTH_LONG);
                break;
            }
            case "OPPONENT_REFUSED_ENDGAMEPROP": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                String propType = appMsg.hmap.getString("propType");
                switch(propType) {
                    case "draw":
                        ToastManager.showInfoToast(getString(R.string.DRAW_PROPOSITION_OPPONENT_REFUSED), Toast.LENGTH_LONG);
                        break;
                    case "abort":
                        ToastManager.showInfoToast(getString(R.string.ABORT_PROPOSITION_OPPONENT_REFUSED), Toast.LENGTH_LONG);
                        break;
                }
                break;
            }
            case "REFUSE_ENDGAME_PROPOSITION_SUCCESS": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                String propType = appMsg.hmap.getString("propType");
                switch(propType) {
                    case "draw":
                        ToastManager.showInfoToast(getString(R.string.DRAW_PROPOSITION_REFUSED), Toast.LENGTH_LONG);
                        break;
                    case "abort":
                        ToastManager.showInfoToast(getString(R.string.ABORT_PROPOSITION_REFUSED), Toast.LENGTH_LONG);
                        break;
                }
                break;
            }
            case "GAME_TRIGGER_TIME": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                // The server has started the clock. lastMoveReceiveTime is reset, so elapsed time
                // counts from now. isTimeStartTriggered stops getTribuneTime from holding the
                // first-move clock. Only white's clock is set to running here.
                stopClockTimer();
                mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
                mCurrentGame.isTimeStartTriggered = true;
                mTribuneDataWhite.clock = appMsg.hmap.getInt("whitetime");
                mTribuneDataWhite.clockRunning = true;
                mTribuneDataBlack.clock = appMsg.hmap.getInt("blacktime");
                TribuneView vbw = getTribuneViewByColor('W');
                TribuneView vbb = getTribuneViewByColor('B');
                if (vbw != null) {
                    vbw.setTribuneData(mTribuneDataWhite);
                }
                if (vbb != null) {
                    vbb.setTribuneData(mTribuneDataBlack);
                }
                startClockTimer();
                break;
            }
            case "GAME_OPP_DISCO": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                // In this variant of the disconnect dialog, actionsUnderTime is 0 and the win and
                // abort buttons are hidden, so the dialog only shows the countdown.
                DiscoWaitData dd = new DiscoWaitData();
                dd.totalTime = appMsg.hmap.getInt("totaldelay");
                dd.actionsUnderTime = 0;
                dd.proposeActions = false;
                dd.startTime = (new Date()).getTime();
                showGDiscoWaitDialog(dd);
                break;
            }
            case "GAME_OPP_DISCO_WAIT": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                DiscoWaitData dd = new DiscoWaitData();
                dd.totalTime = appMsg.hmap.getInt("totaldelay");
                dd.actionsUnderTime = appMsg.hmap.getInt("actionundertime");
                dd.proposeActions = true;
                dd.startTime = (new Date()).getTime();
                showGDiscoWaitDialog(dd);
                break;
            }
            case "GOPPONENTBACK": {
                int iGameNum = appMsg.hmap.getInt("numGame");
                if (mCurrentGame.iNum != iGameNum) return;
                hideGDiscoWaitDialog();
                break;
            }
            case "PZB_NEW": {
                ServerGame game = (ServerGame) appMsg.hmap.get("game");
                mCurrentGame = game;
                // The mode must change and the adapter must be notified before
                // startServerLiveBattle, so tab 0 is rebuilt as the battle fragment that method
                // casts to. The tab label is then replaced with the same icon-and-text label
                // reloadView builds for battle mode.
                mGameMode = "pzb";
                mViewPagerAdapter.notifyDataSetChanged();
                startServerLiveBattle(game);

                LinearLayout customTab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.directplay_chessboard_custom_tab, null);
                TextView customTabText = (TextView) customTab.findViewById(R.id.tab);
                String fontAwesomeFlaticon = "f12e";
                String battleText = (char) Integer.parseInt(fontAwesomeFlaticon, 16) + "  " + "BATTLE";
                Typeface fa = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
                Typeface roboto = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
                SpannableStringBuilder spanBattle = new SpannableStringBuilder(battleText);
                spanBattle.setSpan(new CustomTypefaceSpan("", fa), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanBattle.setSpan(new CustomTypefaceSpan("", roboto), 1, battleText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                customTabText.setText(spanBattle);

                mCBTabs.getTabAt(0).setCustomView(customTabText);
                break;
            }
            case "PZB_PUZZLE": {
                ServerPuzzle p = (ServerPuzzle) appMsg.hmap.get("puzzle");
                // Each battle message is applied only when its game number matches the battle
                // shown. A new puzzle also removes the previous puzzle's result icon.
                if (p.iGameNum == mCurrentGame.iNum) {
                    hideBattlePuzzleResult();
                    battlePuzzleNew(p);
                }
                break;
            }
            case "PZB_PUZZLE_MOVE": {
                ServerPuzzleMove p = (ServerPuzzleMove) appMsg.hmap.get("move");
                if (p.iGameNum == mCurrentGame.iNum) {
                    battlePuzzleMove(p);
                }
                break;
            }
            case "PZB_PLAYER_PUZZLE_STATS": {
                ServerPuzzleStats p = (ServerPuzzleStats) appMsg.hmap.get("stats");
                if(p.iGameNum == mCurrentGame.iNum) {
                    battlePuzzleStats(p);
                }
                break;
            }
            case "PZB_PUZZLE_RESULT": {
                ServerPuzzleResult p = (ServerPuzzleResult) appMsg.hmap.get("result");
                if (p.iGameNum == mCurrentGame.iNum) {
                    battlePuzzleResult(p);
                }
                break;
            }
            case "PZB_END": {
                ServerGameEnd battleEnd = (ServerGameEnd) appMsg.hmap.get("battleEnd");
                if (battleEnd.iNum == mCurrentGame.iNum) {
                    battlePuzzleEnd(battleEnd);
                }
                break;
            }
        }
    }

    /**
     * Redraws one colour's clock and sets its low-time warning. A warning sound plays only when
     * the warning first turns on, because it is compared with the flag stored from the previous
     * tick. The view is skipped when it does not exist.
     */
    private void updateTribuneTimeDisplayed(char iColorToSearch) {
        int updateTime = getTribuneTime(iColorToSearch);
        TribuneView tribuneView = getTribuneViewByColor(iColorToSearch);
        TribuneData tribuneData = getTribuneDataByColor(iColorToSearch);
        if (tribuneView != null) {
            Boolean newSettings = false;
            Boolean oldSettings = false;
            Boolean warnSound = false;
            switch (mCurrentGame.sGameType) {
                default:
                    oldSettings = tribuneData.isNoMoreTimeActive;
                    // Outside battles, the warning applies only to the local player's own clock,
                    // in a timed game, below 10 s. The sound also requires no increment. Example:
                    // at 9900 ms in a game with no increment the sound plays once, and later ticks
                    // find the flag already set.
                    newSettings = (updateTime < 10000 && mCurrentGame.iTimeControl > 0 && mCurrentGame.cPlayerColor == iColorToSearch);
                    if (newSettings && newSettings.booleanValue() != oldSettings.booleanValue()) {
                        warnSound = true;
                    }
                    tribuneData.isNoMoreTimeActive = (newSettings);
                    tribuneView.setTribuneData(tribuneData);
                    if (warnSound && mCurrentGame.iTimeControl > 0 && mCurrentGame.iIncrement == 0) {
                        SoundManager.playSound(R.raw.time_warning, 0.4f);
                    }
                    break;
                case "pzb":
                    oldSettings = tribuneData.isNoMoreTimeActive;
                    // In battles, the warning covers 0 to 30 s. The sound check on the next lines
                    // passes only between 10 and 30 s, and only for white's tribune, since both
                    // clocks share the time set by battleUpdateClock. Example: 29900 ms sounds
                    // once.
                    newSettings = updateTime < 30000 && updateTime > 0;
                    if (newSettings && newSettings.booleanValue() != oldSettings.booleanValue()) {
                        warnSound = true;
                    }
                    tribuneData.isNoMoreTimeActive = (newSettings);
                    tribuneView.setTribuneData(tribuneData);
                    if((updateTime > 10000 || updateTime <= 0) && iColorToSearch == 'W' && warnSound) {
                        SoundManager.playSound(R.raw.time_warning, 0.4f);
                    }
                    break;
            }
            tribuneView.setClock(updateTime);
        }
    }

    /**
     * Remaining time = stored clock minus the time since lastMoveReceiveTime, counted only when
     * the clock is both running and active. Example: 60000 stored and 2500 ms elapsed gives 57500.
     * Before the first move, until the server triggers the clock, the stored value is returned
     * unchanged.
     */
    private int getTribuneTime(char iColorToSearch) {
        TribuneData td = getTribuneDataByColor(iColorToSearch);
        boolean runTimer = td.clockRunning && td.active;
        int totalTime = runTimer ? (int) (new Date().getTime() - mCurrentGame.lastMoveReceiveTime) : 0;
        int rmtTime = td.clock - totalTime;
        if (mCurrentGame.isFirstMove() && !mCurrentGame.isTimeStartTriggered) {
            rmtTime = td.clock;
        }
        return rmtTime;
    }

    private TribuneData getTribuneDataByColor(char iColorToSearch) {
        if (iColorToSearch == 'W') return mTribuneDataWhite;
        return mTribuneDataBlack;
    }

    /**
     * In non-battle games, side 0 shows white at the bottom, and the other side swaps the views.
     * In battles the local player's colour is always at the bottom, and anyone who is not black
     * counts as white.
     */
    private TribuneView getTribuneViewByColor(char iColorToSearch) {
        switch (mCurrentGame.sGameType) {
            default:
                if (iColorToSearch == 'W') return  mChessBoard.getSide() == 0 ? mTribuneBottom : mTribuneTop;
                return mChessBoard.getSide() == 0 ? mTribuneTop : mTribuneBottom;
            case "pzb":
                if(iColorToSearch == (mCurrentGame.cPlayerColor == 'B' ? 'B' : 'W')) return mTribuneBottom;
                return mTribuneTop;
        }
    }

    private void startClockTimer() {
        // Any running timer is stopped first, so restarts never leave two timers updating the
        // clocks.
        stopClockTimer();
        mClockTimer = new UITimer(new Handler(), clockRunner, 100);
        mClockTimer.start();
    }

    private void stopClockTimer() {
        if (mClockTimer != null) {
            mClockTimer.stop();
            mClockTimer = null;
        }
    }

    /**
     * Runs every 100 ms while the clock timer is active and redraws both clocks from
     * getTribuneTime.
     */
    private Runnable clockRunner = new Runnable() {
        public void run() {
            updateTribuneTimeDisplayed('W');
            updateTribuneTimeDisplayed('B');
        }
    };

    public void close() {
        // An observed game is unobserved on the server before the activity finishes. The game
        // manager is told the board is closed before finish runs.
        if(mCurrentGame.iMode == ServerGame.GAME_OBSERVING) {
            NetworkFactory.sendCommand("unobserve "+mCurrentGame.iNum);
        }
        DirectGameManager.chessBoardActivityIsStarted(false, this);
        this.finish();
    }

    /**
     * Settings of one disconnect countdown. totalTime and actionsUnderTime are in seconds,
     * startTime is the time in ms when the dialog opened, and canAct latches once the buttons have
     * been enabled.
     */
    private static class DiscoWaitData {
        int totalTime = 0;
        int actionsUnderTime = 0;
        long startTime = 0;
        boolean proposeActions = false;
        boolean canAct = false;
    }

    /**
     * Runs when the 10 s offer timer fires. It stops the timer, so the runner acts once, then
     * dismisses the snackbar. Its dismiss callback then shows the next queued offer, and no
     * refusal is sent.
     */
    private Runnable endPropositionsRunner = new Runnable() {
        public void run() {
            stopEndPropositionTimer();
            hideEndPropositionSnackbar();
        }
    };

    /**
     * Drops the current offer and every queued one. It is called whenever a move is made or
     * received, and when a game starts or ends.
     */
    private void removeAllEndPropositions() {
        if(mEndPropositionsSnackbar != null) {
            mEndPropositionsSnackbar.dismiss();
            mEndPropositionsSnackbar = null;
        }
        mEndPropositionsQueue.clear();
    }

    /**
     * Shows one draw or abort offer as an indefinite snackbar with an accept button. Unknown types
     * are ignored, and while an offer is on screen new ones are queued. Accepting sends the
     * matching command. Only a swipe sends a refusal, and every dismissal stops the timer and
     * shows the next queued offer.
     */
    private void showEndProposition(final String sType) {
        int idStr = -1;
        switch(sType) {
            case "draw" :
                idStr = R.string.GAME_END_PROPOSITION_DRAW;
                break;
            case "abort" :
                idStr = R.string.GAME_END_PROPOSITION_ABORT;
                break;
        }
        if(idStr == -1) return;

        if(mEndPropositionsSnackbar != null) {
            mEndPropositionsQueue.add(sType);
            return;
        }

        mEndPropositionsSnackbar = Snackbar.make(mMainView, getString(idStr), Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(R.string.BUTTON_ACCEPT).toUpperCase(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch(sType) {
                            case "draw":
                                NetworkFactory.sendCommand("draw");
                                break;
                            case "abort":
                                NetworkFactory.sendCommand("abort");
                                break;
                        }
                    }
            }).addCallback(new Snackbar.Callback() {

                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    if(event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                        switch (sType) {
                            case "draw":
                                NetworkFactory.sendCommand("refuseendprop draw");
                                break;
                            case "abort":
                                NetworkFactory.sendCommand("refuseendprop abort");
                                break;
                        }
                    }
                    stopEndPropositionTimer();
                    mEndPropositionsSnackbar = null;

                    if(mEndPropositionsQueue != null && mEndPropositionsQueue.size() > 0) {
                        String nextEndGameOffer = mEndPropositionsQueue.remove(0);
                        showEndProposition(nextEndGameOffer);
                    }
                }
            });
        View sbView = mEndPropositionsSnackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_action);
        textView.setTextColor(ContextCompat.getColor(this, R.color.snackbar_btn));
        mEndPropositionsSnackbar.show();
        // Each offer is hidden automatically after 10 s by endPropositionsRunner.
        mEndPropositionsTimer = new UITimer(new Handler(), endPropositionsRunner, 10 * 1000, true);
        mEndPropositionsTimer.start();
    }

    private void stopEndPropositionTimer() {
        if (mEndPropositionsTimer != null) {
            mEndPropositionsTimer.stop();
            mEndPropositionsTimer = null;
        }
    }

    private void hideEndPropositionSnackbar() {
        if(mEndPropositionsSnackbar != null) {
            mEndPropositionsSnackbar.dismiss();
            mEndPropositionsSnackbar = null;
        }
    }

    /**
     * Turns the server's sub-error keyword into a message for the error toast. The keyword maps to
     * codes 0 to 4, and an unknown keyword (-1) falls to the generic message. Codes 1 and 2 depend
     * on the offer type. Example: "alreadyproposed" with "abort" gives the abort-specific text.
     */
    private String endGameOfferGetSubErrorText(String endGameOfferType, String subError) {
        int code = -1;
        String errorMsg;
        int code_gameended = 0;
        int code_alreadyproposed = 1;
        int code_alreadyansweredopponentprop = 2;
        int code_yourturntoplay = 3;
        int code_unknown = 4;
        switch(subError) {
            case "gameended":
                code = code_gameended;
                break;
            case "alreadyproposed":
                code = code_alreadyproposed;
                break;
            case "alreadyansweredopponentprop":
                code = code_alreadyansweredopponentprop;
                break;
            case "yourturntoplay":
                code = code_yourturntoplay;
                break;
            case "unknown":
                code = code_unknown;
                break;
        }
        switch(code) {
            case 0:
                errorMsg = getString(R.string.SUBERROR_GAME_END);
                break;
            case 1:
                switch(endGameOfferType) {
                    case "draw":
                        errorMsg = getString(R.string.SUBERROR_ANOTHER_DRAW_PROPOSITION_ALREADY_MADE);
                        break;
                    case "abort":
                        errorMsg = getString(R.string.SUBERROR_ANOTHER_ABORT_PROPOSITION_ALREADY_MADE);
                        break;
                    default:
                        errorMsg = getString(R.string.SUBERROR_UNKNOWN);
                        break;
                }
                break;
            case 2:
                switch(endGameOfferType) {
                    case "draw":
                        errorMsg = getString(R.string.SUBERROR_YOU_ALREADY_ANSWERED_OPPONENT_PROP_DRAW);
                        break;
                    case "abort":
                        errorMsg = getString(R.string.SUBERROR_YOU_ALREADY_ANSWERED_OPPONENT_PROP_ABORT);
                        break;
                    default:
                        errorMsg = getString(R.string.SUBERROR_UNKNOWN);
                        break;
                }
                break;
            case 3:
                errorMsg = getString(R.string.SUBERROR_NOT_BEFORE_YOU_MOVED);
                break;
            case 4:
            default:
                errorMsg = getString(R.string.SUBERROR_UNKNOWN);
                break;
        }
        return errorMsg;
    }

    /**
     * Replaces any open disconnect dialog with a new non-cancelable one and starts its 500 ms
     * countdown timer. The win and abort buttons are looked up after show, because an AlertDialog
     * creates them then. They start disabled and are hidden entirely when no actions are offered.
     */
    private void showGDiscoWaitDialog(DiscoWaitData newGDiscoData) {
        hideGDiscoWaitDialog();
        mGDiscoData = newGDiscoData;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.GDISCOWAIT_TITLE);
        View dialogView = getLayoutInflater().inflate(R.layout.directplay_chessboard_gdiscowait_dialog, null);
        TextView tvActionsInfo = (TextView) dialogView.findViewById(R.id.tvActionsInfo);
        tvActionsInfo.setText(getString(R.string.GDISCOWAIT_ACTIONS_INFO, mGDiscoData.actionsUnderTime));
        TextView tvCountdown = (TextView) dialogView.findViewById(R.id.countdown);
        tvCountdown.setText("");
        TextView tvActionsInfoTitle = (TextView) dialogView.findViewById(R.id.tvActionsInfoTitle);
        tvActionsInfoTitle.setVisibility(newGDiscoData.proposeActions ? View.VISIBLE : View.GONE);
        tvActionsInfo.setVisibility(newGDiscoData.proposeActions ? View.VISIBLE : View.GONE);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.BUTTON_GAME_ASK_WIN, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkFactory.sendCommand("gdiscoaskend win");
                hideGDiscoWaitDialog();
            }
        });
        builder.setNegativeButton(R.string.BUTTON_GAME_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetworkFactory.sendCommand("gdiscoaskend abort");
                hideGDiscoWaitDialog();
            }
        });
        builder.setCancelable(false);
        mGDiscoDialog = builder.create();
        mGDiscoDialog.show();
        Button btnWin = mGDiscoDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnAbort = mGDiscoDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(!mGDiscoData.proposeActions) {
            btnWin.setVisibility(View.GONE);
            btnAbort.setVisibility(View.GONE);
        }
        btnWin.setEnabled(false);
        btnAbort.setEnabled(false);
        startGDiscoWaitTimer();
    }

    /**
     * Closes the dialog and stops its countdown together, so the runner never ticks without a
     * dialog.
     */
    private void hideGDiscoWaitDialog() {
        if(mGDiscoDialog != null) {
            mGDiscoDialog.dismiss();
            mGDiscoDialog = null;
        }
        if(mGDiscoTimer != null) {
            mGDiscoTimer.stop();
            mGDiscoTimer = null;
        }
    }

    private void startGDiscoWaitTimer() {
        stopGDiscoWaitTimer();
        mGDiscoTimer = new UITimer(new Handler(), discoWaitClockRunner, 500);
        mGDiscoTimer.start();
    }

    private void stopGDiscoWaitTimer() {
        if (mGDiscoTimer != null) {
            mGDiscoTimer.stop();
            mGDiscoTimer = null;
        }
    }

    /**
     * Remaining seconds = totalTime minus the whole seconds elapsed, never below 0. Example:
     * totalTime 60, actionsUnderTime 30 and 31 s elapsed give 29, which is at or under 30, so both
     * buttons are enabled once. At 0 the dialog can also be dismissed by the user.
     */
    private Runnable discoWaitClockRunner = new Runnable() {
        public void run() {
            int realGap = (int)Math.floor((new Date().getTime() - mGDiscoData.startTime) / 1000);
            realGap = Math.max(mGDiscoData.totalTime - realGap, 0);
            if(mGDiscoDialog == null) return;
            TextView tvCountdown = (TextView) mGDiscoDialog.findViewById(R.id.countdown);
            if(tvCountdown != null) {
                tvCountdown.setText(realGap > 0 ? String.valueOf(realGap) : "");
            }
            if (realGap <= mGDiscoData.actionsUnderTime && !mGDiscoData.canAct) {
                Button btnWin = mGDiscoDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnAbort = mGDiscoDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnWin.setEnabled(true);
                btnAbort.setEnabled(true);
                mGDiscoData.canAct = true;
            }
            if(realGap <= 0) {
                mGDiscoDialog.setCancelable(true);
                mGDiscoDialog.setCanceledOnTouchOutside(true);
            }
        }
    };

    /**
     * Records the selected tab so reloadView can restore it after a rebuild.
     */
    public ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mViewPagerCurrentTab = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Supplies the two pager tabs. Tab 0 is the play fragment in classic mode and the battle
     * fragment in any other mode, and tab 1 is always chat.
     */
    class SampleFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        SampleFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            if(mGameMode.equals("classic")) {
                if (position == 0) {
                    return ChessBoardTabPlay.newInstance();
                } else if (position == 1) {
                    return ChessBoardTabChat.newInstance();
                }
            } else {
                if (position == 0) {
                    return ChessBoardTabBattle.newInstance();
                } else if (position == 1) {
                    return ChessBoardTabChat.newInstance();
                }
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.chessboard_tab_game);
                case 1:
                    return getString(R.string.chessboard_tab_chat);
            }
            return "";
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Returning POSITION_NONE makes every notifyDataSetChanged rebuild the fragments through
         * getItem, which is how a change of mGameMode reaches tab 0.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * State of the battle start countdown. timeMs is the full delay and lastUpdateTime is the time
     * in ms when it began, stored as a double.
     */
    private class BattleCountdownData {
        AlertDialog dialog = null;
        UITimer timer = null;
        int timeMs = 0;
        Double lastUpdateTime = 0.0;
    }

    private Runnable battleStartCountdownClockRunner = new Runnable() {
        public void run() {
            // Remaining ms = timeMs - (now - lastUpdateTime), floored at 0 and rounded up to whole
            // seconds. Example: 10000 ms with 2300 ms elapsed gives 7700, shown as 8.
            Double time = (double) mBattleCountdownData.timeMs - new Date().getTime() + mBattleCountdownData.lastUpdateTime;
            if (time < 0D) {
                time = 0D;
            }
            int timeSec = (int) Math.ceil(time / 1000);
            TextView readyCountdown = (TextView) mBattleCountdownData.dialog.findViewById(R.id.battle_countdown);
            readyCountdown.setText(String.valueOf(timeSec));
        }
    };


    private void startBattleStartCountdownTimer() {
        stopBattleStartCountdownTimer();
        mBattleCountdownData.timer = new UITimer(new Handler(), battleStartCountdownClockRunner, 500);
        mBattleCountdownData.timer.start();
    }

    private void setBattleStartCountdown(int timeSec) {
        // Any earlier countdown dialog and timer are closed before the new one starts. The initial
        // value is written immediately, before the first timer tick.
        cancelBattleStartCountdown();
        mBattleCountdownData.timeMs = timeSec * 1000;
        mBattleCountdownData.lastUpdateTime = (double) new Date().getTime();
        AlertDialog.Builder builder = new AlertDialog.Builder(ChessBoardActivity.this);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_battle_countdown_dialog, viewGroup, false);
        builder.setView(dialogView);
        mBattleCountdownData.dialog = builder.create();
        mBattleCountdownData.dialog.show();
        TextView readyCountdown = (TextView) mBattleCountdownData.dialog.findViewById(R.id.battle_countdown);
        readyCountdown.setText(String.valueOf(timeSec));
        startBattleStartCountdownTimer();
    }

    private void cancelBattleStartCountdown() {
        if(mBattleCountdownData.dialog != null) {
            mBattleCountdownData.dialog.dismiss();
            mBattleCountdownData.dialog = null;
        }
        stopBattleStartCountdownTimer();
    }

    private void stopBattleStartCountdownTimer() {
        if (mBattleCountdownData.timer != null) {
            mBattleCountdownData.timer.stop();
            mBattleCountdownData.timer = null;
        }
    }

    private void hideBattlePuzzleResult() {
        mResultView.setVisibility(View.GONE);
    }

    /**
     * Shows a single glyph from the icon font, parsed from its hex code, in the success or failure
     * colour over the board.
     */
    private void displayPuzzleResult(Boolean isSuccess) {
        String fontAwesomeFlaticon = isSuccess ? "f00c" : "f00d";
        int color = isSuccess ? R.color.success : R.color.fail;
        String resultText = "" + (char) Integer.parseInt(fontAwesomeFlaticon, 16);
        Typeface fa = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
        SpannableStringBuilder spanText = new SpannableStringBuilder(resultText);
        spanText.setSpan(new CustomTypefaceSpan("", fa), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mResultView.setText(spanText);
        mResultView.setTextColor(getResources().getColor(color));
        mResultView.setVisibility(View.VISIBLE);
    }

    /**
     * Battle clocks are shared: both colours get the same remaining time and both run from a fresh
     * lastMoveReceiveTime. The timer is restarted so redraws begin from the new value.
     */
    private void battleUpdateClock(int timeMs) {
        stopClockTimer();
        mCurrentGame.lastMoveReceiveTime = (new Date()).getTime();
        mTribuneDataWhite.clock = timeMs;
        mTribuneDataWhite.clockRunning = true;
        mTribuneDataBlack.clock = timeMs;
        mTribuneDataBlack.clockRunning = true;
        getTribuneViewByColor('W').setTribuneData(mTribuneDataWhite);
        getTribuneViewByColor('B').setTribuneData(mTribuneDataBlack);
        startClockTimer();
    }

    @Override
    public void chessboardStyleChanged() {}
}
