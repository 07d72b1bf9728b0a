/*
 * Feeds raw SHOW_LIST server messages straight to EicsMessageProcess and reads the results back
 * from DirectServerListsManager's static getters. Each member is compared as one string of name,
 * online flag and date.
 */
package com.eltatec.lib.network;

import com.eltatec.data.ServerListMember;
import com.eltatec.managers.DirectServerListsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The lists as the client reads them (eics_rules.json SHOW_LIST, ShowList_Table): friends with an online column, the blacklist without. */
@RunWith(RobolectricTestRunner.class)
public class ListsMessagesTest {

	@Test
	public void friendsComeWithTheirOnlineMarkAndTheBlacklistWithoutOne() {
		// Fields are split by "¦" and rows start with "|". A "*" in the notify list's first column
		// marks bob online, while carol's empty column makes her offline.
		EicsMessageProcess.processMessage(Eics.tryGetMessageFromString("SHOW_LIST¦notify\n|*¦bob¦20261217120000\n|¦carol¦20261201080000"));
		// Blacklist rows have no online column, so dan is read as offline.
		EicsMessageProcess.processMessage(Eics.tryGetMessageFromString("SHOW_LIST¦censor\n|dan¦20261130100000"));
		assertEquals("bob true 20261217120000, carol false 20261201080000", text(DirectServerListsManager.getFriendsList()));
		assertEquals("dan false 20261130100000", text(DirectServerListsManager.getBlacklist()));
		// SHOW_LIST_NOMEMBERS empties the blacklist that was filled before.
		EicsMessageProcess.processMessage(Eics.tryGetMessageFromString("SHOW_LIST_NOMEMBERS¦censor"));
		assertEquals("", text(DirectServerListsManager.getBlacklist()));
	}

	private static String text(List<ServerListMember> members) {
		StringBuilder b = new StringBuilder();
		for (ServerListMember m : members) {
			// A separator goes before every member but the first, so an empty list gives "".
			b.append(b.length() == 0 ? "" : ", ").append(m.member).append(' ').append(m.isOnline).append(' ').append(m.dateAdded);
		}
		return b.toString();
	}
}
