/*
 * Holds one row of a server game list: both players' names and ratings, game settings and
 * remaining clock times, with display helpers and three comparators for sorting. Each comparator
 * orders ascending by an int computed from the row: the rating sum, the remaining-time sum or a
 * time-control key. Ties are broken by the white player's name, ignoring case, so equal keys still
 * get a name-based order. getIntTimeFromString turns clock strings into seconds, and the int
 * remaining-time fields are what the lasting-time comparator sums.
 */
package com.eltatec.data;

import java.io.Serializable;
import java.util.Comparator;

public class ServerGameList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sorts ascending by the combined rating of both players; for example 1500+1600=3100 sorts
     * before 1400+1800=3200.
     */
    public static Comparator<ServerGameList> comparatorByEloForce = new Comparator<ServerGameList> () {
        public int compare(ServerGameList v1, ServerGameList v2) {
            int c1, c2;
            c1 = v1.iGetRatingSum();
            c2 = v2.iGetRatingSum();
            if (c1 > c2) return 1;
            if (c1 < c2) return -1;
            return v1.sWhitePseudo.compareToIgnoreCase(v2.sWhitePseudo);
        }
    };
    public static Comparator<ServerGameList> comparatorByLastingTime = new Comparator<ServerGameList> () {
        public int compare(ServerGameList v1, ServerGameList v2) {
            int c1, c2;
            c1 = v1.iGetLastingTimeCompValue();
            c2 = v2.iGetLastingTimeCompValue();
            if (c1 > c2) return 1;
            if (c1 < c2) return -1;
            return v1.sWhitePseudo.compareToIgnoreCase(v2.sWhitePseudo);
        }
    };
    public static Comparator<ServerGameList> comparatorByRateOfPlay = new Comparator<ServerGameList> () {
        public int compare(ServerGameList v1, ServerGameList v2) {
            int c1, c2;
            c1 = v1.iGetRateOfPlayCompValue();
            c2 = v2.iGetRateOfPlayCompValue();
            if (c1 > c2) return 1;
            if (c1 < c2) return -1;
            return v1.sWhitePseudo.compareToIgnoreCase(v2.sWhitePseudo);
        }
    };

    public int iNum = -1;
    public String sWhitePseudo = "";
    public String sBlackPseudo = "";
    public int iWhiteRatingSpe = 0;
    public int iBlackRatingSpe = 0;
    public boolean bWhiteIsComputer = false;
    public boolean bBlackIsComputer = false;
    public boolean bPrivate = false;
    public char cGameType = ' ';
    public boolean bRated = false;
    public int iTimeControl = 0;
    public int iIncrement = 0;
    public String sWhiteRemainingTime = "";
    public String sBlackRemainingTime = "";
    public int iWhiteRemainingTime = 0;
    public int iBlackRemainingTime = 0;
    public int iWhiteStrength = 0;
    public int iBlackStrength = 0;
    public char cOnMoveColor = ' ';
    public int iLastMoveNum = 0;
    public char cSpecificGameType = ' ';

    public String sGetWhiteEloAff () {
        // A zero or negative rating shows as a dash placeholder instead of a number.
        if (iWhiteRatingSpe <= 0) return "----";
        return String.valueOf(iWhiteRatingSpe);
    }
    public String sGetBlackEloAff () {
        if (iBlackRatingSpe <= 0) return "----";
        return String.valueOf(iBlackRatingSpe);
    }
    public String sGetTimeControlAff () { // Ex: "10'" - "10'+5"
        return iTimeControl + "'" + (iIncrement > 0 ? "+" + iIncrement : "");
    }
    public int iGetRateOfPlayCompValue () {
        // Packs base time and increment into one int so the base time dominates: 5'+3 gives 5003
        // and 10'+0 gives 10000. Any longer base therefore sorts after any shorter one, as long as
        // the increment stays below 1000.
        return iTimeControl * 1000 + iIncrement;
    }
    public int iGetRatingSum () {
        return iWhiteRatingSpe + iBlackRatingSpe;
    }
    /**
     * Accepts "h:m:s" or "m:s": "1:02:03" gives 3600+120+3 = 3723 and "4:05" gives 245. Any other
     * number of parts, or a non-numeric part, yields 0. A null string throws NullPointerException,
     * because only NumberFormatException is caught.
     */
    public static int getIntTimeFromString (String s) {
        String tabTmp[];
        try {
            tabTmp = s.split(":");
            if (tabTmp.length == 3) {
                return (Integer.parseInt(tabTmp[0]) * 3600) + (Integer.parseInt(tabTmp[1]) * 60) + (Integer.parseInt(tabTmp[2]));
            } else if (tabTmp.length == 2) {
                return (Integer.parseInt(tabTmp[0]) * 60) + (Integer.parseInt(tabTmp[1]));
            }
        } catch (NumberFormatException nfe) {
        }
        return 0;
    }
    public int iGetLastingTimeCompValue () {
        // Sums both clocks for comparatorByLastingTime; the units are whatever was stored in the
        // two int fields.
        return iWhiteRemainingTime + iBlackRemainingTime;
    }

}
