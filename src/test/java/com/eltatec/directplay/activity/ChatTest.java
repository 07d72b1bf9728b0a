/*
 * UI tests of the chat screen, run against the test server with a second connection playing the
 * other player. One test sends a tell from the players list menu and reads the reply. Another
 * receives a tell on the play screen and answers it from the notification, which opens the chat
 * with the sender already chosen. The last shows that an account without membership gets a
 * subscribe invitation that leads to the purchase screen. The row helper finds a list row by the
 * text of one of its views.
 */
package com.eltatec.directplay.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.TestClient;
import com.eltatec.data.ChatLocutor;
import com.eltatec.shared.activity.PurchaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ChatTest extends StandInTestBase {

	@Test
	public void tellAPlayerFromHisMenuAndReadTheAnswer() throws Exception {
		// Membership v makes the chat available. The last test logs in without setting any
		// membership.
		server.addAccount("alice", "secret", "alice@example.org").membership = "v";
		TestClient bob = new TestClient(server, "bob", "pw");
		PlayActivity play = login("alice", "secret");
		chooseInDrawer(play, R.id.nav_playerslist);
		PlayersListActivity players = follow(PlayersListActivity.class);
		// The players list fills only when the server's list arrives, so the test waits until
		// bob's row is bound before clicking its settings.
		waitUntil("bob in the players list", () -> row(players.findViewById(R.id.players_recyclerview), R.id.player_pseudo, "bob") != null);
		row(players.findViewById(R.id.players_recyclerview), R.id.player_pseudo, "bob").findViewById(R.id.player_settings).performClick();
		clickPopupItem(R.id.menu_player_talk);
		ChatActivity chat = follow(ChatActivity.class);

		send(chat, "hello bob");
		// The server relays the tell as CHAT_TELL, with the sender's name first and the text after
		// it.
		assertEquals("CHAT_TELL¦alice¦hello bob", bob.expect("CHAT_TELL"));
		bob.send("tell alice hi alice");
		waitUntil("the answer shown", () -> row(chat.findViewById(R.id.recycler_view), R.id.message, "hi alice") != null);

		// A tell to a player who has left is refused.
		bob.closeBlocking();
		// The close has finished first, so bob is no longer connected when the server gets this
		// tell and refuses it, and the chat shows a toast naming him.
		send(chat, "still there?");
		waitUntil("the refusal", () -> ShadowToast.showedToast(chat.getString(R.string.CHAT_ERROR_NO_SUCH_USER_CONNECTED, "bob")));
	}

	@Test
	public void answerFromTheNotificationOfATell() throws Exception {
		server.addAccount("alice", "secret", "alice@example.org").membership = "v";
		TestClient bob = new TestClient(server, "bob", "pw");
		PlayActivity play = login("alice", "secret");
		bob.send("tell alice are you there?");
		// The snackbar's action view exists only after the message has arrived, so its appearance
		// marks the notification.
		waitUntil("the notification", () -> play.findViewById(R.id.snackbar_action) != null);
		assertEquals(play.getString(R.string.MESSAGE_RECEIVED, "bob", "are you there?"),
				((TextView) play.findViewById(R.id.snackbar_text)).getText().toString());
		play.findViewById(R.id.snackbar_action).performClick();
		clickPopupItem(R.id.menu_answer);
		ChatActivity chat = follow(ChatActivity.class);
		// Answering from the notification selects the sender in the recipient spinner, and the
		// received message is already in the list.
		assertEquals("bob", ((ChatLocutor) ((Spinner) chat.findViewById(R.id.chat_to)).getSelectedItem()).pseudo);
		assertNotNull(row(chat.findViewById(R.id.recycler_view), R.id.message, "are you there?"));
		bob.close();
	}

	@Test
	public void aPlayerWithoutMembershipIsInvitedToSubscribe() {
		PlayActivity play = login("dave", "secret");
		chooseInDrawer(play, R.id.nav_chat);
		ChatActivity chat = follow(ChatActivity.class);
		// Without membership the chat container is hidden and the invitation text is shown in its
		// place.
		assertEquals(View.GONE, chat.findViewById(R.id.container_chat).getVisibility());
		assertEquals(chat.getString(R.string.INVITATION_SUBSCRIBE), ((TextView) chat.findViewById(R.id.notavailable_text)).getText().toString());
		chat.findViewById(R.id.create_account_btn).performClick();
		follow(PurchaseActivity.class);
	}

	private void send(ChatActivity chat, String text) {
		// The input beside the send button (the rows of the list have a "message" view too)
		((EditText) ((View) chat.findViewById(R.id.btn_send).getParent()).findViewById(R.id.message)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** The row of the list whose text view of that id shows that text, or null. */
	private static View row(RecyclerView list, int textId, String text) {
		// Only rows the list has laid out are searched, so a row outside them is not found and
		// null is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView view = row.findViewById(textId);
			// Rows without a view of that id are skipped rather than failing.
			if (view != null && text.equals(view.getText().toString())) return row;
		}
		return null;
	}
}
