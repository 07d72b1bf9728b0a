/*
 * Checks the screen where alice manages her friends list and blacklist. An unknown name is
 * refused, and an online player becomes a friend marked online. That friend can be challenged from
 * his row's menu, and a blacklist member can be added and then removed. addMember adds to
 * whichever tab is current, and row searches the fragment whose listType argument matches.
 */
package com.eltatec.shared.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.stub.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyListsTest extends StandInTestBase {

	@Test
	public void manageTheFriendsListAndTheBlacklist() throws Exception {
		server.addAccount("alice", "secret", "alice@example.org").membership = "v";
		server.addAccount("carol", "pw", "carol@example.org");
		TestClient bob = new TestClient(server, "bob", "pw");
		PlayActivity play = login("alice", "secret");
		chooseInDrawer(play, R.id.nav_mylists);
		MyListsActivity lists = follow(MyListsActivity.class);

		// An unknown name is refused in the dialog; a player online becomes a friend shown online.
		AlertDialog dialog = addMember(lists, "nobody");
		EditText name = dialog.findViewById(R.id.username);
		// The dialog stays open and sets an error on the name field instead of closing.
		waitUntil("the refusal", () -> name.getError() != null);
		assertEquals(lists.getString(R.string.MEMBER_UNKNOWN, "nobody"), name.getError().toString());
		// The same dialog is reused: the name is corrected and sent again.
		name.setText("bob");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("bob among the friends, online", () -> row(lists, "friends", "bob") != null
				&& row(lists, "friends", "bob").findViewById(R.id.mylist_online).getVisibility() == View.VISIBLE);
		// A successful add closes the dialog.
		assertFalse(dialog.isShowing());

		// The friend's menu challenges him (at the standard time controls chosen by default).
		Globals.m_preferences.edit().putBoolean("challenges_gametype_std", true).commit();
		row(lists, "friends", "bob").findViewById(R.id.mylist_settings).performClick();
		clickPopupItem(R.id.menu_player_challenge);
		// The challenge bob receives must hold alice as a whole field, between two separators.
		assertTrue(bob.expect("CHALLENGE_RECVD_RATED").contains(GameServer.SEP + "alice" + GameServer.SEP));

		// On the blacklist tab, a member is added, then removed from its menu.
		((ViewPager) lists.findViewById(R.id.viewpager)).setCurrentItem(1);
		addMember(lists, "carol");
		waitUntil("carol on the blacklist", () -> row(lists, "blacklist", "carol") != null);
		row(lists, "blacklist", "carol").findViewById(R.id.mylist_settings).performClick();
		clickPopupItem(R.id.menu_player_remove);
		waitUntil("carol off the blacklist", () -> row(lists, "blacklist", "carol") == null);
		bob.close();
	}

	/** Opens the add dialog of the current tab and sends the name. */
	private AlertDialog addMember(MyListsActivity lists, String name) {
		// Opens the add dialog from the activity's options menu.
		shadowOf(lists).clickMenuItem(R.id.action_add_member);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** The row of that member in the tab of that list, or null. */
	private static View row(MyListsActivity lists, String listType, String member) {
		for (Fragment tab : lists.getSupportFragmentManager().getFragments()) {
			// Tabs of the other list, and tabs whose view is not created yet, are skipped.
			if (!listType.equals(tab.getArguments().getString("listType")) || tab.getView() == null) continue;
			RecyclerView recycler = tab.getView().findViewById(R.id.mylist_recyclerview);
			for (int i = 0; i < recycler.getChildCount(); i++) {
				View row = recycler.getChildAt(i);
				// The pseudo must match exactly, and only laid-out rows are searched.
				if (member.equals(((TextView) row.findViewById(R.id.mylist_pseudo)).getText().toString())) return row;
			}
		}
		return null;
	}
}
