/*
 * Checks the challenges tab of the play screen. Bob's open seek and carol's personal challenge to
 * alice must both show as rows, and the seek must be counted in the section matching her
 * time-control criteria. Taking bob's seek must then make alice send a "play" command, open the
 * board and make bob receive the game's creation. Rows are found by their pseudo text, and section
 * headers by their order among the laid-out rows.
 */
package com.eltatec.directplay.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.directplay.activity.PlayActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTabChallengesTest extends StandInTestBase {

	@Test
	public void theOpenSeeksAndChallengesAreListedAndTakingOneStartsTheGame() throws Exception {
		server.addAccount("bob", "pw", "bob@example.org").rating = "b1500";
		TestClient bob = new TestClient(server, "bob", "pw");
		TestClient carol = new TestClient(server, "carol", "pw");
		// Bob seeks 5+0 with a rating range of 0-9999, wide enough to include alice.
		bob.send("seek 5+0 0-9999");
		PlayActivity play = login("alice", "pw");
		// Carol's "match" is addressed to alice, so it should be tagged as a personal challenge,
		// unlike bob's seek.
		carol.send("match alice multi 3+0");
		((ViewPager) play.findViewById(R.id.direct_play_viewpager)).setCurrentItem(1);

		waitUntil("both offers", () -> row(play, "bob") != null && row(play, "carol") != null);
		// A 5+0 seek is displayed as "5'", minutes only.
		assertEquals("5'", text(row(play, "bob"), R.id.challenge_rate_of_play));
		assertEquals(play.getString(R.string.challenge_type_personal), text(row(play, "carol"), R.id.challenge_tag));
		// The seek matches the time controls chosen (5' and 10' standard by default), the challenge does not.
		assertEquals(play.getString(R.string.challenge_section_matching_my_criteria, 1), sectionTitle(play, 0));

		row(play, "bob").findViewById(R.id.challenge_accept).performClick();
		// Taking a seek is checked by the command the server recorded, "play" followed by a
		// number.
		waitUntil("play", () -> server.getCommands("alice").stream().anyMatch(c -> c.matches("play \\d+")));
		follow(ChessBoardActivity.class);
		// In the game-creation fields, index 2 is bob and index 3 is alice.
		String[] start = TestClient.fields(bob.expect("GAME_CREATING"));
		assertEquals("bob", start[2]);
		assertEquals("alice", start[3]);
	}

	/** The row of the offer of that player, as the list shows it, or null. */
	private static View row(PlayActivity play, String player) {
		ViewGroup list = play.findViewById(R.id.challenges_recyclerview);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView pseudo = list.getChildAt(i).findViewById(R.id.challenge_pseudo);
			// Unlike the players-list helper, the pseudo must match exactly, with no title
			// stripping.
			if (pseudo != null && pseudo.getText().toString().equals(player)) return list.getChildAt(i);
		}
		return null;
	}

	private static String sectionTitle(PlayActivity play, int index) {
		ViewGroup list = play.findViewById(R.id.challenges_recyclerview);
		// n counts only rows that carry a section_title, so index 0 means the first header among
		// the rows laid out. The recycler is assumed to be on screen.
		for (int i = 0, n = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.section_title);
			if (title != null && n++ == index) return title.getText().toString();
		}
		return null;
	}

	private static String text(View row, int id) {
		// The row is assumed to hold a TextView of that id.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
