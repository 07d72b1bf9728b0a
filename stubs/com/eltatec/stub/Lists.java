/*
 * The friends list ("notify") and the blacklist ("censor") of the game-server stand-in, kept on
 * each account (GameServer.Account.notify / censor: member name → date added).
 *
 *   =notify [show_online]  → SHOW_LIST¦notify + rows "|*¦name¦date" (online mark with show_online,
 *                            else "|name¦date"), or SHOW_LIST_NOMEMBERS¦notify
 *   =censor                → SHOW_LIST¦censor + rows "|name¦date", or SHOW_LIST_NOMEMBERS¦censor
 *   +notify|+censor name   → LIST_ADD_OK / LIST_MEMBER_UNKNOWN / LIST_MEMBER_ALREADYIN /
 *                            LIST_CANTADDYOURSELF, each ¦list¦member
 *   -notify|-censor name   → LIST_SUB_OK / LIST_MEMBER_NOTIN, each ¦list¦member
 * Only registered accounts can be members; a guest's lists last as long as its session.
 */
package com.eltatec.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Lists {

    private Lists() {
    }

    public static void install(GameServer s) {
        for (String list : new String[] { "notify", "censor" }) {
            s.addCommand("=" + list, (session, args) -> show(s, session, list, args.contains("show_online")));
            s.addCommand("+" + list, (session, args) -> add(s, session, list, args));
            s.addCommand("-" + list, (session, args) -> sub(session, list, args));
        }
    }

    /** True if the account has that name (any case) on its blacklist. */
    public static boolean isCensoring(GameServer.Account a, String name) {
        return find(a.censor, name) != null;
    }

    /** True if the account has that name (any case) on its friends list. */
    public static boolean isFriend(GameServer.Account a, String name) {
        return find(a.notify, name) != null;
    }

    private static Map<String, String> list(GameServer.Account a, String list) {
        return list.equals("notify") ? a.notify : a.censor;
    }

    /** The stored key matching the name in any case, or null. */
    private static String find(Map<String, String> members, String name) {
        synchronized (members) {
            for (String m : members.keySet()) {
                if (m.equalsIgnoreCase(name)) return m;
            }
        }
        return null;
    }

    private static void show(GameServer s, GameServer.Session session, String list, boolean online) {
        Map<String, String> members = list(session.account, list);
        List<String> rows = new ArrayList<>();
        synchronized (members) {
            for (Map.Entry<String, String> e : members.entrySet()) {
                rows.add(online ? GameServer.line(s.isOnline(e.getKey()) ? "*" : "", e.getKey(), e.getValue())
                        : GameServer.line(e.getKey(), e.getValue()));
            }
        }
        if (rows.isEmpty()) {
            session.send("SHOW_LIST_NOMEMBERS", list);
            return;
        }
        StringBuilder b = new StringBuilder(GameServer.message("SHOW_LIST", list));
        for (String row : rows) b.append("\n|").append(row);
        session.sendRaw(b.toString());
    }

    private static void add(GameServer s, GameServer.Session session, String list, String name) {
        if (name.isEmpty()) {
            session.send("ERROR", "command", "bad_param", "+" + list);
            return;
        }
        GameServer.Account member = s.getAccount(name);
        if (member == null) {
            session.send("LIST_MEMBER_UNKNOWN", list, name);
        } else if (member.name.equalsIgnoreCase(session.name)) {
            session.send("LIST_CANTADDYOURSELF", list, member.name);
        } else {
            Map<String, String> members = list(session.account, list);
            synchronized (members) {
                if (find(members, member.name) != null) {
                    session.send("LIST_MEMBER_ALREADYIN", list, member.name);
                    return;
                }
                members.put(member.name, Notices.now14(0));
            }
            session.send("LIST_ADD_OK", list, member.name);
        }
    }

    private static void sub(GameServer.Session session, String list, String name) {
        if (name.isEmpty()) {
            session.send("ERROR", "command", "bad_param", "-" + list);
            return;
        }
        Map<String, String> members = list(session.account, list);
        String key;
        synchronized (members) {
            key = find(members, name);
            if (key != null) members.remove(key);
        }
        if (key == null) session.send("LIST_MEMBER_NOTIN", list, name);
        else session.send("LIST_SUB_OK", list, key);
    }
}
