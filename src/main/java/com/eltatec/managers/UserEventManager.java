/*
 * Turns server "UEVENT" messages into announce toasts. Only the "gameend" type is handled: param1
 * picks a localized reason string, and param2 is substituted into both that reason and the title.
 * param3 is a date14 value formatted for the locale, and the title, date and reason are joined
 * into one long toast. Other message ids and event types are ignored.
 */
package com.eltatec.managers;

import android.content.res.Resources;
import android.widget.Toast;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.EicsMessage;

public class UserEventManager
{
    public static void messageReceived(EicsMessage message)
    {
        String    sToastMssg;
        Resources res;
        String    sToastText;

        res = Globals.getResources();
        // Starts empty, so an unrecognized param1 still produces a toast with the title and date
        // but an empty reason line.
        sToastMssg = "";

        switch (message.id)
        {
            case "UEVENT":
                switch (message.hmap.getString("type"))
                {
                    case "gameend":
                        switch (message.hmap.getString("param1"))
                        {
                            case "discowait_abort":
                                sToastMssg = res.getString(R.string.UEVENT_GAMEEND_DISCOWAIT_ABORT, message.hmap.getString("param2"));
                                break;
                            case "discowait_loss_bydefault":
                                sToastMssg = res.getString(R.string.UEVENT_GAMEEND_DISCOWAIT_LOSS_BYDEFAULT, message.hmap.getString("param2"));
                                break;
                            case "discowait_both_abort":
                                sToastMssg = res.getString(R.string.UEVENT_GAMEEND_DISCOWAIT_BOTH_ABORT);
                                break;
                            case "discowait_loss_byrequest":
                                sToastMssg = res.getString(R.string.UEVENT_GAMEEND_DISCOWAIT_LOSS_BYREQUEST, message.hmap.getString("param2"));
                                break;
                            case "discowait_loss_after_wait":
                                sToastMssg = res.getString(R.string.UEVENT_GAMEEND_DISCOWAIT_LOSS_AFTER_WAIT, message.hmap.getString("param2"));
                                break;
                        }

                        // The reason is appended after a newline to the formatted date, and that
                        // combined string is passed as the second format argument of the title
                        // resource.
                        sToastText = res.getString(R.string.UEVENT_GAMEEND_TITLE, message.hmap.getString("param2"), Utils.getLocaleDateTimeAffFromDate14(message.hmap.getString("param3"), 3, 3) + "\n" + sToastMssg);
                        ToastManager.showAnnounceToast(sToastText, Toast.LENGTH_LONG);
                        break;
                }
                break;
        }
    }
}
