/*
 * A stand-in for the web site the client calls through Globals.getWebsiteUrl() + path, for
 * running and testing the client on this machine. Plain HTTP on localhost:
 *   POST /inapp/registerNewAccount.php   account form (CreateAccountActivity): creates the account
 *                                        in the GameServer's store, answers {"result":"1"} or
 *                                        {"result":"0","errors":[texts shown to the user]}
 *   GET  /common/gamezone/testnetwork.txt  "1" (NetworkFactory.testHttpConnection)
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
        handle("/common/gamezone/testnetwork.txt", (ex, f) -> reply(ex, 200, "text/plain", "1"));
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
