/*
 * Caches player-stats replies in memory so the same request within five minutes is answered
 * locally instead of by the server. The request methods build a key from the current pseudo, the
 * stat kind, the period if any and the type; on a recent entry they replay the stored reply on the
 * "STATS" channel, otherwise they send the command and return. messageReceived stores each reply
 * under the same key shape and forwards every incoming message to "STATS", cached or not. For
 * example a general request for type 'A' by "bob" looks up "bob_gen_A", and a PLSTATS_GEN reply of
 * type 'A' is stored as "bob_gen" + "_" + 'A', the same key.
 */
package com.eltatec.managers;

import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.lib.network.NetworkFactory;

import java.util.Date;
import java.util.HashMap;

/**
 * Static only class to manage the data and requests for the stats
 */
public class DirectStatsManager
{
	//================================================================================
	// Constants
	//================================================================================
	private static final int REFRESH_MIN_DELAY_SEC = 5*60;  // 5 min between 2 refreshes

	//================================================================================
	// Properties
	//================================================================================			
	private static HashMap<String, StatData> mapLastRequests = new HashMap<String, DirectStatsManager.StatData>();

	/**
	 * Guards mapLastRequests.
	 */
	private static Object dataSync = new Object();

	/**
	 * Holds a reply together with the time, in milliseconds, when it arrived.
	 */
	private static class StatData
	{
		public long timeReceived = 0;
		public EicsMessage eicsMessage = null;
	}

	//================================================================================
	// Interface
	//================================================================================

	public static void resetLastRequests()
	{
		synchronized (dataSync)
		{
			mapLastRequests.clear();
		}
	}

	/**
	 * The key is command and type joined by an underscore, matching the keys the request methods
	 * look up.
	 */
	private static void addLastRequests(String command, Character type, StatData statData)
	{
		synchronized (dataSync)
		{
			mapLastRequests.put(command + "_" + type, statData);
		}
	}

	/**
	 * Does nothing when membership is inactive or the type is a blank. With REFRESH_MIN_DELAY_SEC
	 * at 300, the limit is 300000 ms: a reply received 200000 ms ago is replayed, one 300000 ms
	 * old or more causes a new command.
	 */
	public static void requestUpdateStatsGeneral(Character type)
	{
		if (!UserInfoManager.isMembershipActive() || type.charValue() == ' ')
		{
			return;
		}

		StatData statData = null;
		synchronized (dataSync)
		{
			long timeNow = (new Date()).getTime();
			statData = mapLastRequests.get(UserInfoManager.getPseudo() + "_" + "gen_" + type);
			if (statData != null && timeNow - statData.timeReceived < REFRESH_MIN_DELAY_SEC*1000)
			{
				// No need to send a command again.
			}
			else
			{
				NetworkFactory.sendCommand("cmd-gen gen plstats_gen " + type);
				return;
			}
		}
		// A cache hit goes straight to the listeners, so the stored time is not renewed here.
		AppFactory.sendAppMessage(new AppMessage(statData.eicsMessage), "STATS");
	}

	/**
	 * Has no membership check. The command includes the language code but the key does not, so a
	 * cached reply is replayed for another language until it ages out or resetLastRequests clears
	 * the map.
	 */
	public static void requestUpdateStatsByPeriod(Character type, String period)
	{
		StatData statData = null;
		synchronized (dataSync)
		{
			long timeNow = (new Date()).getTime();
			statData = mapLastRequests.get(UserInfoManager.getPseudo() + "_" + "period_" + period + "_" + type);
			if (statData != null && timeNow - statData.timeReceived < REFRESH_MIN_DELAY_SEC*1000)
			{
				// No need to send a command again.
			}
			else
			{
				NetworkFactory.sendCommand("cmd-gen gen plstats_period " + Utils.getLanguageIso2() + " " + period + " " + type);
				return;
			}
		}
		// A cache hit goes straight to the listeners, so the stored time is not renewed here.
		AppFactory.sendAppMessage(new AppMessage(statData.eicsMessage), "STATS");
	}

	/**
	 * Cache keys use the pseudo current at arrival, so replies are stored for whoever is logged in
	 * then.
	 */
	public static void messageReceived(EicsMessage eicsMessage)
	{
		AppMessage appMessage = null;
		switch (eicsMessage.id)
		{
			case "PLSTATS_GEN":
			{
				StatData statData = new StatData();
				statData.timeReceived = (new Date()).getTime();
				statData.eicsMessage = eicsMessage;
				addLastRequests(UserInfoManager.getPseudo() + "_" + "gen", eicsMessage.hmap.getChar("type"), statData);
				appMessage = new AppMessage(eicsMessage);
				break;
			}

			case "PLSTATS_PERIOD":
			{
				String period = eicsMessage.hmap.getString("period");
				StatData statData = new StatData();
				statData.timeReceived = (new Date()).getTime();
				statData.eicsMessage = eicsMessage;
				addLastRequests(UserInfoManager.getPseudo() + "_" + "period_" + period, eicsMessage.hmap.getChar("type"), statData);
				appMessage = new AppMessage(eicsMessage);

				break;
			}

			default:
				appMessage = new AppMessage(eicsMessage);
				break;
		}
		AppFactory.sendAppMessage(appMessage, "STATS");
	}

}
