/*
 * Sets the find tab's options through its own controls and dialogs, then checks that the next seek
 * carries them. The options are the Chess960 switch, the standard time-control list with its
 * personalised entry, and the opponent rating range. The runFor calls give each dialog time to
 * show and lay out before its views are read. Stored preferences are checked before the find
 * button is pressed.
 */
package com.eltatec.directplay.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.config.Globals;
import com.eltatec.data.PreferenceTimeControl;
import com.eltatec.directplay.activity.PlayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class PlayTabFindTest extends StandInTestBase {

	@Test
	public void theChosenModesTimeControlsAndRatingRangeAreWhatTheNextSeekSends() {
		server.addAccount("alice", "pw", "alice@example.org").membership = "m";
		PlayActivity play = login("alice", "pw");

		play.findViewById(R.id.btn_chess960_switch).performClick();

		// Standard time controls: 10' off, the personalised one set to 12'+3 and on.
		play.findViewById(R.id.btn_std_rate_of_play_choice).performClick();
		// The dialog is read only after it has been shown and its list laid out.
		runFor(100);
		AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = rates.getListView();
		// Unticks the 10_0 entry, so only 5+0 remains of the standard defaults.
		rowOf(list, "10_0").findViewById(R.id.checkbox).performClick();
		// Scrolling to the end lays out the "perso" row, which rowOf can only find while it is
		// visible.
		list.setSelection(list.getCount() - 1);
		runFor(100);
		View perso = rowOf(list, "perso");
		((Spinner) perso.findViewById(R.id.spinnerEditTime)).setSelection(12 + 1);
		((Spinner) perso.findViewById(R.id.spinnerEditIncr)).setSelection(3 + 1);
		// Lets the spinner selections take effect before the row's checkbox is ticked.
		runFor(100);
		perso.findViewById(R.id.checkbox).performClick();
		rates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runFor(100);

		// Opponents rated 1000 to 1800.
		play.findViewById(R.id.btn_oppelo_choice).performClick();
		runFor(100);
		AlertDialog oppelo = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) oppelo.findViewById(R.id.oppelo_choice)).setSelection(1);
		runFor(100);
		((NumberPicker) oppelo.findViewById(R.id.min_picker)).setValue(1000 / 50);
		((NumberPicker) oppelo.findViewById(R.id.max_picker)).setValue(1800 / 50);
		oppelo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runFor(100);

		// Spinner position 1 must be stored as "interval", and the personalised time as 12. This
		// shows that spinner index 13 (12 + 1) picked 12 minutes.
		assertEquals("interval", Globals.m_preferences.getString("elo_choice_opponent", ""));
		assertEquals(12, Globals.m_preferences.getInt("std_tc_perso_time", -1));
		play.findViewById(R.id.btn_play_find).performClick();
		// The expected seek follows the choices: 5+0 kept, 12+3 from the personalised entry, a
		// 5+0/f entry, and the range 1000-1800.
		waitUntil("the seek", () -> server.getCommands("alice").contains("seek 5+0 12+3 5+0/f 1000-1800"));
	}

	/** The row view of the time control of that key, as the dialog's list shows it. */
	private static View rowOf(ListView list, String key) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i of the ListView sits at adapter position firstVisible + i, which is the
			// index getItemAtPosition needs.
			int position = list.getFirstVisiblePosition() + i;
			if (((PreferenceTimeControl) list.getItemAtPosition(position)).key.equals(key)) return list.getChildAt(i);
		}
		// Fails the test when the key's row is not among the rows currently laid out.
		throw new AssertionError("no row shown for " + key + " (" + list.getChildCount() + " rows shown)");
	}
}
