/*
 * Caches the subscription expiration date received from the network and announces changes to the
 * rest of the app. requestUpdateExpirationDate sends the request, and the "EXPIRE" reply reaches
 * messageReceived. setExpirationDate stores the date under dataSync and then posts
 * SUBSCRIPTION_UPDATED on the "SUBSCRIPTION" channel.
 */
package com.eltatec.managers;

import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.lib.network.NetworkFactory;

public class SubscriptionManager
{
	private static String sExpirationDate14 = "";

	private static Object dataSync = new Object();

	public static void requestUpdateExpirationDate()
	{
		NetworkFactory.sendCommand("expire");
	}

	public static String getExpirationDate()
	{
		synchronized (dataSync)
		{
			return sExpirationDate14;
		}
	}

	public static void resetExpirationDate()
	{
		setExpirationDate("");
	}

	/**
	 * The notification is sent after leaving the lock, so a listener calling getExpirationDate
	 * sees the new value. Resetting to an empty string also notifies.
	 */
	public static void setExpirationDate(String sExpirationDate14)
	{
		synchronized (dataSync)
		{
			SubscriptionManager.sExpirationDate14 = sExpirationDate14;
		}

		fireSubscriptionUpdated();
	}

	public static void messageReceived(EicsMessage message)
	{
        AppMessage appMessage = null;

		switch (message.id)
		{
			case "EXPIRE":
				setExpirationDate(message.hmap.getString("date"));
				break;
			default:
				appMessage = new AppMessage(message);
				break;
		}

        if (appMessage != null)
            AppFactory.sendAppMessage(appMessage, "SUBSCRIPTION");
	}

	private static void fireSubscriptionUpdated()
	{
		AppMessage appMssg = new AppMessage("SUBSCRIPTION_UPDATED");
		AppFactory.sendAppMessage(appMssg, "SUBSCRIPTION");
	}
}
