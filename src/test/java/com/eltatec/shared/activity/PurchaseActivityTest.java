/*
 * Tests the purchase screen in two cases. A member whose membership has ended is sent to it at
 * login and is offered nothing when no store is installed. A member who renews from the drawer,
 * with a store installed, has a signed three-month purchase registered. The second test fakes the
 * store's billing service in the package manager and signs a purchase with its own RSA key. It
 * then checks the new end date on the account, on screen and in the server's commands.
 */
package com.eltatec.shared.activity;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.eltatec.R;
import com.eltatec.StandInTestBase;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.lib.Utils;
import com.eltatec.stub.GameServer;
import com.eltatec.stub.Notices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseActivityTest extends StandInTestBase {

	/**
	 * One day in milliseconds (86,400,000), used for offsets such as -DAY and 10 * DAY.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void anExpiredMemberIsSentToThePurchaseScreenAndNothingIsGrantedUnpaid() {
		GameServer.Account alice = server.addAccount("alice", "secret", "alice@example.org");
		alice.membership = "m";
		// An end one day in the past makes the membership expired at login.
		alice.expires = Notices.now14(-DAY);
		typeLogin(launch(), "alice", "secret");
		PurchaseActivity purchase = follow(PurchaseActivity.class);
		// No store on this device: the screen says so and offers nothing.
		assertNull(purchase.findViewById(R.id.products));
		// Without a registered billing service, the products list is absent and the screen only
		// shows this text.
		assertTrue(shows(purchase.findViewById(android.R.id.content), "In-app purchases are not available on this device."));
		// Gives time for any delayed work before checking that alice never got online and that
		// nothing extended her membership.
		runFor(500);
		assertFalse(server.isOnline("alice"));
		assertTrue(alice.membershipExpired());
	}

	@Test
	public void aPaidRenewalFromTheDrawerIsRegisteredAndItsNewEndShown() throws Exception {
		// A fresh RSA pair per run: the web side gets the public half, and the private half signs
		// the purchase answer below.
		KeyPair store = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		web.setBillingKey(store.getPublic());
		GameServer.Account alice = server.addAccount("alice", "secret", "alice@example.org");
		alice.membership = "m";
		// The chained assignment keeps the end before the purchase, for the later comparisons.
		String end = alice.expires = Notices.now14(10 * DAY);
		PlayActivity play = login("alice", "secret");
		// Registered before the screen opens, unlike the first test, where no service was
		// registered and no products were offered.
		billingServiceOnDevice();
		chooseInDrawer(play, R.id.nav_account, R.id.nav_account_renew);
		PurchaseActivity purchase = follow(PurchaseActivity.class);
		TextView shownEnd = purchase.findViewById(R.id.currentSubscription);
		// The shown text must equal the app's own formatting of the end date, with the same 3, 3
		// arguments used throughout.
		waitUntil("the current end", () -> shownEnd.getVisibility() == View.VISIBLE
				&& Utils.getLocaleDateTimeAffFromDate14(end, 3, 3).equals(shownEnd.getText().toString()));

		// The store's signed answer to a purchase of three months.
		String data = "{\"orderId\":\"GPA.1234-5678-9012\",\"packageName\":\"com.eltatec\",\"productId\":\"android_subscription3months\","
				+ "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
		// The signature covers the UTF-8 bytes of exactly this JSON, so the same string is passed
		// unchanged to PurchaseInfo.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(store.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		// Calls the screen's billing callback directly, as the billing library would after a
		// completed purchase.
		purchase.onProductPurchased("android_subscription3months", new PurchaseInfo(data, Base64.getEncoder().encodeToString(signer.sign())));

		waitUntil("the new end", () -> !alice.expires.equals(end)
				&& Utils.getLocaleDateTimeAffFromDate14(alice.expires, 3, 3).equals(shownEnd.getText().toString()));
		assertEquals(threeMonthsAfter(end), alice.expires);
		assertTrue(ShadowToast.showedToast(purchase.getString(R.string.PURCHASE_SUCCESSFULL)));
		List<String> commands = server.getCommands("alice");
		// The last command is expire, and the one before it logs the successful payment with the
		// product and order id.
		assertEquals("expire", commands.get(commands.size() - 1));
		assertTrue(commands.get(commands.size() - 2).startsWith("log androidpmt ok alice android_subscription3months GPA.1234-5678-9012"));
	}

	/** The Play store's billing service is installed: PurchaseActivity offers the products. */
	private static void billingServiceOnDevice() {
		// The Play store's billing service component, with an intent filter for its BIND action,
		// so a lookup for that action finds a service.
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
	}

	/**
	 * Adds three calendar months in GMT, so no daylight-saving shift moves the hour; a 31st that
	 * lands in a 30-day month becomes the 30th.
	 */
	private static String threeMonthsAfter(String date14) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(f.parse(date14));
		c.add(Calendar.MONTH, 3);
		return f.format(c.getTime());
	}

	/**
	 * Depth-first search for a TextView whose text equals the given text exactly.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
		}
		return false;
	}
}
