/*
 * A stand-in for the real game server, for running and testing the client on this machine.
 * It speaks the protocol the way the client code reads it (lib/network/WssSocketClient, Network,
 * Eics and res/raw/eics_rules.json): a WebSocket on localhost, the "login:" prompt and the
 * "::android_N::" handshake, account and guest sign-in, keep-alive and exit.
 *
 * Usage: GameServer s = new GameServer(0); s.start(); int port = s.getPort(); ... s.stop();
 * Standalone, with the web site stand-in: java com.eltatec.stub.GameServer [port [webPort]]
 *
 * Wire format, server to client: one message per text frame, "ID¦field¦field...¤" (¦ = U+00A6,
 * ¤ = U+00A4); further lines of a message are separated by '\n' ("|" starts a list row, "=" a
 * total line). Client to server: one command line per text frame.
 *
 * More commands are added with addCommand(word, handler), here or from a class beside this one;
 * each handler gets the Session (user name, account, variables) and the rest of the line.
 */
package com.eltatec.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class GameServer extends WebSocketServer {

    /** Field separator and message terminator of the protocol. */
    public static final char SEP = '\u00a6';
    public static final char END = '\u00a4';

    /** Same rule as the account form: a letter, then letters or digits, 3 to 17 characters. */
    public static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
    public static final int NAME_MIN = 3;
    public static final int NAME_MAX = 17;

    private static final Pattern HANDSHAKE = Pattern.compile("::android_(\\d+)::");

    /** A registered account, kept in memory. Tests may change the public fields. */
    public static class Account {
        public final String name;
        public volatile String password;
        public volatile String email;
        /** "" = none, "m" = member, "v" = member with chat (VIP). Nothing grants it but the record. */
        public volatile String membership = "";
        /** Membership end, yyyyMMddHHmmss (GMT), "" = none; the reply to "expire". */
        public volatile String expires = "";
        /** Rating with its type letter first, e.g. "b1500"; "" = not rated. */
        public volatile String rating = "";
        public volatile boolean computer = false;
        public final boolean guest;
        /** Server variables ("set name value", "var"). */
        public final Map<String, String> variables = new ConcurrentHashMap<>();
        /** Friends ("+notify") and blacklist ("+censor"): member name → date added (yyyyMMddHHmmss GMT). See Lists. */
        public final Map<String, String> notify = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
        public final Map<String, String> censor = Collections.synchronizedMap(new java.util.LinkedHashMap<>());

        /** The membership end on the record has passed: the account may not sign in. */
        public boolean membershipExpired() {
            return !expires.isEmpty() && expires.compareTo(Notices.now14(0)) < 0;
        }

        public Account(String name, String password, String email, boolean guest) {
            this.name = name;
            this.password = password;
            this.email = email;
            this.guest = guest;
        }
    }

    /** Told when a user has signed in (online true, after CONNECTED) or has left (false). */
    public interface Presence {
        void changed(Session session, boolean online);
    }

    /** A command handler: args is the rest of the line after the first word ("" if none). */
    public interface Command {
        void run(Session session, String args);
    }

    private enum Step { HANDSHAKE, LOGIN, PASSWORD, READY, CLOSED }

    /** One connection. name and account are set once the user is signed in. */
    public class Session {
        public final WebSocket conn;
        public volatile String name = "";
        public volatile Account account;
        public volatile int implNum = -1;
        /** Command lines received after sign-in, in order. */
        public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
        private volatile Step step = Step.HANDSHAKE;

        Session(WebSocket conn) {
            this.conn = conn;
        }

        public boolean isSignedIn() {
            return step == Step.READY;
        }

        /** Sends one message: id, then the fields of its first line. */
        public void send(String id, String... fields) {
            sendRaw(message(id, fields));
        }

        /** Sends a message built with message()/line(); the terminator is added here. */
        public void sendRaw(String message) {
            if (conn.isOpen()) conn.send(message + END);
        }

        /** Sends the message, then closes the connection normally. */
        public void sendAndClose(String id, String... fields) {
            send(id, fields);
            close();
        }

        public void close() {
            step = Step.CLOSED;
            conn.close(CloseFrame.NORMAL);
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();   // key: lower-case name
    private final Map<String, Session> online = new ConcurrentHashMap<>();     // key: lower-case name
    private final Map<String, Session> lastSession = new ConcurrentHashMap<>(); // key: lower-case name
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Presence> presence = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The running games (see Games). */
    public final Games games = new Games(this);
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile boolean answerKeepAlive = true;
    /*
     * Java-WebSocket 1.5.3 can leave a frame queued when a handler thread sends while the selector
     * thread finishes writing (it then resets the key to read-only); the frame would wait for the
     * client's next frame. This thread renews the write demand of any connection with queued data.
     */
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GameServer-flush");
        t.setDaemon(true);
        return t;
    });

    /** port 0 takes a free port; getPort() gives the real one after start(). */
    public GameServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        addCommand("?", (s, a) -> { if (answerKeepAlive) s.send("!"); });
        addCommand("!", (s, a) -> { });
        addCommand("exit", (s, a) -> s.sendAndClose("EXIT"));
        addCommand("set", this::cmdSet);
        addCommand("var", this::cmdVar);
        addCommand("expire", (s, a) -> s.send("EXPIRE", s.account.expires));
        // Reports and logs from the client: accepted without reply.
        addCommand("log", (s, a) -> { });
        addCommand("logconnstatus", (s, a) -> { });
        addCommand("appevt", (s, a) -> { });
        // The commands of the other jobs, each group in a class beside this one.
        Lists.install(this);
        Chat.install(this);
        Seeks.install(this);
        Battles.install(this);
        Play.install(this);
        Archive.install(this);
    }

    // ------------------------------------------------------------------ control (tests)

    /** Starts and waits until the socket is bound, so getPort() is the real port. */
    @Override
    public void start() {
        super.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("game server did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (startError != null) throw new IllegalStateException("game server did not start", startError);
    }

    /** Closes every connection and the listening socket. */
    @Override
    public void stop() {
        try {
            super.stop(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            flusher.shutdownNow();
        }
    }

    /** The host to connect to (the loopback address the server listens on). */
    public String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public Account addAccount(String name, String password, String email) {
        Account a = new Account(name, password, email, false);
        accounts.put(key(name), a);
        return a;
    }

    /** The account of that name (any case), or null. */
    public Account getAccount(String name) {
        return accounts.get(key(name));
    }

    /** The account of a player: the signed-in one (guests too), else the stored one, or null. */
    public Account accountOf(String name) {
        Session s = getSession(name);
        return s != null ? s.account : getAccount(name);
    }

    /** Adds or replaces the handler of a command word (the first word of a command line). */
    public void addCommand(String word, Command handler) {
        commands.put(word, handler);
    }

    /** The handler of a command word, or null (a class may put its own in front of it). */
    public Command getCommand(String word) {
        return commands.get(word);
    }

    public void addPresenceListener(Presence listener) {
        presence.add(listener);
    }

    /** false: "?" from clients gets no "!" any more (to test the client's signal-lost path). */
    public void setAnswerKeepAlive(boolean answer) {
        answerKeepAlive = answer;
    }

    /** The signed-in session of that user, or null. */
    public Session getSession(String name) {
        return online.get(key(name));
    }

    public boolean isOnline(String name) {
        return online.containsKey(key(name));
    }

    public List<String> getOnlineNames() {
        List<String> names = new ArrayList<>();
        for (Session s : online.values()) names.add(s.name);
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Command lines received from the current or last session of that user (empty if none). */
    public List<String> getCommands(String name) {
        Session s = lastSession.get(key(name));
        if (s == null) return new ArrayList<>();
        synchronized (s.commands) {
            return new ArrayList<>(s.commands);
        }
    }

    /** Sends a message ("ID¦..." without terminator) to a signed-in user; false if not online. */
    public boolean send(String name, String message) {
        Session s = getSession(name);
        if (s == null) return false;
        s.sendRaw(message);
        return true;
    }

    /** Closes a user's connection normally, without a message first. */
    public boolean closeConnection(String name) {
        Session s = getSession(name);
        if (s == null) return false;
        s.close();
        return true;
    }

    /** Ends a user's session with a message, e.g. "NUKED", "AYT_LOGOUT", "IDLE_CONNECTED_LOGOUT". */
    public boolean endSession(String name, String messageId) {
        Session s = getSession(name);
        if (s == null) return false;
        s.sendAndClose(messageId);
        return true;
    }

    // ------------------------------------------------------------------ message helpers

    /** "ID¦f1¦f2..." (no terminator). Separators, terminators and line breaks in fields become spaces. */
    public static String message(String id, String... fields) {
        StringBuilder b = new StringBuilder(id).append(SEP);
        b.append(line(fields));
        return b.toString();
    }

    /** One line of fields joined by ¦; prefix rows with "\n|" and totals with "\n=" yourself. */
    public static String line(String... fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) b.append(SEP);
            b.append(clean(fields[i]));
        }
        return b.toString();
    }

    public static String clean(String field) {
        if (field == null) return "";
        return field.replace(SEP, ' ').replace(END, ' ').replace('\r', ' ').replace('\n', ' ');
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ WebSocketServer

    @Override
    public void onStart() {
        flusher.scheduleWithFixedDelay(() -> {
            for (WebSocket c : getConnections()) {
                try {
                    if (c.hasBufferedData()) onWriteDemand(c);
                } catch (RuntimeException ignored) {
                    // connection closing
                }
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session(conn));
        conn.send("login: ");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s == null) return;
        s.step = Step.CLOSED;
        if (!s.name.isEmpty() && online.remove(key(s.name), s)) {
            for (Presence p : presence) p.changed(s, false);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        if (s == null) return;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (s.step == Step.CLOSED) return;
            if (line.isEmpty() && s.step != Step.PASSWORD) continue;
            switch (s.step) {
                case HANDSHAKE: handshake(s, line); break;
                case LOGIN: login(s, line); break;
                case PASSWORD: password(s, line); break;
                default: command(s, line); break;
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {           // failed to bind
            startError = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ sign-in

    private void handshake(Session s, String line) {
        java.util.regex.Matcher m = HANDSHAKE.matcher(line);
        if (!m.matches()) {
            s.close();
            return;
        }
        s.implNum = Integer.parseInt(m.group(1));
        s.step = Step.LOGIN;
        s.send("LOGIN");
    }

    private void login(Session s, String login) {
        if (login.equals("_null_") || login.startsWith("guest")) {
            guestLogin(s, login);
            return;
        }
        String error = nameError(login);
        if (error != null) {
            s.sendAndClose("ERROR", "identify", error);
            return;
        }
        Account a = accounts.get(key(login));
        if (a == null) {
            s.sendAndClose("ERROR", "identify", "not_registered", login);
            return;
        }
        s.account = a;
        s.step = Step.PASSWORD;
        s.send("PASSWORD");
    }

    private void password(Session s, String password) {
        Account a = s.account;
        if (!a.password.equals(password)) {
            s.sendAndClose("ERROR", "identify", "bad_password");
            return;
        }
        if (a.membershipExpired()) {
            s.sendAndClose("ERROR", "identify", "player_membership_expired");
            return;
        }
        // A second sign-in of the same account boots the earlier session.
        Session old = online.get(key(a.name));
        if (old != null && old != s) old.sendAndClose("ERROR", "identify", "player_has_arrived_both", a.name);
        s.send("REGISTERED", a.name, a.membership);
        signedIn(s, a);
    }

    private void guestLogin(Session s, String login) {
        String name = login.length() > "guest".length() && nameError(login) == null && !online.containsKey(key(login))
                && !accounts.containsKey(key(login)) ? login : newGuestName();
        Account a = new Account(name, "", "", true);
        s.send("TEMPLOGIN", name);
        signedIn(s, a);
    }

    private synchronized String newGuestName() {
        while (true) {
            String name = "guest" + (1000 + random.nextInt(9000));
            if (!online.containsKey(key(name)) && !accounts.containsKey(key(name))) return name;
        }
    }

    private void signedIn(Session s, Account a) {
        s.account = a;
        s.name = a.name;
        s.step = Step.READY;
        online.put(key(a.name), s);
        lastSession.put(key(a.name), s);
        String elo = a.rating.isEmpty() ? "" : a.rating.substring(1);
        s.send("CONNECTED", elo, a.rating, a.computer ? "1" : "0");
        for (Presence p : presence) p.changed(s, true);
    }

    /** The identify error of a badly formed name, or null. */
    static String nameError(String name) {
        if (name.length() < NAME_MIN) return "pseudo_too_short";
        if (name.length() > NAME_MAX) return "pseudo_too_long";
        if (!NAME.matcher(name).matches()) return "pseudo_notalpha";
        return null;
    }

    // ------------------------------------------------------------------ commands

    private void command(Session s, String line) {
        s.commands.add(line);
        int sp = line.indexOf(' ');
        String word = sp < 0 ? line : line.substring(0, sp);
        String args = sp < 0 ? "" : line.substring(sp + 1).trim();
        Command c = commands.get(word);
        if (c != null) c.run(s, args);
        else s.send("ERROR", "command", "not_found", word);
    }

    /** "set name [value]": stores the variable on the account and confirms it. */
    private void cmdSet(Session s, String args) {
        int sp = args.indexOf(' ');
        String name = sp < 0 ? args : args.substring(0, sp);
        String value = sp < 0 ? "" : args.substring(sp + 1).trim();
        if (name.isEmpty()) {
            s.send("ERROR", "command", "bad_param", "set");
            return;
        }
        s.account.variables.put(name, value);
        s.send("VARIABLE_SETTO", name, value);
    }

    /** "var": the account's variables, one row each. */
    private void cmdVar(Session s, String args) {
        StringBuilder b = new StringBuilder(message("VARIABLES"));
        for (Map.Entry<String, String> e : new java.util.TreeMap<>(s.account.variables).entrySet()) {
            b.append("\n|").append(line(e.getKey(), e.getValue()));
        }
        s.sendRaw(b.toString());
    }

    /** Runs the game server and the web site stand-in until the process is stopped. */
    public static void main(String[] args) {
        GameServer game = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        game.start();
        WebServer web = new WebServer(game, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        web.start();
        System.out.println("game server ws://" + game.getHost() + ":" + game.getPort() + ", web site " + web.getUrl());
    }
}
