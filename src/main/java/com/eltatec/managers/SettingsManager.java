/*
 * Opens the settings screen and spreads news of a changed setting. Every change goes out as a
 * SETTINGS_VARIABLE_CHANGED app message carrying the variable name. A fixed set of four variables
 * is also reported to DirectVariablesManager first.
 */
package com.eltatec.managers;

import com.eltatec.config.Globals;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.shared.activity.SettingsActivity;

public class SettingsManager {

    public static void openSettings() {
        Globals.startActivity(SettingsActivity.class);
    }

    public static void variableUpdated(final String variable) {
        AppMessage appMsg = new AppMessage("SETTINGS_VARIABLE_CHANGED");
        appMsg.hmap.put("variable", variable);

        // fire specifics messages
        Boolean fireVariablesUpdate = false;
        // Only these four names reach DirectVariablesManager, and they do so before the app
        // message is sent; any other name produces only the app message.
        switch (variable) {
            // Direct
            case "playvscomputers":
            case "gamesbyemail":
            case "chat_receive_during_games":
            case "chat_enabled": {
                fireVariablesUpdate = true;
            } break;
        }
        if (fireVariablesUpdate) {
            DirectVariablesManager.localVariableUpdated(variable);
        }

        // fire APP message
        AppFactory.sendAppMessage(appMsg, "SETTINGS");
    }
}
