/*
 * Helpers for reporting a player. One opens the report screen for a given player name, one asks
 * the server for that player's recent games, and one forwards server replies to the rest of the
 * app as "REPORTPROBLEM" app messages.
 */
package com.eltatec.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.ReportProblemActivity;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.lib.network.NetworkFactory;

public class ReportProblemManager {

    public static void reportProblem(final String sPlayer) {
        // Open activity page
        Context c = Globals.getAppContext();
        Intent i = new Intent(c, ReportProblemActivity.class);
        // The intent is started from the application context, not an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // The activity reads the reported player from the "pseudo" extra.
        bundle.putString("pseudo", sPlayer);
        i.putExtras(bundle);
        c.startActivity(i);
    }

    // Server
    public static void requestPlayerLastGamesList(final String sPlayerPseudo) {
        // The reply arrives later as a server packet that messageReceived forwards.
        NetworkFactory.sendCommand("cmd-gen general lastMatchs24h "+sPlayerPseudo);
    }
    public static void messageReceived(final EicsMessage packet)
    {
        // The packet is wrapped unchanged and broadcast to listeners of the "REPORTPROBLEM"
        // target.
        AppMessage appMsg = new AppMessage(packet);
        AppFactory.sendAppMessage(appMsg, "REPORTPROBLEM");
    }
}
