/*
 * Running battle totals per colour: score, consecutive solves and active bonus, plus counts of
 * puzzles done and solved by each side.
 */
package com.eltatec.data;

public class ServerBattleTotal {

    public int iWhiteScore = 0;
    public int iWhiteNbConsecutiveSolved = 0;
    public int iWhiteBonusActive = 0;
    public int iBlackScore = 0;
    public int iBlackNbConsecutiveSolved = 0;
    public int iBlackBonusActive = 0;

    public int iNbWhiteDone = 0;
    public int iNbWhiteSolved = 0;
    public int iNbBlackDone = 0;
    public int iNbBlackSolved = 0;

}
