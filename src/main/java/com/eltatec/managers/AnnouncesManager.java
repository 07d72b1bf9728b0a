/*
 * Turns server announcement messages into long toasts, picking a localized string by message id
 * and filling it with fields read from the message's hmap.
 */
package com.eltatec.managers;

import android.content.res.Resources;
import android.widget.Toast;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.network.EicsMessage;

public class AnnouncesManager {

    public static void messageReceived(EicsMessage info) {

        Resources res = Globals.getResources();

        // Ids other than these four are ignored and show nothing.
        switch(info.id) {
            case "ANNOUNCEMENT":
                ToastManager.showAnnounceToast(res.getString(R.string.ANNOUNCEMENT, info.hmap.getString("pseudo"), info.hmap.getString("message")), Toast.LENGTH_LONG);
                break;
            case "SERVER_SHUTDOWN":
                String reason = info.hmap.getString("reason");
                // An empty reason selects the no-reason string, and the reason is still passed as
                // an argument, which is ignored if that string does not use it.
                ToastManager.showAnnounceToast(res.getString(!reason.isEmpty()? R.string.SHUTDOWN_WITH_REASON : R.string.SHUTDOWN_WITHOUT_REASON, info.hmap.getString("pseudo"), info.hmap.getInt("min"), info.hmap.getInt("sec"), reason), Toast.LENGTH_LONG);
                break;
            case "SERVER_SHUTDOWN_ABNORMAL":
                // This message carries no fields, so its string takes no arguments.
                ToastManager.showAnnounceToast(res.getString(R.string.SHUTDOWN_ABNORMAL), Toast.LENGTH_LONG);
                break;
            case "SERVER_SHUTDOWN_CANCELLED":
                ToastManager.showAnnounceToast(res.getString(R.string.SHUTDOWN_CANCELLED, info.hmap.getString("pseudo")), Toast.LENGTH_LONG);
                break;
        }

    }

}
