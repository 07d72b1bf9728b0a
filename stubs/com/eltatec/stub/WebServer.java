/*
 * A stand-in for the web site the client calls through Globals.getWebsiteUrl() + path, for
 * running and testing the client on this machine. Plain HTTP on localhost:
 *   POST /inapp/registerNewAccount.php   account form (CreateAccountActivity): creates the account
 *                                        in the GameServer's store, answers {"result":"1"} or
 *                                        {"result":"0","errors":[texts shown to the user]}
 *   GET  /common/gamezone/testnetwork.txt  "1" (NetworkFactory.testHttpConnection)
 *   GET  /common/gamezone/analyzeGame.php  (AnalyzeManager) a plain page of the finished game of the
 *                                        player ps started at d (yyyyMMddHHmmss): players, result, moves
 *   GET  /common/gamezone/shareGame.php    (ShareManager) the same for the game of ps against opp started
 *                                        at d, as a page to post on the network "to" (nothing is posted)
 *   POST /inapp/registerAndroidPaiement.php  a membership bought in the app (PurchaseActivity): checks the
 *                                        store's signature (setBillingKey; none by default, so every
 *                                        payment is refused), records it on the account and answers
 *                                        "OK" and "EXPDATE <new end>", or "KO <reason>"
 *   /inapp/qa.php, support.php, mdpoublie.php, compte.php, convention.php,
 *   confidentiality-policy.php            plain HTML pages (WebViewController)
 *
 * Usage: WebServer w = new WebServer(gameServer, 0); w.start(); w.getUrl(); ... w.stop();
 */
package com.eltatec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

    private final GameServer game;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    /** port 0 takes a free port; getPort() gives the real one after start(). */
    public WebServer(GameServer game, int port) {
        this.game = game;
        this.requestedPort = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handle("/inapp/registerNewAccount.php", this::register);
        handle("/inapp/registerAndroidPaiement.php", this::registerPayment);
        handle("/common/gamezone/testnetwork.txt", (ex, f) -> reply(ex, 200, "text/plain", "1"));
        handle("/common/gamezone/analyzeGame.php", this::analyze);
        handle("/common/gamezone/shareGame.php", this::share);
        handle("/inapp/qa.php", (ex, f) -> page(ex, "Questions and answers",
                "<p>Sign in with your account, or as a guest. Find an opponent on the Play screen.</p>"));
        handle("/inapp/support.php", (ex, f) -> page(ex, "Contact support", who(f)
                + "<p>Describe your problem and we will answer by email.</p>"));
        handle("/inapp/mdpoublie.php", (ex, f) -> page(ex, "Password lost",
                "<p>Give the email address of your account and a new password will be sent to it.</p>"));
        handle("/inapp/compte.php", (ex, f) -> page(ex, "Your account", account(f)));
        handle("/inapp/convention.php", (ex, f) -> page(ex, "User agreement",
                "<p>Play fairly, be polite, use one account.</p>"));
        handle("/inapp/confidentiality-policy.php", (ex, f) -> page(ex, "Privacy policy",
                "<p>Your name, email address and games are kept to run the service.</p>"));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The site's base URL, without trailing slash (what Globals.getWebsiteUrl() should return). */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    // ------------------------------------------------------------------ account creation

    private void register(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "POST only");
            return;
        }
        String pseudo = p.getOrDefault("pseudo", "").trim();
        String email = p.getOrDefault("email", "").trim();
        List<String> errors = new ArrayList<>();
        synchronized (this) {
            if (pseudo.length() < GameServer.NAME_MIN || pseudo.length() > GameServer.NAME_MAX)
                errors.add("The username must have " + GameServer.NAME_MIN + " to " + GameServer.NAME_MAX + " characters.");
            else if (!GameServer.NAME.matcher(pseudo).matches())
                errors.add("The username must start with a letter and contain only letters and digits.");
            else if (pseudo.toLowerCase(java.util.Locale.ROOT).startsWith("guest"))
                errors.add("Usernames starting with \"guest\" are reserved.");
            else if (game.getAccount(pseudo) != null)
                errors.add("This username is already taken.");
            if (!EMAIL.matcher(email).matches())
                errors.add("The email address is not valid.");
            if (!"1".equals(p.get("consent")))
                errors.add("You must accept the user agreement.");
            if (errors.isEmpty()) {
                String password = newPassword();
                game.addAccount(pseudo, password, email);
                System.out.println("account " + pseudo + " created, password " + password + " (mail to " + email + ")");
            }
        }
        StringBuilder json = new StringBuilder("{\"result\":\"").append(errors.isEmpty() ? "1" : "0").append('"');
        if (!errors.isEmpty()) {
            json.append(",\"errors\":[");
            for (int i = 0; i < errors.size(); i++) {
                if (i > 0) json.append(',');
                json.append('"').append(errors.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            json.append(']');
        }
        reply(ex, 200, "application/json", json.append('}').toString());
    }

    /** The real site mails the password; here tests read it from GameServer.getAccount(name).password. */
    private String newPassword() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        return b.toString();
    }

    // ------------------------------------------------------------------ membership payments

    /** The months each product of the purchase screen buys. */
    private static final Map<String, Integer> PRODUCT_MONTHS = Map.of("android_subscription1month", 1,
            "android_subscription3months", 3, "android_subscription6months", 6, "android_subscription1year", 12);

    private volatile PublicKey billingKey;
    private final Map<String, String> orders = new HashMap<>();   // order id → account name

    /** The public key of the store that signs purchases; none by default, and then no payment is accepted. */
    public void setBillingKey(PublicKey key) {
        billingKey = key;
    }

    /**
     * The store's purchase (responseData, signed by signature) for the account "pseudo": once the signature
     * is the store's, the purchase paid and the product known, the membership is extended by the product's
     * months from its end (or from now, if past) and the new end is answered. An order counts once: sent again
     * (a restored purchase) it answers the end without extending it.
     */
    private void registerPayment(HttpExchange ex, Map<String, String> p) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "POST only");
            return;
        }
        String data = p.getOrDefault("responseData", "");
        String orderId = jsonField(data, "orderId");
        Integer months = PRODUCT_MONTHS.get(jsonField(data, "productId"));
        GameServer.Account a = game.getAccount(p.getOrDefault("pseudo", ""));
        String error = null;
        if (!signedByStore(data, p.getOrDefault("signature", ""))) error = "bad_signature";
        else if (!"0".equals(jsonField(data, "purchaseState"))) error = "not_purchased";
        else if (months == null) error = "unknown_product";
        else if (orderId.isEmpty()) error = "no_order";
        else if (a == null) error = "unknown_pseudo";
        String expires = "";
        if (error == null) {
            synchronized (orders) {
                String owner = orders.get(orderId);
                if (owner != null && !owner.equals(a.name)) {
                    error = "order_of_another_account";
                } else if (owner == null) {
                    orders.put(orderId, a.name);
                    a.expires = extend(a.expires, months);
                    if (a.membership.isEmpty()) a.membership = "m";
                }
                expires = a.expires;
            }
        }
        reply(ex, 200, "text/plain", error == null ? "OK\nEXPDATE " + expires + "\n" : "KO " + error + "\n");
    }

    private boolean signedByStore(String data, String signature) {
        PublicKey key = billingKey;
        if (key == null) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** A string or number field of a flat JSON object, "" if absent. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** The membership end (yyyyMMddHHmmss GMT, "" = none) pushed months later, counted from now if it is past. */
    private static String extend(String expires, int months) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"), java.util.Locale.ROOT);
        String now = Notices.now14(0);
        String from = expires.compareTo(now) > 0 ? expires : now;
        c.clear();
        c.set(Integer.parseInt(from.substring(0, 4)), Integer.parseInt(from.substring(4, 6)) - 1,
                Integer.parseInt(from.substring(6, 8)), Integer.parseInt(from.substring(8, 10)),
                Integer.parseInt(from.substring(10, 12)), Integer.parseInt(from.substring(12, 14)));
        c.add(Calendar.MONTH, months);
        return Notices.date14(c.getTime());
    }

    // ------------------------------------------------------------------ pages

    /** The account posted as pseudo/pass (support and profile pages), or null. */
    private GameServer.Account signedIn(Map<String, String> p) {
        GameServer.Account a = game.getAccount(p.getOrDefault("pseudo", ""));
        return a != null && a.password.equals(p.getOrDefault("pass", "")) ? a : null;
    }

    private String who(Map<String, String> form) {
        GameServer.Account a = signedIn(form);
        return a == null ? "" : "<p>Signed in as " + html(a.name) + ".</p>";
    }

    private String account(Map<String, String> form) {
        GameServer.Account a = signedIn(form);
        if (a == null) return "<p>Sign in with an account to see its profile.</p>";
        return "<p>Username: " + html(a.name) + "</p><p>Email: " + html(a.email) + "</p>"
                + "<p>Membership: " + (a.membership.isEmpty() ? "none" : html(a.membership)
                + (a.expires.isEmpty() ? "" : " until " + html(a.expires))) + "</p>";
    }

    /** The finished game of the player "ps" started at "d" (Games.finished), for the analysis page. */
    private void analyze(HttpExchange ex, Map<String, String> p) throws IOException {
        gamePage(ex, "Game analysis", p, null);
    }

    /** The same for the game of "ps" against "opp", as a page for the network "to". */
    private void share(HttpExchange ex, Map<String, String> p) throws IOException {
        gamePage(ex, "Share on " + p.getOrDefault("to", ""), p, p.getOrDefault("opp", ""));
    }

    /** The players, result and moves of the finished game of ps (against opponent, if not null) started at d. */
    private void gamePage(HttpExchange ex, String title, Map<String, String> p, String opponent) throws IOException {
        String player = p.getOrDefault("ps", "");
        String date = p.getOrDefault("d", "");
        Games.Game g = null;
        for (Games.Game f : game.games.finished) {
            if (f.hasPlayer(player) && f.startDate.equals(date) && (opponent == null || f.hasPlayer(opponent))) g = f;
        }
        if (g == null) {
            page(ex, title, "<p>No game of " + html(player) + (opponent == null ? "" : " against " + html(opponent))
                    + " started " + html(date) + ".</p>");
            return;
        }
        StringBuilder moves = new StringBuilder();
        for (int i = 0; i < g.moves.size(); i++) {
            if (i % 2 == 0) moves.append(i / 2 + 1).append('.');
            moves.append(g.moves.get(i).replaceAll("\\{\\d*\\}$", "")).append(' ');
        }
        page(ex, title, "<p>" + html(g.white) + " - " + html(g.black) + ": " + html(g.score) + " ("
                + html(g.endType) + ")</p><p>" + html(moves.toString().trim()) + "</p>");
    }

    private void page(HttpExchange ex, String title, String body) throws IOException {
        reply(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>");
    }

    // ------------------------------------------------------------------ HTTP helpers

    /** A page handler; form holds the fields of the query string and of an url-encoded body. */
    private interface Handler {
        void handle(HttpExchange ex, Map<String, String> form) throws IOException;
    }

    private void handle(String path, Handler h) {
        server.createContext(path, ex -> {
            Map<String, String> form = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), form);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
            h.handle(ex, form);
        });
    }

    private static void parse(String s, Map<String, String> map) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
