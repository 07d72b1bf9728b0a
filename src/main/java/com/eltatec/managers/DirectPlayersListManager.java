package com.eltatec.managers;

import com.eltatec.config.Globals;
import com.eltatec.data.ServerPlayer;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static only class to manage the data and requests for the players list
 */
public class DirectPlayersListManager
{
	private static final int DEFAULT_DELAY_UPDATE_LIST = 15000;
	private static final int MIN_DELAY_UPDATE_LIST = 5000;

	//================================================================================
	// Properties
	//================================================================================
	public static ArrayList<ServerPlayer> list = new ArrayList<ServerPlayer>();
	private static int version = 0; // only used for incremental update
	/**
	 * -1 means no incremental update has arrived yet. While it stays -1, getPlayersCount reports
	 * list.size() instead.
	 */
	private static int playersTotal = -1; // only used for incremental update

	private static Timer mTimer = null;

	private static Object dataSync = new Object();
	private static long mLastUpdateTime = 0;
    private static int mUpdateDelayMs = DEFAULT_DELAY_UPDATE_LIST;


	//================================================================================
	// Interface
	//================================================================================
	public static void startUpdate()
	{
		// Cancel any earlier timer first so repeated calls never leave two timers polling. The
		// first request goes out at once, even within 5000 ms of the last session's request: the
		// list held is that session's.
		stopUpdate();
		requestUpdate(true);
		mTimer = new Timer();
		// Ticks every second, starting now. A tick only requests when the configured delay has
		// passed since the last request and the user is not in a game. Example: with the 15000 ms
		// default and the last request 9 s ago, the tick does nothing.
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				long timeNow = new Date().getTime();
                int mUpdateDelayMsCopy = 0;
                synchronized (dataSync)
                {
                    // Read under the lock because setUpdateDelayMs can change the delay from
                    // another thread between ticks.
                    mUpdateDelayMsCopy = mUpdateDelayMs;
                }
				if (timeNow - mLastUpdateTime >= mUpdateDelayMsCopy && UserInfoManager.isPlaying()==false)
				{
					requestUpdate();
				}
			}
		}, 0, 1000);
	}

	public static void stopUpdate()
	{
		synchronized (dataSync)
		{
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	public static void setUpdateDelayMs(int delayMs)
    {
        synchronized (dataSync)
        {
            DirectPlayersListManager.mUpdateDelayMs = delayMs;
        }
    }

	public static void restoreDefaultUpdateDelayMs()
    {
        synchronized (dataSync)
        {
            DirectPlayersListManager.mUpdateDelayMs = DEFAULT_DELAY_UPDATE_LIST;
        }
    }

	/**
	 * Unless forced, a call within 5000 ms of the previous sent request is dropped, whatever delay
	 * the timer uses. The version sent is 0 until setList or updateIncremental stores one.
	 */
	public static void requestUpdate(boolean forceUpdate)
	{
		long timeNow = new Date().getTime();
		// Always enforce a minimum like update delay
		if (!forceUpdate && timeNow - mLastUpdateTime < MIN_DELAY_UPDATE_LIST)
		{
			return;
		}
		NetworkFactory.sendCommand("w+ " + version);
		// Stamped only when a command is actually sent, so dropped calls don't push back the next
		// allowed request.
		mLastUpdateTime = timeNow;
	}
	
	public static void requestUpdate()
	{
		requestUpdate(false);
	}

	public static int getPlayersCount()
	{
		synchronized (dataSync)
		{
			if (playersTotal == -1) // unless incremental update is activated, value not set
			{
				return list.size();
			}
			else
			{
				return playersTotal;
			}
		}
	}

	public static int getPlayersListVersion()
	{
		synchronized (dataSync)
		{
			return version;
		}
	}

	public static void setList(int version, ArrayList<ServerPlayer> listPlayers)
	{
		synchronized (dataSync)
		{
			// The caller's list itself becomes the stored list. playersTotal is left as it is.
			list = listPlayers;
			DirectPlayersListManager.version = version;
		}
		AppFactory.sendAppMessage(new AppMessage("PLAYERSLIST_UPDATED"), "PLAYERSLIST");
	}

	/**
	 * Merges a delta into the list in place. Map keys and deletedPlayers entries must be
	 * lowercase, because each entry is looked up by sPseudo.toLowerCase(). Pseudos already in the
	 * list are removed from the caller's newPlayers map.
	 */
	public static void updateIncremental(int version, int playersTotal, HashMap<String, ServerPlayer> newPlayers,
										 HashMap<String, ServerPlayer> updatedPlayers, ArrayList<String> deletedPlayers)
	{
		synchronized (dataSync) {
			int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				String lowercasePseudo = list.get(i).sPseudo.toLowerCase();
				// If player is in the new players list, then, update it
				ServerPlayer playerTmp = newPlayers.get(lowercasePseudo);
				if (playerTmp != null) {
					list.set(i, playerTmp);
					// Remove it from the list to keep only new players in it
					newPlayers.remove(lowercasePseudo);
				}

				// If player is in the players updated list, then, update it
				playerTmp = updatedPlayers.get(lowercasePseudo);
				// Checked after newPlayers, so an updated entry wins over a new one for the same
				// pseudo.
				if (playerTmp != null) {
					list.set(i, playerTmp);
				}
				Boolean deletePlayer = deletedPlayers.contains(lowercasePseudo);
				// Deletion runs last and wins over both. Stepping i and listSize back makes the
				// loop check the element that shifted into slot i.
				if (deletePlayer) {
					list.remove(i);
					i--;
					listSize--;
				}
			}
			// Everything that has not been matching above should be a new player. Add newpplayers to the list
			for (Map.Entry<String, ServerPlayer> entry : newPlayers.entrySet()) {
				// Only pseudos not found in the list remain here. They are appended in HashMap
				// iteration order.
				list.add(entry.getValue());
			}
			DirectPlayersListManager.version = version;
			DirectPlayersListManager.playersTotal = playersTotal;
		}
		AppFactory.sendAppMessage(new AppMessage("PLAYERSLIST_UPDATED"), "PLAYERSLIST");
	}

	public static ArrayList<ServerPlayer> getAvailablePlayersList(boolean bGuestsOnly)
	{
		ArrayList<ServerPlayer> availablePlayers = new ArrayList<ServerPlayer>();
		synchronized (dataSync)
		{
			for (ServerPlayer player : list)
			{
				// Keeps players with a ' ' status who are not the user. When bGuestsOnly is set,
				// they must also be guests.
				if (player.cStatus == ' ' && (bGuestsOnly==false || player.isGuest) && UserInfoManager.isMyPseudo(player.sPseudo)==false)
				{
					availablePlayers.add(player); // good chance of aliasing here
				}
			}
		}
		return availablePlayers;
	}

	public static ArrayList<ServerPlayer> getPlayersList()
	{
		synchronized (dataSync)
		{
			return new ArrayList<ServerPlayer>(list); // make sure list return is a copy
		}
	}
	
	public static ArrayList<ServerPlayer> getPlayersListMembersOnly()
	{
		ArrayList<ServerPlayer> result = new ArrayList<ServerPlayer>();
		synchronized (dataSync)
		{
			for (ServerPlayer player : list)
			{
				if (UserInfoManager.testPlayerGuest(player.sPseudo) == false)
				{
					result.add(player);
				}
			}
		}
		return result;
	}

	public static ServerPlayer findPlayerOnline(String pseudo)
	{
		synchronized (dataSync) {
            for (ServerPlayer player : list) {
                // Returns the first match by Globals.isSameUsername, or null if nobody matches.
                if (Globals.isSameUsername(player.sPseudo, pseudo)) {
                    return player;
                }
            }
        }
		return null;
	}

	public static boolean isPlayerOnline(String pseudo)
	{
		return DirectPlayersListManager.findPlayerOnline(pseudo) != null;
	}
}
