/*
 * Holds one player of the online list: name, rating, status character, title and guest flag.
 * comparatorByPseudo sorts by name with registered players before guests. comparatorByElo sorts by
 * rating ascending, with the name as tie-break. Status characters map to localized text through
 * the resources returned by Globals.
 */
package com.eltatec.data;

import android.content.res.Resources;

import com.eltatec.R;
import com.eltatec.config.Globals;

import java.util.Comparator;

public class ServerPlayer {

    private static final long serialVersionUID = 1L;

    /**
     * Status characters as received: a space means available, '^' playing and ':' busy. cStatus
     * starts as available.
     */
    public static final char STATUS_OPEN = ' ';
    public static final char STATUS_PLAYING = '^';
    public static final char STATUS_BUSY = ':';

    public static Comparator<ServerPlayer> comparatorByPseudo = new Comparator<ServerPlayer> () {
        public int compare(ServerPlayer v1, ServerPlayer v2) {
            // Non-guests come before guests whatever their names; the name order applies only
            // within each group.
            if (!v1.isGuest && v2.isGuest) return -1;
            if (v1.isGuest && !v2.isGuest) return 1;
            return v1.sPseudo.compareToIgnoreCase(v2.sPseudo);
        }
    };
    public static Comparator<ServerPlayer> comparatorByElo = new Comparator<ServerPlayer> () {
        public int compare(ServerPlayer v1, ServerPlayer v2) {
            if (v1.iRatingSpe > v2.iRatingSpe) return 1;
            if (v1.iRatingSpe < v2.iRatingSpe) return -1;
            return v1.sPseudo.compareToIgnoreCase(v2.sPseudo);
        }
    };

    public char sOp = ' ';
    public String sPseudo = "";
    public int iRatingSpe = 0;
    public String sRatingSpeWithType = "";
    public char cStatus = STATUS_OPEN;
    public char cRatingSpeType = ' ';
    public String sTitle = "";
    public boolean isGuest = false;

    @Override
    public String toString () {
        return sPseudo;
    }
    public String toCompleteString () {
        // Returns only the name, exactly as toString does.
        return toString();
    }
    public String sGetEloAff () {
        if (iRatingSpe <= 0) return "----";
        // Uses the same rating format as the other list rows: "----" for non-positive values and a
        // leading space below 1000.
        if (iRatingSpe < 1000) return " " + String.valueOf(iRatingSpe);
        return String.valueOf(iRatingSpe);
    }
    public String sGetStatusAff () {
        Resources res = Globals.getResources();
        switch (cStatus) {
            case STATUS_OPEN:
                return res.getString(R.string.PLAYER_STATUS_AVAILABLE);
            case STATUS_PLAYING:
                return res.getString(R.string.PLAYER_STATUS_PLAYING);
            case STATUS_BUSY:
                return res.getString(R.string.PLAYER_STATUS_BUSY);
            // An unknown status character displays as an empty string.
            default:
                return "";
        }
    }

}
