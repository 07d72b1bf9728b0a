/*
 * Parses a puzzle battle's start and end messages into ServerGame and ServerGameEnd. The start
 * header carries the players and the battle settings, each | row holds one puzzle's state for both
 * sides, and the = row holds the running totals. The end header carries the result, and each row
 * holds one puzzle's solution.
 */
package com.eltatec.data;

import com.eltatec.lib.network.Eics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The battle start and end messages as the client reads them (eics_rules.json PZB_START, PZB_END). */
@RunWith(RobolectricTestRunner.class)
public class BattleMessagesTest {

	@Test
	public void battleStartGivesPlayersTimePuzzleRowsAndTotals() {
		ServerGame g = ServerGame.fromEicsMessage(Eics.tryGetMessageFromString(
				"PZB_START¦7¦bob¦1500¦---¦0¦alice¦0¦---¦1¦1¦t¦w¦3¦180000¦3\n"
						+ "|1¦2¦1¦1¦0¦2¦4200¦1¦0¦0¦1¦9000\n"
						+ "=1¦1¦0¦0¦0¦0"));
		// The message has no pzb field, so sGameType is set from the message name. The battle type
		// t, the puzzle count 3, the duration of 180000 ms and the start delay of 3 s go into the
		// battle-specific fields.
		assertEquals("pzb 7 bob alice 1500 true t 3 180000 3",
				g.sGameType + " " + g.iNum + " " + g.sPseudoWhite + " " + g.sPseudoBlack + " " + g.iWhiteEloSpe + " "
						+ g.bBlackIsComputer + " " + g.cBattleType + " " + g.iTcOrPuzzleCount + " " + g.iLastingTimeMs + " " + g.iStartInSec);
		ServerBattlePuzzle p = g.puzzles.get(0);
		// Each side has its own done and solved flags and a solve time in milliseconds: white
		// solved in 4200 ms, black was done without solving.
		assertEquals("1 2 1 1 4200 1 0 9000", p.iNum + " " + p.iNumMoves + " " + p.iWhiteDone + " " + p.iWhiteSolved + " "
				+ p.iWhiteSolveTimeMs + " " + p.iBlackDone + " " + p.iBlackSolved + " " + p.iBlackSolveTimeMs);
		assertEquals("1 1 1 1 0", g.puzzlesTotal.iWhiteScore + " " + g.puzzlesTotal.iWhiteNbConsecutiveSolved + " "
				+ g.puzzlesTotal.iNbWhiteSolved + " " + g.puzzlesTotal.iNbBlackDone + " " + g.puzzlesTotal.iBlackScore);
	}

	@Test
	public void battleEndGivesWinnerScoresAndSolutions() {
		ServerGameEnd e = ServerGameEnd.fromEicsMessage(Eics.tryGetMessageFromString(
				"PZB_END¦7¦bob¦1500¦alice¦0¦t¦3¦0¦b¦win_B_W¦0¦1¦20261217120000\n"
						+ "|1¦w¦1¦6k1/p4ppp/8/8/8/8/5PPP/3R2K1 b - - 0 1¦a5 Rd8#"));
		assertEquals("7 bob alice B win B W 0-1 20261217120000", e.iNum + " " + e.sWhitePseudo + " " + e.sBlackPseudo + " "
				+ e.cWinnerColor + " " + e.sType + " " + e.sWinner + " " + e.sLoser + " " + e.sScore + " " + e.sStartDate14);
		ServerBattlePuzzleSolution s = e.battles_puzzlesSolutions.get(0);
		assertEquals("1 w 1 a5 Rd8#", s.iNumPuzzle + " " + s.cSolverColor + " " + s.iSolved + " " + s.sPgn);
		// Called for its side effect: it fills sWinnerPseudo and sLoserPseudo from the winner
		// colour. Here winner B, with bob as white, gives alice as the winner.
		e.getEndString();
		assertEquals("alice bob", e.sWinnerPseudo + " " + e.sLoserPseudo);

		// The type field is split on underscores: win_B_W gave win, B and W, so draw__ gives draw
		// and two empty names.
		ServerGameEnd draw = ServerGameEnd.fromEicsMessage(Eics.tryGetMessageFromString("PZB_END¦8¦bob¦0¦alice¦0¦t¦1¦0¦D¦draw__¦0¦0¦"));
		assertEquals("draw  0-0", draw.sType + " " + draw.sWinner + draw.sLoser + " " + draw.sScore);
	}
}
