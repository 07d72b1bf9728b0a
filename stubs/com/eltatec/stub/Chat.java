/*
 * Private tells of the game-server stand-in.
 *
 *   tell name text → to the sender CHAT_TOLDTO¦name, to the peer CHAT_TELL¦sender¦text; or one of
 *                    CHAT_CANTTALKTOYOURSELF, CHAT_NOSUCHUSERCONNECTED¦name,
 *                    CHAT_YOUARECENSORINGPLAYER¦name (name on the sender's blacklist),
 *                    CHAT_PLAYERISCENSORINGYOU¦name (sender on the peer's blacklist),
 *                    CHAT_YOUSILENCETOTAL / CHAT_PLAYERSILENCETOTAL¦name ("set silencetotal 1").
 */
package com.eltatec.stub;

public final class Chat {

    private Chat() {
    }

    public static void install(GameServer s) {
        s.addCommand("tell", (session, args) -> tell(s, session, args));
    }

    private static void tell(GameServer s, GameServer.Session session, String args) {
        int sp = args.indexOf(' ');
        String name = sp < 0 ? args : args.substring(0, sp);
        String text = sp < 0 ? "" : args.substring(sp + 1).trim();
        if (name.isEmpty() || text.isEmpty()) {
            session.send("ERROR", "command", "bad_param", "tell");
            return;
        }
        if (name.equalsIgnoreCase(session.name)) {
            session.send("CHAT_CANTTALKTOYOURSELF");
            return;
        }
        GameServer.Session peer = s.getSession(name);
        if (peer == null) {
            session.send("CHAT_NOSUCHUSERCONNECTED", name);
        } else if (Lists.isCensoring(session.account, peer.name)) {
            session.send("CHAT_YOUARECENSORINGPLAYER", peer.name);
        } else if (Lists.isCensoring(peer.account, session.name)) {
            session.send("CHAT_PLAYERISCENSORINGYOU", peer.name);
        } else if ("1".equals(session.account.variables.get("silencetotal"))) {
            session.send("CHAT_YOUSILENCETOTAL");
        } else if ("1".equals(peer.account.variables.get("silencetotal"))) {
            session.send("CHAT_PLAYERSILENCETOTAL", peer.name);
        } else {
            peer.send("CHAT_TELL", session.name, text);
            session.send("CHAT_TOLDTO", peer.name);
        }
    }
}
