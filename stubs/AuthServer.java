/*
 * Stand-in for the app's auth server (https://cloud.memobook.example), which can't be had here.
 * JDK only. It keeps the registered users in memory and answers the app's two form-encoded POSTs:
 *   /register  username, password, day, month, year, gender, country
 *              -> "success", or a sentence of refusal for an empty or taken name
 *   /login     username, password (md5 hex of the password)
 *              -> "success" for a known name whose stored hash matches, else a refusal
 * Start by hand: java stubs/AuthServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthServer {

    /** A registered user: the md5 of the password is kept, never the password. */
    public record User(String passwordHash, String birthDate, String gender, String country) {
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AuthServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/register", exchange -> answer(exchange, register(form(exchange))));
        server.createContext("/login", exchange -> answer(exchange, login(form(exchange))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public User user(String name) {
        return users.get(name);
    }

    public void stop() {
        server.stop(0);
    }

    private String register(Map<String, String> form) {
        String name = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) return "User name and password must not be empty.";
        User user = new User(md5(password),
                form.get("year") + "-" + form.get("month") + "-" + form.get("day"),
                form.get("gender"),
                form.get("country"));
        if (users.putIfAbsent(name, user) != null) return "The user name " + name + " is already taken.";
        return "success";
    }

    private String login(Map<String, String> form) {
        User user = users.get(form.getOrDefault("username", ""));
        if (user != null && user.passwordHash().equals(form.get("password"))) return "success";
        return "Wrong username or password.";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AuthServer server = new AuthServer("127.0.0.1", port);
        System.out.println("Auth server stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
