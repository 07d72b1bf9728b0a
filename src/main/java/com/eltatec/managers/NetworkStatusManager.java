/*
 * Turns connection status messages into app actions. msgReceived first maps the message id, and
 * for "auth_step" the step name, to a numeric type code. A second switch then acts on that code:
 * it broadcasts CONNECTION_* app messages on the "CONNECTION" channel, starts PlayActivity and
 * refreshes server data on connect, returns to the main activity on close, and logs and warns on
 * signal loss. As a BroadcastReceiver it also accepts the same status message as the "msg" extra
 * of an intent and passes it to msgReceived. Codes 8 and 13 are recognised but trigger no action.
 */
package com.eltatec.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.eltatec.R;
import com.eltatec.app.EltaTecApp;
import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.EicsStatusMessage;
import com.eltatec.lib.network.NetworkFactory;

public class NetworkStatusManager extends BroadcastReceiver {
    public static void msgReceived(EicsStatusMessage msg) {
        String id;
        int type;

        // The numbers are only labels that link the two switches; code 0 has no case in the second
        // switch, so unmanaged messages are dropped.
        switch(msg.id) {
            case "auth_step":
                id = msg.hmap.getString("step");
                switch(id) {
                    case "connection":
                        type = 1;
                        // The subscription expiry is reset at every connection attempt;
                        // onConnected requests it again only for non-guest players.
                        SubscriptionManager.resetExpirationDate();
                        break;
                    case "connected":
                        type = 2;
                        break;
                    case "login":
                        type = 9;
                        break;
                    case "templogingenerated":
                    case "password":
                    case "registered":
                        // Three intermediate steps share code 3 and produce the same
                        // CONNECTION_NEW_STEP message.
                        type = 3; // this is a "waiting type"
                        break;
                    default:
                        type = 0; // not managed
                }
                break;
            case "connection_closed":
                type = 4;
                break;
            case "disconnecting":
                type = 5;
                break;
            case "connection_signal_warn":
                type = 6;
                break;
            case "connection_signal_lost":
                type = 7;
                break;
            case "connection_io_error":
                type = 8;
                break;
            case "send_io_error":
                type = 13;
                break;
            default:
                type = 0; // not managed
                break;
        }

        switch(type) {
            case 1: // connection
                AppMessage appmsgservice = new AppMessage("CONNECTION_START");
                // Copies the server fields into the app message so CONNECTION listeners receive
                // them.
                appmsgservice.hmap = new AppHashMap(msg.hmap);
                AppFactory.sendAppMessage(appmsgservice, "CONNECTION");
                break;

            case 2: // connected : success
                // Order on success: open PlayActivity, update the rating from "eloSpeWithType"
                // (empty if missing), request fresh server data, then broadcast CONNECTED.
                Globals.startActivity(PlayActivity.class);
                UserInfoManager.setNewRating(msg.hmap.getString("eloSpeWithType", ""));
                onConnected();
                appmsgservice = new AppMessage("CONNECTION_CONNECTED");
                appmsgservice.hmap = new AppHashMap(msg.hmap);
                AppFactory.sendAppMessage(appmsgservice, "CONNECTION");
                break;

            case 3: // other connection steps (registered, password, templogingenerated)
                appmsgservice = new AppMessage("CONNECTION_NEW_STEP");
                appmsgservice.hmap = new AppHashMap(msg.hmap);
                AppFactory.sendAppMessage(appmsgservice, "CONNECTION");
                break;

            case 9: // login step
                appmsgservice = new AppMessage("CONNECTION_NEW_STEP");
                appmsgservice.hmap.put("step", "login");
                appmsgservice.hmap = new AppHashMap(msg.hmap);
                AppFactory.sendAppMessage(appmsgservice, "CONNECTION");
                break;

            case 4: // connection closed
                appmsgservice = new AppMessage("CONNECTION_CLOSED");
                appmsgservice.hmap = new AppHashMap(msg.hmap);
                // Returning to the main activity is posted first, then player-list updates stop,
                // then CLOSED is broadcast with the server fields.
                goBackToMainActivityIfInForeground(appmsgservice);
                onDisconnected();
                AppFactory.sendAppMessage(appmsgservice, "CONNECTION");
                break;

            case 5: // normal disconnection
                appmsgservice = new AppMessage("CONNECTION_CLOSING");
                // CLOSING carries no server data and does not stop player-list updates; only a
                // closed connection does that.
                goBackToMainActivityIfInForeground(appmsgservice);
                AppFactory.sendAppMessage(appmsgservice, "CONNECTION");
                break;

            case 6: // signal warning
                // Example: since = 30 sends "log ayt_signal_lost_warn|30s", then a status log
                // request and an HTTP connectivity test.
                NetworkFactory.sendCommand("log ayt_signal_lost_warn|" + msg.hmap.getInt("since") + "s");
                NetworkFactory.sendCommand("logconnstatus"); // log connection status
                NetworkFactory.testHttpConnection();
                break;

            case 7: // connection may be lost
                int time = msg.hmap.getInt("since");
                // The toast shows the seconds since the signal was last seen, and the same figure
                // is logged to the server.
                ToastManager.showInfoToast(Globals.getResources().getString(R.string.CONNECTION_MAY_BE_LOST, time), Toast.LENGTH_LONG);
                NetworkFactory.sendCommand("log ayt_signal_lost|" + time + "s");
                NetworkFactory.sendCommand("logconnstatus"); // log connection status
                break;

            case 8: // connection I/O error
                break;

            case 13:
                break;
        }
    }

    private static void goBackToMainActivityIfInForeground(final AppMessage appmsg) {
        // Navigation is posted to the main looper at the front of its queue, whatever thread
        // msgReceived runs on; the foreground check runs at that later moment, so an app in the
        // background is not brought forward.
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if( EltaTecApp.isApplicationInForeground() ) {
                    Globals.goBackToMainActivity(appmsg);
                }
            }
        });
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        // Expects the status message as a parcelable under "msg" and handles it exactly like a
        // direct call.
        EicsStatusMessage msg = intent.getParcelableExtra("msg");
        NetworkStatusManager.msgReceived(msg);
    }

    /**
     * Update all data from Network
     */
    private static void onConnected() {
        // Clear last badge
        EventManager.clearData();

        // Friends List
        DirectServerListsManager.requestUpdateFriends();
        // After connecting, the badge is cleared and the friends, blacklist, server variables and
        // player list are all refreshed.
        DirectServerListsManager.requestUpdateBlacklist();
        DirectVariablesManager.requestUpdate(); // Server variables
        DirectPlayersListManager.startUpdate();

        // Reset last stats requests
        DirectStatsManager.resetLastRequests();

        // Guest players skip the expiry request and keep the reset value from the connection step.
        if( !UserInfoManager.isPlayerGuest() ) {
            SubscriptionManager.requestUpdateExpirationDate();
        }

        // Request a test game for the "eltatec" account
        if( UserInfoManager.isMyPseudo("eltatec") ) {
            // Sent only when the logged-in name is "eltatec".
            NetworkFactory.sendCommand("cmd-gen general getTestGame");
        }
    }

    /**
     * Stop updates after disconnection
     */
    private static void onDisconnected() {
        // Counterpart to startUpdate in onConnected; only a closed connection triggers it.
        DirectPlayersListManager.stopUpdate();
    }



}
