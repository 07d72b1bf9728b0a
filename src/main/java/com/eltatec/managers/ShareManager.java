/*
 * Opens a share page for a finished game inside the app's web view screen. The share URL is built
 * from a fixed base plus the language, both player names, the date and the chosen target, and is
 * passed to WebViewController with a matching title.
 */
package com.eltatec.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.Utils;
import com.eltatec.shared.activity.WebViewController;

public class ShareManager {

    public static final int SHARE_FACEBOOK = 1;
    public static final int SHARE_TWITTER = 2;
    /**
     * Computed once when the class is first loaded, so later changes to the website URL or site
     * code are not picked up.
     */
    private static String mShareGameBaseUrl = Globals.getWebsiteUrl()+"/common/gamezone/shareGame.php?s="+Globals.getAndroidSiteCode();

    public static void openShareGameLink(
            int iShareTo,
            String sPlayer,
            String sOpponent,
            String sDate) {

        // Values are appended as given, with no URL encoding, so the caller must pass strings that
        // are already usable in a query.
        String sShareUrl = mShareGameBaseUrl +
                "&lg="+Utils.getLanguageIso2() +
                "&ps="+sPlayer +
                "&opp="+sOpponent +
                "&d="+sDate;

        // share target
        String sPageTitle = "";
        // A target other than the two constants leaves the title empty and adds no "to" parameter.
        switch (iShareTo) {
            case SHARE_FACEBOOK: {
                sPageTitle = Globals.getResources().getString(R.string.SHARE_FACEBOOK);
                sShareUrl += "&to=facebook";
            } break;
            case SHARE_TWITTER: {
                sPageTitle = Globals.getResources().getString(R.string.SHARE_TWITTER);
                sShareUrl += "&to=twitter";
            } break;
        }

        // Open custom view
        Context c = Globals.getAppContext();
        Intent intent = new Intent(c, WebViewController.class);
        // Started from the application context, so Android requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        // "CUSTOM" makes the web view load the given "url" and show the given "title".
        bundle.putString("page", "CUSTOM");
        bundle.putString("title", sPageTitle);
        bundle.putString("url", sShareUrl);
        intent.putExtras(bundle);

        c.startActivity(intent);
    }
}
