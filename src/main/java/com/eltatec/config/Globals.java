package com.eltatec.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatec.R;
import com.eltatec.app.EltaTecApp;
import com.eltatec.board.config.ChessBoardConfig;
import com.eltatec.data.OpponentEloSettings;
import com.eltatec.data.PreferenceTimeControl;
import com.eltatec.data.TimeControl;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.Eics;
import com.eltatec.managers.SettingsManager;
import com.eltatec.shared.activity.MainActivity;

import java.util.ArrayList;

/**
 * Application wide state and helpers. Everything is static and usable once init() has run from
 * the application's onCreate.
 */
public class Globals {

    /**
     * The app's single preference store (the default shared preferences).
     */
    public static SharedPreferences m_preferences = null;

    private static Context m_appContext = null;

    /**
     * Tells the consumers of a changed preference: SettingsManager (server variables, settings
     * screens) and, for a board setting, ChessBoardConfig under the name of its field. Kept here
     * because the preferences hold their listeners only weakly.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener m_preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key means the preferences were cleared.
            if (key == null) return;
            SettingsManager.variableUpdated(key);
            String field = getBoardConfigField(key);
            if (field != null) {
                ChessBoardConfig.init();
                ChessBoardConfig.wasUpdated(field);
            }
        }
    };

    /**
     * The ChessBoardConfig field read from a preference key, or null.
     */
    private static String getBoardConfigField(String key) {
        switch (key) {
            case "board":
                return "board";
            case "pieces":
                return "pieces";
            case "lastmove":
                return "lastmoveType";
            case "hidecoordinates":
                return "hideCoordinates";
            case "show_in_check_attack":
                return "showInCheckAttack";
            case "show_possiblemoves":
                return "showPossibleMoves";
            case "premove":
                return "enablePremove";
            case "autopromotion":
                return "autopromotion";
        }
        return null;
    }

    public static void init(Context appContext) {
        m_appContext = appContext;
        m_preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The singleton is created on the application context, before any activity asks for it.
        LocalBroadcastManager.getInstance(appContext);
        initDefaultSelections();
        Eics.init();
        ChessBoardConfig.init();
        m_preferences.registerOnSharedPreferenceChangeListener(m_preferencesListener);
    }

    public static Context getAppContext() {
        return m_appContext;
    }

    public static Resources getResources() {
        return m_appContext.getResources();
    }

    /**
     * The activity currently visible, or null while the app is in background.
     */
    public static Activity getCurrentActivity() {
        return EltaTecApp.currentActivity;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                             PREFERENCES                                //
    ////////////////////////////////////////////////////////////////////////////

    public static void setPreferenceVariable(String key, boolean value) {
        m_preferences.edit().putBoolean(key, value).apply();
    }

    public static void setPreferenceVariable(String key, String value) {
        m_preferences.edit().putString(key, value).apply();
    }

    public static void setPreferenceVariable(String key, int value) {
        m_preferences.edit().putInt(key, value).apply();
    }

    /**
     * First run: the standard game type and the default time controls of each mode are selected.
     * A stored value, even false, is never overwritten.
     */
    private static void initDefaultSelections() {
        SharedPreferences.Editor editor = m_preferences.edit();
        if (!m_preferences.contains("challenges_gametype_std")) {
            editor.putBoolean("challenges_gametype_std", true);
        }
        for (String mode : aGetGameTypes()) {
            for (PreferenceTimeControl tc : aGetTimeControlsList(mode)) {
                String prefName = mode + "_tc_" + tc.key;
                if (tc.isDefault && !m_preferences.contains(prefName)) {
                    editor.putBoolean(prefName, true);
                }
            }
        }
        editor.apply();
    }

    ////////////////////////////////////////////////////////////////////////////
    //                     SERVER AND WEB SITE SETTINGS                       //
    ////////////////////////////////////////////////////////////////////////////
    // Each value comes from res/values/config.xml; a preference of the same name overrides it.

    public static String getGamingZoneHost() {
        return m_preferences.getString("gaming_zone_host", getResources().getString(R.string.gaming_zone_host));
    }

    public static int getGamingZonePort() {
        return m_preferences.getInt("gaming_zone_port", getResources().getInteger(R.integer.gaming_zone_port));
    }

    public static boolean getGamingZoneSsl() {
        return m_preferences.getBoolean("gaming_zone_ssl", getResources().getBoolean(R.bool.gaming_zone_ssl));
    }

    public static int getServerImplNum() {
        return m_preferences.getInt("server_impl_num", getResources().getInteger(R.integer.server_impl_num));
    }

    /**
     * Scheme and host, without a trailing slash: callers append paths starting with "/".
     */
    public static String getWebsiteUrl() {
        return m_preferences.getString("website_url", getResources().getString(R.string.website_url));
    }

    public static String getAndroidSiteCode() {
        return m_preferences.getString("android_site_code", getResources().getString(R.string.android_site_code));
    }

    public static String getBillingLicenceKey() {
        return m_preferences.getString("billing_licence_key", getResources().getString(R.string.billing_licence_key));
    }

    ////////////////////////////////////////////////////////////////////////////
    //                  GAME TYPES, TIME CONTROLS, OPPONENT ELO               //
    ////////////////////////////////////////////////////////////////////////////

    public static String[] aGetGameTypes() {
        return new String[] {"std", "chess960", "pzb"};
    }

    /**
     * Token appended as "/token" to each time control of a seek: the game type letter the server
     * uses in offers and games ('f' Chess960, 'p' battle). Empty for standard games.
     */
    public static String getChallengeVariantType(String gameType) {
        switch (gameType) {
            case "chess960":
                return "f";
            case "pzb":
                return "p";
        }
        return "";
    }

    /**
     * The time controls offered for a mode, as a new list. Keys are "<time>_<increment>", and
     * "perso" for the personalized entry whose values are stored in the preferences.
     */
    public static ArrayList<PreferenceTimeControl> aGetTimeControlsList(String mode) {
        ArrayList<PreferenceTimeControl> list = new ArrayList<>();
        switch (mode) {
            case "std":
                list.add(new PreferenceTimeControl(mode, "Bullet", "1_0", 1, 0));
                list.add(new PreferenceTimeControl(mode, "Bullet", "2_1", 2, 1));
                list.add(new PreferenceTimeControl(mode, "Blitz", "3_0", 3, 0));
                list.add(new PreferenceTimeControl(mode, "Blitz", "3_2", 3, 2));
                list.add(new PreferenceTimeControl(mode, "Blitz", "5_0", 5, 0, true));
                list.add(new PreferenceTimeControl(mode, "Blitz", "5_3", 5, 3));
                list.add(new PreferenceTimeControl(mode, "Rapid", "10_0", 10, 0, true));
                list.add(new PreferenceTimeControl(mode, "Rapid", "15_10", 15, 10));
                list.add(new PreferenceTimeControl(mode, "Classic", "30_0", 30, 0));
                list.add(new PreferenceTimeControl(mode, "Personalized", "perso", -1, -1, false, true));
                break;
            case "chess960":
                list.add(new PreferenceTimeControl(mode, "Blitz", "3_2", 3, 2));
                list.add(new PreferenceTimeControl(mode, "Blitz", "5_0", 5, 0, true));
                list.add(new PreferenceTimeControl(mode, "Rapid", "10_0", 10, 0));
                list.add(new PreferenceTimeControl(mode, "Personalized", "perso", -1, -1, false, true));
                break;
            case "pzb":
                list.add(new PreferenceTimeControl(mode, "Battle", "1_0", 1, 0));
                list.add(new PreferenceTimeControl(mode, "Battle", "3_0", 3, 0, true));
                list.add(new PreferenceTimeControl(mode, "Battle", "5_0", 5, 0));
                break;
        }
        return list;
    }

    /**
     * The selected and valid time controls of a mode, as a new list.
     */
    public static ArrayList<TimeControl> getRatesOfPlaySelected(String mode) {
        ArrayList<TimeControl> list = new ArrayList<>();
        for (PreferenceTimeControl tc : aGetTimeControlsList(mode)) {
            if (tc.isSelectedInPreferences() && tc.isValid()) {
                list.add(tc.getValidTimeControl());
            }
        }
        return list;
    }

    /**
     * The keys of the selected time controls of a mode, as a new list. what is "keys", the only
     * form asked for.
     */
    public static ArrayList<String> getRatesOfPlaySelected(String what, String mode) {
        ArrayList<String> list = new ArrayList<>();
        for (PreferenceTimeControl tc : aGetTimeControlsList(mode)) {
            if (tc.isSelectedInPreferences()) {
                list.add(tc.key);
            }
        }
        return list;
    }

    /**
     * The opponent rating filter stored in the preferences. "all" accepts 0 to 9999, the range a
     * seek sends for it.
     */
    public static OpponentEloSettings getEloOpponentSettings() {
        OpponentEloSettings settings = new OpponentEloSettings();
        settings.type = m_preferences.getString("elo_choice_opponent", "all");
        if (settings.type.equals("all")) {
            settings.min = 0;
            settings.max = 9999;
        } else {
            settings.min = m_preferences.getInt("elo_min_opponent", 0);
            settings.max = m_preferences.getInt("elo_max_opponent", 3000);
        }
        settings.near = m_preferences.getInt("elo_near_opponent", 100);
        return settings;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                              NAVIGATION                                //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Starts an activity from any thread, through the application context.
     */
    public static void startActivity(Class<?> activityClass) {
        Intent intent = new Intent(m_appContext, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_appContext.startActivity(intent);
    }

    /**
     * Shows the login screen alone: MainActivity finishes once connected, so the whole task is
     * cleared and MainActivity starts again as its root.
     */
    public static void goBackToMainActivity() {
        m_appContext.startActivity(getMainActivityIntent());
    }

    /**
     * Same, and MainActivity.onCreate processes msg.
     */
    public static void goBackToMainActivity(AppMessage msg) {
        Intent intent = getMainActivityIntent();
        intent.putExtra("msg", msg);
        m_appContext.startActivity(intent);
    }

    private static Intent getMainActivityIntent() {
        Intent intent = new Intent(m_appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                          DISPLAY AND FORMAT                            //
    ////////////////////////////////////////////////////////////////////////////

    public static int convertDpToPixel(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * "small", "normal", "large" or "xlarge", the suffix of the board drawables.
     */
    public static String getScreenSizeType() {
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
        }
        return "normal";
    }

    /**
     * Usernames are compared without case.
     */
    public static boolean isSameUsername(String username1, String username2) {
        return username1 != null && username1.equalsIgnoreCase(username2);
    }

    /**
     * A duration in seconds as text, e.g. "2 days 3 h 5 min". When bWithDays is false the hours
     * are not split into days.
     */
    public static String sRetTimeElapsedAff(Context context, int seconds, boolean bWithDays) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        String ret = "";
        if (bWithDays && hours >= 24) {
            ret = (hours / 24) + " " + context.getString(R.string.GLOBAL_TIME_DAYS) + " ";
            hours = hours % 24;
        }
        if (hours > 0 || !ret.isEmpty()) {
            ret += hours + " " + context.getString(R.string.time_elapsed_hours) + " ";
        }
        ret += minutes + " " + context.getString(R.string.time_elapsed_minutes);
        return ret;
    }
}
