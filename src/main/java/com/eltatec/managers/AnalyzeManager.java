/*
 * Opens a game analysis web page in WebViewController, with a URL built from a fixed base plus
 * language, PGN source, date and a Base64 token of the user's pseudo and password.
 */
package com.eltatec.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.Utils;
import com.eltatec.shared.activity.WebViewController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AnalyzeManager {

    /**
     * Computed once, when the class is first initialized.
     */
    private static String mAnalyzeGameBaseUrl = Globals.getWebsiteUrl() + "/common/gamezone/analyzeGame.php?s=" + Globals.getAndroidSiteCode();

    public static void openAnalyzeGameLink(String pgnSource, String date) {
        String title;
        String url = null;

        String text = UserInfoManager.getPseudo() + "|" + UserInfoManager.getPassword();
        try {
            String b64 = Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
            // Only the identity token is URL-encoded; pgnSource and date are appended as given.
            url = mAnalyzeGameBaseUrl + "&l=" + Utils.getLanguageIso2()  + "&ps=" + pgnSource + "&d=" + date + "&ident=" + URLEncoder.encode(b64, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 were unsupported, url stays null and the activity still starts with a null
            // url extra.
            e.printStackTrace();
        }
        title = Globals.getResources().getString(R.string.GAME_ANALYZE);

        //show analyze game webview
        Context appContext = Globals.getAppContext();
        Intent intent = new Intent(appContext, WebViewController.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("page", "CUSTOM");
        bundle.putString("title", title);
        bundle.putString("url", url);
        intent.putExtras(bundle);

        appContext.startActivity(intent);
    }

}
