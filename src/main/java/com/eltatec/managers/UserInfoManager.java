/*
 * Holds the signed-in user's profile state (pseudo, password, rating, VIP, membership, computer
 * and playing flags) as static fields guarded by m_userDataSync. Each setter writes under the lock
 * and then, outside it, posts a matching "..._UPDATED" message on the "PLAYERINFO" channel so
 * listeners can re-read the values through the synchronized getters. ToastManager also reads
 * isPlaying to suppress flagged toasts during a game.
 */
package com.eltatec.managers;

import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;

public class UserInfoManager
{
	private static String m_sPassword = "";
	private static String m_sPseudo   = "";

	private static Object m_userDataSync = new Object();

	/**
	 * Type letter and numeric value of the rating, both set together by setNewRating; ' ' and 0
	 * mean no rating.
	 */
	private static Character m_cCurrentRatingType = ' ';
	private static int       m_iCurrentRating     = 0;
	private static boolean   m_bIsVip             = false;
	private static boolean   m_bIsMembershipActive             = false;
	private static boolean   m_bIsComputer        = false;
	private static boolean   m_bIsPlaying         = false;

	public static void setNewPseudo(String sNewPseudo)
	{
		synchronized(m_userDataSync)
		{
			m_sPseudo = sNewPseudo;
		}

		AppMessage appMssg = new AppMessage("PSEUDO_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static void setNewPassword(String sNewPassword)
	{
		synchronized(m_userDataSync)
		{
			m_sPassword = sNewPassword;
		}

		AppMessage appMssg = new AppMessage("PASSWORD_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static void setNewRating(String sNewRating)
	{
		synchronized(m_userDataSync)
		{
			// An empty string clears the rating. Otherwise the first character is the type and the
			// rest must parse as an int, so "X1500" gives type 'X' and rating 1500. If the rest is
			// not numeric, parseInt throws before either field changes and no ELO_UPDATED is sent.
			if (sNewRating.isEmpty())
			{
				m_cCurrentRatingType = ' ';
				m_iCurrentRating     = 0;
			}
			else
			{
				m_iCurrentRating = Integer.parseInt(sNewRating.substring(1));
				m_cCurrentRatingType = sNewRating.charAt(0);
			}
		}

		AppMessage appMssg = new AppMessage("ELO_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static void setNewVipStatus(boolean bIsVip)
	{
		synchronized(m_userDataSync)
		{
			m_bIsVip = bIsVip;
		}

		AppMessage appMssg = new AppMessage("VIP_STATUS_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static void setNewMembershipActive(boolean isActive)
	{
		synchronized(m_userDataSync)
		{
			m_bIsMembershipActive = isActive;
		}

		AppMessage appMssg = new AppMessage("MEMBERSHIP_ACTIVE_STATUS_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static void setNewComputerStatus(boolean bIsComputer)
	{
		synchronized(m_userDataSync)
		{
			m_bIsComputer = bIsComputer;
		}

		AppMessage appMssg = new AppMessage("COMPUTER_STATUS_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static void setPlayingStatus(boolean bIsPlaying)
	{
		synchronized(m_userDataSync)
		{
			m_bIsPlaying = bIsPlaying;
		}

		AppMessage appMssg = new AppMessage("PLAYING_STATUS_UPDATED");
		AppFactory.sendAppMessage(appMssg, "PLAYERINFO");
	}

	public static boolean isMembershipActive()
	{
		synchronized (m_userDataSync)
		{
			return m_bIsMembershipActive;
		}
	}

	public static String getPseudo()
	{
		synchronized(m_userDataSync)
		{
			return m_sPseudo;
		}
	}

	public static boolean isComputer()
	{
		synchronized(m_userDataSync)
		{
			return m_bIsComputer;
		}
	}

	public static boolean isVip()
	{
		synchronized(m_userDataSync)
		{
			return m_bIsVip;
		}
	}

	public static String getPassword()
	{
		synchronized(m_userDataSync)
		{
			return m_sPassword;
		}
	}

	public static int getCurrentRating()
	{
		synchronized(m_userDataSync)
		{
			return m_iCurrentRating;
		}
	}

	public static Character getCurrentRatingType()
	{
		synchronized(m_userDataSync)
		{
			return m_cCurrentRatingType;
		}
	}

	public static boolean isPlaying()
	{
		synchronized(m_userDataSync)
		{
			return m_bIsPlaying;
		}
	}

	/**
	 * The comparison ignores case, so "ABC" matches a stored "abc". A null argument throws
	 * NullPointerException.
	 */
	public static Boolean isMyPseudo(String sPseudo)
	{
		synchronized(m_userDataSync)
		{
			if (sPseudo.equalsIgnoreCase(m_sPseudo))
				return true;
			else
				return false;
		}
	}

	/**
	 * Unlike isMyPseudo, the "guest" prefix check is case-sensitive. testPlayerGuest applies the
	 * same rule to any pseudo without touching shared state.
	 */
	public static Boolean isPlayerGuest()
	{
		synchronized(m_userDataSync)
		{
			return m_sPseudo.startsWith("guest");
		}
	}

	public static boolean testPlayerGuest(String sPseudo)
	{
		return sPseudo.startsWith("guest");
	}
}
