package com.eltatec.directplay.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.TestClient;
import com.eltatec.config.Globals;
import com.eltatec.data.ChatLocutor;
import com.eltatec.data.MaterialDiff;
import com.eltatec.directplay.view.MaterialView;
import com.eltatec.shared.activity.WebViewController;
import com.eltatec.stub.Lists;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayGameTest extends GameTestBase {

	@Test
	public void playAGameOnTheBoard() throws Exception {
		ChessBoardActivity a = startGame("alice");
		// Before any move the lower tribune's clock still shows the full five minutes, which
		// matches the [5'] header of the move list checked at the end.
		assertEquals("05:00", tribune(a, R.id.tribune_basse, R.id.clock));
		play(a, "e2", "e4");
		// The 1.2 s pause gives the upper clock time to move off 05:00 now that white has moved.
		runFor(1200);
		assertNotEquals("bob's clock runs", "05:00", tribune(a, R.id.tribune_haute, R.id.clock));
		answer(a, "d5");
		play(a, "e4", "d5");
		MaterialDiff[] diff = ((MaterialView) a.findViewById(R.id.material)).getMaterialDiff();
		// After exd5 white is a pawn ahead, so the first diff counts p=1 with every other piece at
		// 0, and the second diff is all zeros.
		assertEquals("p=1,q=0,r=0,n=0,b=0,|p=0,q=0,r=0,n=0,b=0,", diff[0] + "|" + diff[1]);
		// Setting the server's clock before black's reply is what makes the time warning below
		// reachable during this short game.
		server.games.gameOf("alice").whiteMs = 10500;    // alice has 10.5 s left when her turn comes
		answer(a, "Qxd5");
		diff = ((MaterialView) a.findViewById(R.id.material)).getMaterialDiff();
		// Qxd5 takes the pawn back, so both diffs return to all zeros.
		assertEquals("p=0,q=0,r=0,n=0,b=0,|p=0,q=0,r=0,n=0,b=0,", diff[0] + "|" + diff[1]);
		waitUntil("the time warning", () -> sounds().contains(R.raw.time_warning));
		play(a, "b1", "c3");
		bob.send("resign");
		waitUntil("the end", () -> a.getCurrentGame().end != null);
		// Each half-move is its own row, with the move number only on white's moves, between the
		// time control header and a result row that names who resigned.
		assertEquals(Arrays.asList("[5']", "1.e4", "d5", "2.exd5", "Qxd5", "3.Nc3", "1-0 - bob resigned."), moveList(a));
		// Sounds are checked in order: the start, two quiet moves, the captures exd5 and Qxd5, the
		// warning, Nc3, then the applause at the end.
		assertEquals(Arrays.asList(R.raw.game_start, R.raw.move, R.raw.move, R.raw.move_capture, R.raw.move_capture,
				R.raw.time_warning, R.raw.move, R.raw.mini_applause), sounds());
	}

	@Test
	public void aPremoveIsPlayedWhenItsTurnComesAndAPawnIsPromotedToTheChosenPiece() throws Exception {
		// With autopromotion off, a pawn reaching the last rank opens the piece choice dialog
		// checked below instead of promoting by itself.
		Globals.m_preferences.edit().putBoolean("autopromotion", false).commit();
		ChessBoardActivity a = startGame("alice");
		play(a, "e2", "e4");
		move(a, "d1", "h5");                     // bob's turn: a premove
		// The premove is held back, so only e4 is on the board, one half-move.
		assertEquals(1, a.getChessboard().getGame().iGetNumHalfMoves());
		bob.send("mv f6");
		bobSees("Qh5+");                        // played as soon as bob has moved, giving check
		answer(a, "g6");
		play(a, "e4", "e5");
		answer(a, "a6");
		play(a, "e5", "f6");
		answer(a, "Bg7");
		play(a, "f6", "g7");
		answer(a, "a5");
		// The capture onto the last rank stops for the promotion choice that is read from the
		// latest alert dialog.
		move(a, "g7", "h8");
		android.app.AlertDialog choice = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.promotion_title), shadowOf(choice).getTitle().toString());
		// Choosing the knight makes bob see gxh8=N and puts a white knight on h8 in the FEN below.
		choice.findViewById(R.id.knight).performClick();
		bobSees("gxh8=N");
		// Black keeps only queenside castling (q) because the rook on h8 was captured, and it is
		// black to move on move 6.
		assertEquals("rnbqk1nN/1pppp2p/6p1/p6Q/8/8/PPPP1PPP/RNB1KBNR b KQq - 0 6", a.getChessboard().getGame().sGetLastFENpos());
	}

	@Test
	public void resignOrEndTheGameByAnOffer() throws Exception {
		ChessBoardActivity a = startGame("alice");
		play(a, "e2", "e4");
		// The other-actions button opens a popup, and its abort item sends the offer that bob must
		// receive.
		a.findViewById(R.id.endgameotheractions).performClick();
		clickPopupItem(R.id.menu_abort);
		bob.expect("ABORT_OFFER_FROM_PLAYER");
		bob.send("refuseendprop abort");
		// Bob's refusal only shows as a toast, so the wait polls the toast text until it appears.
		waitUntil("the refusal", () -> ShadowToast.showedToast(a.getString(R.string.ABORT_PROPOSITION_OPPONENT_REFUSED)));
		// bob's draw offer, accepted on the snackbar
		answer(a, "e5");
		bob.send("draw");
		// Bob's draw offer shows as a snackbar, whose text and action views are looked up on the
		// activity.
		waitUntil("the offer", () -> a.findViewById(R.id.snackbar_action) != null);
		assertEquals(a.getString(R.string.GAME_END_PROPOSITION_DRAW), ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
		a.findViewById(R.id.snackbar_action).performClick();
		waitUntil("the draw", () -> a.getCurrentGame().end != null);
		assertEquals("1/2-1/2 - Draw by agreement.", last(moveList(a)));
		// alice's draw offer, accepted by bob
		rematch(a);
		play(a, "d2", "d4");
		a.findViewById(R.id.endgameotheractions).performClick();
		clickPopupItem(R.id.menu_draw);
		bob.expect("DRAW_OFFER_FROM_PLAYER");
		bob.send("draw");
		waitUntil("the draw", () -> a.getCurrentGame().end != null);
		assertEquals("1/2-1/2 - Draw by agreement.", last(moveList(a)));
		// alice resigns
		rematch(a);
		play(a, "e2", "e4");
		answer(a, "e5");
		// Resigning asks for confirmation, and only the positive button of the latest dialog
		// carries it out.
		a.findViewById(R.id.resign).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the resignation", () -> a.getCurrentGame().end != null);
		assertEquals("0-1 - alice resigned.", last(moveList(a)));
		String[] end = TestClient.fields(bob.expect("GAME_END"));
		assertEquals("resign alice 0-1", end[2] + " " + end[6] + " " + end[7]);   // type, loser, score
	}

	@Test
	public void theGameEndsByCheckmateOrAFlagFallAndTheRatingsChange() throws Exception {
		// Both accounts start level at b1500, so the rating change after the mate can be
		// predicted.
		server.addAccount("alice", "secret", "alice@example.org").rating = "b1500";
		server.addAccount("bob", "pw", "bob@example.org").rating = "b1500";
		ChessBoardActivity a = startGame("alice");
		play(a, "e2", "e4");
		answer(a, "f6");
		play(a, "d2", "d4");
		answer(a, "g5");
		move(a, "d1", "h5");
		// The wait also needs the points text, because the rating change can be shown after the
		// end itself.
		waitUntil("the end", () -> a.getCurrentGame().end != null && !tribune(a, R.id.tribune_basse, R.id.points).isEmpty());
		assertEquals("1-0 - bob is checkmated.", last(moveList(a)));
		assertEquals("(+16)", tribune(a, R.id.tribune_basse, R.id.points));
		// A win between level players moves 16 points each way: 1500+16 and 1500-16.
		assertEquals("b1516 b1484", server.getAccount("alice").rating + " " + server.getAccount("bob").rating);
		// bob's flag falls: he has 1.5 s when his turn comes
		rematch(a);
		// The time is set after the rematch so that it applies to the new game and not to the
		// finished one.
		server.games.gameOf("alice").blackMs = 1500;
		play(a, "e2", "e4");
		waitUntil("the flag", () -> a.getCurrentGame().end != null && !tribune(a, R.id.tribune_basse, R.id.points).isEmpty());
		assertEquals("1-0 - bob lost on time.", last(moveList(a)));
		assertEquals("00:00", tribune(a, R.id.tribune_haute, R.id.clock));
		// The players are now 32 points apart, so the winner gains one point less: 1516+15 and
		// 1484-15 give b1531 and b1469.
		assertEquals("(+15)", tribune(a, R.id.tribune_basse, R.id.points));
		assertEquals("b1531 b1469", server.getAccount("alice").rating + " " + server.getAccount("bob").rating);
	}

	@Test
	public void chatWithTheOpponentDuringTheGame() throws Exception {
		server.addAccount("alice", "secret", "alice@example.org").membership = "v";
		ChessBoardActivity a = startGame("alice");
		((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
		Spinner to = a.findViewById(R.id.chat_to);
		for (int i = 0; i < to.getCount(); i++) {
			// The spinner holds ChatLocutor entries, and picking the #game one sends the message
			// as a kibitz, as the expected command shows.
			if (((ChatLocutor) to.getItemAtPosition(i)).pseudo.equals("#game")) to.setSelection(i);
		}
		// Idling the main looper lets the selection take effect before the text is typed.
		shadowOf(Looper.getMainLooper()).idle();
		View tab = (View) to.getParent();                 // the chat tab (its rows also have a "message")
		find(tab, EditText.class).setText("good luck");
		tab.findViewById(R.id.btn_send).performClick();
		// Bob receives the message with ¦ between its fields: the command, the sender, then the
		// text.
		assertEquals("CHAT_KIBITZ¦alice¦good luck", bob.expect("CHAT_KIBITZ"));
		bob.send("kibitz thanks, you too");
		RecyclerView messages = tab.findViewById(R.id.recycler_view);
		// Rows are matched on their joined text, so bob's words are found wherever they sit inside
		// a row.
		waitUntil("bob's words in the tab", () -> shown(messages, "thanks, you too"));
	}

	@Test
	public void afterTheGameTheToolbarOffersRematchAnalysisSharingListsAndAReport() throws Exception {
		server.addAccount("alice", "secret", "alice@example.org").membership = "m";
		ChessBoardActivity a = startGame("alice");
		play(a, "e2", "e4");
		answer(a, "e5");
		bob.send("resign");
		waitUntil("the end", () -> a.getCurrentGame().end != null);
		// The start date and game number are kept for the share and analysis URLs and for the
		// report command checked below.
		String date = a.getCurrentGame().end.sStartDate14;
		String num = String.valueOf(a.getCurrentGame().iNum);
		// All five post-game toolbar buttons must be visible once the game has ended.
		for (int button : new int[] { R.id.rematch, R.id.more_actions, R.id.analyze, R.id.report, R.id.share }) {
			assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
		}

		a.findViewById(R.id.rematch).performClick();
		// The rematch reaches bob as a rated challenge, with alice in field 3.
		assertEquals("alice", TestClient.fields(bob.expect("CHALLENGE_RECVD_RATED"))[3]);

		a.findViewById(R.id.share).performClick();
		clickPopupItem(R.id.facebook);
		// The share link is read from the intent that was asked for, without starting
		// WebViewController.
		String shared = nextStarted(WebViewController.class).getStringExtra("url");
		assertTrue(shared, shared.contains("/common/gamezone/shareGame.php?") && shared.endsWith("&ps=alice&opp=bob&d=" + date + "&to=facebook"));
		String sharePage = fetch(shared);
		assertTrue(sharePage, sharePage.contains("Share on facebook") && sharePage.contains("alice - bob: 1-0 (resign)") && sharePage.contains("1.e4 e5"));
		// Swapping in a date on which no game started gives the site's not-found text.
		sharePage = fetch(shared.replace("&d=" + date, "&d=20000101000000"));
		assertTrue(sharePage, sharePage.contains("No game of alice against bob started 20000101000000."));

		a.findViewById(R.id.analyze).performClick();
		WebViewController page = follow(WebViewController.class);
		// The analysis URL is the last one loaded by the WebView, found anywhere in the
		// controller's window.
		String url = shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.contains("/common/gamezone/analyzeGame.php?") && url.contains("&ps=alice&d=" + date + "&"));
		String html = fetch(url);
		assertTrue(html, html.contains("alice - bob: 1-0 (resign)") && html.contains("1.e4 e5"));

		a.findViewById(R.id.more_actions).performClick();
		clickPopupItem(R.id.player_addtofriendlist);
		// The new friend is checked on the server's lists rather than in the UI.
		waitUntil("bob a friend", () -> Lists.isFriend(server.getAccount("alice"), "bob"));

		a.findViewById(R.id.report).performClick();
		clickPopupItem(R.id.blacks);
		ReportProblemActivity report = follow(ReportProblemActivity.class);
		Spinner games = report.findViewById(R.id.spinnerGames);
		// The report screen loads bob's games of the day, and exactly one, this game, must be
		// listed before the report is sent.
		waitUntil("bob's games of the day", () -> games.getCount() == 1);
		((EditText) report.findViewById(R.id.comment)).setText("too strong");
		report.findViewById(R.id.validate_btn).performClick();
		waitUntil("the report taken", report::isFinishing);
		// The report reaches the server as a cmd-gen line naming bob, the game number kept above
		// and the comment.
		assertTrue(server.getCommands("alice").contains("cmd-gen general reportProblem cheat --who=\"bob\" --game=\"" + num + "\" --description=\"too strong\""));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.REPORTPROBLEMS_CHEAT_SUCCESS)));
	}

	/** The page the site gives for that link (the managers keep the site's address they first saw). */
	private String fetch(String url) throws Exception {
		try (InputStream in = new URL(web.getUrl() + url.substring(url.indexOf("/common/"))).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String last(List<String> list) {
		// The list must not be empty, or get throws IndexOutOfBoundsException.
		return list.get(list.size() - 1);
	}

	/** The next activity the program asks for, of that class, without starting it. */
	private Intent nextStarted(Class<?> cls) {
		// A one-element array lets the lambda record the match, because a captured local must be
		// effectively final.
		Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " asked for", () -> {
			// Each pass drains the queue of started intents, so non-matching ones are dropped and
			// a later match replaces an earlier one.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first: v itself if it is of the class, else the first match among its children in
		// order, or null when there is none.
		if (cls.isInstance(v)) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	private static boolean shown(RecyclerView list, String text) {
		// Only rows currently laid out as children are checked, so a message scrolled out of view
		// is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(text)) return true;
		}
		return false;
	}

	/** The texts of the move list of the game tab. */
	private static List<String> moveList(ChessBoardActivity a) {
		ViewGroup list = a.findViewById(R.id.fbPgnMovesList);
		List<String> texts = new ArrayList<>();
		// Each child of the move list becomes one entry, whose text joins all the TextViews inside
		// it.
		for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i)));
		return texts;
	}

	private static String text(android.view.View v) {
		// A TextView gives its own text, any other non-group view gives an empty string, and a
		// group joins its children's texts depth-first with no separator.
		if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
		if (!(v instanceof ViewGroup)) return "";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
