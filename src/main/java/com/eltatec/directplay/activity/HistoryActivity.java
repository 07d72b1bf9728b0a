/*
 * Shows the player's game history to members, and an upsell panel to everyone else. onCreate
 * builds the adapter and calls reloadView, which picks the layout from the membership state. In
 * member mode it attaches the list and registers a local receiver for APPMSG_HISTORY broadcasts.
 * onResume requests fresh history from DirectGameManager, and the reply arrives through that
 * receiver, which replaces the shared mList, refreshes the adapter and sets the result count text.
 * The flag bMemberMode, set in reloadView, makes the receiver ignore replies while the upsell
 * panel is shown.
 */
package com.eltatec.directplay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.activity.DirectPlayDrawerActivity;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.data.ServerHistory;
import com.eltatec.data.ServerHistoryGame;
import com.eltatec.directplay.adapter.HistoryRecyclerviewAdapter;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectGameManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.activity.CreateAccountActivity;
import com.eltatec.shared.activity.PurchaseActivity;

import java.util.ArrayList;

public class HistoryActivity extends DirectPlayDrawerActivity {
    /**
     * Non-null only while the member layout is shown. reloadView and onDestroy both unregister it
     * and reset it to null, so it is never registered twice.
     */
    private LocalAppMessageReceiver mAppMsgReceiver = null;
    /**
     * Set by reloadView from the membership check. The receiver drops every broadcast while this
     * is false, so the upsell screen never touches list state.
     */
    boolean bMemberMode = false;
    private TextView mResult = null;
    private RecyclerView mRecyclerView = null;

    HistoryRecyclerviewAdapter mHistoryRecyclerviewAdapter = null;
    LocalBroadcastManager localBroadcastManager = null;
    /**
     * Starts empty and is the list the adapter is built on. Each history reply replaces it with
     * the server's game list.
     */
    ArrayList<ServerHistoryGame> mList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained before reloadView, which uses it to register the history receiver in
        // member mode.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Created once, before reloadView attaches it, so later replies can refill it through
        // setList instead of building a new adapter.
        mHistoryRecyclerviewAdapter = new HistoryRecyclerviewAdapter(this, mList);
        reloadView();
        // Hides the history button and shows its text label instead, marking this screen as the
        // current one in the bottom bar.
        ImageButton btn = findViewById(R.id.bottom_direct_history_btn);
        btn.setVisibility(View.GONE);
        TextView txt = findViewById(R.id.bottom_direct_history);
        txt.setVisibility(View.VISIBLE);
        setTitle(R.string.direct_short_title_history);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops broadcasts from reaching a destroyed activity. The nulled adapter
        // makes any late onReceive skip the list update.
        if (mAppMsgReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMsgReceiver);
            mAppMsgReceiver = null;
        }
        mRecyclerView = null;
        localBroadcastManager = null;
        mHistoryRecyclerviewAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen becomes visible. The answer arrives later as an APPMSG_HISTORY
        // broadcast handled by LocalAppMessageReceiver, not as a return value.
        DirectGameManager.requestUpdateHistory();
    }

    private void reloadView() {
        // Drops any receiver from an earlier build first, because the content is about to be
        // replaced and the upsell layout must not receive history.
        if (mAppMsgReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMsgReceiver);
            mAppMsgReceiver = null;
        }
        frameLayout.removeAllViews();
        // Without an active membership the content becomes an upsell panel. Guests are sent to
        // account creation, and other players to the purchase screen.
        if (UserInfoManager.isMembershipActive() == false) {
            View view = null;
            bMemberMode = false;
            view = layoutInflater.inflate(R.layout.guest_alternative_function_not_available, null, false);
            frameLayout.addView(view);
            TextView textViewTitle = frameLayout.findViewById(R.id.notavailable_title);
            textViewTitle.setText(R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS);
            TextView textView = frameLayout.findViewById(R.id.notavailable_text);
            Button buttonSubscribe = frameLayout.findViewById(R.id.create_account_btn);
            if (UserInfoManager.isPlayerGuest()) {
                textView.setText(R.string.INVITATION_CREATE);
                buttonSubscribe.setText(R.string.ACCOUNT_CREATE_FREE);
                buttonSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HistoryActivity.this, CreateAccountActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                textView.setText(R.string.INVITATION_SUBSCRIBE);
                buttonSubscribe.setText(R.string.RENEW_TITLE);
                buttonSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HistoryActivity.this, PurchaseActivity.class);
                        startActivity(intent);
                    }
                });
            }
        } else {
            View view = null;
            bMemberMode = true;
            view = layoutInflater.inflate(R.layout.directplay_history_activity, null, false);
            frameLayout.addView(view);

            // These ids come from the member layout, so mResult and mRecyclerView stay null in the
            // upsell case.
            mResult = findViewById(R.id.result);
            mRecyclerView = findViewById(R.id.recyclerview);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
            mRecyclerView.setAdapter(mHistoryRecyclerviewAdapter);
            if (mAppMsgReceiver == null) {
                IntentFilter lFilter = new IntentFilter("APPMSG_HISTORY");
                mAppMsgReceiver = new LocalAppMessageReceiver();
                localBroadcastManager.registerReceiver(mAppMsgReceiver, lFilter);
            }
        }
    }

    /**
     * Receives the game history list and shows it when in member mode
     */
    private class LocalAppMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bMemberMode == false) {
                return;
            }
            AppMessage appMsg = intent.getParcelableExtra("msg");
            switch (appMsg.id) {

                case "HISTORY_GAMES_LIST":
                    final ServerHistory hist = (ServerHistory) appMsg.hmap.get("hist");
                    mList = hist.games;
                    // The count is passed twice to fill the format string. For example, 3 games
                    // select GENERAL_NB_GAMES with (3, 3), while exactly 1 game selects
                    // GENERAL_NB_GAME with (1, 1).
                    String resultTxt = getString(mList.size() == 1 ? R.string.GENERAL_NB_GAME : R.string.GENERAL_NB_GAMES, mList.size(), mList.size());
                    // An empty result replaces that text with the no-games message and gives the
                    // adapter a fresh empty list.
                    if (mList.size() == 0) {
                        resultTxt = getString(R.string.GENERAL_NO_GAMES); // No games to display
                        mList = new ArrayList<>();
                    }
                    // Both checks are needed: onDestroy clears the adapter, and mResult is only
                    // set once the member layout has been inflated.
                    if (mHistoryRecyclerviewAdapter != null) {
                        mHistoryRecyclerviewAdapter.setList(mList);
                        mHistoryRecyclerviewAdapter.notifyDataSetChanged();
                    }
                    if (mResult != null) {
                        mResult.setText(resultTxt);
                    }
                    break;
            }
        }
    }
}
