/*
 * Pushes a badge and an overlay to alice through the test server. The badge must show as the find
 * tab's event button and open its page on click. The overlay must open a WebViewController at
 * once, with no click. Pages are addresses on the test web server, and each opened page is checked
 * for its title and for the last URL its WebView loaded.
 */
package com.eltatec.managers;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.shared.activity.WebViewController;
import com.eltatec.stub.Notices;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The find tab shows the event button on screens of density 2 and more. */
@Config(qualifiers = "xhdpi")
public class EventManagerTest extends StandInTestBase {

	@Test
	public void anEventBadgeOpensItsPageAndAnOverlayOpensAtOnce() {
		PlayActivity play = login("alice", "secret");
		String badgePage = web.getUrl() + "/inapp/qa.php";
		Notices.badge(server, "alice", "promo", "Spring cup", badgePage);
		// The button stays hidden until the badge arrives. Then it must be visible and show the
		// badge's title.
		waitUntil("the event button", () -> {
			TextView button = play.findViewById(R.id.btn_event);
			return button.getVisibility() == View.VISIBLE && "Spring cup".equals(button.getText().toString());
		});
		play.findViewById(R.id.btn_event).performClick();
		WebViewController page = follow(WebViewController.class);
		// String.valueOf also covers a null title, which becomes "null" and fails the comparison.
		assertEquals("Spring cup", String.valueOf(page.getTitle()));
		assertEquals(badgePage, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		String overlayPage = web.getUrl() + "/inapp/convention.php";
		Notices.overlay(server, "alice", "news", "New rules", web.getUrl() + "/rules.png", overlayPage);
		// follow must pick up the overlay's page with no user action in between.
		WebViewController overlay = follow(WebViewController.class);
		assertEquals("New rules", String.valueOf(overlay.getTitle()));
		assertEquals(overlayPage, shadowOf((WebView) overlay.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
