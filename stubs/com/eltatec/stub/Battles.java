/*
 * Puzzle battles on the game-server stand-in. Two seeks of the battle variant ("3+0/p", see
 * Globals.getChallengeVariantType) with the same time are paired by Seeks; Games.start hands such
 * a game ('p') to this class, which opens it with PZB_START instead of GAME_CREATING. Both players
 * get the same puzzles, each at his own pace, for the minutes of the seek (eics_rules.json PZB_*):
 *
 *   PZB_START¦num¦white¦rating¦country¦computer¦black¦rating¦country¦computer¦isRated¦'t'¦color¦
 *             minutes¦lastingTimeMs¦startInSec, total "=0¦0¦0¦0¦0¦0" (scores, series, bonus)
 *   after startInSec, to each player: PZB_PUZZLE¦num¦numPuzzle¦solverColor¦fen¦introductionMoves¦
 *             nbMovesToFind¦lastingTimeMs (the position before the introduction move)
 *   mv <move> [time md5] → a right move that is not the last: PZB_PUZZLE_MOVE¦num¦numPuzzle¦reply¦
 *             lastingTimeMs; the last right move, or a wrong move: PZB_PUZZLE_RESULT¦num¦numPuzzle¦
 *             isSolved¦nbMovesFound¦solveTimeMs, then to both players PZB_PLAYER_PUZZLE_STATS¦num¦
 *             color¦score¦series¦isBonusActive¦numPuzzle¦numMoves¦done¦solved¦bonus¦movesOk¦
 *             solveTimeMs¦lagTimeMs, and after a pause the player's next puzzle. Any mate counts for
 *             a mating last move.
 *   Score: a solved puzzle is 1 point, 2 with the bonus; the bonus is on after 3 puzzles solved in a
 *   row and a miss ends the series.
 *   The battle ends when the time runs out or both players have done every puzzle: to each player
 *   PZB_END¦num¦white¦rating¦black¦rating¦'t'¦minutes¦lastingTimeMs¦winnerColor¦endString¦
 *   whiteScore¦blackScore¦startDate with a row "|numPuzzle¦solverColor¦solved¦fen¦pgn" for each
 *   puzzle he was given (pgn: introduction and solution). The higher score wins ("win_W_B"); equal
 *   scores go to the shorter solving time ("wineqbytime_B_W"), else "draw__" (winnerColor "D").
 *   The battle then goes to Games.finished as a game of rating type p with that result, rated as
 *   Play rates classic games from the players' battle ratings (Archive.elo of type p), which
 *   PZB_START and PZB_END give.
 *
 * A battle's "mv" goes here; any other "mv" goes on to the handler it replaced (classic games).
 * The puzzles are kept below as data and checked with the project's rules engine when the class
 * loads. Tests may change the public settings of Battles.of(server).
 */
package com.eltatec.stub;

import com.eltatec.lib.chess.GameEngineStd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Battles {

    /** The puzzles: position before the introduction move, introduction move, solution (solver first). */
    private static final String[][] DATA = {
            // white mates in 2 on the back rank
            { "6k1/5ppp/2r5/8/8/8/3Q1PPP/3R2K1 b - - 0 1", "Rc8", "Qd8+ Rxd8 Rxd8#" },
            // black mates at once
            { "rnbqkbnr/pppp1ppp/8/4p3/8/5P2/PPPPP1PP/RNBQKBNR w KQkq e6 0 2", "g4", "Qh4#" },
            // black wins the queen
            { "rnbqkb1r/pppp1ppp/5n2/4p3/3PP3/8/PPP2PPP/RNBQKBNR w KQkq - 1 3", "Qg4", "Nxg4" },
            // white mates on f7
            { "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 3 3", "Nf6", "Qxf7#" },
            // white mates on the back rank
            { "6k1/p4ppp/8/8/8/8/5PPP/3R2K1 b - - 0 1", "a5", "Rd8#" },
    };

    /** One puzzle, its moves as the rules engine writes them. */
    static final class Puzzle {
        final String fen;
        final String intro;
        final String[] solution;
        /** The position after each move of the solution. */
        final String[] after;
        final String solver;

        Puzzle(String fen, String intro, String[] solution, String[] after, String solver) {
            this.fen = fen;
            this.intro = intro;
            this.solution = solution;
            this.after = after;
            this.solver = solver;
        }

        int movesToFind() {
            return (solution.length + 1) / 2;
        }

        String pgn() {
            return intro + " " + String.join(" ", solution);
        }
    }

    static final List<Puzzle> PUZZLES = load();

    /** Plays each puzzle through: every move legal, the last one a mate or a capture. */
    private static List<Puzzle> load() {
        List<Puzzle> list = new ArrayList<>();
        for (String[] d : DATA) {
            GameEngineStd g = start(d[0]);
            String intro = play(g, d[1], d);
            String solver = g.iGetOnMoveColor() == GameEngineStd.WHITE ? "w" : "b";
            String[] moves = d[2].split(" ");
            String[] solution = new String[moves.length];
            String[] after = new String[moves.length];
            for (int i = 0; i < moves.length; i++) {
                solution[i] = play(g, moves[i], d);
                after[i] = g.sGetLastFENpos();
            }
            String last = solution[solution.length - 1];
            if (moves.length % 2 == 0 || !(last.endsWith("#") || last.contains("x"))) {
                throw new IllegalStateException("puzzle does not end with the solver's mate or capture: " + String.join(" | ", d));
            }
            list.add(new Puzzle(d[0], intro, solution, after, solver));
        }
        return Collections.unmodifiableList(list);
    }

    private static GameEngineStd start(String fen) {
        GameEngineStd g = new GameEngineStd(GameEngineStd.VARIANT_STANDARD);
        g.vStart(fen);
        return g;
    }

    private static String play(GameEngineStd g, String move, String[] puzzle) {
        int r = g.iMove(move);
        if (r != GameEngineStd.MOVE_OK && r != GameEngineStd.MOVE_OK_END) {
            throw new IllegalStateException("illegal move " + move + " in puzzle " + String.join(" | ", puzzle));
        }
        return g.sGetLastPgnString();
    }

    // ------------------------------------------------------------------ settings (tests)

    /** Seconds between PZB_START and the first puzzle (startInSec). */
    public volatile int countdownSec = 3;
    /** How many puzzles of the set a battle has (the first ones). */
    public volatile int puzzleCount = PUZZLES.size();
    /** Milliseconds between a puzzle's result and the next puzzle. */
    public volatile int pauseMs = 1500;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Battles-timer");
        t.setDaemon(true);
        return t;
    });

    /** The battles of that server. */
    public static Battles of(GameServer s) {
        return s.games.battles;
    }

    // ------------------------------------------------------------------ battles

    private final class Player {
        final String name;
        final char color;
        final List<Integer> given = new ArrayList<>();
        final List<Boolean> solved = new ArrayList<>();
        /** The puzzle being solved (index in the battle's list) and its position, or -1 between puzzles. */
        int current = -1;
        GameEngineStd board;
        int movesOk;
        long puzzleStart;
        int score;
        int series;
        long solveTime;
        boolean finished;

        Player(String name, char color) {
            this.name = name;
            this.color = color;
        }

        void send(String id, String... fields) {
            GameServer.Session s = server.getSession(name);
            if (s != null) s.send(id, fields);
        }

        void sendRaw(String message) {
            GameServer.Session s = server.getSession(name);
            if (s != null) s.sendRaw(message);
        }
    }

    private final class Battle {
        final Games.Game game;
        final Player white;
        final Player black;
        final List<Puzzle> puzzles;
        final String startDate = Notices.now14(0);
        long endAt;
        boolean over;
        final List<ScheduledFuture<?>> timers = new ArrayList<>();

        Battle(Games.Game game, List<Puzzle> puzzles) {
            this.game = game;
            this.white = new Player(game.white, 'w');
            this.black = new Player(game.black, 'b');
            this.puzzles = puzzles;
        }

        Player player(String name) {
            return white.name.equalsIgnoreCase(name) ? white : black;
        }

        int left() {
            return (int) Math.max(0, endAt - System.currentTimeMillis());
        }

        String num() {
            return String.valueOf(game.num);
        }

        void later(long ms, Runnable r) {
            timers.add(TIMER.schedule(() -> {
                synchronized (this) {
                    if (!over) r.run();
                }
            }, ms, TimeUnit.MILLISECONDS));
        }
    }

    private final GameServer server;
    private final Map<Integer, Battle> battles = new ConcurrentHashMap<>();
    private GameServer.Command moveHandler;

    private Battles(GameServer server) {
        this.server = server;
    }

    public static void install(GameServer s) {
        s.games.battles = new Battles(s);
    }

    /** Opens a battle registered by Games: PZB_START to both, the first puzzles after the countdown. */
    void start(Games.Game g) {
        hookMoves();
        int count = Math.max(1, Math.min(puzzleCount, PUZZLES.size()));
        Battle b = new Battle(g, PUZZLES.subList(0, count));
        int countdown = countdownSec;
        synchronized (b) {
            battles.put(g.num, b);
            b.endAt = System.currentTimeMillis() + countdown * 1000L + g.time * 60000L;
            for (Player p : new Player[] { b.white, b.black }) {
                GameServer.Account w = server.accountOf(g.white);
                GameServer.Account k = server.accountOf(g.black);
                p.sendRaw(GameServer.message("PZB_START", b.num(), g.white, rating(g.white), "---", computer(w),
                        g.black, rating(g.black), "---", computer(k),
                        g.rated ? "1" : "0", "t", String.valueOf(p.color), String.valueOf(g.time),
                        String.valueOf(g.time * 60000), String.valueOf(countdown))
                        + "\n=" + GameServer.line("0", "0", "0", "0", "0", "0"));
            }
            b.later(countdown * 1000L, () -> {
                nextPuzzle(b, b.white);
                nextPuzzle(b, b.black);
            });
            b.later(b.endAt - System.currentTimeMillis(), () -> end(b));
        }
    }

    /** Puts this class's "mv" in front of the one registered for classic games, once. */
    private synchronized void hookMoves() {
        GameServer.Command other = server.getCommand("mv");
        if (other != null && other == moveHandler) return;
        moveHandler = (s, args) -> {
            if (!move(s, args)) {
                if (other != null) other.run(s, args);
                else s.send("ERROR", "command", "not_found", "mv");
            }
        };
        server.addCommand("mv", moveHandler);
    }

    private void nextPuzzle(Battle b, Player p) {
        int i = p.given.size();
        if (i >= b.puzzles.size()) {
            p.finished = true;
            if (b.white.finished && b.black.finished) end(b);
            return;
        }
        Puzzle pz = b.puzzles.get(i);
        p.given.add(i);
        p.solved.add(false);
        p.current = i;
        p.board = start(pz.fen);
        p.board.iMove(pz.intro);
        p.movesOk = 0;
        p.puzzleStart = System.currentTimeMillis();
        p.send("PZB_PUZZLE", b.num(), String.valueOf(i + 1), pz.solver, pz.fen, pz.intro,
                String.valueOf(pz.movesToFind()), String.valueOf(b.left()));
    }

    /** A move of a battle player; false if the sender is not in a battle. */
    private boolean move(GameServer.Session s, String args) {
        Battle b = battleOf(s.name);
        if (b == null) return false;
        synchronized (b) {
            Player p = b.player(s.name);
            if (b.over || p.current < 0) return true;      // between puzzles: dropped
            Puzzle pz = b.puzzles.get(p.current);
            int k = p.movesOk * 2;
            int r = p.board.iMove(args.trim().split("\\s+")[0]);
            boolean legal = r == GameEngineStd.MOVE_OK || r == GameEngineStd.MOVE_OK_END;
            boolean last = k == pz.solution.length - 1;
            boolean right = legal && (p.board.sGetLastFENpos().equals(pz.after[k])
                    || (last && p.board.sGetLastPgnString().endsWith("#")));
            if (!right) {
                result(b, p, pz, false);
            } else if (last) {
                p.movesOk++;
                result(b, p, pz, true);
            } else {
                p.movesOk++;
                p.board.iMove(pz.solution[k + 1]);
                p.send("PZB_PUZZLE_MOVE", b.num(), String.valueOf(p.current + 1), pz.solution[k + 1], String.valueOf(b.left()));
            }
        }
        return true;
    }

    /** The end of a player's puzzle: result to him, stats to both, his next puzzle after a pause. */
    private void result(Battle b, Player p, Puzzle pz, boolean solved) {
        int time = (int) (System.currentTimeMillis() - p.puzzleStart);
        int bonus = solved && p.series >= 3 ? 1 : 0;
        if (solved) {
            p.score += 1 + bonus;
            p.series++;
            p.solveTime += time;
        } else {
            p.series = 0;
        }
        String numPuzzle = String.valueOf(p.current + 1);
        p.solved.set(p.current, solved);
        p.current = -1;
        p.send("PZB_PUZZLE_RESULT", b.num(), numPuzzle, solved ? "1" : "0", String.valueOf(p.movesOk), String.valueOf(time));
        String[] stats = { b.num(), String.valueOf(p.color), String.valueOf(p.score), String.valueOf(p.series),
                p.series >= 3 ? "1" : "0", numPuzzle, String.valueOf(pz.movesToFind()), "1", solved ? "1" : "0",
                String.valueOf(bonus), String.valueOf(p.movesOk), String.valueOf(time), "0" };
        b.white.send("PZB_PLAYER_PUZZLE_STATS", stats);
        b.black.send("PZB_PLAYER_PUZZLE_STATS", stats);
        b.later(pauseMs, () -> nextPuzzle(b, p));
    }

    /** Ends the battle: PZB_END to each player with his puzzles, the players are free again, the battle is kept. */
    private void end(Battle b) {
        if (b.over) return;
        b.over = true;
        for (ScheduledFuture<?> f : b.timers) f.cancel(false);
        battles.remove(b.game.num);
        server.games.end(b.game);
        Player w = b.white;
        Player k = b.black;
        String winner;
        String end;
        if (w.score != k.score) {
            winner = w.score > k.score ? "W" : "B";
            end = w.score > k.score ? "win_W_B" : "win_B_W";
        } else if (w.solveTime != k.solveTime && w.score > 0) {
            winner = w.solveTime < k.solveTime ? "W" : "B";
            end = w.solveTime < k.solveTime ? "wineqbytime_W_B" : "wineqbytime_B_W";
        } else {
            winner = "D";
            end = "draw__";
        }
        Games.Game g = b.game;
        g.score = winner.equals("W") ? "1-0" : winner.equals("B") ? "0-1" : "1/2-1/2";
        g.endType = end;
        g.endDate = Notices.now14(0);
        g.whiteElo = g.whiteEloAfter = Archive.elo(server, g.white, 'p');
        g.blackElo = g.blackEloAfter = Archive.elo(server, g.black, 'p');
        if (g.rated) Play.elo(g);
        server.games.finished.add(g);
        String head = GameServer.message("PZB_END", b.num(), g.white, String.valueOf(g.whiteElo),
                g.black, String.valueOf(g.blackElo), "t", String.valueOf(b.game.time),
                String.valueOf(b.left()), winner, end, String.valueOf(w.score), String.valueOf(k.score), b.startDate);
        for (Player p : new Player[] { w, k }) {
            StringBuilder m = new StringBuilder(head);
            for (int j = 0; j < p.given.size(); j++) {
                Puzzle pz = b.puzzles.get(p.given.get(j));
                m.append("\n|").append(GameServer.line(String.valueOf(p.given.get(j) + 1), pz.solver,
                        p.solved.get(j) ? "1" : "0", pz.fen, pz.pgn()));
            }
            p.sendRaw(m.toString());
        }
    }

    private Battle battleOf(String name) {
        for (Battle b : battles.values()) {
            if (b.game.hasPlayer(name)) return b;
        }
        return null;
    }

    private String rating(String player) {
        return String.valueOf(Archive.elo(server, player, 'p'));
    }

    private static String computer(GameServer.Account a) {
        return a != null && a.computer ? "1" : "0";
    }
}
