package com.eltatec.lib;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatec.config.Globals;

import java.util.ArrayList;

public class AppFactory
{
    private static ArrayList<AppMessageListener> m_appMessageListenerList = new ArrayList<>();

    /**
     * Send a AppMessage to all subscribers
     *
     * @param msg the message object
     */
    public static void sendAppMessage(AppMessage msg) {
        sendAppMessage(msg, null);
    }


    /**
     * Send a AppMessage to all subscribers
     *
     * @param msg the message object
     * @param recipientId the recipientId. If null all recipients are messaged
     */
    public static void sendAppMessage(AppMessage msg, String recipientId) {
        // The action is "APPMSG" alone, or "APPMSG_" plus recipientId, so "board" gives
        // "APPMSG_board"; a receiver gets only the exact action it registered for.
        Intent intent = new Intent("APPMSG" + (recipientId != null ? "_" + recipientId : ""));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("msg", msg);
        // LocalBroadcastManager delivers only to receivers registered inside this app process.
        LocalBroadcastManager.getInstance(Globals.getAppContext()).sendBroadcast(intent);
    }
}
