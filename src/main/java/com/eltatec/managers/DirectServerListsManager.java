/*
 * Keeps the friends list and the blacklist in memory, sends their text commands to the server, and
 * turns server results into app messages and toasts. The request methods only send a command; the
 * lists change only through the add, remove, set and status methods, each of which posts
 * FRIENDSLIST_UPDATED or BLACKLIST_UPDATED on the "LISTS" channel after leaving the lock. Each
 * report method posts a result message and builds its toast text from that same message through
 * the error or success string builder. Every list access inside the class holds dataSync, and the
 * getters hand out copies so callers can iterate without the lock.
 */
package com.eltatec.managers;

import android.content.Context;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerListMember;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.display.Toast;
import com.eltatec.lib.network.NetworkFactory;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Static only class to manage the data and requests for the members lists
 */
public class DirectServerListsManager
{
	//================================================================================
	// Properties
	//================================================================================
	public static ArrayList<ServerListMember> listFriends = new ArrayList<ServerListMember>();
	public static ArrayList<ServerListMember> listBlacklist = new ArrayList<ServerListMember>();
	private static Timer mTimer = null;

	/**
	 * Guards both lists and the page flag; the message posts happen outside it.
	 */
	private static Object dataSync = new Object();
	private static long mLastUpdateTime = 0;

	/**
	 * While true, the two add-error reports skip their toast; the remove-error reports toast
	 * either way.
	 */
	private static boolean mIsInMyListsPage = false;


	//================================================================================
	// Interface
	//================================================================================
	/* Used to know if we're in the lists page; if not, the error toasts
	 * are shown normally
	 */
	public static boolean isInMyListPage()
	{
		synchronized (dataSync)
		{
			return mIsInMyListsPage;
		}
	}

	/**
	 * Read by reportAddFriendError and reportAddBlackListError to decide whether to show a toast.
	 */
	public static void setIsInMyListPage(boolean isInPage)
	{
		synchronized (dataSync)
		{
			mIsInMyListsPage = isInPage;
		}
	}

	/**
	 * Sends the request only; nothing local changes until setFriendsList or another list method is
	 * called.
	 */
	public static void requestUpdateFriends()
	{
		NetworkFactory.sendCommand("=notify show_online");
	}

	public static void requestUpdateBlacklist()
	{
		NetworkFactory.sendCommand("=censor");
	}

	/**
	 * Appends with no duplicate check, posts the update, then asks the server to resend the
	 * friends list; addBlacklisted does not ask for a resend.
	 */
	public static void addFriend(ServerListMember member)
	{
		synchronized (dataSync)
		{
			listFriends.add(member);
		}
		AppFactory.sendAppMessage(new AppMessage("FRIENDSLIST_UPDATED"), "LISTS");
		requestUpdateFriends();
	}

	public static void addBlacklisted(ServerListMember member)
	{
		synchronized (dataSync)
		{
			listBlacklist.add(member);
		}
		AppFactory.sendAppMessage(new AppMessage("BLACKLIST_UPDATED"), "LISTS");
	}

	/**
	 * Matches through Globals.isSameUsername, whereas removeFriend, removeBlacklisted and
	 * setFriendOnlineStatus match with equalsIgnoreCase.
	 */
	public static boolean isInFriendsList(String userName)
	{
		synchronized (dataSync)
		{
			for (ServerListMember listMember : listFriends)
			{
				if (Globals.isSameUsername(listMember.member, userName))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isInBlacklist(String userName)
	{
		synchronized (dataSync)
		{
			for (ServerListMember listMember : listBlacklist)
			{
				if (Globals.isSameUsername(listMember.member, userName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The message carries the raw error code and member for listeners; the toast text is built
	 * from the same message, so both show the same case.
	 */
	public static void reportAddFriendError(String errorMessage, String member)
	{
		AppMessage appMessage = new AppMessage("FRIEND_ADD_ERROR");
		appMessage.hmap.put("error", errorMessage);
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");

		if (!isInMyListPage())
		{
			ToastManager.showErrorToast(getErrorStringFromErrorMessage(appMessage), Toast.LENGTH_SHORT);
		}
	}

	public static void reportAddBlackListError(String errorMessage, String member)
	{
		AppMessage appMessage = new AppMessage("BLACKLIST_ADD_ERROR");
		appMessage.hmap.put("error", errorMessage);
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		if (!isInMyListPage())
		{
			ToastManager.showErrorToast(getErrorStringFromErrorMessage(appMessage), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Unlike the add-error reports, this toast is shown whatever the page flag says.
	 */
	public static void reportRemoveFriendError(String errorMessage, String member)
	{
		AppMessage appMessage = new AppMessage("FRIEND_REMOVE_ERROR");
		appMessage.hmap.put("error", errorMessage);
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		ToastManager.showErrorToast(getErrorStringFromErrorMessage(appMessage), Toast.LENGTH_SHORT);
	}

	public static void reportRemoveBlackListError(String errorMessage, String member)
	{
		AppMessage appMessage = new AppMessage("BLACKLIST_REMOVE_ERROR");
		appMessage.hmap.put("error", errorMessage);
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		ToastManager.showErrorToast(getErrorStringFromErrorMessage(appMessage), Toast.LENGTH_SHORT);
	}

	/**
	 * Success toasts are shown on every call, with no page-flag check.
	 */
	public static void reportAddFriendSuccess(String member)
	{
		AppMessage appMessage = new AppMessage("FRIEND_ADD_SUCCESS");
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		ToastManager.showSuccessToast(getSuccessStringFromSuccessMessage(appMessage), Toast.LENGTH_SHORT);
	}

	public static void reportAddBlacklistSuccess(String member)
	{
		AppMessage appMessage = new AppMessage("BLACKLIST_ADD_SUCCESS");
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		ToastManager.showSuccessToast(getSuccessStringFromSuccessMessage(appMessage), Toast.LENGTH_SHORT);
	}

	public static void reportRemoveFriendSuccess(String member)
	{
		AppMessage appMessage = new AppMessage("FRIEND_REMOVE_SUCCESS");
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		ToastManager.showSuccessToast(getSuccessStringFromSuccessMessage(appMessage), Toast.LENGTH_SHORT);
	}

	public static void reportRemoveBlacklistSuccess(String member)
	{
		AppMessage appMessage = new AppMessage("BLACKLIST_REMOVE_SUCCESS");
		appMessage.hmap.put("member", member);
		AppFactory.sendAppMessage(appMessage, "LISTS");
		ToastManager.showSuccessToast(getSuccessStringFromSuccessMessage(appMessage), Toast.LENGTH_SHORT);
	}

	/**
	 * Chooses text by message id, then by the "error" code, formatting the member name into the
	 * string. Example: id FRIEND_ADD_ERROR, error "already_in", member "bob" gives
	 * FRIENDS_LIST_ALREADY_IN formatted with "bob". The error value must be non-null, since a
	 * switch on a null String throws NullPointerException.
	 */
	public static String getErrorStringFromErrorMessage(AppMessage appMessage)
	{
		Context context = Globals.getAppContext();

		switch (appMessage.id)
		{
			case "FRIEND_ADD_ERROR":
			{
				String	errorType	= appMessage.hmap.getString("error");
				String	member		= appMessage.hmap.getString("member");

				switch (errorType)
				{
					// The unknown-member text is shared with the blacklist add case.
					case "member_unknown":
						return String.format(context.getString(R.string.MEMBER_UNKNOWN), member);

					case "already_in":
						return String.format(context.getString(R.string.FRIENDS_LIST_ALREADY_IN), member);

					// This text takes no member argument.
					case "cant_add_yourself":
						return context.getString(R.string.FRIENDS_LIST_CANT_ADD_YOURSELF);

					// Any unrecognised error code falls back to the generic add-error text, still
					// naming the member.
					default:
						return String.format(context.getString(R.string.FRIENDS_LIST_ADD_ERROR), member);
				}
			}

			case "FRIEND_REMOVE_ERROR":
			{
				String	errorType	= appMessage.hmap.getString("error");
				String	member		= appMessage.hmap.getString("member");

				switch (errorType)
				{
					case "not_in":
						return String.format(context.getString(R.string.FRIENDS_LIST_MEMBER_NOTIN), member);

					default:
						return String.format(context.getString(R.string.FRIENDS_LIST_REMOVE_ERROR), member);
				}
			}

			case "BLACKLIST_ADD_ERROR":
			{
				String	errorType	= appMessage.hmap.getString("error");
				String	member		= appMessage.hmap.getString("member");

				switch (errorType)
				{
					case "member_unknown":
						return String.format(context.getString(R.string.MEMBER_UNKNOWN), member);

					case "already_in":
						return String.format(context.getString(R.string.BLACKLIST_LIST_ALREADY_IN), member);

					case "cant_add_yourself":
						return context.getString(R.string.BLACKLIST_LIST_CANT_ADD_YOURSELF);

					default:
						return String.format(context.getString(R.string.BLACKLIST_LIST_ADD_ERROR), member);
				}
			}

			case "BLACKLIST_REMOVE_ERROR":
			{
				String	errorType	= appMessage.hmap.getString("error");
				String	member		= appMessage.hmap.getString("member");

				switch (errorType)
				{
					case "not_in":
						return String.format(context.getString(R.string.BLACKLIST_LIST_MEMBER_NOTIN), member);

					default:
						return String.format(context.getString(R.string.BLACKLIST_LIST_REMOVE_ERROR), member);
				}
			}

			// Ids other than the four error ids give an empty string.
			default:
				return "";
		}
	}

	/**
	 * Picks the success text by message id and formats the "member" value into it; other ids give
	 * an empty string.
	 */
	public static String getSuccessStringFromSuccessMessage(AppMessage appMessage)
	{
		Context context = Globals.getAppContext();

		switch (appMessage.id)
		{
			case "FRIEND_ADD_SUCCESS":
			{
				String member = appMessage.hmap.getString("member");
				return String.format(context.getString(R.string.FRIENDS_LIST_ADD_SUCCESS), member);
			}

			case "FRIEND_REMOVE_SUCCESS":
			{
				String member = appMessage.hmap.getString("member");
				return String.format(context.getString(R.string.FRIENDS_LIST_REMOVE_SUCCESS), member);
			}

			case "BLACKLIST_ADD_SUCCESS":
			{
				String member = appMessage.hmap.getString("member");
				return String.format(context.getString(R.string.BLACKLIST_LIST_ADD_SUCCESS), member);
			}

			case "BLACKLIST_REMOVE_SUCCESS":
			{
				String member = appMessage.hmap.getString("member");
				return String.format(context.getString(R.string.BLACKLIST_LIST_REMOVE_SUCCESS), member);
			}

			default:
				return "";
		}
	}

	/**
	 * Only sends the request; the local list changes when removeFriend, addFriend or
	 * setFriendsList is called.
	 */
	public static void requestFriendAdd(String userName)
	{
		NetworkFactory.sendCommand("+notify " + userName);
	}

	public static void requestFriendRemove(String userName)
	{
		NetworkFactory.sendCommand("-notify " + userName);
	}

	/**
	 * Removes every matching entry. After each removal the index steps back so the entry that slid
	 * into that slot is also checked: with [a, A, b] and "a", index 0 removes a, goes back to 0,
	 * removes A, then keeps b.
	 */
	public static void removeFriend(String userName)
	{
		synchronized (dataSync)
		{
			for (int iCpt = 0 ; iCpt < listFriends.size() ; iCpt++)
			{
				if (listFriends.get(iCpt).member.equalsIgnoreCase(userName))
				{
					listFriends.remove(iCpt);
					iCpt--;
				}
			}
		}
		// Posted even when nothing matched.
		AppFactory.sendAppMessage(new AppMessage("FRIENDSLIST_UPDATED"), "LISTS");
	}

	public static void requestBlacklistAdd(String userName)
	{
		NetworkFactory.sendCommand("+censor " + userName);
	}

	public static void requestBlacklistRemove(String userName)
	{
		NetworkFactory.sendCommand("-censor " + userName);
	}

	public static void removeBlacklisted(String userName)
	{
		synchronized (dataSync)
		{
			for (int iCpt = 0 ; iCpt < listBlacklist.size() ; iCpt++)
			{
				if (listBlacklist.get(iCpt).member.equalsIgnoreCase(userName))
				{
					listBlacklist.remove(iCpt);
					iCpt--;
				}
			}
		}
		AppFactory.sendAppMessage(new AppMessage("BLACKLIST_UPDATED"), "LISTS");
	}

	/**
	 * Replaces the list reference outright, so any copies handed out earlier keep the old
	 * contents.
	 */
	public static void setFriendsList(ArrayList<ServerListMember> parsedList)
	{
		synchronized (dataSync)
		{
			listFriends = parsedList;
		}
		AppFactory.sendAppMessage(new AppMessage("FRIENDSLIST_UPDATED"), "LISTS");
	}

	public static void setBlacklistList(ArrayList<ServerListMember> parsedList)
	{
		synchronized (dataSync)
		{
			listBlacklist = parsedList;
		}
		AppFactory.sendAppMessage(new AppMessage("BLACKLIST_UPDATED"), "LISTS");
	}

	/**
	 * Changes only the first match, then stops; the update message is posted even when no entry
	 * matched.
	 */
	public static void setFriendOnlineStatus(String userName, boolean isOnline)
	{
		synchronized (dataSync)
		{
			for (ServerListMember serverListMember : listFriends)
			{
				if (serverListMember.member.equalsIgnoreCase(userName))
				{
					serverListMember.isOnline = isOnline;
					break;
				}
			}
		}
		AppFactory.sendAppMessage(new AppMessage("FRIENDSLIST_UPDATED"), "LISTS");
	}

	/**
	 * Copies the list only; the ServerListMember objects are shared, so a later
	 * setFriendOnlineStatus shows through to earlier copies.
	 */
	public static ArrayList<ServerListMember> getFriendsList()
	{
		synchronized (dataSync)
		{
			return new ArrayList<ServerListMember>(listFriends); // new copy of the array list
		}
	}

	public static ArrayList<ServerListMember> getBlacklist()
	{
		synchronized (dataSync)
		{
			return new ArrayList<ServerListMember>(listBlacklist); // new copy of the array list
		}
	}

	/**
	 * Only shows a toast; neither list is changed here.
	 */
	public static void notifyFriendArrival(String user)
	{
		ToastManager.showInfoToast(Globals.getAppContext().getString(R.string.FRIEND_ARRIVAL, user), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING);
	}

	public static void notifyFriendDeparture(String user)
	{
		ToastManager.showInfoToast(Globals.getAppContext().getString(R.string.FRIEND_DEPARTURE, user), Toast.LENGTH_LONG, Toast.FLAG_DISABLE_DISPLAY_IF_PLAYING);
	}

}
