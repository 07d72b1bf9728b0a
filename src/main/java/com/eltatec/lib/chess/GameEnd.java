/*
 * Holds a finished game's winner and reason as plain integer codes.
 */
package com.eltatec.lib.chess;

public class GameEnd {
    public int iWinner;
    public int iReason;

}
