/*
 * Playing a classic game on the game-server stand-in (the games of Games, opened by Seeks). Each move
 * is checked and described by the project's rules engine (GameEngineStd, kept in the Game).
 *
 *   mv <san> [<ms> <md5>]    → MOVE1¦num¦halfmoves¦relationtogame¦color¦whitetime¦blacktime¦movestd¦
 *                              movepgn¦whitelag¦blacklag¦recredit to both players and the observers:
 *                              relation 1 for the side now to move, -1 for the mover (clocks only), 0
 *                              for observers; color is the side now to move; movestd "P/e2-e4" or
 *                              "o-o"; movepgn as the engine writes it (no check sign after a promotion,
 *                              as the client compares it). The mover pays the time the server measured,
 *                              or his own count <ms> when its checksum (the first 6 hex of md5 of
 *                              "san|ms|name") holds and it is not above: the difference is his lag,
 *                              credited back (recredit). White's first move costs nothing; the
 *                              increment is added from the third half-move on. Refusals:
 *                              MOVE_NOTPLAYING, MOVE_NOTYOURMOVE, MOVE_ILLEGAL¦move, MOVE_AMBIGUOUS¦move,
 *                              MOVE_NOTUNDERSTOOD¦move. Mate and stalemate end the game.
 *   resign                   → the game ends (resignabort before both have moved); RESIGN_NOTPLAYING
 *   draw | abort             → accepts the opponent's open offer (agreeddraw / abort), else offers it:
 *                              DRAW|ABORT_REQUEST_SENT¦num to the sender, DRAW|ABORT_OFFER_FROM_PLAYER¦num
 *                              to the opponent; or DRAW|ABORT_REQUEST_ERROR¦num¦alreadyproposed|
 *                              yourturntoplay (an offer is made after one's move); DRAW|ABORT_NOTPLAYING.
 *                              A move drops the open offers.
 *   refuseendprop draw|abort → REFUSE_ENDGAME_PROPOSITION_SUCCESS¦num¦type to the sender,
 *                              OPPONENT_REFUSED_ENDGAMEPROP¦num¦type to the player who offered
 *   rematch                  → a challenge to the last opponent of a classic game at the same time
 *                              control (the "match" command), or REMATCH_NOLASTMATCH
 *   kibitz <text>            → CHAT_KIBITZ¦name¦text to the other player and the observers (not to
 *                              those censoring the sender); CHAT_KIBITZ_NOTOBSERVINGORPLAYING
 *   cmd-gen general lastMatchs24h <name>
 *                            → GENERAL_LAST_MATCHS_24H, rows "|num¦opponent¦opponentElo¦elo¦color¦
 *                              startDate¦score¦halfmoves": that player's classic games ended in the last 24 h
 *   cmd-gen general reportProblem cheat --who="name" --game="num" [--description="text"]
 *                            → GENERAL_REPORTPROBLEM, or GENERAL_REPORTPROBLEM_ERROR¦type¦code¦data:
 *                              badproblemtype, badparam (who, game: one of that player's last games),
 *                              cannotreportcheatcomputer, descriptiontoolong (500),
 *                              sameproblemalreadyposted. Other cmd-gen lines go to the handler
 *                              installed before this one.
 * A flag falls when the clock of the side to move runs out (the server watches it): the game ends.
 * The end: GAME_END¦num¦type¦white¦black¦winner¦loser¦score¦whitetime¦blacktime¦startDate to the
 * players and observers; after a rated game with a result each player gets GAME_RATING_ADJUSTMENT¦
 * type¦old¦new (Elo, K = 32, 1500 for an account without rating; the type letter from the time
 * control), and the account keeps the new rating. The game goes to Games.finished.
 * Only classic games ('s', 'f') are played here; Battles puts its own "mv" in front of this one.
 */
package com.eltatec.stub;

import com.eltatec.lib.chess.GameEngineStd;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Play {

    static final int K = 32;
    static final int MAX_DESCRIPTION = 500;
    private static final Pattern OPTION = Pattern.compile("--(\\w+)=\"((?:[^\"\\\\]|\\\\.)*)\"");
    /** Watches the clocks of every stand-in's games. */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Play-clock");
        t.setDaemon(true);
        return t;
    });

    private final GameServer server;
    /** The open offers: game number → "draw" / "abort" → the player who made it. */
    private final Map<Integer, Map<String, String>> offers = new ConcurrentHashMap<>();
    /** The problems reported: "reporter|player|game" → description. */
    private final Map<String, String> reports = new ConcurrentHashMap<>();

    private Play(GameServer server) {
        this.server = server;
    }

    public static void install(GameServer s) {
        Play p = new Play(s);
        s.addCommand("mv", p::move);
        s.addCommand("resign", (session, args) -> p.resign(session));
        s.addCommand("draw", (session, args) -> p.offer(session, "draw"));
        s.addCommand("abort", (session, args) -> p.offer(session, "abort"));
        s.addCommand("refuseendprop", (session, args) -> p.refuse(session, args.trim()));
        s.addCommand("rematch", (session, args) -> p.rematch(session));
        s.addCommand("kibitz", p::kibitz);
        GameServer.Command before = s.getCommand("cmd-gen");
        s.addCommand("cmd-gen", (session, args) -> {
            if (p.general(session, args)) return;
            if (before != null) before.run(session, args);
            else session.send("ERROR", "command", "not_found", "cmd-gen");
        });
    }

    // ------------------------------------------------------------------ moves

    private void move(GameServer.Session s, String args) {
        String[] w = args.trim().split("\\s+");
        String san = w[0];
        Games.Game g = gameOf(s.name);
        if (g == null) {
            s.send("MOVE_NOTPLAYING");
            return;
        }
        synchronized (g) {
            if (!running(g)) {
                s.send("MOVE_NOTPLAYING");
                return;
            }
            int color = colorOf(g, s.name);
            if (g.engine.iGetOnMoveColor() != color) {
                s.send("MOVE_NOTYOURMOVE");
                return;
            }
            long now = System.currentTimeMillis();
            if (g.turnStart > 0 && left(g, now) <= 0) {
                flag(g);
                return;
            }
            int r = g.engine.iIsMoveValid(san);
            if (r != GameEngineStd.MOVE_OK) {
                s.send(r == GameEngineStd.MOVE_ILLEGAL ? "MOVE_ILLEGAL"
                        : r == GameEngineStd.MOVE_NOTUNDERSTOOD || r == GameEngineStd.MOVE_NOTYOURMOVE ? "MOVE_NOTUNDERSTOOD"
                        : "MOVE_AMBIGUOUS", san);
                return;
            }
            g.engine.iMove(san);
            int spent = g.turnStart == 0 ? 0 : (int) (now - g.turnStart);
            int lag = 0;
            if (spent > 0 && w.length >= 3 && w[1].matches("\\d{1,9}") && w[2].equals(checksum(san, w[1], s.name))) {
                int counted = Integer.parseInt(w[1]);
                if (counted <= spent) {
                    lag = spent - counted;
                    spent = counted;
                }
            }
            int half = g.engine.iGetNumHalfMoves();
            int bonus = half > 2 ? g.inc * 1000 : 0;
            if (color == GameEngineStd.WHITE) {
                g.whiteMs += bonus - spent;
                g.whiteLag = lag;
            } else {
                g.blackMs += bonus - spent;
                g.blackLag = lag;
            }
            g.turnStart = now;
            String pgn = g.engine.sGetLastPgnString();
            g.moves.add(pgn + "{" + spent + "}");
            offers.remove(g.num);
            String std = g.engine.getMoveAt(half - 1).moveString;
            if (std.length() == 6 && std.charAt(1) == '/') std = std.substring(0, 4) + "-" + std.substring(4);
            String[] f = { String.valueOf(g.num), String.valueOf(half), "", color == GameEngineStd.WHITE ? "B" : "W",
                    String.valueOf(g.whiteMs), String.valueOf(g.blackMs), std, pgn,
                    String.valueOf(g.whiteLag), String.valueOf(g.blackLag), String.valueOf(lag) };
            for (String p : new String[] { g.white, g.black }) {
                f[2] = p.equalsIgnoreCase(s.name) ? "-1" : "1";
                tell(p, "MOVE1", f);
            }
            f[2] = "0";
            for (String o : g.observers) tell(o, "MOVE1", f);

            String written = g.engine.clGetLastMovePlayed().sPgnMove;   // with its check or mate sign
            if (written.endsWith("#")) {
                end(g, "checkmate", color == GameEngineStd.WHITE ? "1-0" : "0-1", null);
            } else if (!written.endsWith("+") && !hasLegalMove(g.engine)) {
                end(g, "stalemate", "1/2-1/2", null);
            } else {
                watchClock(g, half, left(g, now));
            }
        }
    }

    /** The time left to the side to move. */
    private static long left(Games.Game g, long now) {
        int clock = g.engine.iGetOnMoveColor() == GameEngineStd.WHITE ? g.whiteMs : g.blackMs;
        return g.turnStart == 0 ? clock : clock - (now - g.turnStart);
    }

    private void watchClock(Games.Game g, int half, long delay) {
        CLOCK.schedule(() -> {
            synchronized (g) {
                if (!running(g) || g.engine.iGetNumHalfMoves() != half) return;
                long left = left(g, System.currentTimeMillis());
                if (left > 0) watchClock(g, half, left);
                else flag(g);
            }
        }, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    /** The side to move has no time left (caller holds g). */
    private void flag(Games.Game g) {
        boolean white = g.engine.iGetOnMoveColor() == GameEngineStd.WHITE;
        end(g, "flag", white ? "0-1" : "1-0", white ? g.white : g.black);
    }

    /** Whether the side to move has a legal move: the engine's targets of each of its pieces. */
    private static boolean hasLegalMove(GameEngineStd e) {
        String fen64 = GameEngineStd.sGetFen64FromFen(e.sGetLastFENpos());
        boolean white = e.iGetOnMoveColor() == GameEngineStd.WHITE;
        for (int area = 0; area < 64; area++) {
            char c = fen64.charAt(area);
            if (Character.isLetter(c) && Character.isUpperCase(c) == white && e.aGetAllPossibleMoveAreas(area).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** The first 6 hex digits of md5("san|ms|name"), as the client signs a move. */
    static String checksum(String san, String ms, String name) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((san + "|" + ms + "|" + name).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 3; i++) b.append(String.format("%02x", d[i]));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ offers, resignation

    private void resign(GameServer.Session s) {
        Games.Game g = gameOf(s.name);
        if (g == null) {
            s.send("RESIGN_NOTPLAYING");
            return;
        }
        synchronized (g) {
            if (!running(g)) s.send("RESIGN_NOTPLAYING");
            else if (!g.engine.bCanResign()) end(g, "resignabort", "*", s.name);
            else end(g, "resign", colorOf(g, s.name) == GameEngineStd.WHITE ? "0-1" : "1-0", s.name);
        }
    }

    private void offer(GameServer.Session s, String type) {
        String id = type.toUpperCase(java.util.Locale.ROOT);
        Games.Game g = gameOf(s.name);
        if (g == null) {
            s.send(id + "_NOTPLAYING");
            return;
        }
        synchronized (g) {
            if (!running(g)) {
                s.send(id + "_NOTPLAYING");
                return;
            }
            String num = String.valueOf(g.num);
            String opponent = opponent(g, s.name);
            Map<String, String> open = offers.computeIfAbsent(g.num, k -> new ConcurrentHashMap<>());
            String by = open.get(type);
            if (opponent.equals(by)) {
                end(g, type.equals("draw") ? "agreeddraw" : "abort", type.equals("draw") ? "1/2-1/2" : "*", null);
            } else if (by != null) {
                s.send(id + "_REQUEST_ERROR", num, "alreadyproposed");
            } else if (g.engine.iGetOnMoveColor() == colorOf(g, s.name)) {
                s.send(id + "_REQUEST_ERROR", num, "yourturntoplay");
            } else {
                open.put(type, opponent(g, opponent));
                s.send(id + "_REQUEST_SENT", num);
                tell(opponent, id + "_OFFER_FROM_PLAYER", num);
            }
        }
    }

    private void refuse(GameServer.Session s, String type) {
        Games.Game g = gameOf(s.name);
        if (g == null) {
            s.send("GAMENOTRUNNING");
            return;
        }
        synchronized (g) {
            Map<String, String> open = offers.get(g.num);
            String opponent = opponent(g, s.name);
            if (!running(g) || open == null || !opponent.equals(open.get(type))) return;   // nothing to refuse
            open.remove(type);
            s.send("REFUSE_ENDGAME_PROPOSITION_SUCCESS", String.valueOf(g.num), type);
            tell(opponent, "OPPONENT_REFUSED_ENDGAMEPROP", String.valueOf(g.num), type);
        }
    }

    private void rematch(GameServer.Session s) {
        Games.Game last = null;
        for (Games.Game g : server.games.finished) {
            if (g.hasPlayer(s.name) && g.variant != 'p') last = g;
        }
        GameServer.Command match = server.getCommand("match");
        if (last == null || match == null) {
            s.send("REMATCH_NOLASTMATCH");
            return;
        }
        match.run(s, opponent(last, s.name) + " multi " + last.time + "+" + last.inc + (last.variant == 'f' ? "/f" : ""));
    }

    // ------------------------------------------------------------------ the end of a game

    /**
     * Ends the game (caller holds g): score "1-0", "0-1", "1/2-1/2" or "*"; loser, when the score
     * names none (a resignation before the moves), the player who ended it.
     */
    private void end(Games.Game g, String type, String score, String loser) {
        long now = System.currentTimeMillis();
        if (g.turnStart > 0) {
            int spent = (int) (now - g.turnStart);
            if (g.engine.iGetOnMoveColor() == GameEngineStd.WHITE) g.whiteMs = Math.max(0, g.whiteMs - spent);
            else g.blackMs = Math.max(0, g.blackMs - spent);
        }
        String winner = score.equals("1-0") ? g.white : score.equals("0-1") ? g.black : "";
        if (!winner.isEmpty()) loser = winner.equals(g.white) ? g.black : g.white;
        g.endType = type;
        g.score = score;
        g.endDate = Notices.now14(0);
        server.games.end(g);
        offers.remove(g.num);
        String[] f = { String.valueOf(g.num), type, g.white, g.black, winner, loser == null ? "" : loser, score,
                String.valueOf(g.whiteMs), String.valueOf(g.blackMs), g.startDate };
        for (String p : new String[] { g.white, g.black }) tell(p, "GAME_END", f);
        for (String o : g.observers) tell(o, "GAME_END", f);
        rate(g);
        server.games.finished.add(g);
    }

    /** The new ratings after a rated game with a result (Elo), kept on the accounts and told to the players. */
    private void rate(Games.Game g) {
        GameServer.Account w = server.accountOf(g.white);
        GameServer.Account b = server.accountOf(g.black);
        g.whiteElo = g.whiteEloAfter = w == null ? 0 : Seeks.rating(w);
        g.blackElo = g.blackEloAfter = b == null ? 0 : Seeks.rating(b);
        if (!g.rated || g.score.equals("*") || w == null || b == null) return;
        elo(g);
        String type = String.valueOf(ratingType(g));
        w.rating = type + g.whiteEloAfter;
        b.rating = type + g.blackEloAfter;
        tell(g.white, "GAME_RATING_ADJUSTMENT", type, String.valueOf(from(g.whiteElo)), String.valueOf(g.whiteEloAfter));
        tell(g.black, "GAME_RATING_ADJUSTMENT", type, String.valueOf(from(g.blackElo)), String.valueOf(g.blackEloAfter));
    }

    /** The rating a rated game counts from: the one before it, 1500 for none (0). */
    static int from(int elo) {
        return elo > 0 ? elo : 1500;
    }

    /** The ratings after a rated game with a result, from those before it and its score. */
    static void elo(Games.Game g) {
        int rw = from(g.whiteElo);
        int rb = from(g.blackElo);
        double sw = g.score.equals("1-0") ? 1 : g.score.equals("0-1") ? 0 : 0.5;
        double ew = 1 / (1 + Math.pow(10, (rb - rw) / 400.0));
        g.whiteEloAfter = (int) Math.round(rw + K * (sw - ew));
        g.blackEloAfter = (int) Math.round(rb + K * (ew - sw));
    }

    /** f Chess960, p puzzle battle; else by the expected length of a game of 40 moves: l under 3 min, b under 10, s. */
    static char ratingType(Games.Game g) {
        if (g.variant == 'f' || g.variant == 'p') return g.variant;
        int seconds = g.time * 60 + 40 * g.inc;
        return seconds < 180 ? 'l' : seconds < 600 ? 'b' : 's';
    }

    // ------------------------------------------------------------------ chat

    private void kibitz(GameServer.Session s, String text) {
        text = text.trim();
        Games.Game g = gameOf(s.name);
        if (g == null) {
            for (Games.Game o : server.games.list()) {
                for (String name : o.observers) if (name.equalsIgnoreCase(s.name)) g = o;
            }
        }
        if (g == null) {
            s.send("CHAT_KIBITZ_NOTOBSERVINGORPLAYING");
            return;
        }
        if (text.isEmpty()) {
            s.send("ERROR", "command", "bad_param", "kibitz");
            return;
        }
        List<String> to = new ArrayList<>(g.observers);
        to.add(g.white);
        to.add(g.black);
        for (String name : to) {
            GameServer.Session p = server.getSession(name);
            if (p != null && p != s && !Lists.isCensoring(p.account, s.name)) p.send("CHAT_KIBITZ", s.name, text);
        }
    }

    // ------------------------------------------------------------------ cmd-gen general

    /** Handles the lines of this class; false for the others. */
    private boolean general(GameServer.Session s, String args) {
        String[] w = args.trim().split("\\s+", 3);
        if (w.length < 2 || !w[0].equals("general")) return false;
        String rest = w.length > 2 ? w[2] : "";
        if (w[1].equals("lastMatchs24h")) {
            lastMatches(s, rest.trim());
            return true;
        }
        if (w[1].equals("reportProblem")) {
            report(s, rest);
            return true;
        }
        return false;
    }

    /** The player's games ended in the last 24 hours, the last first. */
    private List<Games.Game> lastGames(String name) {
        String since = Notices.now14(-24L * 3600 * 1000);
        List<Games.Game> list = new ArrayList<>();
        for (Games.Game g : server.games.finished) {
            if (g.hasPlayer(name) && g.variant != 'p' && g.endDate.compareTo(since) >= 0) list.add(0, g);
        }
        return list;
    }

    private void lastMatches(GameServer.Session s, String name) {
        StringBuilder b = new StringBuilder(GameServer.message("GENERAL_LAST_MATCHS_24H"));
        for (Games.Game g : lastGames(name)) {
            boolean white = g.white.equalsIgnoreCase(name);
            b.append("\n|").append(GameServer.line(String.valueOf(g.num), white ? g.black : g.white,
                    String.valueOf(white ? g.blackElo : g.whiteElo), String.valueOf(white ? g.whiteElo : g.blackElo),
                    white ? "W" : "B", g.startDate, g.score, String.valueOf(g.moves.size())));
        }
        s.sendRaw(b.toString());
    }

    private void report(GameServer.Session s, String args) {
        String type = args.trim().split("\\s+", 2)[0];
        Map<String, String> o = new ConcurrentHashMap<>();
        Matcher m = OPTION.matcher(args);
        while (m.find()) o.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        String who = o.getOrDefault("who", "");
        String game = o.getOrDefault("game", "");
        String description = o.getOrDefault("description", "");
        GameServer.Account a = server.accountOf(who);
        boolean known = false;
        for (Games.Game g : lastGames(who)) known |= String.valueOf(g.num).equals(game);
        String key = s.name + "|" + who.toLowerCase(java.util.Locale.ROOT) + "|" + game;
        String[] error = !type.equals("cheat") ? new String[] { "badproblemtype", "" }
                : a == null ? new String[] { "badparam", "who" }
                : !known ? new String[] { "badparam", "game" }
                : a.computer ? new String[] { "cannotreportcheatcomputer", "" }
                : description.length() > MAX_DESCRIPTION ? new String[] { "descriptiontoolong", String.valueOf(MAX_DESCRIPTION) }
                : reports.containsKey(key) ? new String[] { "sameproblemalreadyposted", "" }
                : null;
        if (error != null) {
            s.send("GENERAL_REPORTPROBLEM_ERROR", type, error[0], error[1]);
            return;
        }
        reports.put(key, description);
        s.send("GENERAL_REPORTPROBLEM");
    }

    // ------------------------------------------------------------------ helpers

    /** The classic game the player is playing, or null. */
    private Games.Game gameOf(String name) {
        Games.Game g = server.games.gameOf(name);
        return g == null || g.variant == 'p' ? null : g;
    }

    private boolean running(Games.Game g) {
        return server.games.get(g.num) == g;
    }

    private static int colorOf(Games.Game g, String name) {
        return g.white.equalsIgnoreCase(name) ? GameEngineStd.WHITE : GameEngineStd.BLACK;
    }

    private static String opponent(Games.Game g, String name) {
        return g.white.equalsIgnoreCase(name) ? g.black : g.white;
    }

    private void tell(String name, String id, String... fields) {
        GameServer.Session p = server.getSession(name);
        if (p != null) p.send(id, fields);
    }
}
