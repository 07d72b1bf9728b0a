/*
 * Checks how TribuneView formats its clock and picks its text colour from TribuneData flags, using
 * a bare activity as the context for inflating the view. One data object is changed and set again
 * between checks, and setClock updates only the displayed time.
 */
package com.eltatec.directplay.view;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.eltatec.R;
import com.eltatec.data.TribuneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The clock of a player's tribune on the game screen. */
@RunWith(RobolectricTestRunner.class)
public class TribuneViewTest {

	@Test
	public void theClockShowsTenthsAndTheWarningColourInTheLastSeconds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TribuneView tribune = new TribuneView(activity);
		TextView clock = tribune.findViewById(R.id.clock);
		TribuneData d = new TribuneData();
		d.clock = 65432;
		d.clockRunning = true;
		tribune.setTribuneData(d);
		// 65432 ms is 65 s, shown as "01:05" with no tenths.
		assertEquals("01:05", clock.getText().toString());
		assertEquals(ContextCompat.getColor(activity, R.color.cb_tribune_clock_active), clock.getCurrentTextColor());
		d.clock = 9450;
		d.isNoMoreTimeActive = true;
		tribune.setTribuneData(d);
		// 9450 ms is shown as "00:09.4": tenths appear near the end of the time, and the 0.45 s is
		// cut to 0.4 rather than rounded.
		assertEquals("00:09.4", clock.getText().toString());
		assertEquals(ContextCompat.getColor(activity, R.color.cb_tribune_clock_active_nomoretime), clock.getCurrentTextColor());
		tribune.setClock(-250);                 // run out while ticking
		// A negative time from a ticking clock is shown as zero.
		assertEquals("00:00.0", clock.getText().toString());
		d.clockRunning = false;
		tribune.setTribuneData(d);
		// Once the clock stops, the inactive colour replaces the warning colour even though the
		// no-more-time flag is still set.
		assertEquals(ContextCompat.getColor(activity, R.color.cb_tribune_clock_inactive), clock.getCurrentTextColor());
	}
}
