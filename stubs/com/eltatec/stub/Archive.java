/*
 * Watching games and looking back at finished ones, on the game-server stand-in: everything is
 * computed from the running games (Games) and from the games played to their end (Games.finished,
 * filled by Play and Battles). Games ended with no result ("*": aborted) are not kept in a history,
 * nor battles, which the history screen has no way to show.
 *
 *   g                        → GAMES_LIST: rows "|num¦white¦whiteElo¦whiteComputer¦black¦blackElo¦
 *                              blackComputer¦private¦type¦rated¦timecontrol¦increment¦whitetime¦
 *                              blacktime¦whitestrength¦blackstrength¦onmovecolor¦lastmovenum¦
 *                              specificGameType" for each running classic game (times "m:ss" left,
 *                              strength = material 9/5/3/3/1), then "=total"
 *   observe1 <name>          → GAME_OBSERVING with the game fields (#game: the moves so far as
 *                              "san{ms}", the clocks now, relation 0); the observer then gets each
 *                              MOVE1 and the GAME_END (Play sends them to Game.observers). Refusals:
 *                              OBSERVE_ALREADYPLAYING (the asker plays), OBSERVE_NOSUCHUSERCONNECTED¦
 *                              name, OBSERVE_PLAYERNOTPLAYING¦name, GAME_NOT_OBSERVABLE (a battle)
 *   unobserve <num>          → OBSERVE_STOPPEDOBSERVING¦num (the game, running or over, no longer
 *                              has that observer); UNOBSERVE_NOSUCHGAME, UNOBSERVE_DOESNOTOBSERVE
 *   hist [name]              → HISTORY¦name, rows (the last game first) "|num¦result¦elo¦color¦points¦
 *                              pointsSpe¦opponent¦opponentElo¦opponentEloSpe¦private¦type¦rated(r/u)¦
 *                              timecontrol¦increment¦eco¦ecoplus¦ecolabel¦endType¦start(display)¦
 *                              start14¦fullmoves"; num is the game's rank in the player's history
 *                              (1 = the oldest), elo the rating before the game. HISTORY_NOGAMES¦name
 *                              without games, PLAYER_UNKNOWN_HISTORY¦name for no account.
 *   smoves <name> <num>      → GAME_MOVES_LIST¦white¦black¦whiteElo¦blackElo¦rated¦type¦tc¦inc¦
 *                              startDate¦startFen, rows "|whiteMove¦ms¦blackMove¦ms", "=score¦
 *                              endType_winner_loser"; PLAYER_UNKNOWN_SMOVES¦name, SMOVES_NOSUCHGAME¦name¦num
 *   cmd-gen gen plstats_gen <type>
 *                            → PLSTATS_GEN¦1¦type¦{json}: elo, eloBest, gamesTotal, gamesWin,
 *                              gamesDraw, gamesLoss, avgMoves, eloAvgOpp, nbOppDiff, playedTime (s,
 *                              the player's own clock use), eloProgression [[elo,"yyyyMMdd"],...]
 *                              (the rating before the first rated game, then after each one)
 *   cmd-gen gen plstats_period <lang> <period> <type>
 *                            → PLSTATS_PERIOD¦1¦type¦period¦{json}: the same counts over the games
 *                              ended in the period (7d, 1m, 3m, 6m, 12m, all), also by colour
 *                              (gamesWhiteTotal...), elo, eloProgression, gamesByOpenings(White|
 *                              Black) [["first moves",win,draw,loss],...]. A bad type or period:
 *                              success 0 and the reason as data.
 * The games of a rating type are those Play rates with that letter (l, b, s, f; p the battles).
 * Other cmd-gen lines go to the handler installed before this one.
 */
package com.eltatec.stub;

import com.eltatec.lib.chess.GameEngineStd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Archive {

    private static final String TYPES = "lbsfp";
    private final GameServer server;

    private Archive(GameServer server) {
        this.server = server;
    }

    public static void install(GameServer s) {
        Archive a = new Archive(s);
        s.addCommand("g", (session, args) -> a.gamesList(session));
        s.addCommand("observe1", (session, args) -> a.observe(session, args.trim()));
        s.addCommand("unobserve", (session, args) -> a.unobserve(session, args.trim()));
        s.addCommand("hist", (session, args) -> a.history(session, args.trim().isEmpty() ? session.name : args.trim()));
        s.addCommand("smoves", a::moves);
        GameServer.Command before = s.getCommand("cmd-gen");
        s.addCommand("cmd-gen", (session, args) -> {
            if (a.stats(session, args)) return;
            if (before != null) before.run(session, args);
            else session.send("ERROR", "command", "not_found", "cmd-gen");
        });
    }

    // ------------------------------------------------------------------ games list, observing

    private void gamesList(GameServer.Session s) {
        StringBuilder b = new StringBuilder(GameServer.message("GAMES_LIST"));
        int total = 0;
        for (Games.Game g : server.games.list()) {
            if (g.variant == 'p') continue;
            synchronized (g) {
                String fen = g.engine.sGetLastFENpos();
                long now = System.currentTimeMillis();
                b.append("\n|").append(GameServer.line(String.valueOf(g.num), g.white, String.valueOf(elo(g.white)),
                        computer(g.white), g.black, String.valueOf(elo(g.black)), computer(g.black), "",
                        String.valueOf(g.variant), g.rated ? "rated" : "unrated", String.valueOf(g.time), String.valueOf(g.inc),
                        clock(clockNow(g, GameEngineStd.WHITE, now)), clock(clockNow(g, GameEngineStd.BLACK, now)),
                        String.valueOf(strength(fen, true)), String.valueOf(strength(fen, false)), toMove(g),
                        String.valueOf((g.moves.size() + 1) / 2), ""));
            }
            total++;
        }
        b.append("\n=").append(total);
        s.sendRaw(b.toString());
    }

    private void observe(GameServer.Session s, String name) {
        GameServer.Session player = server.getSession(name);
        if (server.games.isPlaying(s.name)) {
            s.send("OBSERVE_ALREADYPLAYING");
        } else if (player == null) {
            s.send("OBSERVE_NOSUCHUSERCONNECTED", name);
        } else if (server.games.gameOf(name) == null) {
            s.send("OBSERVE_PLAYERNOTPLAYING", player.name);
        } else if (server.games.gameOf(name).variant == 'p') {
            s.send("GAME_NOT_OBSERVABLE");
        } else {
            Games.Game g = server.games.gameOf(name);
            synchronized (g) {                       // no move between the state sent and the next MOVE1
                if (!g.observers.contains(s.name)) g.observers.add(s.name);
                long now = System.currentTimeMillis();
                String last = g.moves.isEmpty() ? "" : san(g.moves.get(g.moves.size() - 1));
                s.send("GAME_OBSERVING", String.valueOf(g.num), g.white, g.black, String.valueOf(elo(g.white)),
                        String.valueOf(elo(g.black)), g.rated ? "rated" : "unrated", String.valueOf(g.variant),
                        String.valueOf(g.time), String.valueOf(g.inc), "", "", computer(g.white), computer(g.black),
                        g.startFen, String.join(" ", g.moves),
                        String.valueOf(g.moves.size()), "0", toMove(g),
                        String.valueOf(clockNow(g, GameEngineStd.WHITE, now)), String.valueOf(clockNow(g, GameEngineStd.BLACK, now)),
                        "", last, String.valueOf(g.whiteLag), String.valueOf(g.blackLag), "0");
            }
        }
    }

    private void unobserve(GameServer.Session s, String num) {
        Games.Game g = null;
        for (Games.Game f : server.games.finished) if (String.valueOf(f.num).equals(num)) g = f;
        for (Games.Game r : server.games.list()) if (String.valueOf(r.num).equals(num)) g = r;
        if (g == null) s.send("UNOBSERVE_NOSUCHGAME");
        else if (!g.observers.remove(s.name)) s.send("UNOBSERVE_DOESNOTOBSERVE");
        else s.send("OBSERVE_STOPPEDOBSERVING", num);
    }

    // ------------------------------------------------------------------ history

    /** The player's finished games with a result, the oldest first. */
    private List<Games.Game> played(String name) {
        List<Games.Game> list = new ArrayList<>();
        for (Games.Game g : server.games.finished) {
            if (g.hasPlayer(name) && !g.score.equals("*") && g.variant != 'p') list.add(g);
        }
        return list;
    }

    private void history(GameServer.Session s, String name) {
        GameServer.Account a = server.getAccount(name);
        if (a == null) {
            s.send("PLAYER_UNKNOWN_HISTORY", name);
            return;
        }
        List<Games.Game> games = played(a.name);
        StringBuilder b = new StringBuilder(GameServer.message(games.isEmpty() ? "HISTORY_NOGAMES" : "HISTORY", a.name));
        for (int i = games.size() - 1; i >= 0; i--) {
            Games.Game g = games.get(i);
            boolean white = g.white.equalsIgnoreCase(a.name);
            int mine = white ? g.whiteElo : g.blackElo;
            int points = (white ? g.whiteEloAfter : g.blackEloAfter) - (g.rated ? Play.from(mine) : mine);
            int theirs = white ? g.blackElo : g.whiteElo;
            String start = g.startDate;
            b.append("\n|").append(GameServer.line(String.valueOf(i + 1), String.valueOf(result(g, white)),
                    String.valueOf(mine), white ? "W" : "B", String.valueOf(points), String.valueOf(points),
                    white ? g.black : g.white, String.valueOf(theirs), String.valueOf(theirs), "",
                    String.valueOf(g.variant), g.rated ? "r" : "u", String.valueOf(g.time), String.valueOf(g.inc),
                    "", "", "", g.endType,
                    start.substring(0, 4) + "-" + start.substring(4, 6) + "-" + start.substring(6, 8) + " "
                            + start.substring(8, 10) + ":" + start.substring(10, 12),
                    start, String.valueOf((g.moves.size() + 1) / 2)));
        }
        s.sendRaw(b.toString());
    }

    private void moves(GameServer.Session s, String args) {
        String[] w = args.trim().split("\\s+");
        String name = w[0];
        String num = w.length > 1 ? w[1] : "";
        GameServer.Account a = server.getAccount(name);
        if (a == null) {
            s.send("PLAYER_UNKNOWN_SMOVES", name);
            return;
        }
        List<Games.Game> games = played(a.name);
        int n = num.matches("\\d{1,6}") ? Integer.parseInt(num) : 0;
        if (n < 1 || n > games.size()) {
            s.send("SMOVES_NOSUCHGAME", a.name, num);
            return;
        }
        Games.Game g = games.get(n - 1);
        StringBuilder b = new StringBuilder(GameServer.message("GAME_MOVES_LIST", g.white, g.black,
                String.valueOf(g.whiteElo), String.valueOf(g.blackElo), g.rated ? "rated" : "unrated",
                String.valueOf(g.variant), String.valueOf(g.time), String.valueOf(g.inc), g.startDate, g.startFen));
        for (int i = 0; i < g.moves.size(); i += 2) {
            String white = g.moves.get(i);
            String black = i + 1 < g.moves.size() ? g.moves.get(i + 1) : "";
            b.append("\n|").append(GameServer.line(san(white), ms(white), san(black), black.isEmpty() ? "" : ms(black)));
        }
        String winner = g.score.equals("1-0") ? g.white : g.score.equals("0-1") ? g.black : "";
        String loser = g.score.equals("1-0") ? g.black : g.score.equals("0-1") ? g.white : "";
        b.append("\n=").append(GameServer.line(g.score, g.endType + "_" + winner + "_" + loser));
        s.sendRaw(b.toString());
    }

    // ------------------------------------------------------------------ stats

    /** Handles "gen plstats_gen|plstats_period ..."; false for the other cmd-gen lines. */
    private boolean stats(GameServer.Session s, String args) {
        String[] w = args.trim().split("\\s+");
        if (w.length < 2 || !w[0].equals("gen")) return false;
        if (w[1].equals("plstats_gen")) {
            String type = w.length > 2 ? w[2] : "";
            if (type.length() != 1 || TYPES.indexOf(type.charAt(0)) < 0) s.send("PLSTATS_GEN", "0", type, "unknown type");
            else s.send("PLSTATS_GEN", "1", type, json(general(s.name, type.charAt(0))));
            return true;
        }
        if (w[1].equals("plstats_period")) {
            String period = w.length > 3 ? w[3] : "";
            String type = w.length > 4 ? w[4] : "";
            String since = since(period);
            if (type.length() != 1 || TYPES.indexOf(type.charAt(0)) < 0) s.send("PLSTATS_PERIOD", "0", type, period, "unknown type");
            else if (since == null) s.send("PLSTATS_PERIOD", "0", type, period, "unknown period");
            else s.send("PLSTATS_PERIOD", "1", type, period, json(byPeriod(s.name, type.charAt(0), period, since)));
            return true;
        }
        return false;
    }

    /** The player's games with a result of that rating type ended since that date (yyyyMMddHHmmss), the oldest first. */
    private static List<Games.Game> ofType(GameServer server, String name, char type, String since) {
        List<Games.Game> list = new ArrayList<>();
        for (Games.Game g : server.games.finished) {
            if (g.hasPlayer(name) && !g.score.equals("*") && Play.ratingType(g) == type && g.endDate.compareTo(since) >= 0) list.add(g);
        }
        return list;
    }

    private Map<String, Object> general(String name, char type) {
        List<Games.Game> games = ofType(server, name, type, "");
        Map<String, Object> m = counts(name, games, "");
        List<List<Object>> progression = progression(name, games);
        int best = 0;
        for (List<Object> p : progression) best = Math.max(best, (Integer) p.get(0));
        int elo = elo(server, name, type);
        m.put("elo", elo);
        m.put("eloBest", Math.max(best, elo));
        int moves = 0, opponents = 0, time = 0;
        Set<String> different = new LinkedHashSet<>();
        for (Games.Game g : games) {
            boolean white = g.white.equalsIgnoreCase(name);
            moves += (g.moves.size() + 1) / 2;
            opponents += white ? g.blackElo : g.whiteElo;
            different.add((white ? g.black : g.white).toLowerCase(Locale.ROOT));
            for (int i = white ? 0 : 1; i < g.moves.size(); i += 2) time += Integer.parseInt(ms(g.moves.get(i)));
        }
        m.put("avgMoves", games.isEmpty() ? 0 : Math.round((float) moves / games.size()));
        m.put("eloAvgOpp", games.isEmpty() ? 0 : Math.round((float) opponents / games.size()));
        m.put("nbOppDiff", different.size());
        m.put("playedTime", time / 1000);
        m.put("eloProgression", progression);
        return m;
    }

    private Map<String, Object> byPeriod(String name, char type, String period, String since) {
        List<Games.Game> games = ofType(server, name, type, since);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("period", period);
        m.putAll(counts(name, games, ""));
        m.putAll(counts(name, games, "White"));
        m.putAll(counts(name, games, "Black"));
        m.put("elo", elo(server, name, type));
        m.put("eloProgression", progression(name, games));
        m.put("gamesByOpenings", openings(name, games, ""));
        m.put("gamesByOpeningsWhite", openings(name, games, "White"));
        m.put("gamesByOpeningsBlack", openings(name, games, "Black"));
        return m;
    }

    /** games<Colour>Total, Win, Draw, Loss over the games the player had that colour ("" = any). */
    private static Map<String, Object> counts(String name, List<Games.Game> games, String colour) {
        int[] c = new int[3];
        for (Games.Game g : games) {
            boolean white = g.white.equalsIgnoreCase(name);
            if (colour.equals("White") && !white || colour.equals("Black") && white) continue;
            c["+=-".indexOf(result(g, white))]++;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("games" + colour + "Total", c[0] + c[1] + c[2]);
        m.put("games" + colour + "Win", c[0]);
        m.put("games" + colour + "Draw", c[1]);
        m.put("games" + colour + "Loss", c[2]);
        return m;
    }

    /** The rating before the first rated game, then after each: [elo, "yyyyMMdd"]. */
    private static List<List<Object>> progression(String name, List<Games.Game> games) {
        List<List<Object>> list = new ArrayList<>();
        for (Games.Game g : games) {
            if (!g.rated) continue;
            boolean white = g.white.equalsIgnoreCase(name);
            int before = white ? g.whiteElo : g.blackElo;
            if (list.isEmpty()) list.add(point(Play.from(before), g.startDate));
            list.add(point(white ? g.whiteEloAfter : g.blackEloAfter, g.endDate));
        }
        return list;
    }

    private static List<Object> point(int elo, String date14) {
        List<Object> p = new ArrayList<>();
        p.add(elo);
        p.add(date14.substring(0, 8));
        return p;
    }

    /** The current rating of that type: the account's if of that type, else after its last rated game of it; 0 = none. */
    static int elo(GameServer server, String name, char type) {
        GameServer.Account a = server.accountOf(name);
        if (a != null && a.rating.length() > 1 && a.rating.charAt(0) == type) return Seeks.rating(a);
        int elo = 0;
        for (Games.Game g : ofType(server, name, type, "")) if (g.rated) elo = g.white.equalsIgnoreCase(name) ? g.whiteEloAfter : g.blackEloAfter;
        return elo;
    }

    /** By the first move of each side (the opening as played), with wins, draws and losses. */
    private static List<List<Object>> openings(String name, List<Games.Game> games, String colour) {
        Map<String, int[]> by = new LinkedHashMap<>();
        for (Games.Game g : games) {
            boolean white = g.white.equalsIgnoreCase(name);
            if (colour.equals("White") && !white || colour.equals("Black") && white) continue;
            String label = g.moves.isEmpty() ? "-" : san(g.moves.get(0)) + (g.moves.size() > 1 ? " " + san(g.moves.get(1)) : "");
            by.computeIfAbsent(label, k -> new int[3])["+=-".indexOf(result(g, white))]++;
        }
        List<List<Object>> list = new ArrayList<>();
        for (Map.Entry<String, int[]> e : by.entrySet()) {
            List<Object> row = new ArrayList<>();
            row.add(e.getKey());
            for (int n : e.getValue()) row.add(n);
            list.add(row);
        }
        return list;
    }

    /** The first date of a period, yyyyMMddHHmmss; "" for all; null for an unknown period. */
    private static String since(String period) {
        long day = 24L * 3600 * 1000;
        switch (period) {
            case "7d": return Notices.now14(-7 * day);
            case "1m": return Notices.now14(-30 * day);
            case "3m": return Notices.now14(-91 * day);
            case "6m": return Notices.now14(-182 * day);
            case "12m": return Notices.now14(-365 * day);
            case "all": return "";
            default: return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** '+', '=' or '-' for the player of that colour (a game with a result). */
    private static char result(Games.Game g, boolean white) {
        if (g.score.equals("1/2-1/2")) return '=';
        return g.score.equals("1-0") == white ? '+' : '-';
    }

    /** "e4{1200}" → "e4", and "1200". */
    private static String san(String move) {
        int i = move.indexOf('{');
        return i < 0 ? move : move.substring(0, i);
    }

    private static String ms(String move) {
        int i = move.indexOf('{');
        return i < 0 ? "0" : move.substring(i + 1, move.length() - 1);
    }

    private static String toMove(Games.Game g) {
        return g.engine.iGetOnMoveColor() == GameEngineStd.WHITE ? "W" : "B";
    }

    /** The clock of that side now: its running clock counts down from the start of the turn. */
    private static int clockNow(Games.Game g, int color, long now) {
        int clock = color == GameEngineStd.WHITE ? g.whiteMs : g.blackMs;
        if (g.turnStart > 0 && g.engine.iGetOnMoveColor() == color) clock -= (int) (now - g.turnStart);
        return Math.max(0, clock);
    }

    private static String clock(int ms) {
        int s = ms / 1000;
        return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** The material of one side in a FEN: queen 9, rook 5, bishop and knight 3, pawn 1. */
    private static int strength(String fen, boolean white) {
        int n = 0;
        for (char c : fen.split(" ")[0].toCharArray()) {
            if (!Character.isLetter(c) || Character.isUpperCase(c) != white) continue;
            switch (Character.toLowerCase(c)) {
                case 'q': n += 9; break;
                case 'r': n += 5; break;
                case 'b': case 'n': n += 3; break;
                case 'p': n += 1; break;
                default: break;
            }
        }
        return n;
    }

    private int elo(String player) {
        GameServer.Account a = server.accountOf(player);
        return a == null ? 0 : Seeks.rating(a);
    }

    private String computer(String player) {
        GameServer.Account a = server.accountOf(player);
        return a != null && a.computer ? "1" : "0";
    }

    /** A JSON text of maps, lists, numbers and strings. */
    private static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object v : (List<?>) o) {
                if (b.length() > 1) b.append(',');
                b.append(json(v));
            }
            return b.append(']').toString();
        }
        if (o instanceof Number) return o.toString();
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
