/*
 * Finding a game on the game-server stand-in: the players list, seeks, challenges, open offers and
 * the pairing that starts a game (Games.start → GAME_CREATING to both players).
 *
 *   w+ <version>             → PLAYERS_LIST, full list: "=version¦0¦count", rows "|name¦status¦eloSpeWithType"
 *                              (status ' ' open, '^' playing, ':' not open; "x0" when not rated)
 *   seek <m+i[/v]>… [range]  → replaces the player's seeks; paired at once with a matching seek of
 *                              another player, else SEEK_OFFER to each player it is open to.
 *                              range: "a-b", "+-n" (around the seeker's rating), ">myelo"; none = all.
 *                              Errors: SEEK_ERROR_{CANT_INTERPRET,NEGATIVE,BAD,TOOHIGH}TIMECONTROLS,
 *                              SEEK_ERROR_YOU_ALREADYPLAYING
 *   unseek                   → the others get SEEK_PLAYER_ALLADS_REMOVED¦name
 *   offers                   → OFFERS rows "|C|S¦#offer" (challenges to the player, seeks open to
 *                              the player), or OFFERS_NOOFFER
 *   match <name> multi <tcs> → CHALLENGE_RECVD_(UN)RATED¦#offer to the player, then
 *                              MULTIMATCH_RESULT¦name¦nbSent + rows "|m¦i¦sent¦num" / "|m¦i¦offerexists" /
 *                              "|m¦i¦formulablocks¦formula"; a new match replaces the earlier offers to
 *                              that player (CHALLENGE_PLAYER_WITHDRAWS_OFFER for those dropped).
 *                              Refusals: MATCH_NOSUCHUSERLOGGUED, MATCH_ERROR_YOURSELF,
 *                              MATCH_ERROR_(YOU|OPPONENT)_ALREADYPLAYING, MATCH_GUEST_CANTMATCH_REG,
 *                              PLAYERISINYOURCENSORLIST, YOUAREONPLAYERCENSORLIST, MATCH_ERROR_PLAYERNOTOPEN,
 *                              MATCH_QUOTA¦10 (challenges open to other players at once),
 *                              MATCH_ERROR_PLAY_BLOCKED (the sender's own formula refuses that player),
 *                              MATCH_ERROR_{CANT_INTERPRET,NEGATIVE,BAD,TOOHIGH}TIMECONTROLS
 *   accept <num>             → the game starts (challenger white); or CHALLENGE_ACCEPT_{OUTOFRANGE,
 *                              NO_OFFER,OFFERNOTFOUND}, MATCH_ERROR_(YOU|OPPONENT)_ALREADYPLAYING,
 *                              MATCH_NOSUCHUSERLOGGUED, MATCH_ERROR_PLAY_BLOCKED
 *   play <num>               → the game starts (seeker white); or SEEK_ACCEPT_NOSUCHAD, SEEKPLAY_NOTELIGIBLE,
 *                              SEEK_PLAY_BLOCKED, SEEK_PLAY_OPPONENTISPLAYING, SEEK_ERROR_YOU_ALREADYPLAYING
 * Friends ("+notify", see Lists) are told of arrivals and departures: NOTIFY¦player¦arrival|departure¦name.
 *
 * Guests play guests and accounts play accounts; games between accounts are rated. A formula
 * ("set formula f9", "set f9 !computer") refuses computers. Two battle seeks ('/p') of the same
 * time are paired like the others, and Battles opens the battle with PZB_START; "play" and
 * "accept" do not start battles. A player leaving or starting a game takes back all his offers.
 */
package com.eltatec.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Seeks {

    static final int MAX_TIME = 180;
    static final int MAX_INC = 60;
    /** Challenges a player may have open at once. */
    static final int QUOTA = 10;
    private static final Pattern TC = Pattern.compile("(-?\\d+)\\+(-?\\d+)(?:/([a-z]))?");
    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)|\\+-(\\d+)|>myelo");

    /** An open offer: a seek ('S', open to anyone eligible) or a challenge ('C', to one player). */
    private static final class Offer {
        int num;
        char kind;
        String from;
        String to = "";
        int time;
        int inc;
        char variant;
        int min = 0;
        int max = 9999;
    }

    /** A time control asked for, or the error id of a badly formed list. */
    private static final class Tcs {
        final List<int[]> list = new ArrayList<>();   // time, inc, variant
        String error;
        int min = 0;
        int max = 9999;
    }

    private final GameServer server;
    private final Map<Integer, Offer> offers = new LinkedHashMap<>();   // guarded by this
    private int lastNum = 0;
    private int listVersion = 1;

    private Seeks(GameServer server) {
        this.server = server;
    }

    public static void install(GameServer s) {
        Seeks seeks = new Seeks(s);
        s.addCommand("w+", seeks::who);
        s.addCommand("seek", seeks::seek);
        s.addCommand("unseek", (session, args) -> seeks.unseek(session));
        s.addCommand("offers", (session, args) -> seeks.offers(session));
        s.addCommand("match", seeks::match);
        s.addCommand("accept", seeks::accept);
        s.addCommand("play", seeks::play);
        s.addPresenceListener(seeks::presence);
    }

    // ------------------------------------------------------------------ players list

    private void who(GameServer.Session s, String args) {
        List<String> rows = new ArrayList<>();
        for (String name : server.getOnlineNames()) {
            GameServer.Session p = server.getSession(name);
            if (p == null) continue;
            char status = server.games.isPlaying(name) ? '^' : "0".equals(p.account.variables.get("open")) ? ':' : ' ';
            rows.add(GameServer.line(name + (p.account.computer ? "(C)" : ""), String.valueOf(status),
                    p.account.rating.isEmpty() ? "x0" : p.account.rating));
        }
        StringBuilder b = new StringBuilder(GameServer.message("PLAYERS_LIST"));
        synchronized (this) {
            b.append("\n=").append(GameServer.line(String.valueOf(listVersion), "0", String.valueOf(rows.size())));
        }
        for (String row : rows) b.append("\n|").append(row);
        s.sendRaw(b.toString());
    }

    // ------------------------------------------------------------------ seeks

    private void seek(GameServer.Session s, String args) {
        if (server.games.isPlaying(s.name)) {
            s.send("SEEK_ERROR_YOU_ALREADYPLAYING");
            return;
        }
        Tcs tcs = parse(args, true, rating(s.account));
        if (tcs.error != null) {
            s.send("SEEK_" + tcs.error);
            return;
        }
        synchronized (this) {
            removeOffers(s.name, 'S');
            List<Offer> ads = new ArrayList<>();
            for (int[] tc : tcs.list) {
                Offer o = offer('S', s.name, "", tc);
                o.min = tcs.min;
                o.max = tcs.max;
                for (Offer other : offers.values()) {
                    if (other.kind == 'S' && pairable(other, o)) {
                        startGame(other, s.name);
                        return;
                    }
                }
                ads.add(o);
            }
            for (Offer o : ads) {
                offers.put(o.num, o);
                for (String name : server.getOnlineNames()) {
                    GameServer.Session p = server.getSession(name);
                    if (p != null && openTo(o, p)) p.send("SEEK_OFFER", offerFields(o, p.account));
                }
            }
        }
    }

    private synchronized void unseek(GameServer.Session s) {
        removeOffers(s.name, 'S');
    }

    private void play(GameServer.Session s, String args) {
        Integer num = parseNum(args);
        synchronized (this) {
            Offer o = num == null ? null : offers.get(num);
            GameServer.Session owner = o == null ? null : server.getSession(o.from);
            if (owner == null || o.kind != 'S') {
                s.send("SEEK_ACCEPT_NOSUCHAD");
            } else if (server.games.isPlaying(s.name)) {
                s.send("SEEK_ERROR_YOU_ALREADYPLAYING");
            } else if (server.games.isPlaying(o.from)) {
                s.send("SEEK_PLAY_OPPONENTISPLAYING");
            } else if (formula(s.account, owner.account) != null || formula(owner.account, s.account) != null) {
                s.send("SEEK_PLAY_BLOCKED");
            } else if (!openTo(o, s) || o.variant == 'p') {
                s.send("SEEKPLAY_NOTELIGIBLE");
            } else {
                startGame(o, s.name);
            }
        }
    }

    // ------------------------------------------------------------------ challenges

    private void match(GameServer.Session s, String args) {
        String[] words = args.split("\\s+", 3);
        String name = words[0];
        String tcsText = words.length > 1 && words[1].equals("multi") ? (words.length > 2 ? words[2] : "")
                : args.substring(name.length()).trim();
        GameServer.Session p = name.isEmpty() ? null : server.getSession(name);
        if (p == null) {
            s.send("MATCH_NOSUCHUSERLOGGUED", name);
            return;
        }
        String refusal = matchRefusal(s, p);
        if (refusal != null) {
            s.send(refusal, p.name);
            return;
        }
        Tcs tcs = parse(tcsText, false, 0);
        if (tcs.error != null) {
            if (tcs.error.equals("ERROR_CANT_INTERPRET")) s.send("MATCH_ERROR_CANT_INTERPRET", tcsText);
            else if (tcs.error.equals("ERROR_TOOHIGHTIMECONTROLS")) s.send("MATCH_ERROR_TOOHIGHTIMECONTROLS", String.valueOf(MAX_TIME), String.valueOf(MAX_INC));
            else s.send("MATCH_" + tcs.error);
            return;
        }
        String blocking = formula(p.account, s.account);
        StringBuilder rows = new StringBuilder();
        int sent = 0;
        synchronized (this) {
            int open = 0;
            for (Offer o : offers.values()) if (o.kind == 'C' && o.from.equals(s.name) && !o.to.equals(p.name)) open++;
            if (open + tcs.list.size() > QUOTA) {
                s.send("MATCH_QUOTA", String.valueOf(QUOTA));
                return;
            }
            List<Offer> kept = new ArrayList<>();
            for (int[] tc : tcs.list) {
                Offer existing = null;
                for (Offer o : offers.values()) {
                    if (o.kind == 'C' && o.from.equals(s.name) && o.to.equals(p.name)
                            && o.time == tc[0] && o.inc == tc[1] && o.variant == tc[2]) existing = o;
                }
                String t = String.valueOf(tc[0]);
                String i = String.valueOf(tc[1]);
                if (existing != null) {
                    kept.add(existing);
                    rows.append("\n|").append(GameServer.line(t, i, "offerexists"));
                } else if (blocking != null) {
                    rows.append("\n|").append(GameServer.line(t, i, "formulablocks", blocking));
                } else {
                    Offer o = offer('C', s.name, p.name, tc);
                    offers.put(o.num, o);
                    kept.add(o);
                    p.send(rated(o) ? "CHALLENGE_RECVD_RATED" : "CHALLENGE_RECVD_UNRATED", offerFields(o, p.account));
                    rows.append("\n|").append(GameServer.line(t, i, "sent", String.valueOf(o.num)));
                    sent++;
                }
            }
            for (Iterator<Offer> it = offers.values().iterator(); it.hasNext(); ) {
                Offer o = it.next();
                if (o.kind == 'C' && o.from.equals(s.name) && o.to.equals(p.name) && !kept.contains(o)) {
                    it.remove();
                    p.send("CHALLENGE_PLAYER_WITHDRAWS_OFFER", o.from, String.valueOf(o.time), String.valueOf(o.inc));
                }
            }
        }
        s.sendRaw(GameServer.message("MULTIMATCH_RESULT", p.name, String.valueOf(sent)) + rows);
    }

    /** Why s may not challenge p, as a message id, or null. */
    private String matchRefusal(GameServer.Session s, GameServer.Session p) {
        if (p == s || p.name.equalsIgnoreCase(s.name)) return "MATCH_ERROR_YOURSELF";
        if (server.games.isPlaying(s.name)) return "MATCH_ERROR_YOU_ALREADYPLAYING";
        if (server.games.isPlaying(p.name)) return "MATCH_ERROR_OPPONENT_ALREADYPLAYING";
        if (s.account.guest != p.account.guest) return "MATCH_GUEST_CANTMATCH_REG";
        if (Lists.isCensoring(s.account, p.name)) return "PLAYERISINYOURCENSORLIST";
        if (Lists.isCensoring(p.account, s.name)) return "YOUAREONPLAYERCENSORLIST";
        if ("0".equals(p.account.variables.get("open"))) return "MATCH_ERROR_PLAYERNOTOPEN";
        if (formula(s.account, p.account) != null) return "MATCH_ERROR_PLAY_BLOCKED";
        return null;
    }

    private void accept(GameServer.Session s, String args) {
        Integer num = parseNum(args);
        synchronized (this) {
            boolean any = false;
            for (Offer o : offers.values()) any |= o.kind == 'C' && o.to.equals(s.name);
            Offer o = num == null ? null : offers.get(num);
            GameServer.Session owner = o == null ? null : server.getSession(o.from);
            if (num == null) {
                s.send("CHALLENGE_ACCEPT_OUTOFRANGE");
            } else if (!any) {
                s.send("CHALLENGE_ACCEPT_NO_OFFER");
            } else if (o == null || o.kind != 'C' || !o.to.equals(s.name)) {
                s.send("CHALLENGE_ACCEPT_OFFERNOTFOUND");
            } else if (server.games.isPlaying(s.name)) {
                s.send("MATCH_ERROR_YOU_ALREADYPLAYING");
            } else if (owner == null) {
                offers.remove(o.num);
                s.send("MATCH_NOSUCHUSERLOGGUED", o.from);
            } else if (server.games.isPlaying(o.from)) {
                s.send("MATCH_ERROR_OPPONENT_ALREADYPLAYING", o.from);
            } else if (formula(s.account, owner.account) != null || o.variant == 'p') {
                s.send("MATCH_ERROR_PLAY_BLOCKED");
            } else {
                startGame(o, s.name);
            }
        }
    }

    // ------------------------------------------------------------------ open offers

    private void offers(GameServer.Session s) {
        StringBuilder rows = new StringBuilder();
        synchronized (this) {
            for (Offer o : offers.values()) {
                if ((o.kind == 'C' && o.to.equals(s.name)) || (o.kind == 'S' && openTo(o, s))) {
                    String[] f = offerFields(o, s.account);
                    if (!f[3].isEmpty()) f[2] += f[3];   // a computer carries "(C)" in the list
                    rows.append("\n|").append(o.kind).append(GameServer.SEP).append(GameServer.line(f));
                }
            }
        }
        if (rows.length() == 0) s.send("OFFERS_NOOFFER");
        else s.sendRaw(GameServer.message("OFFERS") + rows);
    }

    // ------------------------------------------------------------------ presence

    private void presence(GameServer.Session s, boolean online) {
        if (!online) {
            synchronized (this) {
                removeOffers(s.name, '*');
                offers.values().removeIf(o -> o.to.equals(s.name));
            }
        }
        synchronized (this) {
            listVersion++;
        }
        for (String name : server.getOnlineNames()) {
            GameServer.Session p = server.getSession(name);
            if (p != null && p != s && Lists.isFriend(p.account, s.name)) {
                p.send("NOTIFY", "player", online ? "arrival" : "departure", s.name);
            }
        }
    }

    // ------------------------------------------------------------------ helpers (callers hold this)

    private Offer offer(char kind, String from, String to, int[] tc) {
        Offer o = new Offer();
        o.num = ++lastNum;
        o.kind = kind;
        o.from = from;
        o.to = to;
        o.time = tc[0];
        o.inc = tc[1];
        o.variant = (char) tc[2];
        return o;
    }

    /** Starts the game of an offer taken by a player: the offer's owner has white. */
    private void startGame(Offer o, String taker) {
        offers.remove(o.num);
        server.games.start(o.from, taker, o.time, o.inc, o.variant, rated(o.from, taker));
        removeOffers(o.from, '*');
        removeOffers(taker, '*');
        listVersion++;
    }

    /** Takes back a player's offers of one kind ('*' both), telling the players who could take them. */
    private void removeOffers(String from, char kind) {
        boolean seeks = false;
        for (Iterator<Offer> it = offers.values().iterator(); it.hasNext(); ) {
            Offer o = it.next();
            if (!o.from.equals(from) || (kind != '*' && o.kind != kind)) continue;
            it.remove();
            if (o.kind == 'S') {
                seeks = true;
            } else if (server.getSession(o.to) != null) {
                server.getSession(o.to).send(server.games.isPlaying(from) ? "CHALLENGE_DECLINED_JOIN_MATCH" : "CHALLENGE_PLAYER_WITHDRAWS_OFFER",
                        from, String.valueOf(o.time), String.valueOf(o.inc));
            }
        }
        if (!seeks) return;
        for (String name : server.getOnlineNames()) {
            GameServer.Session p = server.getSession(name);
            if (p != null && !p.name.equals(from)) p.send("SEEK_PLAYER_ALLADS_REMOVED", from);
        }
    }

    /** Two seeks of different players that start a game together. */
    private boolean pairable(Offer a, Offer b) {
        GameServer.Session pa = server.getSession(a.from);
        GameServer.Session pb = server.getSession(b.from);
        return pa != null && pb != null && a.time == b.time && a.inc == b.inc && a.variant == b.variant
                && openTo(a, pb) && openTo(b, pa)
                && !server.games.isPlaying(a.from) && !server.games.isPlaying(b.from);
    }

    /** Whether player p may take seek o: another player of the same kind, in range, no list or formula against. */
    private boolean openTo(Offer o, GameServer.Session p) {
        GameServer.Session owner = server.getSession(o.from);
        if (owner == null || owner == p || owner.name.equalsIgnoreCase(p.name)) return false;
        int r = rating(p.account);
        return owner.account.guest == p.account.guest && r >= o.min && r <= o.max
                && !Lists.isCensoring(owner.account, p.name) && !Lists.isCensoring(p.account, owner.name)
                && formula(owner.account, p.account) == null && formula(p.account, owner.account) == null;
    }

    /** The formula of a that refuses b (the name of a's formula), or null. Only "!computer" is understood. */
    private static String formula(GameServer.Account a, GameServer.Account b) {
        String f = a.variables.getOrDefault("formula", "").trim();
        if (f.isEmpty()) return null;
        String rule = a.variables.getOrDefault(f, f).trim();
        return rule.equals("!computer") && b.computer ? f : null;
    }

    /** #offer of eics_rules.json, as seen by the viewer. */
    private String[] offerFields(Offer o, GameServer.Account viewer) {
        GameServer.Session owner = server.getSession(o.from);
        GameServer.Account a = owner != null ? owner.account : server.getAccount(o.from);
        return new String[] { String.valueOf(o.num), rated(o) ? "rated" : "unrated", o.from,
                a != null && a.computer ? "(C)" : "", String.valueOf(a == null ? 0 : rating(a)),
                String.valueOf(rating(viewer)), String.valueOf(o.time), String.valueOf(o.inc),
                String.valueOf(o.variant), "" };
    }

    private boolean rated(Offer o) {
        GameServer.Session owner = server.getSession(o.from);
        return owner != null && !owner.account.guest && (o.kind == 'S' || rated(o.from, o.to));
    }

    private boolean rated(String a, String b) {
        GameServer.Session pa = server.getSession(a);
        GameServer.Session pb = server.getSession(b);
        return pa != null && pb != null && !pa.account.guest && !pb.account.guest;
    }

    static int rating(GameServer.Account a) {
        try {
            return a.rating.length() < 2 ? 0 : Integer.parseInt(a.rating.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Integer parseNum(String args) {
        try {
            return Integer.valueOf(args.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Time controls "m+i" or "m+i/v" (v: f Chess960, p battle), and for a seek one rating range.
     * Errors are ids without their SEEK_/MATCH_ prefix.
     */
    private static Tcs parse(String text, boolean seek, int myRating) {
        Tcs tcs = new Tcs();
        for (String token : text.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            Matcher m = TC.matcher(token);
            Matcher r = RANGE.matcher(token);
            if (m.matches()) {
                int time = Integer.parseInt(m.group(1));
                int inc = Integer.parseInt(m.group(2));
                String v = m.group(3);
                if (v != null && !v.equals("f") && !v.equals("p")) tcs.error = "ERROR_CANT_INTERPRET";
                else if (time < 0 || inc < 0) tcs.error = "ERROR_NEGATIVETIMECONTROLS";
                else if (time > MAX_TIME || inc > MAX_INC) tcs.error = "ERROR_TOOHIGHTIMECONTROLS";
                else if (time == 0 && inc == 0) tcs.error = "ERROR_BADTIMECONTROLS";
                else tcs.list.add(new int[] { time, inc, v == null ? 's' : v.charAt(0) });
            } else if (seek && r.matches()) {
                if (r.group(1) != null) {
                    tcs.min = Integer.parseInt(r.group(1));
                    tcs.max = Integer.parseInt(r.group(2));
                } else if (r.group(3) != null) {
                    tcs.min = Math.max(0, myRating - Integer.parseInt(r.group(3)));
                    tcs.max = myRating + Integer.parseInt(r.group(3));
                } else {
                    tcs.min = myRating + 1;
                }
            } else {
                tcs.error = "ERROR_CANT_INTERPRET";
            }
            if (tcs.error != null) return tcs;
        }
        if (tcs.list.isEmpty()) tcs.error = "ERROR_BADTIMECONTROLS";
        return tcs;
    }
}
