/*
 * Shows the settings screen from R.xml.settings inside one GeneralPreferenceFragment. One shared
 * static listener keeps the board, pieces and lastmove summaries in step with their stored values,
 * and also sets a sample icon for board and pieces. The activity returns Globals.m_preferences
 * whenever it is asked for SharedPreferences. A local broadcast receiver is registered in onCreate
 * and unregistered in onDestroy. When it gets a connected message, the fragment re-applies the
 * membership check from UserInfoManager to the membership-only options.
 */
package com.eltatec.shared.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatec.R;
import com.eltatec.base.activity.AppCompatPreferenceActivity;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.Piece;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.UserInfoManager;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * These keys are compile-time constants, so the listener can use them as switch case labels,
     * and findPreference uses them to locate entries. Each one must match a key declared in
     * R.xml.settings.
     */
    public static final String KEY_PREF_BOARDS = "board";
    public static final String KEY_PREF_PIECES = "pieces";
    public static final String KEY_PREF_LASTMOVE = "lastmove";

    ////////////////////////////////////////////////////////////////////////////
    //                               FIELDS                                   //
    ////////////////////////////////////////////////////////////////////////////
    GeneralPreferenceFragment mPreferenceFragment = null;

    /**
     * A single static instance serves every bound preference, both for real changes and for the
     * initial call made by bindPreferenceSummaryToValue. It always returns true, so each new value
     * is accepted and stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value received is the one about to be stored, not the old one, so the summary
            // and icon show the new choice.
            String stringValue = value.toString();
            String prefKey = preference.getKey();
            if(preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;

                //keep index for later
                int prefIndex = listPreference.findIndexOfValue(stringValue);

                // Only the board and pieces keys get a sample icon; any other list key gets just
                // its summary.
                switch(prefKey)
                {
                    case KEY_PREF_BOARDS:
                        // p is declared in this case, but the whole switch body is one scope, so
                        // the pieces case below assigns to the same variable without declaring it
                        // again.
                        Drawable p = ChessBoard.getBoardSampleDrawable(stringValue);
                        listPreference.setIcon(p);
                        break;

                    case KEY_PREF_PIECES:
                        p = Piece.getPiecesSampleDrawable(stringValue);
                        listPreference.setIcon(p);
                        break;
                }

                // Set the summary to reflect the new value.
                preference.setSummary(
                        prefIndex >= 0
                                ? listPreference.getEntries()[prefIndex]
                                : null);
            }
            else {
                // Preferences that are not lists show the raw string value as their summary.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////
    //                         ACTIVITY METHODS                               //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The name and mode arguments are ignored; every caller gets the same shared preferences
        // object.
        return Globals.m_preferences;
    }

    /**
     * The size bits of screenLayout are masked out and compared, so xlarge and any larger size
     * class count as true.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The preference must be non-null and stored as a String, or getString cannot read it. An
     * absent value is read as "", which leaves a list summary null.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    ////////////////////////////////////////////////////////////////////////////
    //                               ACTIVITY PATTERN                         //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        mPreferenceFragment = new GeneralPreferenceFragment();
        // The fragment is kept in mPreferenceFragment so that onPlayerConnected can reach it
        // later.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mPreferenceFragment).commit();

        // we need to receive
        // - connection changes to update
        IntentFilter intentFilter = new IntentFilter("APPMSG_CONNECTION");
        mConnectionAppMessageReceived = new LocalConnectionAppMessageReceiver();
        // localBroadcastManager is created in a field initialiser with this activity as its
        // context, so it already exists when onCreate runs.
        localBroadcastManager.registerReceiver(mConnectionAppMessageReceived, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and reset make unregistering happen at most once for the receiver
        // registered in onCreate.
        if(mConnectionAppMessageReceived!=null) {
            localBroadcastManager.unregisterReceiver(mConnectionAppMessageReceived);
            mConnectionAppMessageReceived = null;
        }
    }

    /**
     * Only a connect refreshes the options; a close leaves their enabled state as it was.
     */
    public void onPlayerConnected(boolean connected)
    {
        if(connected) {
            if(mPreferenceFragment!=null) {
                mPreferenceFragment.updateOptions();
            }
        }
    }

////////////////////////////////////////////////////////////////////////////
//                         INTERNAL CLASSES                               //
////////////////////////////////////////////////////////////////////////////
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    private LocalConnectionAppMessageReceiver mConnectionAppMessageReceived = null;
    /**
     * This is an inner, non-static class so that it can call onPlayerConnected on its activity. It
     * reads the AppMessage from the "msg" extra, and any id other than the two handled is ignored.
     */
    public class LocalConnectionAppMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            AppMessage am = intent.getParcelableExtra("msg");
            switch(am.id) {
                // Process first the connection events that don't depend on a user
                case "CONNECTION_CONNECTED":
                    onPlayerConnected(true);
                    break;
                case "CONNECTION_CLOSED":
                    onPlayerConnected(false);
                    break;
            }
        }
    }



    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.ic_close_w);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on xlarge or larger screens.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button simply finishes the activity, returning to whatever screen started it.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The resource must be loaded before the findPreference calls below, or they find
            // nothing.
            addPreferencesFromResource(R.xml.settings);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference(KEY_PREF_BOARDS));
            bindPreferenceSummaryToValue(findPreference(KEY_PREF_PIECES));
            // Each key must name a preference in the resource, because
            // bindPreferenceSummaryToValue calls methods on the result of findPreference.
            bindPreferenceSummaryToValue(findPreference(KEY_PREF_LASTMOVE));

            // This applies the membership state once at creation, before any connection message
            // arrives.
            updateOptions();
        }

        public void updateOptions()
        {
            // The method returns early while the fragment is not attached to an activity.
            if(!isAdded()) return;

            // All four options are enabled or disabled together from the single membership flag.
            boolean membership = UserInfoManager.isMembershipActive();
            Preference pref = findPreference("gamesbyemail");
            pref.setEnabled(membership);
            pref = findPreference("pref_categ_chat");
            pref.setEnabled(membership);
            pref = findPreference("chat_receive_during_games");
            pref.setEnabled(membership);
            pref = findPreference("playvscomputers");
            pref.setEnabled(membership);
        }
    }
}
