/*
 * Signs in to and creates accounts on the Community Hub through a Transport, keeps the returned
 * key in the Vault as {origin, key, name} for HubReporter, and records the current account with
 * its sharing choice in account.json in the no-backup directory. Server errors come back as
 * messages, never as throws.
 */
package org.obnevio.codz.nativearm32;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class AccountClient {
    interface Transport {
        Reply post(String route, String request, String token) throws Exception;
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Vault {
        void write(String account, Map<String, Object> record) throws Exception;
        Map<String, Object> read(String account) throws Exception;
    }

    private static final String CURRENT = "account.json";

    private final Transport transport;
    private final Vault vault;
    private final String origin, abi;

    AccountClient(Transport transport, Vault vault, String origin, String abi) {
        this.transport = transport;
        this.vault = vault;
        this.origin = origin;
        this.abi = abi;
    }

    /** The signed-in account as {name, sharing flag as text}, or null when there is none. */
    static String[] current(File directory) {
        try {
            JSONObject record = new JSONObject(new String(
                    Files.readAllBytes(new File(directory, CURRENT).toPath()), StandardCharsets.UTF_8));
            return new String[]{record.getString("name"), String.valueOf(record.getBoolean("share"))};
        } catch (Exception missing) {
            return null;
        }
    }

    /** Null when the entry is acceptable, else the message to show. */
    static String check(String name, String password, boolean create) {
        if (create) {
            if (!name.matches("[A-Za-z0-9_-]{6,12}")) return "Use 6–12 letters, numbers, - or _ for your name.";
            if (password.length() < 6 || password.length() > 12) return "Use a password of 6–12 characters.";
            return null;
        }
        if (!name.matches("[A-Za-z0-9_-]{2,30}")) return "Enter your account name.";
        if (password.isEmpty()) return "Enter your password.";
        return null;
    }

    static void forget(File directory) throws IOException {
        File record = new File(directory, CURRENT);
        if (record.exists() && !record.delete()) throw new IOException("Could not sign out.");
    }

    /**
     * Signs in (operation 1) or creates the account (operation 4), then keeps its key and records
     * it as current. Returns the message for the Account tab.
     */
    String request(File directory, int operation, String name, String password, boolean share) {
        boolean create = operation == 4;
        try {
            JSONObject body = new JSONObject().put("name", name).put("password", password).put("abi", abi);
            if (create) body.put("share", share);
            Reply reply = transport.post(create ? "/api/account/create" : "/api/account/login",
                    body.toString(), "");
            JSONObject answer = reply.body.isEmpty() ? new JSONObject() : new JSONObject(reply.body);
            if (reply.status != 200) {
                return answer.optString("error", (create ? "Could not create the account" : "Could not sign in")
                        + " (HTTP " + reply.status + ").");
            }
            String key = answer.getString("key");
            if (!key.matches("[A-Za-z0-9_-]{43}") || !name.equals(answer.getString("name"))) {
                return "The Community Hub sent an unexpected answer. Try again.";
            }
            boolean sharing = answer.optBoolean("share", share);
            Map<String, Object> record = new HashMap<>();
            record.put("origin", origin);
            record.put("key", key);
            record.put("name", name);
            vault.write(name, record);
            try (FileOutputStream out = new FileOutputStream(new File(directory, CURRENT))) {
                out.write(new JSONObject().put("name", name).put("share", sharing).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            return create ? "Account " + name + " created. You are signed in." : "Signed in as " + name + ".";
        } catch (Exception failure) {
            return "Could not reach the Community Hub. Check your connection and try again.";
        }
    }
}
