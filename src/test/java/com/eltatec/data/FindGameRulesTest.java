/*
 * Plain unit checks, with no Android runtime, of three rules used to find a game. They cover when
 * a PreferenceTimeControl is valid, whether a ServerChallenge matches the time controls chosen for
 * its game type, and whether an opponent's rating fits OpponentEloSettings. The two helpers at the
 * end build offers and rating settings by setting their public fields directly.
 */
package com.eltatec.data;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules finding a game rests on: which time controls are valid, which offers match, which ratings are in range. */
public class FindGameRulesTest {

	@Test
	public void aTimeControlIsValidWithATimeOrAnIncrementAndItsMissingPartCountsAsZero() {
		// A time or an increment on its own is enough: 5+0 and 0+3 pass, while 0+0 and -1 with -1
		// fail.
		assertTrue(new PreferenceTimeControl("std", "Blitz", "5_0", 5, 0).isValid());
		assertTrue(new PreferenceTimeControl("std", "Personalized", "perso", 0, 3).isValid());
		assertFalse(new PreferenceTimeControl("std", "Personalized", "perso", 0, 0).isValid());
		assertFalse(new PreferenceTimeControl("std", "Personalized", "perso", -1, -1).isValid());
		// A negative part becomes zero in the usable control, so 12 with -1 gives 12+0 and -1 with
		// 3 gives 0+3.
		TimeControl timeOnly = new PreferenceTimeControl("std", "Personalized", "perso", 12, -1).getValidTimeControl();
		assertTrue(timeOnly.equals(12, 0));
		TimeControl incrementOnly = new PreferenceTimeControl("std", "Personalized", "perso", -1, 3).getValidTimeControl();
		assertTrue(incrementOnly.equals(0, 3));
	}

	@Test
	public void anOfferMatchesTheTimeControlsOfItsGameTypeOrElseThoseOfStandard() {
		HashMap<Character, ArrayList<TimeControl>> chosen = new HashMap<>();
		// Standard 's' allows 5+0 and 10+0, and 'f' allows only 3+2.
		chosen.put('s', new ArrayList<>(Arrays.asList(new TimeControl(5, 0), new TimeControl(10, 0))));
		chosen.put('f', new ArrayList<>(Arrays.asList(new TimeControl(3, 2))));
		assertTrue(offer('f', 3, 2).matchAnyTimeControl(chosen));
		// 'f' has its own list, so 5+0 fails for it even though the 's' list holds 5+0.
		assertFalse(offer('f', 5, 0).matchAnyTimeControl(chosen));
		assertTrue(offer('s', 10, 0).matchAnyTimeControl(chosen));
		assertFalse(offer('s', 10, 5).matchAnyTimeControl(chosen));
		// 'p' has no list, so it falls back to the 's' list, where 5+0 matches.
		assertTrue(offer('p', 5, 0).matchAnyTimeControl(chosen));
	}

	@Test
	public void anOpponentRatingIsInTheChosenIntervalBoundsIncluded() {
		// The first argument is the reference rating and the second the opponent's. The type "all"
		// accepts any rating, even 0.
		assertEquals(true, elo("all", 0, 9999, 0).isInInterval(1500, 0));
		// Both bounds are included: 1800 passes, while 999 is below 1000 and fails.
		assertEquals(true, elo("interval", 1000, 1800, 0).isInInterval(1500, 1800));
		assertEquals(false, elo("interval", 1000, 1800, 0).isInInterval(1500, 999));
		// "nextto" allows near points either side of the reference: 1400 is 100 below 1500 and
		// passes, and 1601 is 101 above and fails.
		assertEquals(true, elo("nextto", 0, 0, 100).isInInterval(1500, 1400));
		assertEquals(false, elo("nextto", 0, 0, 100).isInInterval(1500, 1601));
		// "sup" accepts only ratings strictly above the reference, so an equal 1500 fails.
		assertEquals(true, elo("sup", 0, 0, 0).isInInterval(1500, 1501));
		assertEquals(false, elo("sup", 0, 0, 0).isInInterval(1500, 1500));
		// An unknown type, empty here, accepts nothing, even a rating inside min and max.
		assertEquals(false, elo("", 0, 9999, 0).isInInterval(1500, 1500));
	}

	private static ServerChallenge offer(char gameType, int time, int increment) {
		ServerChallenge c = new ServerChallenge();
		c.cGameType = gameType;
		c.iTimeControl = time;
		c.iIncrement = increment;
		return c;
	}

	private static OpponentEloSettings elo(String type, int min, int max, int near) {
		OpponentEloSettings s = new OpponentEloSettings();
		s.type = type;
		s.min = min;
		s.max = max;
		s.near = near;
		return s;
	}
}
