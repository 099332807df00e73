/*
 * Checks the latest stable release of this app through the GitHub releases API, downloads the APK
 * asset that matches this build's ABI into the cache, and installs it through PackageInstaller.
 * Every network, download and install step runs on one single-thread executor, so these steps
 * never overlap and run in submission order. A downloaded APK is kept only after its size, SHA-256
 * digest, package name, version and signing certificates match. The cached file's tag, digest and
 * size go to shared preferences, and `cached` rechecks them before install. The same remote/local
 * version comparison also sets a status code that decides whether multiplayer is allowed.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Release checks, SHA-256/package verification, cache, and install flow. */
public final class ReleaseUpdates extends BroadcastReceiver {
    /**
     * Base URL; `fetch` appends either "latest" or "assets/<id>".
     */
    static final String API = "https://api.github.com/repos/example-owner/example-repo/releases/";
    /**
     * Upper bound of 64 MiB on an accepted APK, checked against both the release metadata and the
     * bytes actually read.
     */
    static final int MAX = 64 * 1024 * 1024;
    /**
     * Single worker thread, so a check, a multiplayer version check and an install queued from the
     * dialog run one after another.
     */
    static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * True only while the cached APK has passed `validate`; read from the UI thread, hence
     * volatile.
     */
    private static volatile boolean ready;
    private static volatile String status = "";
    /**
     * 0 = not yet known, 1 = installed version equals latest release, 2 = release is newer, 3 =
     * installed is newer or the check failed.
     */
    private static volatile int multiplayerStatus;
    private static volatile Consumer<Boolean> multiplayerListener = (value) -> {};

    /**
     * Preferences hold "tag" (version without the leading "v"), "digest", "size" and "last" (time
     * of the last completed check, in milliseconds).
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("release-updates", Context.MODE_PRIVATE);
    }

    private static File file(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }

    /**
     * Does the keystore work only when the "reader" preference still exists, so later calls cost
     * one lookup. Keystore failures are ignored so that they never stop an update check.
     */
    private static void retireLegacyAccess(SharedPreferences store) {
        if (!store.contains("reader")) return;
        store.edit().remove("reader").apply();
        try {
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            keys.deleteEntry("codz.update-reader");
        } catch (Exception ignored) {}
    }

    /**
     * Thrown for 401, 403, 404 and 429 so `run` can tell a rate limit or missing release apart
     * from other I/O errors.
     */
    private static final class Access extends IOException {
        final int code;
        final boolean limited;
        Access(int code, boolean limited) {
            this.code = code;
            this.limited = limited;
        }
    }

    /**
     * Streams one HTTPS response into `sink`, failing once more than `limit` bytes arrive.
     * Redirects are followed by hand, so the scheme, host, port and user-info rules are checked
     * again on every hop.
     */
    private static void fetch(String suffix, OutputStream sink, int limit)
            throws IOException {
        URL location = new URL(API + suffix);
        // Allows four requests in all; if the fourth is still a redirect, the loop ends and the
        // final throw fires.
        for (int redirect = 0; redirect < 4; ++redirect) {
            String host = location.getHost().toLowerCase(Locale.ROOT);
            // Only default-port HTTPS with no user info, to api.github.com or a
            // githubusercontent.com subdomain, is accepted.
            if (!"https".equals(location.getProtocol()) || location.getUserInfo() != null
                    || location.getPort() != -1
                    || (!"api.github.com".equals(host) && !host.endsWith(".githubusercontent.com")))
                throw new IOException();
            HttpsURLConnection conn = (HttpsURLConnection) location.openConnection();
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(6_000);
                conn.setReadTimeout(18_000);
                // Release metadata bypasses HTTP caches so a freshly published release is seen at
                // once.
                if (suffix.equals("latest")) {
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                }
                conn.setRequestProperty("User-Agent", "ZombiesRecompiled-Android");
                // Asking the asset endpoint for application/octet-stream makes the API answer with
                // a redirect to the binary rather than JSON metadata.
                conn.setRequestProperty("Accept", suffix.equals("latest")
                        ? "application/vnd.github+json" : "application/octet-stream");
                int code = conn.getResponseCode();
                // Only 302 and 307 are followed; other 3xx codes fall through to the non-200
                // failure below.
                if (code == HttpsURLConnection.HTTP_MOVED_TEMP
                        || code == 307) {
                    // A relative Location is resolved against the current URL, and the next pass
                    // re-checks the host.
                    location = new URL(location, conn.getHeaderField("Location"));
                    continue;
                }
                if (code == HttpsURLConnection.HTTP_UNAUTHORIZED
                        || code == HttpsURLConnection.HTTP_FORBIDDEN
                        || code == HttpsURLConnection.HTTP_NOT_FOUND || code == 429) {
                    throw new Access(code, code == 429
                            || "0".equals(conn.getHeaderField("X-RateLimit-Remaining")));
                }
                // A declared Content-Length over the limit is rejected before reading, and a
                // length of -1 (unknown) passes through to the byte count below.
                if (code != HttpsURLConnection.HTTP_OK
                        || conn.getContentLengthLong() > limit) throw new IOException();
                try (InputStream in = conn.getInputStream()) {
                    byte[] block = new byte[32 * 1024];
                    for (int n; (n = in.read(block)) != -1; ) {
                        // `limit` counts down the remaining allowance, so a body without a length
                        // header is still cut off.
                        limit -= n;
                        if (limit < 0) throw new IOException();
                        sink.write(block, 0, n);
                    }
                }
                return;
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException();
    }

    /**
     * Packs "major.minor.patch" into one int, three decimal digits per part: "1.2.3" gives
     * 1*1000000 + 2*1000 + 3 = 1002003. The regex caps each part at 999 and forbids leading zeros,
     * so ordering is numeric and the largest value, 999999999, fits an int. Any other form throws
     * IllegalArgumentException.
     */
    static int version(String value) {
        if (!value.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){2}"))
            throw new IllegalArgumentException();
        int number = 0;
        for (String part : value.split("\\."))
            number = number * 1000 + Integer.parseInt(part);
        return number;
    }

    /**
     * Returns false, and does not throw, for a size, length or digest mismatch. Package lookup
     * errors such as a missing installed package propagate as exceptions.
     */
    static boolean validate(Context context, File archive, String version,
            String sha256, long size)
            throws Exception {
        // The expected digest must be exactly "sha256:" plus 64 lowercase hex digits, matching the
        // format built below.
        if (!archive.isFile() || size <= 0 || size > MAX
                || archive.length() != size || !sha256.matches("sha256:[a-f0-9]{64}"))
            return false;
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(archive)) {
            byte[] block = new byte[32 * 1024];
            for (int n; (n = in.read(block)) != -1; ) hash.update(block, 0, n);
        }
        // `%064x` left-pads with zeros, so a hash that starts with zero bytes still yields 64
        // digits.
        if (!sha256.equals(String.format(Locale.ROOT, "sha256:%064x",
                new BigInteger(1, hash.digest())))) return false;

        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        PackageInfo candidate = manager.getPackageArchiveInfo(archive.getPath(),
                PackageManager.GET_SIGNATURES);
        // The candidate must keep the package name, carry exactly the expected versionName, be
        // newer by both versionName and versionCode, and have signatures equal to the installed
        // app's. An installed app with no signatures never passes.
        return candidate != null && installed.packageName.equals(candidate.packageName)
                && version.equals(candidate.versionName)
                && version(version) > version(installed.versionName)
                && candidate.versionCode > installed.versionCode
                && installed.signatures != null && installed.signatures.length > 0
                && Arrays.equals(installed.signatures, candidate.signatures);
    }

    /**
     * An empty tag or digest, or a zero size, fails `validate` at once, so a missing cache reads
     * as not ready.
     */
    private static boolean cached(Context context) throws Exception {
        SharedPreferences store = prefs(context);
        return validate(context, file(context), store.getString("tag", ""),
                store.getString("digest", ""), store.getLong("size", 0));
    }

    /**
     * Refreshes `ready` and `status` from the cache, then contacts the network only when forced or
     * when the last completed check is over six hours old. An APK is downloaded only when a newer
     * release has an uploaded asset for this ABI.
     */
    private static void check(Context context, boolean force) throws Exception {
        SharedPreferences store = prefs(context);
        retireLegacyAccess(store);
        ready = cached(context);
        status = ready ? "Ready to install " + store.getString("tag", "") : "";
        long now = System.currentTimeMillis();
        long previous = store.getLong("last", 0);
        // `now >= previous` makes a clock set backwards count as stale, so it cannot suppress
        // checks indefinitely.
        if (!force && now >= previous && now - previous < 6L * 60 * 60 * 1000) return;

        JSONObject release = latestStable();
        String tag = release.getString("tag_name");
        // `latestStable` has already ensured the tag starts with "v" and parses as a version.
        String remote = tag.substring(1);
        String local = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
        recordVersion(remote, local);
        if (version(remote) <= version(local)) {
            // A verified cache is kept even when the release is not newer, so a ready update is
            // not thrown away. Otherwise any leftover file is removed.
            if (!ready) {
                status = "Up to date";
                file(context).delete();
            }
            store.edit().putLong("last", now).apply();
            return;
        }

        // Package names ending in ".arm64" pick the ARM64 asset, and all others pick the ARM32
        // asset.
        String abi = context.getPackageName().endsWith(".arm64") ? "ARM64" : "ARM32";
        String wanted = "COD-Zombies-Recompiled-Android-" + abi + ".apk";
        JSONArray assets = release.getJSONArray("assets");
        for (int i = 0; i < assets.length(); ++i) {
            JSONObject asset = assets.getJSONObject(i);
            if (!wanted.equals(asset.getString("name"))
                    || !"uploaded".equals(asset.getString("state"))) continue;
            String sha256 = asset.getString("digest");
            long size = asset.getLong("size");
            long assetId = asset.getLong("id");
            // Keeps `(int) size` below safe, since size is at most MAX.
            if (size < 1 || size > MAX || assetId < 1) throw new IOException();
            // Skips the download when the cached APK is already at or beyond this release.
            if (ready && version(remote) <= version(store.getString("tag", ""))) {
                store.edit().putLong("last", now).apply();
                return;
            }
            status = "Downloading " + tag + "…";
            // Downloads go to a separate file, so a failed or partial download never replaces the
            // verified `update.apk`.
            File staged = new File(context.getCacheDir(), "update.tmp.apk");
            try {
                try (FileOutputStream out = new FileOutputStream(staged)) {
                    fetch("assets/" + assetId, out, (int) size);
                }
                // A failed verification or rename becomes SecurityException, which `run` reports
                // as a rejected package.
                if (!validate(context, staged, remote, sha256, size)
                        || !staged.renameTo(file(context))) throw new SecurityException();
                // `commit` writes synchronously, so the recorded tag, digest and size are on disk
                // before `ready` is set.
                store.edit().putString("digest", sha256).putString("tag", remote)
                        .putLong("size", size).putLong("last", now).commit();
                ready = true;
                status = "Ready to install " + tag;
            } finally {
                // After a successful rename the staged file no longer exists, so this delete only
                // clears failed attempts.
                staged.delete();
            }
            return;
        }
        // "last" is not stamped here, so the next start checks again.
        status = "No compatible APK in " + tag;
    }

    static String installedLabel(Context context) {
        try {
            return "    /    v" + context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Fetches at most 1 MiB of release JSON and rejects tags without a leading "v", drafts,
     * prereleases and tags that do not parse as versions.
     */
    private static JSONObject latestStable() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        fetch("latest", body, 1024 * 1024);
        JSONObject release = new JSONObject(body.toString("UTF-8"));
        String tag = release.getString("tag_name");
        if (!tag.startsWith("v") || release.getBoolean("draft")
                || release.getBoolean("prerelease")) throw new IOException();
        version(tag.substring(1));
        return release;
    }

    /**
     * Installs a no-op multiplayer listener and queues its version check, then queues the full
     * update check behind it on the same thread.
     */
    static void start(Activity activity) {
        start(activity, (allowed) -> {});
        run(activity, false, null, null);
    }

    /**
     * Resets the status to 0 and reports `false` to the listener at once, then resolves to true
     * only when the installed version equals the latest release. Any failure, including a network
     * error, sets status 3.
     */
    static Future<Boolean> start(Activity activity, Consumer<Boolean> listener) {
        Context context = activity.getApplicationContext();
        multiplayerListener = listener;
        multiplayerStatus = 0;
        listener.accept(false);
        return queue.submit(() -> {
            try {
                recordVersion(latestStable().getString("tag_name").substring(1),
                        context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionName);
                status = multiplayerStatus == 1 ? "Up to date"
                        : multiplayerMessage();
            } catch (Exception ignored) {
                multiplayerStatus = 3;
                status = multiplayerMessage();
            }
            return multiplayerStatus == 1;
        });
    }

    /**
     * Sets the status code and tells the current listener whether multiplayer is allowed; it may
     * run on the worker thread.
     */
    private static void recordVersion(String remote, String local) {
        int compared = Integer.compare(version(remote), version(local));
        multiplayerStatus = compared == 0 ? 1 : compared > 0 ? 2 : 3;
        multiplayerListener.accept(multiplayerStatus == 1);
    }

    static String multiplayerMessage() {
        if (multiplayerStatus == 0)
            return "Checking for updates. Try multiplayer again in a moment.";
        if (multiplayerStatus == 2)
            return "Install the latest version to play multiplayer. Solo is available.";
        return "Could not verify the installed version. Solo is available.";
    }

    /**
     * Modes 2 through 8 and mode 12 need the multiplayer version check.
     */
    static boolean multiplayerMode(int mode) {
        return (mode >= 2 && mode <= 8) || mode == 12;
    }

    /**
     * Returns true without any UI when the versions match. Otherwise it shows the reason and
     * offers the Updates dialog.
     */
    static boolean requireMultiplayer(Activity activity) {
        if (multiplayerStatus == 1) return true;
        new AlertDialog.Builder(activity)
                .setTitle("Multiplayer")
                .setMessage(multiplayerMessage())
                .setNegativeButton("Close", null)
                .setPositiveButton("Updates", (dialog, which) -> show(activity))
                .show();
        return false;
    }

    /**
     * Runs `check` on the worker and maps failures to status text. `statusView` and `actions` are
     * passed together from `show`; the startup call passes neither and relies on a toast.
     */
    private static void run(Activity activity, boolean force, LinearLayout actions,
                            TextView statusView) {
        Context context = activity.getApplicationContext();
        queue.execute(() -> {
            try {
                check(context, force);
            } catch (Access e) {
                // Access is an IOException, so it must be caught before the general Exception
                // handler. A verified cached update still takes priority over an HTTP error
                // message.
                if (ready) status = "A verified update is ready.";
                else status = e.limited
                        ? "GitHub request limit reached. Try again later."
                        : "Release unavailable (HTTP " + e.code + "). Try again later.";
            } catch (SecurityException e) {
                status = "Update rejected. The package could not be verified.";
            } catch (Exception e) {
                status = "Check failed. You can still play offline.";
            }
            activity.runOnUiThread(() -> {
                // The worker may finish after the activity is gone, and touching its views or
                // showing a toast then is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (statusView != null) {
                    statusView.setText(status);
                    for (int i = 0; i < actions.getChildCount(); ++i)
                        actions.getChildAt(i).setEnabled(true);
                }
                if (ready && !force)
                    Toast.makeText(activity, status + " · Open Updates", Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * The status line shows the status as of opening. Check Now disables every action button until
     * `run` re-enables them, and the buttons share `line` for feedback.
     */
    static void show(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = NightTheme.dp(activity, 8);
        content.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        LinearLayout actions = new LinearLayout(activity);
        content.addView(actions);
        TextView line = CommunityPanel.label(activity, content, status);
        line.setGravity(Gravity.CENTER);
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout.LayoutParams controls = (LinearLayout.LayoutParams)
                CommunityPanel.button(activity, actions, "Check Now", () -> {
                    for (int i = 0; i < actions.getChildCount(); ++i)
                        actions.getChildAt(i).setEnabled(false);
                    line.setText("Checking…");
                    run(activity, true, actions, line);
                }).getLayoutParams();
        controls.setMarginEnd(padding);

        CommunityPanel.button(activity, actions, "Install Update", () -> {
            if (!ready) {
                line.setText("No verified update ready. Select Check Now.");
                return;
            }
            // Installing is refused from the game screen and pointed to the start screen instead.
            if (activity instanceof NativeGameActivity) {
                line.setText("Close the game and use Updates on the start screen.");
                return;
            }
            // Without install permission, opens the system setting for this package, and the user
            // must press Install again afterwards.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException ignored) {
                    line.setText("This device does not allow installation from this app.");
                }
                return;
            }
            line.setText("Verifying package…");
            // Queued on the same worker, so an install never reads the cache while a check is
            // replacing it.
            queue.execute(() -> install(activity, line));
        });

        CommunityPanel.show(NightTheme.dialog(activity, "Updates", scroll, null, null, null));
    }

    /**
     * Revalidates the cached APK just before install, since the file or installed app may have
     * changed since the check. It then streams the file into a full-install session and commits
     * it, so the result arrives at `onReceive`.
     */
    private static void install(Activity activity, TextView line) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int session = -1;
        try {
            if (!cached(activity)) throw new IOException();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            session = installer.createSession(params);
            try (PackageInstaller.Session local = installer.openSession(session)) {
                // All streams must be closed before the session is committed.
                try (FileInputStream apk = new FileInputStream(file(activity));
                     OutputStream out = local.openWrite("base.apk", 0, file(activity).length())) {
                    byte[] block = new byte[32 * 1024];
                    for (int n; (n = apk.read(block)) != -1; ) out.write(block, 0, n);
                    local.fsync(out);
                }
                // The session id is the request code, which keeps each pending broadcast distinct.
                // On Android 12+ the intent must be mutable so the installer can add its status
                // extras.
                local.commit(PendingIntent.getBroadcast(activity, session,
                        new Intent(activity, ReleaseUpdates.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
            }
            activity.runOnUiThread(() -> line.setText("Confirm the update in Android."));
        } catch (Exception e) {
            // Abandons only a session that was actually created, so a failed install leaves no
            // open session behind.
            if (session >= 0) try { installer.abandonSession(session); } catch (Exception ignored) {}
            activity.runOnUiThread(() -> line.setText("Installation failed. Check the update and try again."));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -2 stands for a missing status extra and is reported as a failed install.
        int state = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -2);
        if (state == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    // NEW_TASK is required to start an activity from a receiver context. If the
                    // launch fails, control falls through to the failure toast.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (RuntimeException ignored) {}
            }
        }
        if (state != PackageInstaller.STATUS_SUCCESS)
            Toast.makeText(context, "Update not installed", Toast.LENGTH_LONG).show();
    }
}
