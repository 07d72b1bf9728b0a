/*
 * Activity that sets up a shared layout with a toolbar, a tab bar and a content frame, and reacts
 * to connection messages. onCreate inflates the layout, makes the toolbar the action bar and
 * registers a local receiver for "APPMSG_CONNECTION"; the inner receiver maps each message id to
 * onPlayerConnected and, on close, to finish. onDestroy unregisters that receiver and empties the
 * frame.
 */
package com.eltatec.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppMessage;

public class ExtendedActivity extends AppCompatActivity {    

	/**
	 * Kept so onDestroy can unregister the same instance; it is set to null once unregistered,
	 * which also prevents a second unregister.
	 */
	private LocalConnectionAppMessageReceiver mConnectionAppMessageReceived = null;
    LocalBroadcastManager localBroadcastManager;

	Resources ressources;

	public Toolbar myToolbar;
    public TabLayout mTabs;
    public int TABLAYOUT_TABS_MARGIN_MOBILE = 4;

    CoordinatorLayout rootView = null;
    protected FrameLayout frameLayout = null;

    /** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setContentView(R.layout.base_extended_activity);
        rootView = findViewById(R.id.activity_frame_coordinator);
        frameLayout = findViewById(R.id.activity_frame);

        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_close_w);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTabs = (TabLayout) findViewById(R.id.sliding_tabs);

        // local broadcast
        IntentFilter filter = new IntentFilter("APPMSG_CONNECTION");
        mConnectionAppMessageReceived = new LocalConnectionAppMessageReceiver();
        // Registered only with the in-process LocalBroadcastManager, so only broadcasts sent
        // through it with this action reach the receiver.
        localBroadcastManager.registerReceiver(mConnectionAppMessageReceived,filter);

        // set our audio speaker usage
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Walks the tab strip, which is the TabLayout's first child, setting equal margins on each tab
     * and requesting layout; only tabs that exist at call time are changed.
     */
    public void setTabsMargin() {
        for (int i = 0; i < mTabs.getTabCount(); i++) {
            View tab = ((ViewGroup) mTabs.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();

            int margin = Globals.convertDpToPixel(TABLAYOUT_TABS_MARGIN_MOBILE);
            p.setMargins(margin, margin, margin, margin);
            tab.requestLayout();
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (mConnectionAppMessageReceived != null) {
            localBroadcastManager.unregisterReceiver(mConnectionAppMessageReceived);
            mConnectionAppMessageReceived = null;
        }
        localBroadcastManager = null;
        frameLayout.removeAllViews();
        frameLayout = null;
    }

    /**
     * Empty and without a super call, so the back key neither closes nor leaves this activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returns true when the frame's tag string contains "tablet"; before onCreate or after
     * onDestroy the frame is null and the answer is false.
     */
    public boolean isTablet() {
        if (frameLayout == null)
            return false;
        return ((String) frameLayout.getTag()).contains("tablet");
    }
    
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Empty hook; the receiver calls it with true on connect and false on close.
     */
    public void onPlayerConnected(boolean connect) {
    }

    public void hideSoftKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0);
        }
    }

    public class LocalConnectionAppMessageReceiver extends BroadcastReceiver {       
        @Override  
        public void onReceive(Context context, Intent intent) {
            // Each broadcast must carry an AppMessage under "msg"; ids other than the two below
            // are ignored, and on close the activity finishes right after the hook runs.
            AppMessage appMsg = intent.getParcelableExtra("msg");
            String msg_id = appMsg.id;

            switch (msg_id) {
                case "CONNECTION_CONNECTED":
                    onPlayerConnected(true);
                    break;
                case "CONNECTION_CLOSED":
                    onPlayerConnected(false);
                    finish();
                    break;
            }
        }
    }    
}
