/*
 * Links the running game to a hub web service for whichever account the native side reports,
 * restores that account's saved token from encrypted storage, and relays requests that native code
 * queues to the service. A single scheduled worker thread first runs a one-time HubVault.upgrade
 * pass and then, only when the owner is a NativeGameActivity, runs next every 300 ms. next reads
 * the native "epoch:name" identity, reruns select when it changes or when a retry time passes,
 * then polls native code for a "route\nJSON" request, posts it with the bearer secret and passes
 * the outcome back through reply. The volatile flags are written on the worker thread and read by
 * the getters from other threads. The static accounts and signOut methods work on the same
 * per-account files without an instance.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class HubReporter {
    /**
     * Carries a non-200, non-401 HTTP status out of post, so next can decide whether to retry and
     * can pass the status back to native code.
     */
    private static final class Rejected extends IOException {
        final int status;

        Rejected(int status) { this.status = status; }
    }

    private final boolean report;
    private final Activity owner;
    private final ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    private final File root;
    /**
     * name is the validated account name, empty when there is none; snapshot is the last identity
     * string select processed, which next compares against to detect an account switch.
     */
    private volatile String name = "", snapshot = "";
    private File file;
    /**
     * epoch is the number before ':' in the identity and is passed to every poll and reply;
     * retryAt is the elapsed-realtime millisecond at which select reruns after a transient
     * link-check failure, with 0 meaning no retry is pending.
     */
    private int epoch;
    private long retryAt;
    private volatile boolean linked, solo, guests, supportsAchievements,
        achievements, listed;
    /**
     * secret is the bearer token next posts with; it is cleared whenever the link is lost or
     * cannot be verified.
     */
    private volatile String status = "Sign in from the Account tab", secret = "";

    HubReporter(Activity activity) {
        owner = activity;
        // Non-game activities still get the vault upgrade, but they never schedule next, and
        // current always returns false for them.
        report = activity instanceof NativeGameActivity;
        root = owner.getNoBackupFilesDir();
        // Because the executor has a single thread, this upgrade finishes before the first next
        // run.
        worker.execute(() -> HubVault.upgrade(root));
        if (report) worker.scheduleWithFixedDelay(this::next, 0, 300, TimeUnit.MILLISECONDS);
    }

    boolean paired() { return linked; }

    boolean visible() { return listed; }

    String label() { return status; }

    String name() { return name; }

    String account() { return snapshot; }

    /**
     * True only while the account being handled is still the one native code reports and the one
     * select accepted; it is rechecked after network calls so that work for an account the user
     * has switched away from is dropped.
     */
    private boolean current(String expected) {
        return report && !name.isEmpty() && expected.equals(snapshot)
            && expected.equals(identity());
    }

    /**
     * Resets all link state for a new identity, then tries to restore and verify a saved token.
     * The identity must hold ':' after an integer, otherwise parsing throws and the exception
     * reaches next's generic catch.
     */
    private void select(String identity) throws Exception {
        int separator = identity.indexOf(':');
        epoch = Integer.parseInt(identity.substring(0, separator));
        retryAt = 0;
        // Tells native code the link is inactive under the new epoch before the saved record is
        // checked, so nothing is reported in between.
        poll(epoch, false, false, false, false, "");
        linked = solo = guests = supportsAchievements = achievements = listed = false;
        secret = "";
        name = "";
        snapshot = identity;
        status = "Sign in from the Account tab";
        String candidate = identity.substring(separator + 1);
        // A name that is not 2–30 letters, digits, '_' or '-' leaves the account unlinked with an
        // empty name; the check also keeps the name safe to embed in a file name.
        if (!candidate.matches("[A-Za-z0-9_-]{2,30}")) return;
        name = candidate;
        file = new File(root, "hub-" + name + ".json");
        status = "Not connected";
        File legacy = new File(root, "community.json");
        // The legacy community.json is migrated only when this account has no per-account file
        // yet, and its token is verified with the server before being saved under the new name.
        boolean migrating = !file.exists() && legacy.exists();
        if (file.exists() || migrating) {
            try {
                File source = migrating ? legacy : file;
                JSONObject record = HubVault.open(source);
                String token = record.getString("key");
                // Any record whose origin differs or whose key is not 43 URL-safe characters is
                // treated as unreadable.
                if (!"https://hub.example".equals(record.getString("origin"))
                    || !token.matches("[A-Za-z0-9_-]{43}")) throw new IOException();
                if (migrating) {
                    JSONObject me = post("https://hub.example", "/api/me",
                        new JSONObject(), token);
                    // Migration completes only if the server ties the token to this name and the
                    // account did not change during the request; save writes the new file and
                    // marks the link, with solo sharing starting off.
                    if (name.equals(me.getString("name")) && current(identity)) {
                        save(token, record.optBoolean("guests", false),
                            me.getBoolean("listed"), false);
                        legacy.delete();
                    }
                } else if (name.equals(record.getString("name"))) {
                    secret = token;
                    guests = record.optBoolean("guests", false);
                    solo = record.optBoolean("solo", false);
                    listed = record.optBoolean("listed", false);
                    status = "Checking link...";
                    try {
                        JSONObject me = post("https://hub.example", "/api/me",
                            new JSONObject(), token);
                        // A token the server assigns to a different name is handled like a 401, so
                        // the saved file is deleted.
                        if (!name.equals(me.getString("name"))) throw new SecurityException();
                        supportsAchievements = me.has("achievements");
                        // The server's flag wins; the stored flag is used only when the server
                        // omits the field, which also leaves supportsAchievements false.
                        achievements = me.optBoolean("achievements",
                            record.optBoolean("achievements", false));
                        listed = me.getBoolean("listed");
                        linked = true;
                        status = "Connected";
                    } catch (SecurityException stale) {
                        linked = false;
                        secret = "";
                        poll(epoch, false, false, false, false, "");
                        file.delete();
                        status = "Sign in again from the Account tab";
                    } catch (Exception unavailable) {
                        secret = "";
                        status = "Link check unavailable. Retrying...";
                        retryAt = SystemClock.elapsedRealtime() + 15000L;
                    }
                }
            } catch (Exception restore) {
                status = "Could not restore this link. Check your connection.";
            }
        }
    }

    /**
     * Besides setting status, shows the text as a long toast on the UI thread, skipping it once
     * the activity is finishing or destroyed.
     */
    private void message(String value) {
        status = value;
        owner.runOnUiThread(() -> {
            if (!owner.isFinishing() && !owner.isDestroyed()) {
                Toast.makeText(owner, value, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Throws once the body would exceed 4096 bytes; for example, eight full 512-byte chunks reach
     * exactly 4096, and one more byte fails.
     */
    private JSONObject read(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int read;
        while ((read = input.read(chunk)) != -1) {
            if (bytes.size() + read > 4096) throw new IOException();
            bytes.write(chunk, 0, read);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * Redirects are not followed and the bearer header is sent only for a non-empty token. A 401
     * becomes an unchecked SecurityException, which callers treat as an expired session; any other
     * non-200 status becomes Rejected, and a 200 returns the parsed body.
     */
    private JSONObject post(String serviceBase, String route, JSONObject request, String token)
        throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(serviceBase + route).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status == 401) throw new SecurityException();
            if (status != 200) throw new Rejected(status);
            try (InputStream input = connection.getInputStream()) {
                return read(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Restored flags only count once the link has been verified, because they are combined with
     * linked here.
     */
    boolean sharesAchievements() { return linked && achievements; }

    boolean supportsAchievements() { return supportsAchievements; }

    boolean soloSharing() { return linked && solo; }

    boolean guestSharing() { return linked && guests; }

    /**
     * The key is validated before anything is written, and the in-memory state is updated only
     * after the encrypted write succeeds, so a failed write leaves the link state unchanged.
     */
    private void save(String key, boolean allowGuests, boolean shown, boolean sharing)
        throws Exception {
        if (!key.matches("[A-Za-z0-9_-]{43}")) throw new IOException();
        HubVault.write(file, new JSONObject().put("origin", "https://hub.example")
            .put("key", key).put("name", name).put("guests", allowGuests)
            .put("solo", sharing).put("listed", shown));
        secret = key;
        guests = allowGuests;
        solo = sharing;
        listed = shown;
        status = "Connected";
        linked = true;
    }

    /**
     * Builds an AccountClient from a transport, a per-account vault, the service origin and an
     * "arm64" or "arm32" label chosen by Process.is64Bit. Unlike post, the transport returns every
     * status together with its body, reading the error stream from 400 upward, and gives an empty
     * body when no stream is available.
     */
    static AccountClient accounts(Context context) {
        File stored = context.getNoBackupFilesDir();
        return new AccountClient(
            (route, request, token) -> {
                HttpsURLConnection connection = (HttpsURLConnection)
                    new URL("https://hub.example" + route).openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(3500);
                    connection.setReadTimeout(3500);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    if (!token.isEmpty()) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(request.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    try (InputStream input = status < 400
                             ? connection.getInputStream() : connection.getErrorStream()) {
                        return input == null ? new AccountClient.Reply(status, "")
                            : new AccountClient.Reply(status, text(input));
                    }
                } finally {
                    connection.disconnect();
                }
            },
            new AccountClient.Vault() {
                @Override public void write(String account, Map<String, Object> record)
                    throws Exception {
                    // Makes sure the keystore key exists before the record is sealed.
                    HubVault.prepare();
                    HubVault.write(new File(stored, "hub-" + account + ".json"),
                        new JSONObject(record));
                }

                @Override public Map<String, Object> read(String account) throws Exception {
                    File candidate = new File(stored, "hub-" + account + ".json");
                    // Returns null for an invalid name or a missing file, and exposes only origin,
                    // key and name, with missing fields becoming empty strings.
                    if (!account.matches("[A-Za-z0-9_-]{2,30}") || !candidate.isFile()) {
                        return null;
                    }
                    JSONObject record = HubVault.open(candidate);
                    Map<String, Object> result = new HashMap<>();
                    result.put("origin", record.optString("origin"));
                    result.put("key", record.optString("key"));
                    result.put("name", record.optString("name"));
                    return result;
                }
            },
            "https://hub.example", android.os.Process.is64Bit() ? "arm64" : "arm32");
    }

    /**
     * Same 4096-byte cap as read, but returns the raw text.
     */
    private static String text(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int read;
        while ((read = input.read(chunk)) != -1) {
            if (bytes.size() + read > 4096) throw new IOException();
            bytes.write(chunk, 0, read);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Asks the server to unlink with the saved key on a best-effort basis, then deletes the local
     * file whenever it exists and calls AccountClient.forget; checked exceptions from that call
     * are rethrown unchecked.
     */
    static void signOut(Context context, String account) {
        File stored = context.getNoBackupFilesDir();
        File record = new File(stored, "hub-" + account + ".json");
        try {
            if (account.matches("[A-Za-z0-9_-]{2,30}") && record.isFile()) {
                try {
                    String token = HubVault.open(record).getString("key");
                    if (token.matches("[A-Za-z0-9_-]{43}")) {
                        HttpsURLConnection connection = (HttpsURLConnection)
                            new URL("https://hub.example/api/unlink").openConnection();
                        try {
                            connection.setInstanceFollowRedirects(false);
                            connection.setConnectTimeout(3500);
                            connection.setReadTimeout(3500);
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Authorization", "Bearer " + token);
                            try (OutputStream output = connection.getOutputStream()) {
                                output.write("{}".getBytes(StandardCharsets.UTF_8));
                            }
                            // Reading the response code makes the request actually go out; its
                            // value is not used.
                            connection.getResponseCode();
                        } finally {
                            connection.disconnect();
                        }
                    }
                } catch (Exception ignored) {
                    // Unlinking is best effort; the local link is removed regardless.
                }
                record.delete();
            }
            AccountClient.forget(stored);
        } catch (Exception failure) {
            throw sneakyThrow(failure);
        }
    }

    private void next() {
        try {
            String identity = identity();
            // A null identity means native code has no account to report, so the tick ends.
            if (identity == null) return;
            if (!identity.equals(snapshot)
                || (retryAt > 0 && SystemClock.elapsedRealtime() >= retryAt)) {
                select(identity);
            }
            if (!linked || !current(identity)) return;
            // An active poll hands over the sharing flags and a fresh random UUID; it returns null
            // when nothing is queued, otherwise a route, a newline and a JSON body.
            String value = poll(epoch, true, guests, solo, achievements,
                UUID.randomUUID().toString());
            if (value == null) return;
            int line = value.indexOf('\n');
            String route = value.substring(0, line);
            JSONObject request = new JSONObject(value.substring(line + 1));
            // /api/result gets up to 12 attempts 1 s apart, while other routes get 3 attempts with
            // doubling delays of 500, 1000 and 2000 ms; both stop once 28 s have passed since the
            // loop began.
            boolean durable = route.equals("/api/result");
            long loopStart = SystemClock.elapsedRealtime();
            for (int attempt = 0; attempt < (durable ? 12 : 3)
                    && SystemClock.elapsedRealtime() - loopStart < 28000L; ++attempt) {
                try {
                    if (!current(identity)) return;
                    reply(epoch, 200, post("https://hub.example", route, request,
                        secret).toString());
                    status = "Connected";
                    return;
                } catch (Rejected rejected) {
                    reply(epoch, rejected.status, "");
                    // Every rejection is reported to native code first. A 5xx, a 429, or a 403 on
                    // /api/result is retried; any other client error goes to the generic catch,
                    // except a 403 on /api/participant, which ends the tick quietly.
                    if (rejected.status < 500 && rejected.status != 429
                            && (!durable || rejected.status != 403)) {
                        if (rejected.status != 403 || !route.equals("/api/participant")) throw rejected;
                        return;
                    }
                } catch (IOException ignored) {
                    // Transient failure; retry after a delay.
                }
                // For example, the third non-durable attempt (attempt 2) sleeps 500 << 2 = 2000
                // ms.
                Thread.sleep(durable ? 1000L : 500L << attempt);
            }
            // Reached only when the attempts or the 28 s budget run out without a reply from the
            // server.
            status = "Report delayed. Check your connection.";
        } catch (SecurityException stale) {
            secret = "";
            supportsAchievements = achievements = solo = listed = linked =
                guests = false;
            file.delete();
            poll(epoch, false, false, false, false, "");
            message("Hub session expired. Sign in again from the Account tab.");
        } catch (Exception unavailable) {
            status = "Update failed. Check your connection.";
        }
    }

    /**
     * shutdownNow interrupts the worker, so a Thread.sleep in next ends in the generic catch.
     */
    void close() { worker.shutdownNow(); }

    /**
     * Returns the "epoch:name" string that select parses, or null when there is no account.
     */
    private static native String identity();

    private static native String poll(
        int epoch,
        boolean active,
        boolean allowGuests,
        boolean sharing,
        boolean shareAchievements,
        String nonce);

    /**
     * Passes a relayed request's HTTP status and response body back to native code for the given
     * epoch.
     */
    private static native void reply(int epoch, int status, String body);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
