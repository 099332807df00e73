/*
 * Stand-in for the servers the app names, which can't be reached here: the Community Hub at
 * https://hub.example (accounts, /api/me, /api/unlink and relayed routes) and the release API at
 * https://api.github.com with its download host objects.githubusercontent.com. One HTTPS server
 * on this machine answers for all three; stubs/hosts points the names at the loopback address.
 *
 * Run: java stubs/StandInServer.java <port> <keystore.p12> <password> <releases folder>
 * The releases folder holds one folder per tag (v1.2.3) with that release's asset files.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String RELEASES = "/repos/example-owner/example-repo/releases/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Account(String name, byte[] salt, byte[] hash, boolean share) {}

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> RELAYED = new ConcurrentHashMap<>();
    private static File releases;

    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { store.load(in, args[2].toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        releases = new File(args[3]);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception failure) {
                send(exchange, 500, "{\"error\":\"" + failure.getClass().getSimpleName() + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in server on port " + args[0]);
    }

    private static void route(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals("api.github.com")) releaseApi(exchange, path);
        else if (host.equals("objects.githubusercontent.com")) download(exchange, path);
        else if (host.equals("hub.example") && exchange.getRequestMethod().equals("POST")) hub(exchange, path);
        else send(exchange, 404, "{\"error\":\"Not found\"}");
    }

    // ----- Community Hub -----

    private static void hub(HttpExchange exchange, String path) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/account/create") || path.equals("/api/account/login")) {
            String name = field(body, "name"), password = field(body, "password");
            if (name == null || password == null) { send(exchange, 400, error("Name and password are required.")); return; }
            if (path.endsWith("create")) {
                if (!name.matches("[A-Za-z0-9_-]{6,12}") || password.length() < 6 || password.length() > 12) {
                    send(exchange, 400, error("Use a name of 6–12 letters, numbers, - or _ and a password of 6–12 characters."));
                    return;
                }
                byte[] salt = new byte[16];
                RANDOM.nextBytes(salt);
                Account made = new Account(name, salt, hash(password, salt), "true".equals(flag(body, "share")));
                if (ACCOUNTS.putIfAbsent(name.toLowerCase(), made) != null) {
                    send(exchange, 409, error("That name is taken. Choose another."));
                    return;
                }
                issue(exchange, made);
                return;
            }
            Account known = ACCOUNTS.get(name.toLowerCase());
            if (known == null || !MessageDigest.isEqual(known.hash(), hash(password, known.salt()))) {
                send(exchange, 403, error("Wrong name or password."));
                return;
            }
            issue(exchange, known);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String owner = KEYS.get(key);
        if (owner == null) { send(exchange, 401, error("Unknown key.")); return; }
        Account account = ACCOUNTS.get(owner);
        if (path.equals("/api/me")) {
            send(exchange, 200, "{\"name\":\"" + account.name() + "\",\"listed\":" + account.share()
                    + ",\"achievements\":" + account.share() + "}");
        } else if (path.equals("/api/unlink")) {
            KEYS.remove(key);
            send(exchange, 200, "{}");
        } else if (path.startsWith("/api/")) {
            List<String> kept = RELAYED.computeIfAbsent(path, route -> new ArrayList<>());
            synchronized (kept) { kept.add(account.name() + " " + body); }
            send(exchange, 200, "{\"stored\":" + kept.size() + "}");
        } else {
            send(exchange, 404, error("Not found"));
        }
    }

    private static void issue(HttpExchange exchange, Account account) throws IOException {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        KEYS.put(key, account.name().toLowerCase());
        send(exchange, 200, "{\"name\":\"" + account.name() + "\",\"key\":\"" + key + "\",\"share\":"
                + account.share() + "}");
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 60_000, 256)).getEncoded();
    }

    private static String error(String message) {
        return "{\"error\":\"" + message + "\"}";
    }

    // Reads a string field of a flat JSON object, with \" and \\ escapes.
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return match.find() ? match.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String flag(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*(true|false)").matcher(json);
        return match.find() ? match.group(1) : null;
    }

    // ----- Releases -----

    private static File latest() {
        File best = null;
        File[] tags = releases.listFiles(file -> file.isDirectory() && file.getName().matches("v\\d+\\.\\d+\\.\\d+"));
        for (File tag : tags == null ? new File[0] : tags) {
            // Picks the tag with the highest packed version, so v1.10.0 (1010000) beats v1.9.9
            // (1009009), and every tag counts as neither draft nor prerelease; GitHub instead
            // treats as latest the most recently created release that is neither a draft nor a
            // prerelease.
            if (best == null || packed(tag.getName()) > packed(best.getName())) best = tag;
        }
        return best;
    }

    private static long packed(String tag) {
        long number = 0;
        for (String part : tag.substring(1).split("\\.")) number = number * 1000 + Long.parseLong(part);
        return number;
    }

    private static File[] assets(File tag) {
        File[] files = tag.listFiles(File::isFile);
        if (files == null) return new File[0];
        java.util.Arrays.sort(files);
        return files;
    }

    // Asset ids: the tag's packed version times 100 plus the file's place in the folder.
    private static long id(File tag, int index) {
        // Here an id follows from the tag and the file's sorted place, so the third file of v1.2.3
        // gets 1002003 * 100 + 2 + 1 = 100200303, whereas GitHub assigns its own asset ids.
        return packed(tag.getName()) * 100 + index + 1;
    }

    private static void releaseApi(HttpExchange exchange, String path) throws Exception {
        File tag = latest();
        if (path.equals(RELEASES + "latest")) {
            if (tag == null) { send(exchange, 404, "{\"message\":\"Not Found\"}"); return; }
            // This stub gives only tag_name, draft and prerelease, and for each asset its name,
            // state, size, id and a sha256 digest of the file; GitHub's release object carries
            // many more fields, such as each asset's browser_download_url.
            StringBuilder json = new StringBuilder("{\"tag_name\":\"" + tag.getName()
                    + "\",\"draft\":false,\"prerelease\":false,\"assets\":[");
            File[] files = assets(tag);
            for (int index = 0; index < files.length; index++) {
                byte[] data = Files.readAllBytes(files[index].toPath());
                json.append(index == 0 ? "" : ",").append("{\"name\":\"").append(files[index].getName())
                        .append("\",\"state\":\"uploaded\",\"size\":").append(data.length)
                        .append(",\"id\":").append(id(tag, index)).append(",\"digest\":\"sha256:")
                        .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)))
                        .append("\"}");
            }
            send(exchange, 200, json.append("]}").toString());
            return;
        }
        if (path.startsWith(RELEASES + "assets/") && tag != null) {
            File[] files = assets(tag);
            for (int index = 0; index < files.length; index++) {
                if (path.equals(RELEASES + "assets/" + id(tag, index))) {
                    // Always answers with a bodiless 302 to the download host, whatever the Accept
                    // header says; GitHub answers this route with the asset's JSON unless the
                    // request asks for application/octet-stream, and only then redirects.
                    exchange.getResponseHeaders().set("Location", "https://objects.githubusercontent.com/"
                            + tag.getName() + "/" + files[index].getName());
                    exchange.sendResponseHeaders(302, -1);
                    return;
                }
            }
        }
        send(exchange, 404, "{\"message\":\"Not Found\"}");
    }

    private static void download(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        File file = parts.length == 3 ? new File(new File(releases, parts[1]), parts[2]) : null;
        if (file == null || !file.isFile() || !file.getParentFile().getParentFile().equals(releases)) {
            send(exchange, 404, "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
}
