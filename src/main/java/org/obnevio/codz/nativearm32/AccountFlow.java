/*
 * Runs one sign-in or account creation on the account screen (challenge 4). The first presented
 * frame asks native for the operation, native's dialogs are answered with the name and password
 * that AccountPanel passed, and native's profile event completes the request with the Community
 * Hub through AccountClient before the screen returns to the launcher.
 */
package org.obnevio.codz.nativearm32;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

final class AccountFlow {
    private final NativeGameActivity activity;
    private final TextView status;
    private final int operation;
    private final String name, password;
    private final boolean share;
    private final AtomicBoolean asked = new AtomicBoolean(), named = new AtomicBoolean(),
            keyed = new AtomicBoolean(), finished = new AtomicBoolean();

    AccountFlow(NativeGameActivity activity, Intent intent, TextView status) {
        this.activity = activity;
        this.status = status;
        operation = intent.getIntExtra("account_op", 1);
        String given = intent.getStringExtra("account_name"), secret = intent.getStringExtra("account_password");
        name = given == null ? "" : given;
        password = secret == null ? "" : secret;
        share = intent.getBooleanExtra("account_share", false);
    }

    String summary() {
        return operation == 4 ? "New account " + name + "  ·  Sharing " + (share ? "on" : "off")
                : "Signing in as " + name;
    }

    /** Called by native on its thread for the first frame: asks for the operation once. */
    void presented() {
        if (!activity.editingProfile() || !asked.compareAndSet(false, true)) return;
        activity.accountCommand(operation);
        activity.runOnUiThread(() -> status.setText("Opening the game's Online service…"));
    }

    /** The name (0) or password (1) once each; null afterwards, so native's dialog asks. */
    String answer(int secure) {
        if (secure == 1) return keyed.getAndSet(true) ? null : password;
        return named.getAndSet(true) ? null : name;
    }

    /** Native event 37: the profile is ready (number 0) or refused, with aux as its reason. */
    void profile(String text, String aux, int number) {
        if (!finished.compareAndSet(false, true)) return;
        if (number != 0) {
            activity.leaveAccount(aux == null || aux.isEmpty()
                    ? "The game's Online service refused the request." : aux);
            return;
        }
        status.setText("Contacting the Community Hub…");
        String account = text == null || text.isEmpty() ? name : text;
        AccountClient client = HubReporter.accounts(activity);
        new Thread(() -> {
            String message = client.request(activity.getNoBackupFilesDir(), operation, account, password, share);
            activity.runOnUiThread(() -> activity.leaveAccount(message));
        }, "Account request").start();
    }

    /** Native events 3 and 31: the service closed before the profile was ready. */
    void closed(String text) {
        if (!finished.compareAndSet(false, true)) return;
        activity.leaveAccount(text == null || text.isEmpty()
                ? "The game's Online service closed. Try again." : text);
    }
}
