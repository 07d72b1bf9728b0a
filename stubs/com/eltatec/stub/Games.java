/*
 * The running games of the game-server stand-in (GameServer.games). A game is created by a pairing
 * (Seeks: two matching seeks, "play <num>" on a seek, "accept <num>" on a challenge); start() sends
 * both players GAME_CREATING with the fields ServerGame.fromEicsMessage reads (#game in
 * eics_rules.json), white to move with full clocks. Playing the game (moves, clocks, game end) adds
 * to this registry: end() removes a game and frees its players. Play keeps the play of a classic
 * game in its Game and the games played to their end in finished, where Battles puts the battles.
 */
package com.eltatec.stub;

import com.eltatec.lib.chess.GameEngineStd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Games {

    /** One running game. variant: 's' standard, 'f' Chess960, 'p' puzzle battle (opened by Battles). */
    public static final class Game {
        public final int num;
        public final String white;
        public final String black;
        /** Minutes and seconds. */
        public final int time;
        public final int inc;
        public final char variant;
        public final boolean rated;
        /** "" for the standard start position. */
        public final String startFen;
        /** yyyyMMddHHmmss GMT. */
        public final String startDate = Notices.now14(0);
        // The play (Play): the rules engine; the moves as "san{ms}"; the clocks in ms (each as it
        // was when the turn of the side to move began at turnStart, 0 before the first move) and
        // the lags of the last moves; the observers' names; once over, the end and the ratings.
        public final GameEngineStd engine;
        public final List<String> moves = new CopyOnWriteArrayList<>();
        public volatile int whiteMs, blackMs, whiteLag, blackLag;
        public volatile long turnStart;
        public final List<String> observers = new CopyOnWriteArrayList<>();
        public volatile String endType = "", score = "", endDate = "";
        public volatile int whiteElo, blackElo, whiteEloAfter, blackEloAfter;

        Game(int num, String white, String black, int time, int inc, char variant, boolean rated, String startFen) {
            this.num = num;
            this.white = white;
            this.black = black;
            this.time = time;
            this.inc = inc;
            this.variant = variant;
            this.rated = rated;
            this.startFen = startFen;
            engine = new GameEngineStd(variant == 'f' ? GameEngineStd.VARIANT_FISCHERRANDOM : GameEngineStd.VARIANT_STANDARD);
            engine.vStart(startFen);
            whiteMs = blackMs = time == 0 ? 10000 : time * 60000;   // 10 s without minutes, as ServerGame
        }

        public boolean hasPlayer(String name) {
            return white.equalsIgnoreCase(name) || black.equalsIgnoreCase(name);
        }
    }

    private final GameServer server;
    private final Map<Integer, Game> running = new ConcurrentHashMap<>();
    private final AtomicInteger lastNum = new AtomicInteger(0);
    private final Random random = new Random();
    /** The games played to their end, oldest first (Play, Battles). */
    public final List<Game> finished = new CopyOnWriteArrayList<>();
    /** Opens the battles ('p') in place of GAME_CREATING; set by Battles.install. */
    volatile Battles battles;

    Games(GameServer server) {
        this.server = server;
    }

    /** Registers a game and sends GAME_CREATING to both players (a battle: Battles sends PZB_START). */
    public Game start(String white, String black, int time, int inc, char variant, boolean rated) {
        Game g = new Game(lastNum.incrementAndGet(), white, black, time, inc, variant, rated,
                variant == 'f' ? chess960Fen() : "");
        running.put(g.num, g);
        if (variant == 'p' && battles != null) {
            battles.start(g);
            return g;
        }
        sendStart(g, white);
        sendStart(g, black);
        return g;
    }

    /** Removes a finished game; its players are free again. */
    public void end(Game g) {
        running.remove(g.num);
    }

    public Game get(int num) {
        return running.get(num);
    }

    /** The running game of that player (any case), or null. */
    public Game gameOf(String name) {
        for (Game g : running.values()) {
            if (g.hasPlayer(name)) return g;
        }
        return null;
    }

    public boolean isPlaying(String name) {
        return gameOf(name) != null;
    }

    public List<Game> list() {
        List<Game> games = new ArrayList<>(running.values());
        Collections.sort(games, (a, b) -> Integer.compare(a.num, b.num));
        return games;
    }

    private void sendStart(Game g, String player) {
        GameServer.Session s = server.getSession(player);
        if (s == null) return;
        s.send("GAME_CREATING",
                String.valueOf(g.num), g.white, g.black, elo(g.white), elo(g.black),
                g.rated ? "rated" : "unrated", String.valueOf(g.variant),
                String.valueOf(g.time), String.valueOf(g.inc), "", "",
                computer(g.white), computer(g.black), g.startFen, "",
                // the position before the first move: halfmoves, relation (1: to move, -1: waiting),
                // side to move, clocks, no move yet, lags, recredit
                "0", g.white.equalsIgnoreCase(player) ? "1" : "-1", "W", String.valueOf(g.whiteMs), String.valueOf(g.blackMs), "", "", "0", "0", "0");
    }

    private String elo(String player) {
        GameServer.Account a = server.accountOf(player);
        return a == null || a.rating.length() < 2 ? "0" : a.rating.substring(1);
    }

    private String computer(String player) {
        GameServer.Account a = server.accountOf(player);
        return a != null && a.computer ? "1" : "0";
    }

    /** A random Chess960 start position: bishops on both colours, the king between the rooks. */
    private String chess960Fen() {
        char[] rank = new char[8];
        rank[2 * random.nextInt(4)] = 'b';
        rank[2 * random.nextInt(4) + 1] = 'b';
        for (char piece : new char[] { 'q', 'n', 'n' }) {
            int free = random.nextInt(emptySquares(rank));
            for (int i = 0; i < 8; i++) {
                if (rank[i] == 0 && free-- == 0) {
                    rank[i] = piece;
                    break;
                }
            }
        }
        char[] rest = { 'r', 'k', 'r' };
        for (int i = 0, j = 0; i < 8; i++) {
            if (rank[i] == 0) rank[i] = rest[j++];
        }
        String black = new String(rank);
        return black + "/pppppppp/8/8/8/8/PPPPPPPP/" + black.toUpperCase() + " w KQkq - 0 1";
    }

    private static int emptySquares(char[] rank) {
        int n = 0;
        for (char c : rank) if (c == 0) n++;
        return n;
    }
}
