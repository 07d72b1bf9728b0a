/*
 * Builds and refreshes the "find a game" tab of the play screen, where the player picks game
 * modes, time controls and an opponent rating filter, then starts a search. onCreate loads the
 * time controls for each game type into mRatesList, and onCreateView hands back a FrameLayout that
 * reloadView fills with a freshly inflated layout. reloadView runs again on each EVENT_BADGE
 * broadcast, which arrives only between onResume and onPause. It then sets up either the tablet or
 * the mobile controls. Switches, radio buttons and the dialogs' positive clicks all write to
 * Globals.m_preferences, and the labels are rebuilt from those preferences.
 */
package com.eltatec.directplay.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.PreferenceTimeControl;
import com.eltatec.data.TimeControl;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.directplay.activity.PlayersListAvailableActivity;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.lib.Utils;
import com.eltatec.managers.EventManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.activity.CreateAccountActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlayTabFind extends Fragment {

    /**
     * Request codes passed to setTargetFragment for each dialog: OPPELO for the single mobile
     * rating dialog, RANGE and NEAR for the two tablet rating dialogs, RATES for all three
     * time-control dialogs.
     */
    public static final int DIALOG_FRAGMENT_NEAR = 1;
    public static final int DIALOG_FRAGMENT_OPPELO = 4;
    public static final int DIALOG_FRAGMENT_RANGE = 2;
    public static final int DIALOG_FRAGMENT_RATES = 3;

    /**
     * Shared editor, replaced by a fresh edit() before each batch of writes and committed at the
     * end of that batch.
     */
    SharedPreferences.Editor editor;

    private View rootView;
    /**
     * Keyed by game type and filled once in onCreate. It supplies the lists shown by the rate
     * dialogs and the keys that doPositiveClick saves.
     */
    HashMap<String, ArrayList<PreferenceTimeControl>> mRatesList = new HashMap<>();
    /**
     * True when exactly one mode switch is on. onCheckedChangeMode uses it to stop that last
     * switch from being turned off.
     */
    Boolean mHasOnlyOneModeSelected = true;
    Switch mBtnSwitchStd;
    Switch mBtnSwitchChess960;
    Switch mBtnSwitchPzb;
    LocalBroadcastManager localBroadcastManager = null;
    private LocalAppEventMessageReceiver mAppEventMessageReceiver = null;
    /**
     * The dialogs are created once per fragment instance and kept across reloadView calls, so
     * their state survives view rebuilds; only their target fragment is set again.
     */
    private PlayRatesDialog dialogRatesStd_Mobile = null;
    private PlayRatesDialog dialogRatesChess960_Mobile = null;
    private PlayRatesDialog dialogRatesPzb_Mobile = null;
    private PlayOppeloDialog dialogOppelo_Mobile = null;
    TextView oppeloText;
    Button mFindOpponentButton;
    Button mGuestInvitationButton;
    Button mEventButton;

    private FrameLayout mFrameLayout;

    private View.OnClickListener mFindOpponentButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cast assumes the host is PlayActivity, which also provides isTablet and the
            // search start.
            PlayActivity activity = (PlayActivity)getActivity();
            activity.startFindOpponent();
        }
    };
    private View.OnClickListener mEventButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EventManager.displayLastBadgeUrl();
        }
    };

    private CompoundButton.OnCheckedChangeListener mRateOfPlayStdSwitchOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            onCheckedChangeMode("std", v, isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener mRateOfPlayChess960SwitchOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            onCheckedChangeMode("chess960", v, isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener mRateOfPlayPzbSwitchOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            onCheckedChangeMode("pzb", v, isChecked);
        }
    };
    private View.OnClickListener mRateOfPlayStdButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showRatesOfPlayDialog_Mobile("std");
        }
    };
    private View.OnClickListener mRateOfPlayChess960ButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showRatesOfPlayDialog_Mobile("chess960");
        }
    };
    private View.OnClickListener mRateOfPlayPzbButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showRatesOfPlayDialog_Mobile("pzb");
        }
    };
    private View.OnClickListener mOppeloOptionsButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOppeloDialog_Mobile();
        }
    };

    // tablet
    private PlayOppeloDialog dialogOppelo_Interval_Tablet = null;
    private PlayOppeloDialog dialogOppelo_NextTo_Tablet = null;

    private View.OnClickListener mOppEloRangeButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            changeOppRangeElo_Tablet();
        }
    };
    private View.OnClickListener mOppEloNearButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            changeOppNearElo_Tablet();
        }
    };
    private View.OnClickListener mAvailablePlayersrButtonOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PlayersListAvailableActivity.class);
            startActivity(intent);
        }
    };

    private RadioGroup.OnCheckedChangeListener mOppChoiceOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Writes the stored choice string for the radio button just checked; an id not listed
            // leaves the editor empty, and the commit then writes nothing.
            editor = Globals.m_preferences.edit();

            switch (checkedId) {
                case R.id.opponent_elo_all:
                    editor.putString("elo_choice_opponent", "all");
                    break;
                case R.id.opponent_elo_between:
                    editor.putString("elo_choice_opponent", "interval");
                    break;
                case R.id.opponent_elo_near:
                    editor.putString("elo_choice_opponent", "nextto");
                    break;
                case R.id.opponent_elo_sup:
                    editor.putString("elo_choice_opponent", "sup");
                    break;
            }
            editor.commit();
        }
    };
    public static PlayTabFind newInstance() {
        Bundle args = new Bundle();

        PlayTabFind fragment = new PlayTabFind();
        // The argument bundle is empty; all state comes from preferences and the globals.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept until onDestroy and used to register and unregister the event receiver on each
        // resume/pause cycle.
        localBroadcastManager = LocalBroadcastManager.getInstance((PlayActivity)getActivity());
        // Loaded here rather than in onCreateView, so view rebuilds reuse the same lists.
        initRatesOfPlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("APPMSG_EVENT");
        // The null check keeps a second resume from registering a duplicate receiver; onPause
        // resets the field so the next resume registers again.
        if (mAppEventMessageReceiver == null) {
            mAppEventMessageReceiver = new LocalAppEventMessageReceiver();
            localBroadcastManager.registerReceiver(mAppEventMessageReceiver, filter);
        }
        // Requested only after the receiver is registered, so any EVENT_BADGE broadcast sent from
        // then on reaches this fragment while it stays resumed.
        EventManager.requestUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAppEventMessageReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppEventMessageReceiver);
            mAppEventMessageReceiver = null;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        localBroadcastManager = null;
    }
    public class LocalAppEventMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage message = intent.getParcelableExtra("msg");
            // Only EVENT_BADGE is acted on; any other message id is ignored.
            switch (message.id) {
                case "EVENT_BADGE":
                    reloadView();
                    break;
            }
        }
    }
    @Override public void onDestroyView() {
        super.onDestroyView();

        // Detaches the inflated layout so nothing holds the old views after the view is destroyed.
        mFrameLayout.removeAllViews();
        mFrameLayout = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A plain container whose single child reloadView can swap out without the fragment
        // replacing its root view.
        mFrameLayout = new FrameLayout(getActivity());
        reloadView();
        return mFrameLayout;
    }
    /**
     * Throws away the current layout and inflates a new one, then rebinds every view field and
     * listener. Any code that keeps a view reference must re-read it after this runs.
     */
    private void reloadView() {

        PlayActivity activity = (PlayActivity)getActivity();

        mFrameLayout.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent and added by hand, so layout params from a parent are not
        // applied during inflation.
        rootView = layoutInflater.inflate(R.layout.directplay_play_find, null);
        mFrameLayout.addView(rootView);

        oppeloText = rootView.findViewById(R.id.oppelo_value);
        mFindOpponentButton = rootView.findViewById(R.id.btn_play_find);
        mFindOpponentButton.setOnClickListener(mFindOpponentButtonOnClickListener);

        mEventButton = rootView.findViewById(R.id.btn_event);
        // The event button is hidden when no event is active, or on a non-tablet held in portrait
        // with density below 2. For example, a phone with density 1.5 hides it in portrait and
        // shows it in landscape; a tablet shows it in both whenever an event is active.
        if (!EventManager.isEventActive() || (!activity.isTablet() && ((getResources().getDisplayMetrics().density < 2) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))) {
            mEventButton.setVisibility(View.GONE);
        } else {
            String title = EventManager.getLastBadgeTitle();
            mEventButton.setText(title);
            mEventButton.setOnClickListener(mEventButtonOnClickListener);
            mEventButton.setVisibility(View.VISIBLE);
        }
        mGuestInvitationButton = rootView.findViewById(R.id.btn_guest_invitation);
        mGuestInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                startActivity(intent);
            }
        });
        // Shown only to guest players, and opens account creation.
        mGuestInvitationButton.setVisibility(UserInfoManager.isPlayerGuest() ? View.VISIBLE : View.GONE);

        CardView cardViewOppElo = rootView.findViewById(R.id.card_opponent_elo);
        // Null check because the layout used for some configurations may not contain this card.
        if (cardViewOppElo != null) {
            // enable opp elo card_view only for active members
            Utils.enableViewGroupAndChildren(cardViewOppElo, UserInfoManager.isMembershipActive());
        }
        // Both branches call initInterface first, then add their own rating filter controls.
        if (activity.isTablet()) {
            initTabletInterface();
        } else {
            initMobileLikeInterface();
        }
    }
    void onCheckedChangeMode (String mode, CompoundButton buttonView, Boolean isChecked) {

        // Guard for the last active mode: with one switch on, unchecking it is undone and nothing
        // is saved. The undo fires the listener again with isChecked true, which stores the mode
        // as on again and recounts.
        if (mHasOnlyOneModeSelected && !isChecked) {
            buttonView.setChecked(true);
            return;
        }
        // The preference is saved and the count refreshed before the row's enabled state is
        // re-read from preferences.
        savePlayingMode(mode, isChecked);
        initRateOfPlayByPlayMode(mode);
    }
    void initRatesOfPlay() {

        String [] gameTypes = Globals.aGetGameTypes();
        for (String mode : gameTypes) {
            // One list per game type from Globals; a type with no case in the switches below still
            // gets an entry here but no row on screen.
            mRatesList.put(mode, Globals.aGetTimeControlsList(mode));
        }
    }
    /**
     * Rebuilds each mode's label from the selected time controls, sorted by value and joined with
     * three tabs. For example, two selected controls A and B with A sorting first give "A\t\t\tB";
     * none selected gives an empty label.
     */
    void updateRatesOfPlaySelected() {

        String [] gameTypes = Globals.aGetGameTypes();
        for (String mode : gameTypes) {
            ArrayList<TimeControl> tcList = Globals.getRatesOfPlaySelected(mode);
            Collections.sort(tcList, TimeControl.comparatorByValue);
            String [] values = new String[tcList.size()];
            for (int i = 0; i < tcList.size(); i++) {
                TimeControl tc = tcList.get(i);
                values[i] = tc.toShortString();
            }
            int ratesViewId = -1;
            switch (mode) {
                case "std":
                    ratesViewId = R.id.std_rates_of_play;
                    break;
                case "chess960":
                    ratesViewId = R.id.chess960_rates_of_play;
                    break;
                case "pzb":
                    ratesViewId = R.id.pzb_rates_of_play;
                    break;
            }
            // Game types with no row in this layout are skipped.
            if (ratesViewId == -1) {
                continue;
            }
            TextView rateTextView = (TextView)rootView.findViewById(ratesViewId);
            rateTextView.setText(TextUtils.join("\t\t\t", values));
        }
    }
    void initInterface() {

        // Each rate dialog is built once with that mode's list from mRatesList, which must already
        // be filled by onCreate.
        if (dialogRatesStd_Mobile == null) {
            dialogRatesStd_Mobile = PlayRatesDialog.newInstance(mRatesList.get("std"), "std");
        }
        dialogRatesStd_Mobile.setTargetFragment(this, DIALOG_FRAGMENT_RATES);

        if (dialogRatesChess960_Mobile == null) {
            dialogRatesChess960_Mobile = PlayRatesDialog.newInstance(mRatesList.get("chess960"), "chess960");
        }
        dialogRatesChess960_Mobile.setTargetFragment(this, DIALOG_FRAGMENT_RATES);

        if (dialogRatesPzb_Mobile == null) {
            dialogRatesPzb_Mobile = PlayRatesDialog.newInstance(mRatesList.get("pzb"), "pzb");
        }
        dialogRatesPzb_Mobile.setTargetFragment(this, DIALOG_FRAGMENT_RATES);

        // Labels are filled before the switches are wired, so the rows show the saved selection
        // from the start.
        updateRatesOfPlaySelected();

        setGameModeTitle("std");
        setGameModeTitle("chess960");
        setGameModeTitle("pzb");

        // btn modes switch
        mBtnSwitchStd= rootView.findViewById(R.id.btn_std_switch);
        // Switch states come from the per-mode preferences, defaulting to off.
        mBtnSwitchChess960 = rootView.findViewById(R.id.btn_chess960_switch);
        mBtnSwitchPzb = rootView.findViewById(R.id.btn_pzb_switch);

        mBtnSwitchStd.setChecked(Globals.m_preferences.getBoolean("challenges_gametype_std", false));
        mBtnSwitchChess960.setChecked(Globals.m_preferences.getBoolean("challenges_gametype_chess960", false));
        mBtnSwitchPzb.setChecked(Globals.m_preferences.getBoolean("challenges_gametype_pzb", false));

        // Counted before the listeners are attached. The setChecked calls above therefore save
        // nothing and do not pass through the last-mode guard.
        checkHasOnlyOneModeSelected();

        mBtnSwitchStd.setOnCheckedChangeListener(mRateOfPlayStdSwitchOnCheckedChangeListener);
        mBtnSwitchChess960.setOnCheckedChangeListener(mRateOfPlayChess960SwitchOnCheckedChangeListener);
        mBtnSwitchPzb.setOnCheckedChangeListener(mRateOfPlayPzbSwitchOnCheckedChangeListener);

        String [] aModes = Globals.aGetGameTypes();
        // Enables or greys each mode's label and choice button according to its saved switch
        // state.
        for (String mode : aModes) {
            initRateOfPlayByPlayMode(mode);
        }

        // btn choice play rates of play switch
        Button btnChoiceStd = rootView.findViewById(R.id.btn_std_rate_of_play_choice);
        Button btnChoiceChess960 = rootView.findViewById(R.id.btn_chess960_rate_of_play_choice);
        Button btnChoicePzb = rootView.findViewById(R.id.btn_pzb_rate_of_play_choice);

        // The choice buttons get a single glyph, built from a hex code and drawn in the icon font
        // asset. The rate labels beside them open the same dialog.
        btnChoiceStd.setAllCaps(false);
        btnChoiceChess960.setAllCaps(false);
        btnChoicePzb.setAllCaps(false);

        String unicodeStr = "f105";

        String str = ""+(char)Integer.parseInt(unicodeStr, 16);
        // The typeface is loaded from assets on every call, once per rebuild.
        Typeface fontAwesome_Solid_TypeFace = Typeface.createFromAsset(getContext().getAssets(), "fa-solid-900.ttf");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str);
        stringBuilder.setSpan(new CustomTypefaceSpan("", fontAwesome_Solid_TypeFace), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        btnChoiceStd.setText(stringBuilder);
        btnChoiceChess960.setText(stringBuilder);
        btnChoicePzb.setText(stringBuilder);

        btnChoiceStd.setOnClickListener(mRateOfPlayStdButtonOnClickListener);
        btnChoiceChess960.setOnClickListener(mRateOfPlayChess960ButtonOnClickListener);
        btnChoicePzb.setOnClickListener(mRateOfPlayPzbButtonOnClickListener);

        TextView stdTV = rootView.findViewById(R.id.std_rates_of_play);
        TextView chess960TV = rootView.findViewById(R.id.chess960_rates_of_play);
        TextView pzbTV = rootView.findViewById(R.id.pzb_rates_of_play);

        stdTV.setOnClickListener(mRateOfPlayStdButtonOnClickListener);
        chess960TV.setOnClickListener(mRateOfPlayChess960ButtonOnClickListener);
        pzbTV.setOnClickListener(mRateOfPlayPzbButtonOnClickListener);
    }
    void initMobileLikeInterface() {

        // Shared mode and time-control setup, then the mobile rating filter: one dialog covering
        // every choice, opened from a glyph button or the value text.
        initInterface();

        // Define Oppelo dialog
        if (dialogOppelo_Mobile == null) {
            dialogOppelo_Mobile = PlayOppeloDialog.newInstance("spinnerforallchoices");
        }
        dialogOppelo_Mobile.setTargetFragment(this, DIALOG_FRAGMENT_OPPELO);

        // Fills the value text before the button is wired, so it shows the stored filter straight
        // away.
        changeOppeloValue();

        String unicodeStr = "f105";

        String str = ""+(char)Integer.parseInt(unicodeStr, 16);
        Typeface fontAwesome_Solid_TypeFace = Typeface.createFromAsset(getContext().getAssets(), "fa-solid-900.ttf");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str);
        stringBuilder.setSpan(new CustomTypefaceSpan("", fontAwesome_Solid_TypeFace), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Button btnChoice = rootView.findViewById(R.id.btn_oppelo_choice);
        btnChoice.setAllCaps(false);
        btnChoice.setText(stringBuilder);
        // The button is greyed for non-members, but it stays clickable.
        btnChoice.setTextColor(getResources().getColor(UserInfoManager.isMembershipActive() ? R.color.actionbar_bg1 : R.color.dark_gray));
        btnChoice.setOnClickListener(mOppeloOptionsButtonOnClickListener);

        oppeloText.setOnClickListener(mOppeloOptionsButtonOnClickListener);

    }
    /**
     * Sets a switch's label to a glyph, a space and the mode name. The first character uses the
     * icon font and the rest the light font. For "std" the string is the glyph followed by "
     * Standard", with spans 0 to 1 and 1 to length. Unknown modes return without changing
     * anything.
     */
    void setGameModeTitle(String mode) {

        String unicodeStr = null;
        String str = null;
        Switch modeBtn = null;
        String modeName = null;
        switch (mode) {
            case "std":
                modeBtn = rootView.findViewById(R.id.btn_std_switch);
                modeName = "Standard";
                unicodeStr = "f43c";
                break;
            case "chess960":
                modeBtn = rootView.findViewById(R.id.btn_chess960_switch);
                modeName = "Chess960";
                unicodeStr = "f074";
                break;
            case "pzb":
                modeBtn = rootView.findViewById(R.id.btn_pzb_switch);
                modeName = "Battle";
                unicodeStr = "f12e";
                break;
            default:
                return;
        }
        str = ""+(char)Integer.parseInt(unicodeStr, 16) + " "+modeName;

        Typeface fontAwesome_Solid_TypeFace = Typeface.createFromAsset(getContext().getAssets(), "fa-solid-900.ttf");
        Typeface robotoLightTypeFace = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str);
        stringBuilder.setSpan(new CustomTypefaceSpan("", fontAwesome_Solid_TypeFace), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        stringBuilder.setSpan(new CustomTypefaceSpan("", robotoLightTypeFace), 1, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        modeBtn.setText(stringBuilder);
    }
    /**
     * Counts checked switches among the three. Exactly one gives true; zero or two or more give
     * false, and the guard in onCheckedChangeMode then does nothing.
     */
    void checkHasOnlyOneModeSelected() {

        Switch modeBtn = null;
        int countChecked = 0;
        modeBtn = rootView.findViewById(R.id.btn_std_switch);
        countChecked += modeBtn.isChecked() ? 1 : 0;
        modeBtn = rootView.findViewById(R.id.btn_chess960_switch);
        countChecked += modeBtn.isChecked() ? 1 : 0;
        modeBtn = rootView.findViewById(R.id.btn_pzb_switch);
        countChecked += modeBtn.isChecked() ? 1 : 0;
        mHasOnlyOneModeSelected = countChecked == 1;
    }
    /**
     * Reads the saved preference rather than the switch itself, so it must run after
     * savePlayingMode whenever a switch changes. Unknown modes return early.
     */
    void initRateOfPlayByPlayMode(String mode) {

        // set rate of play choice button enabled or not from switch
        Boolean isChecked = Globals.m_preferences.getBoolean("challenges_gametype_"+mode, false);
        int textId = -1;
        int btnId = -1;

        switch (mode) {
            case "std":
                textId = R.id.std_rates_of_play;
                btnId = R.id.btn_std_rate_of_play_choice;
                break;
            case "chess960":
                textId = R.id.chess960_rates_of_play;
                btnId = R.id.btn_chess960_rate_of_play_choice;
                break;
            case "pzb":
                textId = R.id.pzb_rates_of_play;
                btnId = R.id.btn_pzb_rate_of_play_choice;
                break;
        }
        if (textId == -1) {
            return;
        }
        TextView rateOfPlayTextView = (TextView)rootView.findViewById(textId);
        rateOfPlayTextView.setEnabled(isChecked);

        Button rateOfPlayButtonChoice = (Button) rootView.findViewById(btnId);
        rateOfPlayButtonChoice.setEnabled(isChecked);
        // Colour follows the enabled state: the action bar colour when on, dark gray when off.
        rateOfPlayButtonChoice.setTextColor(getResources().getColor(isChecked ? R.color.actionbar_bg1 : R.color.dark_gray));
    }

    void savePlayingMode(String mode, Boolean isChecked) {

        // Stored through Globals under "challenges_gametype_" plus the mode, the same key
        // initInterface and initRateOfPlayByPlayMode read.
        Globals.setPreferenceVariable("challenges_gametype_"+mode, isChecked);
        checkHasOnlyOneModeSelected();
    }
    /**
     * Opens the rate dialog kept for the mode, which initInterface must have created first.
     */
    void showRatesOfPlayDialog_Mobile(String mode) {

        PlayRatesDialog dlg = null;
        switch (mode) {
            case "std":
                dlg = dialogRatesStd_Mobile;
                break;
            case "chess960":
                dlg = dialogRatesChess960_Mobile;
                break;
            case "pzb":
                dlg = dialogRatesPzb_Mobile;
                break;
            default:
                return;
        }
        // A non-null dialog means it is already showing, so a second tap does not stack another
        // copy.
        if (dlg.getDialog() == null) {
            dlg.show(getActivity().getSupportFragmentManager(), "PlayRatesDialog");
        }
    }
    void showOppeloDialog_Mobile() {

        if (dialogOppelo_Mobile.getDialog() == null) {
            dialogOppelo_Mobile.show(getActivity().getSupportFragmentManager(), "PlayOppeloDialog");
        }
    }
    /**
     * Writes the stored opponent rating filter into the mobile value text and, where present, the
     * tablet radio button labels.
     */
    private void changeOppeloValue() {

        if (rootView == null)
            return;

        if (oppeloText != null) {
            int opt = -1;
            // Non-members are always shown "all", whatever is stored.
            String elo_choice = UserInfoManager.isMembershipActive() ? Globals.m_preferences.getString("elo_choice_opponent", "all") : "all";
            // Maps the stored string to an option number: all 0, interval 2, sup 3, nextto 4. An
            // unrecognised string stays at -1 and falls to the "all" text below.
            switch (elo_choice) {
                case "all":
                    opt = 0;
                    break;
                case "sup":
                    opt = 3;
                    break;
                case "interval":
                    opt = 2;
                    break;
                case "nextto":
                    opt = 4;
                    break;
            }
            String value = "";
            switch (opt) {
                case 2:
                    // Defaults are a range of 0 to 3000 and a near margin of 100 when nothing is
                    // stored yet.
                    value = String.format(getResources().getString(R.string.opponent_elo_between),
                            Globals.m_preferences.getInt("elo_min_opponent",0),
                            Globals.m_preferences.getInt("elo_max_opponent",3000));
                    break;
                case 3:
                    value = getResources().getString(R.string.opponent_elo_sup);
                    break;
                case 4:
                    value = String.format(getResources().getString(R.string.opponent_elo_near) ,
                                    Globals.m_preferences.getInt("elo_near_opponent",100));
                    break;
                default:
                    value = getResources().getString(R.string.opponent_elo_all);
                    break;
            }
            oppeloText.setText(value);
        }
        RadioButton btnBetween = rootView.findViewById(R.id.opponent_elo_between);
        RadioButton btnNextto = rootView.findViewById(R.id.opponent_elo_near);

        // These radio buttons exist only in some layouts, hence the null checks.
        if (btnBetween != null) {
            btnBetween.setText(String.format(getResources().getString(R.string.opponent_elo_between),
                    Globals.m_preferences.getInt("elo_min_opponent", 0),
                    Globals.m_preferences.getInt("elo_max_opponent", 3000)));
        }
        if (btnNextto != null) {
            btnNextto.setText(String.format(getResources().getString(R.string.opponent_elo_near),
                    Globals.m_preferences.getInt("elo_near_opponent", 100)));
        }
    }
    /**
     * Called by the dialogs on confirm; which preferences are written depends on the dialog's
     * class.
     */
    public void doPositiveClick(DialogFragment dialog) {

        if (dialog instanceof PlayRatesDialog) {
            PlayRatesDialog ratesDialog = (PlayRatesDialog)dialog;
            String mode = ratesDialog.getPlayMode();
            ArrayList <String> choices = ratesDialog.getSelectedItems();
            // The mode's list gives every key, so unselected controls are written as false, not
            // left at old values. For mode "std" and a key k, the key written is "std_tc_" plus k.
            ArrayList<PreferenceTimeControl> tcList = mRatesList.get(mode);

            editor = Globals.m_preferences.edit();
            //noinspection ForLoopReplaceableByForEach
            for (int i=0; i<tcList.size(); i++) {
                PreferenceTimeControl tc = tcList.get(i);
                editor.putBoolean(mode+"_tc_"+tc.key, choices.contains(tc.key));
            }
            // Committed before the labels are rebuilt from the selected controls.
            editor.commit();
            updateRatesOfPlaySelected();
            return;
        } else if (dialog instanceof PlayOppeloDialog) {

            editor = Globals.m_preferences.edit();

            PlayOppeloDialog currentDlg = (PlayOppeloDialog) dialog;
            // All three numbers and the chosen option are written together, whichever option the
            // user picked.
            editor.putInt("elo_min_opponent", currentDlg.getMin());
            editor.putInt("elo_max_opponent", currentDlg.getMax());
            editor.putInt("elo_near_opponent", currentDlg.getNear());
            editor.putString("elo_choice_opponent", currentDlg.getOptSelected());

            editor.commit();
            changeOppeloValue();
            return;
        }
    }
    public void doNegativeClick(DialogFragment dialog) {
        // Closes the dialog without saving anything.
        dialog.getDialog().cancel();
    }
    void initTabletInterface() {

        // Tablet setup: shared mode controls, then radio buttons for the rating filter, two
        // dialogs to edit the range and the near margin, and an optional button listing available
        // players.
        if (rootView == null)
            return;

        PlayActivity activity = (PlayActivity)getActivity();
        initInterface();

        // range elo
        if (dialogOppelo_Interval_Tablet == null) {
            // Separate dialogs per setting, each with its own request code so their results can be
            // told apart.
            dialogOppelo_Interval_Tablet = PlayOppeloDialog.newInstance("interval");
        }
        dialogOppelo_Interval_Tablet.setTargetFragment(this, DIALOG_FRAGMENT_RANGE);

        // next to elo
        if (dialogOppelo_NextTo_Tablet == null) {
            dialogOppelo_NextTo_Tablet = PlayOppeloDialog.newInstance("nextto");
        }
        dialogOppelo_NextTo_Tablet.setTargetFragment(this, DIALOG_FRAGMENT_NEAR);

        ImageButton oppEloRangeButton = rootView.findViewById(R.id.btn_oppelo_range);
        ImageButton oppEloNearButton = rootView.findViewById(R.id.btn_oppelo_near);

        RadioGroup oppEloRadioGroup = rootView.findViewById(R.id.opponent_elo_radio_group);
        // Non-members see "all" checked regardless of the stored choice. An unrecognised stored
        // value leaves the group as inflated.
        String elo_choice = UserInfoManager.isMembershipActive() ? Globals.m_preferences.getString("elo_choice_opponent", "all") : "all";
        switch (elo_choice) {
            case "all":
                oppEloRadioGroup.check(R.id.opponent_elo_all);
                break;
            case "sup":
                oppEloRadioGroup.check(R.id.opponent_elo_sup);
                break;
            case "interval":
                oppEloRadioGroup.check(R.id.opponent_elo_between);
                break;
            case "nextto":
                oppEloRadioGroup.check(R.id.opponent_elo_near);
                break;
        }

        oppEloRangeButton.setOnClickListener(mOppEloRangeButtonOnClickListener);
        oppEloNearButton.setOnClickListener(mOppEloNearButtonOnClickListener);
        // Attached after the initial check, so restoring the saved option does not write it back
        // to preferences.
        oppEloRadioGroup.setOnCheckedChangeListener(mOppChoiceOnCheckedChangeListener);

        changeOppelo_Tablet();

        Button availablePlayersButton = rootView.findViewById(R.id.btn_players_available);
        // Absent from some layouts, so it is wired only when found.
        if (availablePlayersButton != null) {
            availablePlayersButton.setOnClickListener(mAvailablePlayersrButtonOnClickListener);
        }
    }
    /**
     * Refreshes the tablet radio labels with the stored range and margin. Unlike
     * changeOppeloValue, it expects both buttons to exist.
     */
    void changeOppelo_Tablet() {

        if (rootView == null)
            return;

        RadioButton btnBetween = rootView.findViewById(R.id.opponent_elo_between);
        RadioButton btnNextto = rootView.findViewById(R.id.opponent_elo_near);

        btnBetween.setText( String.format(getResources().getString(R.string.opponent_elo_between) ,
                Globals.m_preferences.getInt("elo_min_opponent",0),
                Globals.m_preferences.getInt("elo_max_opponent",3000)));

        btnNextto.setText( String.format(getResources().getString(R.string.opponent_elo_near) ,
                Globals.m_preferences.getInt("elo_near_opponent",100)));
    }
    public void changeOppRangeElo_Tablet() {

        // Same already-showing guard as the mobile dialogs; the range dialog must have been
        // created by initTabletInterface.
        if (dialogOppelo_Interval_Tablet.getDialog() == null) {
            dialogOppelo_Interval_Tablet.show(getActivity().getSupportFragmentManager(), "PlayOppeloRangeDialog");
        }
    }
    public void changeOppNearElo_Tablet() {

        // Opens the near-margin dialog unless it is already showing.
        if (dialogOppelo_NextTo_Tablet.getDialog() == null) {
            dialogOppelo_NextTo_Tablet.show(getActivity().getSupportFragmentManager(), "PlayOppeloNearDialog");
        }
    }
}
