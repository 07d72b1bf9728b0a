/*
 * Holds the latest badge event pushed by the server and opens web pages for events. An EVT_BADGE
 * message replaces the stored event under dataSync and then broadcasts "EVENT_BADGE" on the
 * "EVENT" channel so listeners can refresh. An EVT_SHOW_OVERLAY message opens the page at once and
 * stores nothing. The badge accessors and clearData all read or reset that one stored event under
 * the same lock, and NetworkStatusManager calls clearData on each successful connection.
 */
package com.eltatec.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltatec.config.Globals;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.EicsMessage;
import com.eltatec.shared.activity.WebViewController;

public class EventManager {
    /**
     * A null value means no badge is active; only EVT_BADGE messages set it.
     */
    private static EventInfo lastServerCmd;
    private static Object dataSync = new Object();

    /**
     * Message dispatcher
     */
    public static void messageReceived(final EicsMessage msg) {
        switch (msg.id) {
        case "EVT_BADGE":
            synchronized (dataSync) {
                // Badges are stored with an empty image URL, so reopening one later passes no
                // image.
                lastServerCmd = new EventInfo(msg.hmap.getString("type"), msg.hmap.getString("text"), "", msg.hmap.getString("url"));
            }
            // Broadcast after the lock is released.
            requestUpdate();
            break;

        case "EVT_SHOW_OVERLAY":
            openAssociatedWebView(new EventInfo(msg.hmap.getString("type"), msg.hmap.getString("text"), msg.hmap.getString("imageUrl"), msg.hmap.getString("url")));
            break;
        }

    }


    /**
     * Clear data
     */
    public static void clearData() {
        synchronized (dataSync) {
            // Notifies only when a badge was actually removed, so repeated calls do not send extra
            // updates.
            if( lastServerCmd != null ) {
                lastServerCmd = null;
                requestUpdate();
            }
        }
    }

    /**
     * Get if some event are active
     */
    public static Boolean isEventActive() {
        synchronized (dataSync) {
            return (lastServerCmd != null);
        }
    }

    /**
     * Return title of last Badge
     * @return title of badge or a empty string
     */
    public static String getLastBadgeTitle() {
        synchronized (dataSync) {
            return (lastServerCmd != null) ? lastServerCmd.getTitle() : "";
        }
    }

    /**
     * Open the Badge URL
     */
    public static void displayLastBadgeUrl() {
        synchronized (dataSync) {
            if( lastServerCmd != null ) {
                // The activity is started while the lock is held, so the event cannot be cleared
                // halfway through.
                openAssociatedWebView(lastServerCmd);
            }
        }
    }

    /**
     * Open the WebView Activity from event data
     */
    private static void openAssociatedWebView(EventInfo eventInfo) {
        Context context = Globals.getAppContext();
        Intent intent = new Intent(context, WebViewController.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("page", "CUSTOM");
        bundle.putString("title", eventInfo.getTitle());
        bundle.putString("url", eventInfo.getUrl());
        bundle.putString("imageUrl", eventInfo.getImageUrl());
        intent.putExtras(bundle);
        context.startActivity(intent);
    }



    /**
     * Notify the app that the badge changed
     */
    public static void requestUpdate() {
        AppFactory.sendAppMessage(new AppMessage("EVENT_BADGE"), "EVENT");
    }



}
