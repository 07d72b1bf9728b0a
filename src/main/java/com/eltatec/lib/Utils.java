package com.eltatec.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.UsernameWithAttr;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils 
{
	static private Charset charsetUtf8 = Charset.forName("UTF-8");
	static private CharsetEncoder encoderUtf8 = charsetUtf8.newEncoder();
	static private CharsetDecoder decoderUtf8 = charsetUtf8.newDecoder();

	static {
		// With IGNORE, bad or unmappable bytes are dropped instead of throwing, and
		// cleanUtf8String depends on this. The encoder also drops malformed input, such as
		// unpaired surrogates.
		encoderUtf8.onMalformedInput(CodingErrorAction.IGNORE);
		decoderUtf8.onMalformedInput(CodingErrorAction.IGNORE);
		decoderUtf8.onUnmappableCharacter(CodingErrorAction.IGNORE);
	}

	/**
	 * Language of the default locale, upper-cased
	 */
	public static String getLanguageIso2() {
		// For example, "fr" becomes "FR".
		return Locale.getDefault().getLanguage().toUpperCase();
	}

	public static String getCountryIso3() {
		// Returns "" when the default locale has no country.
		return Locale.getDefault().getISO3Country();
	}

	public static String getCountryName() {
		return Locale.getDefault().getDisplayCountry();
	}

	/**
	 * Concatenate several string arrays into a new one, in order
	 */
	public static String[] concatStringArrays(String[]... arrays) {
		// The result is sized first so it is allocated once. For example, {"a"} and {"b","c"} give
		// {"a","b","c"}.
		int totalLength = 0;
		for (String[] array : arrays) {
			totalLength += array.length;
		}
		String[] result = new String[totalLength];
		int offset = 0;
		for (String[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/**
	 * Tells whether the pseudo passed in parameter is the user's own pseudo.
	 * Currently always returns false.
	 *
	 * @param pseudo with possible attributes
	 * @return
	 */
	public static Boolean isMyPseudo(String pseudo)
	{
		return false;
	}

	/**
	 * Separate attributes from pseudo
	 *
	 * @param sPseudo
	 * @return
	 */
	public static UsernameWithAttr separatePseudoFromAttr(String sPseudo)
	{
		UsernameWithAttr pseudoWithAttr = new UsernameWithAttr();
		if(sPseudo == null) sPseudo = "";
		// A start index of -1 acts as 0. Because the test is pAttr > 0, a "(" at index 0 leaves
		// the whole string as the pseudo. "bob(GM)" splits into "bob" and "(GM)". Null input gives
		// an empty pseudo.
		int pAttr = sPseudo.indexOf("(", -1);
		
		if(pAttr > 0) {
			pseudoWithAttr.sPseudo = sPseudo.substring(0, pAttr);
			pseudoWithAttr.sAttributes = sPseudo.substring(pAttr);
		} else {
			pseudoWithAttr.sPseudo = sPseudo;
			pseudoWithAttr.sAttributes = "";
		}
		
		return pseudoWithAttr;
	}
	
	/**
	 * Show an alert dialog 
	 * 
	 * 
	 * @param context
	 * @param titleId			title of the dialog
	 * @param messageId			message of the dialog
	 * @param callback			callback called when user touch one button
	 */
	public static void showAlertDialog(Context context, int titleId, int messageId, final ShowAlertDialogCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(titleId);
        alert.setMessage(messageId);
        // onDismiss runs only from this button. Dismissing the dialog any other way does not call
        // it. A null callback is allowed.
        alert.setPositiveButton(R.string.BUTTON_DONE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if(callback != null) {
                	callback.onDismiss();
                }
            }
        }); //end of button

        alert.show();
	}

	/**
	 * Show an alert dialog
	 *
	 *
	 * @param context
	 * @param titleId			title of the dialog
	 * @param messageId			message of the dialog
	 */
	public static void showAlertDialog(Context context, int titleId, int messageId) {
		showAlertDialog(context, titleId, messageId, null);
	}

	/**
	 * Show an alert dialog
	 *
	 *
	 * @param context
	 * @param titleId			title of the dialog
	 * @param message			message of the dialog
	 * @param callback			callback called when user touch one button
	 */
	public static void showAlertDialog(Context context, int titleId, String message, final ShowAlertDialogCallback callback) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(titleId);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.BUTTON_DONE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if(callback != null) {
					callback.onDismiss();
				}
			}
		}); //end of button

		alert.show();
	}

	/**
	 * Show an alert dialog
	 *
	 *
	 * @param context
	 * @param titleId			title of the dialog
	 * @param message			message of the dialog
	 */
	public static void showAlertDialog(Context context, int titleId, String message) {
		showAlertDialog(context, titleId, message, null);
	}

	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // The check is case-sensitive. A model already prefixed with the manufacturer is returned as
	  // it is.
	  if (model.startsWith(manufacturer)) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}
	
	public static String getDate14FromDate(Date date)
	{
		// Formats in the default time zone, while getGmtDateFromDate14 parses the same 14-digit
		// pattern as GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(date);
	}
	
	/**
	 * Returns null when the text does not fit yyyyMMddHHmmss.
	 */
	public static Date getGmtDateFromDate14(String date14)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return sdf.parse(date14);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns "" for unparsable input. Otherwise it shows the GMT instant in the default locale
	 * and time zone.
	 */
	public static String getLocaleDateAffFromDate14(String date14, int dateStyle)
	{

		Date dateGmt = getGmtDateFromDate14(date14);
		if(dateGmt == null) {
			return "";
		}

		DateFormat dateFormat = DateFormat.getDateInstance(dateStyle, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());

		return dateFormat.format(dateGmt);
	}
	
	/**
	 * Same as getLocaleDateAffFromDate14, with the time added.
	 */
	public static String getLocaleDateTimeAffFromDate14(String date14, int dateStyle, int timeStyle)
	{

		Date dateGmt = getGmtDateFromDate14(date14);
		if(dateGmt == null) {
			return "";
		}

    	DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());

		return dateFormat.format(dateGmt);
	}
	
	/*
	 * @param	md5	The md5 string to transform
	 */
	public static String md5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			byte[] array = md.digest(md5.getBytes());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length; i++) {
				sb.append(String.format("%02X", array[i]));
			}
			return sb.toString().toLowerCase();
		} catch (Exception e) {}
		return null;
	}

	/*
	 * Clean incorrect utf8 characters from a string
	 *
	 * @param	s The string to clean
	 *
	 * @return the string cleaned
	 */
	public static String cleanUtf8String(String s) {
		try {
			// An unpaired surrogate is dropped by the encoder, so it is removed from the result.
			return decoderUtf8.decode(encoderUtf8.encode(CharBuffer.wrap(s))).toString();
		} catch (CharacterCodingException c) {
		}

		return s;
	}

	/**
	 * Recurses into nested groups. Child ImageButtons also get alpha 0.5 when disabled and 1.0
	 * when enabled. The root group's alpha is left unchanged.
	 */
	public static void enableViewGroupAndChildren(ViewGroup viewGroup, boolean enable) {
		viewGroup.setEnabled(enable);
		for (int i = 0, l = viewGroup.getChildCount(); i < l; i++) {
			View vChild = viewGroup.getChildAt(i);
			vChild.setEnabled(enable);
			if (vChild instanceof ImageButton) {
				vChild.setAlpha(enable ? 1.0f : 0.5f);
			} else  if (vChild instanceof ViewGroup) {
				enableViewGroupAndChildren((ViewGroup) vChild, enable);
			}
		}
	}

    /**
     * Gets whether you should load the tablet version of a layout or not.
     */
    public static boolean isDeviceTablet() {
        // This matches Configuration.SCREENLAYOUT_SIZE_LARGE, so >= also counts xlarge, which is
        // 4.
        final int SCREENLAYOUT_SIZE_LARGE = 3;

        Resources res = Globals.getAppContext().getResources();

        int screenSize = res.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A ratingMode of ' ' means the first char of elo is the mode and is stripped: "s1500" gives
     * mode 's' and "1500". An unknown mode or eloWithoutIcon returns the bare number. A
     * non-numeric remainder throws NumberFormatException.
     */
    public static String displayElo(String elo, Character ratingMode, boolean eloWithoutIcon)
    {
        if(elo.isEmpty() || elo.equals("0")) return "----";

        String eloIcon = "";
        String ratingModeIcon = "";
        Character correctedRatingMode = ratingMode == ' ' ? elo.charAt(0) : ratingMode;

        // If exist remove first char of elo (replaced by rating mode char)
        elo = ratingMode == ' ' ? elo.substring(1) : elo;

        // A value that is zero or negative after stripping also shows as "----".
        if(Integer.parseInt(elo) <= 0) return "----";

        if(!eloWithoutIcon)
        {
            switch (correctedRatingMode)
            {
                case 's':
                    ratingModeIcon = "f017";
                    break;
                case 'b':
                    ratingModeIcon = "f0e7";
                    break;
                case 'l':
                    ratingModeIcon = "f135";
                    break;
                case 'f':
                    ratingModeIcon = "f074";
                    break;
                case 'p':
                    ratingModeIcon = "f12e";
                    break;
            };
        }

        if (!ratingModeIcon.isEmpty()) {
            // The hex string is parsed into one UTF-16 char and placed before the number.
            eloIcon = eloIcon +  (char) Integer.parseInt(ratingModeIcon, 16);
        }
        return eloIcon + elo;
    }

}
