/*
 * Checks that the drawer's profile entry opens a web page screen titled for profile changes, and
 * that the page it posts to shows the logged-in user. The PostingWebView shadow stands in for
 * every WebView and records the URL and body given to postUrl, instead of loading anything. The
 * test then sends that same request to the site itself and reads the page that comes back.
 */
package com.eltatec.shared.activity;

import android.webkit.WebView;

import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.directplay.activity.PlayActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = ProfileTest.PostingWebView.class)
public class ProfileTest extends StandInTestBase {

	/** The platform's WebView double, which also keeps what postUrl is given. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedData;

		/**
		 * Replaces WebView.postUrl for the test: only the last URL and body are kept, so each call
		 * overwrites the previous one.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	@Test
	public void theDrawerOpensTheProfilePage() throws Exception {
		PlayActivity play = login("alice", "secret");
		chooseInDrawer(play, R.id.nav_account, R.id.nav_account_modify);
		WebViewController page = follow(WebViewController.class);
		assertEquals(page.getString(R.string.MODIFY_PROFILE_TITLE), String.valueOf(page.getTitle()));
		// Shadow.extract returns the PostingWebView that @Config attached to this WebView, so its
		// recorded request can be read.
		PostingWebView view = Shadow.extract(page.mWebView);
		// The URL is the failure message, so a wrong address shows up in the report.
		assertTrue(view.postedUrl, view.postedUrl.startsWith(web.getUrl() + "/inapp/compte.php?lang="));
		// The page the site gives to that request.
		HttpURLConnection c = (HttpURLConnection) new URL(view.postedUrl).openConnection();
		// With output enabled, HttpURLConnection sends the request as a POST, as postUrl does.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Sends exactly the bytes the screen posted, so the site answers the same request the
			// WebView made.
			out.write(view.postedData);
		}
		try (InputStream in = c.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("Username: alice") && html.contains("Email: alice@example.org"));
		}
	}
}
