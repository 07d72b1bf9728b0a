/*
 * Keeps a static copy of the server's user variables and keeps four local preferences in step with
 * them. setList stores the map the server sends, then compares each preference with its server
 * counterpart and sends a set command only where the two differ. localVariableUpdated pushes a
 * single preference after it changes in settings. The getters read from the stored map, so they
 * need setList to have run first. The two chat preferences have the opposite sense of their server
 * flags: chat enabled means not silenced.
 */
package com.eltatec.managers;

import com.eltatec.config.Globals;
import com.eltatec.data.ServerVariableFormula;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.network.NetworkFactory;

public class DirectVariablesManager {

    /**
     * Stays null until setList runs; the getters and the comparisons in setList use it without a
     * null check.
     */
    private static AppHashMap mVariablesHmap = null;
    /**
     * Lock object; only the assignment in setList takes it.
     */
    private static Object syncData = new Object();

    /**
     * Store server variables and push local settings that differ from them
     */
    public static void setList(AppHashMap hmap) {
        synchronized (syncData) {
            mVariablesHmap = hmap;
        }

        // "gamesbyemail"
        boolean localGamesByEmail = Globals.m_preferences.getBoolean("gamesbyemail", false);
        // Example: preference true and server false makes the values differ, so "set mailpgn 1" is
        // sent; when they match, nothing is sent.
        boolean serverGamesByEmail = mVariablesHmap.getBoolean("mailpgn", false);
        if (localGamesByEmail != serverGamesByEmail) {
            requestUpdateVariableBoolean("mailpgn", localGamesByEmail);
        }

        // "chat_enabled"
        boolean localSilenceTotal = !Globals.m_preferences.getBoolean("chat_enabled", true);
        boolean serverSilenceTotal = mVariablesHmap.getBoolean("silencetotal", false);
        if (localSilenceTotal != serverSilenceTotal) {
            requestUpdateVariableBoolean("silencetotal", localSilenceTotal);
        }

        // "chat_receive_during_games"
        boolean localSilencePlay = !Globals.m_preferences.getBoolean("chat_receive_during_games", true);
        boolean serverSilencePlay = mVariablesHmap.getBoolean("silenceplay", false);
        if (localSilencePlay != serverSilencePlay) {
            requestUpdateVariableBoolean("silenceplay", localSilencePlay);
        }

        // "formula_vscomputers"
        boolean localPlayVsComputers = Globals.m_preferences.getBoolean("playvscomputers", true);
        // The server has no boolean for this setting, so the value comes from the "formula" entry
        // through testAllowPlayVsComputer; the local key "playvscomputers" is reported under the
        // name "formula_vscomputers".
        boolean serverPlayVsComputers = ((ServerVariableFormula) mVariablesHmap.get("formula")).testAllowPlayVsComputer();
        if (localPlayVsComputers != serverPlayVsComputers) {
            requestUpdateVariableBoolean("formula_vscomputers", localPlayVsComputers);
        }

    }

    /**
     * Callback used to update a server variable when a local variable is updated in settings
     */
    public static void localVariableUpdated(String var) {
        // Takes preference keys, not server names, and maps each key to its server variable; keys
        // not listed here are ignored.
        switch (var) {
            case "gamesbyemail":
                requestUpdateVariableBoolean("mailpgn", Globals.m_preferences.getBoolean(var, false));
                break;
            case "chat_enabled":
                requestUpdateVariableBoolean("silencetotal", !Globals.m_preferences.getBoolean(var, true)); // Note the reverse condition
                break;
            case "chat_receive_during_games":
                requestUpdateVariableBoolean("silenceplay", !Globals.m_preferences.getBoolean(var, true)); // Note the reverse condition
                break;
            case "playvscomputers":
                requestUpdateVariableBoolean("formula_vscomputers", Globals.m_preferences.getBoolean(var, true));
                break;
        }
    }


    /*
     * Update a boolean variable on server
     */
    public static void requestUpdateVariableBoolean(String var, boolean value) {
        // Takes server names; booleans go out as 1 or 0, and a name with no case sends nothing.
        switch (var) {
            case "mailpgn":
                boolean oldmailvalue = Globals.m_preferences.getBoolean(var, false);
                NetworkFactory.sendCommand("set mailpgn " + (value ? 1 : 0));
                break;

            case "silencetotal":
                oldmailvalue = Globals.m_preferences.getBoolean(var, true);
                NetworkFactory.sendCommand("set silencetotal " + (value ? 1 : 0));
                break;

            case "silenceplay":
                oldmailvalue = Globals.m_preferences.getBoolean(var, true);
                NetworkFactory.sendCommand("set silenceplay " + (value ? 1 : 0));
                break;

            case "formula_vscomputers":
                // To disallow, f9 is defined as "!computer" before the formula is set to f9, so
                // the formula refers to a filter that already exists.
                if( !(value) ) {
                    // disallow play vs computers
                    NetworkFactory.sendCommand("set f9 !computer");
                    NetworkFactory.sendCommand("set formula f9");
                } else {
                    // allow play vs computers
                    NetworkFactory.sendCommand("set formula");
                }
                break;
        }

    }

    public static void requestUpdate() {
        // Sent by NetworkStatusManager after each successful connection.
        NetworkFactory.sendCommand("var");
    }

    /**
     * Reads the stored map directly and throws NullPointerException if setList has not yet stored
     * one.
     */
    public static boolean getVariableBoolean(String var) {
        return mVariablesHmap.getBoolean(var);
    }

    public static int getVariableInt(String var) {
        return mVariablesHmap.getInt(var);
    }

    public static String getVariableString(String var) {
        return mVariablesHmap.getString(var);
    }


}
