/*
 * Notices the game-server stand-in sends on its own, when its tests or the launcher ask it to:
 * server announcements and shutdown notices to everyone online (catId 13), event badges and
 * overlay pages to one user (catId 14). Each message is built from the arguments, with the fields
 * the client reads (res/raw/eics_rules.json):
 *   ANNOUNCEMENT¦pseudo¦message            SERVER_SHUTDOWN¦pseudo¦min¦sec¦reason
 *   SERVER_SHUTDOWN_CANCELLED¦pseudo       SERVER_SHUTDOWN_ABNORMAL¦
 *   EVT_BADGE¦type¦text¦url                EVT_SHOW_OVERLAY¦type¦text¦imageUrl¦url
 * Also the date format of the account records (membership end).
 */
package com.eltatec.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Notices {

    private Notices() {
    }

    /** An announcement by an operator to every signed-in user; the number of users reached. */
    public static int announce(GameServer s, String from, String text) {
        return toAll(s, GameServer.message("ANNOUNCEMENT", from, text));
    }

    /** A shutdown planned in min minutes and sec seconds; reason may be empty. */
    public static int shutdown(GameServer s, String from, int min, int sec, String reason) {
        return toAll(s, GameServer.message("SERVER_SHUTDOWN", from, String.valueOf(min), String.valueOf(sec), reason));
    }

    public static int shutdownCancelled(GameServer s, String from) {
        return toAll(s, GameServer.message("SERVER_SHUTDOWN_CANCELLED", from));
    }

    public static int shutdownAbnormal(GameServer s) {
        return toAll(s, GameServer.message("SERVER_SHUTDOWN_ABNORMAL"));
    }

    /** An event badge for one user (its text on the button, its page at url); false if not online. */
    public static boolean badge(GameServer s, String name, String type, String text, String url) {
        return s.send(name, GameServer.message("EVT_BADGE", type, text, url));
    }

    /** An event page opened at once on one user's screen; false if not online. */
    public static boolean overlay(GameServer s, String name, String type, String text, String imageUrl, String url) {
        return s.send(name, GameServer.message("EVT_SHOW_OVERLAY", type, text, imageUrl, url));
    }

    private static int toAll(GameServer s, String message) {
        int n = 0;
        for (String name : s.getOnlineNames()) {
            if (s.send(name, message)) n++;
        }
        return n;
    }

    /** A time as the records keep it: yyyyMMddHHmmss, GMT. */
    public static String date14(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    /** Now, plus offsetMillis, as the records keep it. */
    public static String now14(long offsetMillis) {
        return date14(new Date(System.currentTimeMillis() + offsetMillis));
    }
}
