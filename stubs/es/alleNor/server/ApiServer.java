/*
 * Stand-in for the app's server: the sign-in and storage service the app reaches through
 * HttpManager.URL_ENDPOINT (".../API.aspx?op=..."). It is not that service rebuilt; it speaks the
 * same protocol on loopback so the app's register, login, password reminder, backup and restore
 * can run for real: accounts and tokens are kept in memory, each user's uploaded backup ZIP is
 * stored and served back. Failures answer {"Result":false,"ResultCode":"errNNNN"}, where each code
 * names one of the app's string resources (res/values/server.xml).
 *
 * Run alone: java -cp target/classes es.alleNor.server.ApiServer PORT
 */
package es.alleNor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public final class ApiServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final class User {
        final String password;
        final String locale;
        volatile byte[] zip;
        volatile String zipName;

        User(String password, String locale) {
            this.password = password;
            this.locale = locale;
        }
    }

    private final HttpServer http;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    /** Accounts by lower-cased email. */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Session tokens to the lower-cased email they were issued for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Published backup file names to their owner's lower-cased email. */
    private final Map<String, String> zips = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/API.aspx", this::api);
        http.createContext("/backups/", this::download);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** The endpoint base the app appends the operation name to. */
    public String url() {
        return base + "/API.aspx?op=";
    }

    public void stop() {
        http.stop(0);
    }

    /** Whether an account exists for this email. */
    public boolean hasUser(String email) {
        return users.containsKey(email.toLowerCase(Locale.ROOT));
    }

    /** The ZIP last uploaded by this user, or null. */
    public byte[] backupOf(String email) {
        User user = users.get(email.toLowerCase(Locale.ROOT));
        return user == null ? null : user.zip;
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    private void api(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String op = q.getOrDefault("op", "");
            String reply;
            switch (op) {
                case "UserRegister": reply = register(q); break;
                case "UserLogin": reply = login(q); break;
                case "UserRememberPassword": reply = remember(q); break;
                case "BackupData": reply = backup(q, body); break;
                case "RestoreData": reply = restore(q); break;
                default:
                    send(ex, 404, "text/plain", ("unknown op " + op).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/backups/".length());
            String owner = zips.get(name);
            User user = owner == null ? null : users.get(owner);
            if (user == null || !name.equals(user.zipName)) {
                send(ex, 404, "text/plain", "no such backup".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/zip", user.zip);
            }
        }
    }

    private String register(Map<String, String> q) {
        String email = q.get("Email"), password = q.get("Password"), locale = q.get("Locale");
        if (blank(email) || blank(password) || blank(locale)) return fail("err1001");
        if (!EMAIL.matcher(email).matches()) return fail("err1002");
        if (users.putIfAbsent(key(email), new User(password, locale)) != null) return fail("err1003");
        return ok("Token", newToken(email));
    }

    private String login(Map<String, String> q) {
        String email = q.get("Email"), password = q.get("Password");
        if (blank(email) || blank(password)) return fail("err2001");
        User user = users.get(key(email));
        if (user == null) return fail("err2002");
        if (!user.password.equals(password)) return fail("err2003");
        return ok("Token", newToken(email));
    }

    private String remember(Map<String, String> q) {
        String email = q.get("Email");
        if (blank(email)) return fail("err3001");
        if (!EMAIL.matcher(email).matches()) return fail("err3002");
        if (!users.containsKey(key(email))) return fail("err3003");
        return ok(null, null);
    }

    private String backup(Map<String, String> q, byte[] zip) {
        String token = q.get("Token"), checksum = q.get("Checksum");
        if (blank(token) || blank(checksum)) return fail("err4001");
        String owner = tokens.get(token);
        if (owner == null) return fail("err4002");
        if (zip.length == 0) return fail("err4003");
        if (!md5(zip).equalsIgnoreCase(checksum)) return fail("err4004");
        if (!isZip(zip)) return fail("err4005");
        User user = users.get(owner);
        String name = hex(16) + ".zip";
        synchronized (user) {
            if (user.zipName != null) zips.remove(user.zipName);
            user.zip = zip;
            user.zipName = name;
            zips.put(name, owner);
        }
        return ok(null, null);
    }

    private String restore(Map<String, String> q) {
        String token = q.get("Token");
        if (blank(token)) return fail("err5001");
        String owner = tokens.get(token);
        if (owner == null) return fail("err5002");
        User user = users.get(owner);
        byte[] zip;
        String name;
        synchronized (user) {
            zip = user.zip;
            name = user.zipName;
        }
        if (zip == null) return fail("err5003");
        return "{\"Result\":true,\"ZIPUrl\":\"" + base + "/backups/" + name + "\",\"Checksum\":\"" + md5(zip) + "\"}";
    }

    private String newToken(String email) {
        String token = hex(24);
        tokens.put(token, key(email));
        return token;
    }

    /** MD5 as the app writes it: lower-case hex of the digest, 32 digits with leading zeros. */
    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isZip(byte[] data) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            return in.getNextEntry() != null;
        } catch (IOException e) {
            return false;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String ok(String field, String value) {
        return field == null ? "{\"Result\":true}" : "{\"Result\":true,\"" + field + "\":\"" + value + "\"}";
    }

    private static String fail(String code) {
        return "{\"Result\":false,\"ResultCode\":\"" + code + "\"}";
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
