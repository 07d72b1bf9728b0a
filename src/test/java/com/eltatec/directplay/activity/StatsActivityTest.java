package com.eltatec.directplay.activity;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.managers.DirectStatsManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w360dp-h640dp")
public class StatsActivityTest extends StandInTestBase {

	@Test
	public void aMemberSeesHisBulletStatsWithTheirChartsThenThoseOfAPeriod() throws Exception {
		DirectStatsManager.resetLastRequests();
		server.addAccount("alice", "secret", "alice@example.org").membership = "v";
		TestClient alice = new TestClient(server, "alice", "secret"), bob = new TestClient(server, "bob", "pw");
		// Alice wins when bob resigns, loses when she resigns, and the third game is drawn by
		// agreement, which gives 1+, 1-, 1=.
		WatchActivityTest.game(alice, bob, "1+0", "resign", bob, "e4", "e5");
		WatchActivityTest.game(bob, alice, "1+0", "resign", alice, "d4", "d5");
		WatchActivityTest.game(alice, bob, "1+0", "draw", bob, "e4", "c5");
		alice.closeBlocking();
		// Both conditions must hold before the app logs in, so the server sees alice only once and
		// all three games are done.
		waitUntil("alice gone", () -> !server.isOnline("alice") && server.games.finished.size() == 3);
		// The rating's first character is dropped, which leaves the digits to compare with the
		// shown Elo.
		String elo = server.getAccount("alice").rating.substring(1);

		PlayActivity play = login("alice", "secret");
		play.findViewById(R.id.bottom_direct_stats_btn).performClick();
		StatsActivity stats = follow(StatsActivity.class);
		View bullet = tab(stats, 'l');
		waitUntil("the bullet stats", () -> text(bullet, R.id.dashboard_games_played).equals("3"));
		assertEquals("1+, 1-, 1=", text(bullet, R.id.dashboard_games_played_details));
		// Non-digits are stripped from the shown rating before it is compared.
		assertEquals(elo, text(bullet, R.id.dashboard_current_elo).replaceAll("\\D", ""));
		assertEquals(View.VISIBLE, bullet.findViewById(R.id.dashboard_chart_elo).getVisibility());
		assertEquals(View.VISIBLE, bullet.findViewById(R.id.dashboard_chart_games_data).getVisibility());
		assertTrue(server.getCommands("alice").contains("cmd-gen gen plstats_gen l"));

		bullet.findViewById(R.id.btn_more_stats).performClick();
		StatsMoreActivity more = follow(StatsMoreActivity.class);
		waitUntil("the stats of 7 days", () -> text(more.getWindow().getDecorView(), R.id.more_stats_games_total).equals("3"));
		assertEquals("1+, 1-, 1=", text(more.getWindow().getDecorView(), R.id.more_stats_games_details));
		assertEquals(View.VISIBLE, more.findViewById(R.id.card_elo).getVisibility());
		assertEquals(View.VISIBLE, more.findViewById(R.id.elo_ranking).getVisibility());
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_stats_games_white_container).getVisibility());
		((Spinner) more.findViewById(R.id.more_stats_spinner)).setSelection(5);
		waitUntil("all the time", () -> server.getCommands("alice").stream().anyMatch(c -> c.matches("cmd-gen gen plstats_period \\w+ all l")));
	}

	private static String text(View root, int id) {
		// This throws if the view is missing, unlike the null-tolerant text helper in the battle
		// tests.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
