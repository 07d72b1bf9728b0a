/*
 * Holds the per-player data a game panel shows (name, rating, clock, lag, material) and turns its
 * raw numbers into display strings. The first constructor call builds one static DecimalFormat
 * that all instances share. The copy constructor calls this() first, so the formatter exists
 * before sGetRecreditAff can use it.
 */
package com.eltatec.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

// Classe informations des joueurs de la triune
public class TribuneData
{
	// Static
	private static DecimalFormat mDecimalFormat = null;

	// Informations du joueur
	public char color = '-';
	public String pseudo = "";		
	public int elo = 0;
	public Character eloType = ' ';
	public boolean isComputer = false;
	public int points = 0;
	public String score = "";
	public int clock = 0;
	public int lag = 0;
	public int recredit = 0;
	public boolean savingMove = false;

	// Status
	public boolean active = false;
	public boolean clockRunning = false;
	public boolean isNoMoreTimeActive = false;

	// Quantités de pieces du joueur dans l'echiquier	
	public MaterialDiff materialDiff = new MaterialDiff();
	
	// Constructor
	public TribuneData()
	{
		// Decimal format
		if (mDecimalFormat == null)
		{
			// The separators are fixed here so the output does not follow the device locale, and
			// the "0.00" pattern always gives two decimals.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			symbols.setGroupingSeparator(' ');
			mDecimalFormat = new DecimalFormat("0.00", symbols);
		}
	}
	
	public TribuneData(TribuneData tribuneData)
	{
		this();

		// Les attributs de base	
		color = tribuneData.color;
		pseudo = tribuneData.pseudo;
		elo = tribuneData.elo;
		eloType = tribuneData.eloType;
		isComputer = tribuneData.isComputer;
		points = tribuneData.points;
		score = tribuneData.score;
		clock = tribuneData.clock;
		lag = tribuneData.lag;
		recredit = tribuneData.recredit;
		savingMove = tribuneData.savingMove;

		// Status
		active = tribuneData.active;
		clockRunning = tribuneData.clockRunning;
		isNoMoreTimeActive = tribuneData.isNoMoreTimeActive;

		// Recopie de l'objet des différences de matériaux
		this.materialDiff = (tribuneData.materialDiff == null ? null : new MaterialDiff(tribuneData.materialDiff));
	}

	public String sGetRecreditAff()
	{
		// The recredit value is divided by 1000 for display: 2500 gives "+2.50", 0 gives "0.00",
		// and any negative value is shown as "0.00".
		if (recredit < 0)
			return "0.00";
		else
		{
			return (recredit > 0 ? "+" : "") + mDecimalFormat.format(recredit / 1000f);
		}
	}
	
	public String sGetPointsAff()
	{
		// 3 gives "(+3)", -2 gives "(-2)", and 0 gives an empty string, so nothing is shown.
		if (points == 0)
			return "";
		else
			return "(" + (points > 0 ? "+" : "") + String.valueOf(points) + ")";
	}

	public String sGetTimeAff()
	{
		return String.valueOf(clock);
	}

	public int getLagBarValue()
	{
		// The lag is mapped to a bar count from 5 down to 1. For example, 80 (or any negative
		// value) gives 5, 150 gives 4, 450 gives 2 and 600 gives 1.
		if (lag <= 100)
		{
		return 5;
		}
		else if (lag > 100 && lag <= 200)
		{
		return 4;
		}
		else if (lag > 200 && lag <= 300)
		{
		return 3;
		}
		else if (lag > 300 && lag <= 500)
		{
		return 2;
		}
		else
		{
		return 1;
		}
	}

	/**
	 * 3723456 ms gives "1:02:03" and 65432 gives "01:05". With displayTenths, 7800 gives
	 * "00:07.8", because tenths are only added without hours and under 10 seconds. Negative input
	 * is clamped to zero.
	 */
	public static String sGetClockAff(int timeInMillis, boolean displayTenths)
	{
		int iSecs = (int) Math.floor(timeInMillis / 1000);
		int iMS = timeInMillis % 1000;
		
		if (iSecs < 0)
			iSecs = 0;

		if (iMS < 0)
			iMS = 0;

		// Dixièmes de seconde
		int iTenths = (int) Math.floor(iMS / 100);
		
		int iHours = (int) Math.floor(iSecs / 3600);
		iSecs %= 3600;
		int iMinutes = (int) Math.floor(iSecs / 60);
		int iRemainSeconds = iSecs % 60;
		
		String sMinutes = "";
		if (iMinutes < 10)
			sMinutes = "0" + iMinutes;
		else
			sMinutes = "" + iMinutes;

		String sSeconds = "";
		if (iRemainSeconds < 10)
			sSeconds = "0" + iRemainSeconds;
		else
			sSeconds = "" + iRemainSeconds;

		if (iHours > 0)
		{
			return "" + iHours + ":" + sMinutes + ":" + sSeconds;
		}
		else if (displayTenths && iSecs < 10)
			return sMinutes + ":" + sSeconds + "." + iTenths;
		else
			return sMinutes + ":" + sSeconds;
	}
}
