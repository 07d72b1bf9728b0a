/*
 * Feeds raw server messages through Eics.tryGetMessageFromString and checks what the client builds
 * from them. These are a games list row, which EicsMessageProcess stores in
 * DirectGamesListManager, a player's history parsed by ServerHistory, and the JSON payload of a
 * stats message read through AppHashMap. Fields are split on ¦ and each row starts with |. The
 * games list's closing =7 is read as the total number of games.
 */
package com.eltatec.data;

import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.network.Eics;
import com.eltatec.lib.network.EicsMessageProcess;
import com.eltatec.managers.DirectGamesListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The games list, a history and the stats as the client reads them (eics_rules.json GAMES_LIST, HISTORY, PLSTATS_GEN). */
@RunWith(RobolectricTestRunner.class)
public class ArchiveMessagesTest {

	@Test
	public void gamesListRowsGiveFlagsAndTimesInSeconds() {
		// The message goes through the general processor rather than a parser, so the row is read
		// back from the list that DirectGamesListManager keeps.
		EicsMessageProcess.processMessage(Eics.tryGetMessageFromString(
				"GAMES_LIST¦\n|4¦bob¦1900¦0¦carol¦0¦1¦¦s¦rated¦5¦0¦4:58¦1:02:03¦39¦38¦B¦2¦\n=7"));
		ServerGameList g = DirectGamesListManager.getGamesList().get(0);
		// Remaining times arrive as m:ss or h:mm:ss and are stored in seconds: 4:58 gives 4*60+58
		// = 298 and 1:02:03 gives 3600+120+3 = 3723. The black side is sent with rating 0 and
		// shows as ----, and 5 minutes with no increment shows as 5'.
		assertEquals("4 bob 1900 carol ---- true rated 5' 298 3723 39 B 2 7", g.iNum + " " + g.sWhitePseudo + " " + g.sGetWhiteEloAff()
				+ " " + g.sBlackPseudo + " " + g.sGetBlackEloAff() + " " + g.bBlackIsComputer + " " + (g.bRated ? "rated" : "")
				+ " " + g.sGetTimeControlAff() + " " + g.iWhiteRemainingTime + " " + g.iBlackRemainingTime + " " + g.iWhiteStrength
				+ " " + g.cOnMoveColor + " " + g.iLastMoveNum + " " + DirectGamesListManager.getGamesTotal());
	}

	@Test
	public void historyRowsAreTheOwnersGamesAndAnEmptyHistoryHasNone() {
		// The header names the owner of the history, and each row after it is one game. The
		// owner's name is copied into every game.
		ServerHistory h = ServerHistory.fromEicsMessage(Eics.tryGetMessageFromString(
				"HISTORY¦alice\n|2¦-¦1516¦B¦-18¦-18¦bob¦1484¦1484¦¦s¦r¦5¦0¦¦¦¦resign¦2026-12-17 12:05¦20261217120500¦2\n"
						+ "|1¦+¦1500¦W¦16¦16¦bob¦1500¦1500¦¦s¦u¦3¦2¦¦¦¦resign¦2026-12-17 12:00¦20261217120000¦3"));
		// Games keep the order of the message, so index 0 is the row numbered 2, the later game.
		ServerHistoryGame last = h.games.get(0), first = h.games.get(1);
		assertEquals("alice 2 - 1516 B -18 bob 1484 true 20261217120500 2", last.sPseudo + " " + last.iListNum + " " + last.cResult
				+ " " + last.sGetEloAff() + " " + last.cColor + " " + last.getPointsAff() + " " + last.sOpponentPseudo + " "
				+ last.sGetOpponentEloAff() + " " + last.bRated + " " + last.sTimeOfStart14 + " " + last.iHalfMoveNumber);
		// A gain of 16 is shown with its sign as +16, the row's u gives bRated false where r gave
		// true, and 3 and 2 are the time and the increment.
		assertEquals("alice 1 +16 false 3 2", first.sPseudo + " " + first.iListNum + " " + first.getPointsAff() + " " + first.bRated
				+ " " + first.iTimeControl + " " + first.iIncrement);
		// A HISTORY_NOGAMES message still builds a history, with an empty games list.
		assertEquals(0, ServerHistory.fromEicsMessage(Eics.tryGetMessageFromString("HISTORY_NOGAMES¦alice")).games.size());
	}

	@Test
	public void statsDataIsReadFromItsJson() {
		// The third field is a JSON object kept as text under data and parsed only when
		// getHashmapFromJson asks for it.
		AppHashMap m = Eics.tryGetMessageFromString("PLSTATS_GEN¦1¦l¦{\"elo\":1516,\"gamesTotal\":3,\"eloProgression\":[[1500,\"20261217\"],"
				+ "[1516,\"20261217\"]],\"gamesByOpenings\":[[\"e4 e5\",1,0,0]]}").hmap;
		AppHashMap data = m.getHashmapFromJson("data");
		assertEquals("true l 1516 3", m.getBoolean("success") + " " + m.getChar("type") + " " + data.getInt("elo") + " " + data.getInt("gamesTotal"));
		ArrayList<Object> progression = data.getArrayListObject("eloProgression");
		// JSON arrays come back as nested lists, so they print in list form with their strings
		// unquoted.
		assertEquals("[[1500, 20261217], [1516, 20261217]] [[e4 e5, 1, 0, 0]]", progression + " " + data.getArrayListObject("gamesByOpenings"));
		// When data is not JSON, as in this failed request, getHashmapFromJson returns an empty
		// map and the parse does not fail.
		assertEquals(0, Eics.tryGetMessageFromString("PLSTATS_GEN¦0¦l¦unknown type").hmap.getHashmapFromJson("data").size());
	}
}
