/*
 * Groups a list of ServerGameList entries with two counters, a total and a count.
 */
package com.eltatec.data;

import java.util.ArrayList;

public class GlobalsGameList {

    public int iGamesTotal = 0;
    public int iGamesCount = 0;
    public ArrayList<ServerGameList> listeParties = new ArrayList<ServerGameList>();

}
