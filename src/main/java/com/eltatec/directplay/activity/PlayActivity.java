/*
 * Builds the direct-play screen and runs the "find an opponent" search. reloadView inflates the
 * layout and then chooses between two fixed fragment panes, used when both containers exist, and a
 * three-page tabbed ViewPager. It runs on create, after each configuration change once layout
 * settles, and when the player connects. FindOpponentProc owns the search: a progress dialog, an
 * optional countdown timer and a seek sent over the network, all torn down together by stop(). The
 * search stops on pause, on destroy, when the dialog is cancelled, when the countdown ends, or
 * when a GAME_NEW or PZB_NEW broadcast reports a game being created or continued.
 */
package com.eltatec.directplay.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.base.activity.DirectPlayDrawerActivity;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerGame;
import com.eltatec.directplay.fragment.PlayTabChallenges;
import com.eltatec.directplay.fragment.PlayTabFind;
import com.eltatec.directplay.fragment.PlayTabPlayersAvailable;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.UITimer;
import com.eltatec.lib.network.NetworkFactory;

import java.util.Date;

public class PlayActivity extends DirectPlayDrawerActivity {
    private LocalBroadcastManager localBroadcastManager;

    private ViewPager   mViewPager;

    /**
     * Set only when the layout provides both fixed fragment containers. They are kept so the next
     * reloadView can remove them before re-inflating.
     */
    private PlayTabFind mTabletLargeLandscapeTabFind = null;
    private PlayTabChallenges mTabletLargeLandscapeTabChallenges = null;
    private LocalAppMessageGamesReceiver mAppMessageGamesReceiver = null;
    /**
     * One instance serves the whole activity. Its start() always stops any search already running,
     * so at most one dialog, timer and seek exist at once.
     */
    private FindOpponentProc mFindOpponentProc = new FindOpponentProc();

    /**
     * -1 means no page has been selected yet. Otherwise it holds the last page reported by the
     * pager listener, which reloadView restores after rebuilding the pager.
     */
    private int mViewPagerCurrentTab    = -1;
    /**
     * Guards reloadView against being entered again while it is still tearing down and rebuilding
     * the views.
     */
    private boolean    mReloadViewInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before reloadView, which attaches it to the pager whenever the inflated layout
        // contains one.
        mAdapter = new SampleFragmentPagerAdapter(getSupportFragmentManager());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered for the activity's whole lifetime, unlike the search, so a new game can end a
        // search started at any time.
        IntentFilter lFilter = new IntentFilter("APPMSG_GAME");
        mAppMessageGamesReceiver = new LocalAppMessageGamesReceiver();
        localBroadcastManager.registerReceiver(mAppMessageGamesReceiver, lFilter);
        setTitle(R.string.direct_short_title_play);
        reloadView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAppMessageGamesReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMessageGamesReceiver);
            mAppMessageGamesReceiver = null;
        }
        // Also ends a search still running, so no seek is left outstanding after the activity is
        // gone.
        stopFindOpponent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends any running search, with its dialog, timer and pending seek, whenever the activity
        // leaves the foreground. The user has to start a new search on return.
        stopFindOpponent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The listener removes itself on its first call, so the rebuild happens once, after the
        // new configuration's layout pass, rather than on every later layout.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                reloadView();
            }
        });
    }

    private void reloadView() {
        // A call arriving mid-rebuild is not run nested. It is posted to the frame's message queue
        // and retried after the current rebuild finishes.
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

        FrameLayout flayoutFind = findViewById(R.id.direct_play_fragment_find);
        FrameLayout flayoutChallenges = findViewById(R.id.direct_play_fragment_challenges);

        // The old pager's adapter is detached, and any side-by-side fragments are removed, before
        // the views they live in are cleared.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        if ((flayoutFind != null) && (flayoutChallenges != null)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (mTabletLargeLandscapeTabFind != null) {
                ft.remove(mTabletLargeLandscapeTabFind);
            }
            if (mTabletLargeLandscapeTabChallenges != null) {
                ft.remove (mTabletLargeLandscapeTabChallenges);
            }
            ft.commitAllowingStateLoss();
        }
        frameLayout.removeAllViews();
        View view = layoutInflater.inflate(R.layout.directplay_play_activity, null, false);
        frameLayout.addView(view);

        // The ids are looked up again in the new layout. Which ones exist decides between the two
        // fixed fragment panes with the tabs hidden, and the tabbed pager.
        flayoutFind = findViewById(R.id.direct_play_fragment_find);
        flayoutChallenges = findViewById(R.id.direct_play_fragment_challenges);
        mViewPager = findViewById(R.id.direct_play_viewpager);

        if ((flayoutFind != null) && (flayoutChallenges != null)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.add(R.id.direct_play_fragment_find, mTabletLargeLandscapeTabFind = PlayTabFind.newInstance());
            ft.add(R.id.direct_play_fragment_challenges, mTabletLargeLandscapeTabChallenges = PlayTabChallenges.newInstance());
            mTabs.setVisibility(View.GONE);
            ft.commitAllowingStateLoss();
        }
        // Tabbed mode: the shared adapter is reattached, the tabs are bound to the pager, and each
        // tab gets equal margins on all sides.
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(mViewPagerOnPageChangeListener);
            mViewPager.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mTabs.setVisibility(View.VISIBLE);
            mTabs.setupWithViewPager(mViewPager);
            // The first child of mTabs is taken as the strip holding one view per tab. For
            // example, the 4 dp margin is converted to pixels and applied to every side of each of
            // the three tabs.
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                ViewGroup selectView = (ViewGroup)mTabs.getChildAt(0);
                ViewGroup tabView = (ViewGroup) selectView.getChildAt(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                int margin = Globals.convertDpToPixel(TABLAYOUT_TABS_MARGIN_MOBILE);
                params.setMargins(margin, margin, margin, margin);
                tabView.requestLayout();
            }
            // Returns to the last page the user chose, since reattaching the adapter would
            // otherwise show the first page.
            if (mViewPagerCurrentTab >= 0) {
                mViewPager.setCurrentItem(mViewPagerCurrentTab);
            }
        }

        // Hides the play button and shows its text label, marking this screen as the current one
        // in the bottom bar.
        ImageButton btn = findViewById(R.id.bottom_direct_play_btn);
        btn.setVisibility(View.GONE);
        TextView txt = findViewById(R.id.bottom_direct_play);
        txt.setVisibility(View.VISIBLE);
        // Cleared only at the end, so any reloadView requested during the rebuild is deferred
        // until the views are consistent.
        mReloadViewInProgress = false;
    }

    @Override
    public void onPlayerConnected(boolean bPlayerIsConnected) {
        super.onPlayerConnected(bPlayerIsConnected);
        // A disconnect leaves the views as they are. Only a new connection triggers a rebuild.
        if (bPlayerIsConnected) {
            reloadView();
        }
    }

    public void startFindOpponent() {
        mFindOpponentProc.start();
    }
    public void stopFindOpponent() {
        mFindOpponentProc.stop();
    }
    /**
     * Holds the state of one opponent search. start() shows the dialog, may start a countdown and
     * sends the seek. stop() undoes all three. failed() runs when the countdown reaches zero and
     * offers a retry.
     */
    private class FindOpponentProc {
        private AlertDialog mProgressDialogFind     = null;
        /**
         * When true, the search has a countdown and fails at zero. When false, it runs until
         * cancelled or until a game starts. The value is read from, and saved to, the preference
         * find_opponent_auto_temporisation.
         */
        private boolean     bTemporisation          = true;
        private UITimer mTimer                   = null;
        /**
         * Length of the countdown in seconds. The remaining time is computed from this and
         * mTimeStart.
         */
        private int         mNbSecondsStart         = 20;
        private long        mTimeStart              = 0L;
        /**
         * Records that a seek is outstanding, so stop() sends "unseek" only after a seek has
         * actually gone out.
         */
        private boolean     seekSent                = false;

        public void start() {
            // Clears any earlier search first, so repeated starts, including a retry from
            // failed(), never leave a second dialog or timer running.
            stop();
            bTemporisation = Globals.m_preferences.getBoolean("find_opponent_auto_temporisation", true);
            mProgressDialogFind = new AlertDialog.Builder(PlayActivity.this).create();
            mTimeStart = (new Date()).getTime();
            mProgressDialogFind.setCancelable(true);
            mProgressDialogFind.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stop();
                }
            });
            // The content view is set after show() because AlertDialog installs its own layout
            // when first shown, which would replace a layout set earlier.
            mProgressDialogFind.show();
            mProgressDialogFind.setContentView(R.layout.directplay_find_findopponent_dialog);
            TextView msg = mProgressDialogFind.findViewById(R.id.message);
            msg.setText(getSeekingMessageText(mNbSecondsStart));
            Button btnCancel = mProgressDialogFind.findViewById(R.id.btn_cancel);
            CheckBox btnCheckBox = mProgressDialogFind.findViewById(R.id.checkbox);
            btnCheckBox.setChecked(bTemporisation);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop();
                }
            });
            btnCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the checkbox saves the choice. Turning it on restarts the countdown
                    // from the full 20 seconds. Turning it off stops the timer, so the search no
                    // longer fails by itself.
                    bTemporisation = ((CheckBox) v).isChecked();
                    Globals.setPreferenceVariable("find_opponent_auto_temporisation", bTemporisation);
                    if (bTemporisation) {
                        if (mTimer != null) {
                            mTimer.stop();
                            mTimer = null;
                        }
                        // Resetting the start time makes the countdown begin again rather than
                        // continue from the earlier start.
                        mTimeStart = (new Date()).getTime();
                        mTimer = new UITimer(new Handler(), timerRunner, 500);
                        mTimer.start();
                    } else if (mTimer != null) {
                        mTimer.stop();
                        mTimer = null;
                    }
                    if (mProgressDialogFind != null) {
                        TextView msg = mProgressDialogFind.findViewById(R.id.message);
                        int secondsLasting = getLastingTimeSeconds();
                        // Refreshes the text right away, so it switches between countdown and
                        // open-ended wording without waiting for the next tick.
                        msg.setText(getSeekingMessageText(secondsLasting));
                    }

                }
            });

            if (bTemporisation) {
                mTimer = new UITimer(new Handler(), timerRunner, 500);
                mTimer.start();
            }
            // The seek is sent last, after the dialog and timer exist, and seekSent marks it for
            // the matching unseek.
            NetworkFactory.sendSeek();
            seekSent = true;
        }

        public void stop() {
            // Each step checks and then clears its field, so repeated calls, including the one
            // made by the dialog's cancel listener, only undo what is still active.
            if (mProgressDialogFind != null) {
                mProgressDialogFind.cancel();
                mProgressDialogFind = null;
            }
            if (mTimer != null) {
                mTimer.stop();
                mTimer = null;
            }
            if (seekSent) {
                seekSent = false;
                NetworkFactory.sendCommand("unseek");
            }
        }

        public void failed() {
            // Clears the dialog, timer and seek, then asks the user. Retry runs start() again with
            // a fresh countdown, while Cancel just closes the alert.
            stop();
            NetworkFactory.sendCommand("unseek");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayActivity.this);
            alertDialog.setTitle(R.string.HOMEPLAY_ALERT_OPPONENTNOTFOUND_TITLE);
            alertDialog.setMessage(R.string.HOMEPLAY_ALERT_OPPONENTNOTFOUND_TEXT);
            alertDialog.setPositiveButton(R.string.BUTTON_RETRY,
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                  start();
                              }
                          });
            alertDialog.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                              }
                          });
            alertDialog.show();
        }

        private Runnable timerRunner = new Runnable() {
            @Override
            public void run() {
                // On each timer tick, the message shows the seconds left and failed() runs once
                // the count reaches zero or below.
                int secondsLasting = getLastingTimeSeconds();
                if (mProgressDialogFind != null) {
                    TextView msg = mProgressDialogFind.findViewById(R.id.message);
                    msg.setText(getSeekingMessageText(secondsLasting));
                }
                if (secondsLasting <= 0) {
                    failed();
                }
            }
        };

        private int getLastingTimeSeconds() {
            // Integer division truncates the elapsed time. For example, 7,500 ms gives 7 seconds,
            // so 20 - 7 = 13 remain. At 20,999 ms the result is 0, which ends the search.
            long time = (new Date()).getTime() - mTimeStart;
            int nbSeconds = (int)(time / 1000L);

            return(mNbSecondsStart - nbSeconds);
        }

        private String getSeekingMessageText(int secondsLasting) {
            String msg = "";
            Resources res = Globals.getResources();
            // Without the countdown, the open-ended text is used whatever the time. Otherwise
            // negative values show as 0, and exactly 1 selects the singular wording.
            if (bTemporisation == false) {
                msg = res.getString(R.string.HOMEPLAY_ALERT_FINDOPPONENT_FORMAT_TEXT_INFINITE);
            } else {
                int nbSeconds = secondsLasting;
                if (nbSeconds < 0) {
                    nbSeconds = 0;
                }
                if (nbSeconds == 1) {
                    msg = res.getString(R.string.HOMEPLAY_ALERT_FINDOPPONENT_FORMAT_TEXT_1SECOND, nbSeconds);
                } else {
                    msg = res.getString(R.string.HOMEPLAY_ALERT_FINDOPPONENT_FORMAT_TEXT_OTHERTHAN1SECOND, nbSeconds);
                }
            }
            return(msg);
        }
    }
    /**
     * Stops the opponent search when a new game of a matching mode starts
     */
    public class LocalAppMessageGamesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            AppMessage appMsg = intent.getParcelableExtra("msg");
            switch (appMsg.id) {

                // Both new-game message ids are handled the same way, by reading the game's mode.
                case "GAME_NEW":
                case "PZB_NEW":
                    final ServerGame newGame = (ServerGame) appMsg.hmap.get("game");
                    int mode    = newGame.iMode;
                    // Only a game created or continued ends the search; other modes leave it running.
                    if ((mode == ServerGame.GAME_CREATING) || (mode == ServerGame.GAME_CONTINUING) || (mode == ServerGame.GAME_RUNNINGCONTINUING)) {
                        mFindOpponentProc.stop();
                    }
                    break;
            }
        }
    }

    private SampleFragmentPagerAdapter mAdapter;
    private int TABLAYOUT_TABS_MARGIN_MOBILE = 4;

    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Three pages: 0 is find, 1 is challenges and 2 is available players. getItem and
            // getPageTitle fall through to null and an empty title for any other position.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                    frag = PlayTabFind.newInstance();
                    break;
                case 1:
                    frag = PlayTabChallenges.newInstance();
                    break;
                case 2:
                    frag = PlayTabPlayersAvailable.newInstance();
                    break;
            }
            return(frag);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence   title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.direct_play_tab_find);
                    break;
                case 1:
                    title = getString(R.string.direct_play_tab_challenges);
                    break;
                case 2:
                    title = getString(R.string.direct_play_tab_players);
                    break;
            }
            return title;
        }
    }

    public ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Only the selected page is tracked, so reloadView can return to it after rebuilding
            // the pager.
            mViewPagerCurrentTab = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
