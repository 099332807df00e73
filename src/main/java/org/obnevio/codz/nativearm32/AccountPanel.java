/*
 * Builds the Account tab inside a given layout, clearing and rebuilding all its views on every
 * refresh from the credential that AccountClient keeps in the no-backup files directory. With a
 * stored account and no request for another one, it shows the account with Sign out, Create
 * another account and Community Hub buttons; otherwise it shows a name and password form.
 * Submitting checks the input, clears the password field, sets the panel busy and starts
 * ChallengeActivity with the request in extras. The result comes back through notice(), which ends
 * the busy state and rebuilds, while a delayed guard reports a timeout if notice() never arrives.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// The Account area. One panel that shows the stored account when signed in and
// the sign in or create form when not.
final class AccountPanel {
    /**
     * Used as the view context, to start ChallengeActivity and to get back onto the UI thread
     * after sign-out.
     */
    private final Activity owner;
    /**
     * Container that refresh() empties and refills; it also carries the delayed guard callbacks.
     */
    private final LinearLayout page;
    /**
     * Run by the Community Hub button of the signed-in view.
     */
    private final Runnable hub;

    /**
     * Recreated as the last view of every refresh; working() and submit() write into it without
     * rebuilding.
     */
    private TextView status;
    /**
     * Buttons of the current view, all disabled by working() until the next refresh replaces them.
     */
    private Button[] actions = new Button[0];
    /**
     * When true the form is shown even though an account is stored; notice() and Cancel reset it.
     */
    private boolean another;
    /**
     * Set only by working() and cleared only by notice(); submit() and signOut() do nothing while
     * it is set.
     */
    private boolean busy;
    /**
     * Kept so an earlier timeout can be removed before a new one is posted, or when notice() or
     * paused() runs.
     */
    private Runnable guard;

    // How long a request may stay pending before the panel gives up on it.
    static final int LIMIT = 30_000;

    static final String SHARE =
            "Share my data publicly (leaderboards, scores, matches, achievements)";

    /**
     * The page is filled as soon as the panel exists, so callers never see it empty.
     */
    AccountPanel(Activity owner, LinearLayout page, Runnable hub) {
        this.owner = owner;
        this.page = page;
        this.hub = hub;
        refresh();
    }

    // One plain line describing the stored account.
    static String summary(Context context) {
        // A null result means no stored account; otherwise index 0 is the name and index 1 the
        // sharing flag as text, where anything that does not parse as true reads as off.
        String[] credential = AccountClient.current(context.getNoBackupFilesDir());
        if (credential == null) return "Not signed in.";
        return "Signed in as " + credential[0] + "  ·  Sharing "
                + (Boolean.parseBoolean(credential[1]) ? "on" : "off");
    }

    // Shows a result message and returns the panel to its idle state.
    void notice(String message) {
        // A null message becomes empty, which refresh() treats as no status line.
        notice = message == null ? "" : message;
        busy = false;
        another = false;
        // Cancels the pending timeout so a late guard cannot replace this result with the timeout
        // message.
        if (guard != null) page.removeCallbacks(guard);
        refresh();
    }

    /**
     * Last result message, shown under the content on every refresh; its initializer runs before
     * the constructor body, so the first refresh sees an empty string.
     */
    private String notice = "";

    /**
     * paused() removed the guard, so a request still pending at resume would never time out;
     * re-showing the last notice ends the wait and re-enables the buttons.
     */
    void resume() {
        if (busy) notice(notice);
    }

    void paused() {
        if (guard != null) page.removeCallbacks(guard);
    }

    private TextView line(String text, float size, int accent) {
        TextView view = CommunityPanel.label(owner, page, text);
        view.setTextSize(size);
        view.setTextColor(accent);
        return view;
    }

    /**
     * Name fields use the visible-password variation with suggestions turned off, so the text
     * stays readable but the keyboard offers no suggestions; both fields stop at 32 characters.
     */
    private EditText field(String hint, boolean secret) {
        EditText input = new EditText(owner);
        NightTheme.entry(input);
        input.setHint(hint);
        input.setContentDescription(hint);
        // Field contents are not kept in saved instance state.
        input.setSaveEnabled(false);
        input.setInputType((secret
                ? android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                | android.text.InputType.TYPE_CLASS_TEXT);
        input.setAutofillHints(secret
                ? View.AUTOFILL_HINT_PASSWORD : View.AUTOFILL_HINT_USERNAME);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        page.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * Horizontal row of a fixed 51 dp height that holds one line of buttons.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(owner);
        page.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                NightTheme.dp(owner, 51)));
        return row;
    }

    void refresh() {
        // Views and the button list are cleared first, so no button from the previous view can be
        // disabled or focused later.
        page.removeAllViews();
        actions = new Button[0];
        String[] credential = AccountClient.current(owner.getNoBackupFilesDir());
        // Stored account and another false gives the signed-in view; stored account and another
        // true gives form(true); no stored account gives form(false) whatever another holds.
        if (credential != null && !another) {
            signedIn(credential[0], Boolean.parseBoolean(credential[1]));
        } else {
            form(credential != null);
        }
        // Because the status line is rebuilt here, any working() message is dropped, and it stays
        // hidden when the notice is empty.
        status = line(notice, 15, NightTheme.EMBER);
        if (notice.isEmpty()) status.setVisibility(View.GONE);
    }

    private void signedIn(String name, boolean shareData) {
        line("Signed in as " + name, 19, NightTheme.PAPER);
        line(shareData
                ? "Sharing on: your name, leaderboards, scores, matches and "
                        + "achievements are public on the Community Hub."
                : "Sharing off: your games are not published on the Community Hub.",
                15, NightTheme.MUTED);
        line("Chosen when the account was created. It is permanent for this "
                + "account.", 13, NightTheme.MUTED);
        LinearLayout row = row();
        Button out = CommunityPanel.button(owner, row, "Sign out", () -> signOut(name));
        // The local names another and hub shadow the fields, hence the explicit this.another and
        // this.hub.
        Button another = CommunityPanel.button(owner, row, "Create another account", () -> {
            this.another = true;
            this.notice = "";
            refresh();
        });
        Button hub = CommunityPanel.button(owner, row, "Community Hub", this.hub);
        actions = new Button[]{out, another, hub};
        out.requestFocus();
    }

    /**
     * addingOne is true when an account is already stored: then there is no Sign in button and a
     * Cancel button returns to the signed-in view.
     */
    private void form(boolean addingOne) {
        line(addingOne ? "Create another account"
                : "Sign in or create an account", 19, NightTheme.PAPER);
        line("One name and password for the game's Online service and the "
                + "Community Hub. Use a password you do not use anywhere else.",
                14, NightTheme.MUTED);
        EditText nameField = field("Name", false);
        EditText passwordField = field("Password", true);
        CheckBox share = new CheckBox(owner);
        share.setTextColor(NightTheme.PAPER);
        share.setTypeface(NightTheme.body);
        share.setButtonTintList(NightTheme.colors());
        share.setText(SHARE);
        share.setChecked(true);
        LinearLayout row = row();
        // Operation 1 signs in, operation 4 creates an account.
        Button in = addingOne ? null : CommunityPanel.button(owner, row, "Sign in",
                () -> submit(1, nameField, passwordField, false));
        // The checkbox is read when the button is pressed, not when the form is built.
        Button create = CommunityPanel.button(owner, row, "Create account",
                () -> submit(4, nameField, passwordField,
                        share.isChecked()));
        NightTheme.button(create, addingOne);
        if (addingOne) {
            Button cancel = CommunityPanel.button(owner, row, "Cancel", () -> {
                another = false;
                notice = "";
                refresh();
            });
            actions = new Button[]{create, cancel};
        } else {
            // in is non-null here because it is only skipped when addingOne is true.
            actions = new Button[]{in, create};
        }
        // Added after the button row, so the checkbox and its note appear below the buttons.
        page.addView(share);
        line("New accounts only: permanent for this account, and asked only "
                + "here.", 13, NightTheme.MUTED);
        nameField.requestFocus();
    }

    private void working(String message) {
        busy = true;
        for (Button action : actions) action.setEnabled(false);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        if (guard != null) page.removeCallbacks(guard);
        guard = () -> {
            if (busy) notice("The game's Online service did not open in 30 seconds. Try again.");
        };
        // LIMIT is 30,000 ms, the 30 seconds named in the timeout message; the guard only acts if
        // the panel is still busy.
        page.postDelayed(guard, LIMIT);
    }

    private void submit(int operation, EditText nameField, EditText passwordField,
            boolean shareData) {
        if (busy) return;
        // The name is trimmed but the password is taken exactly as typed.
        String name = nameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // check() returns null when the input is acceptable and a message otherwise; its last
        // argument is true only for account creation.
        String problem = AccountClient.check(name, password, operation == 4);
        if (problem != null) {
            // A rejected entry is shown without entering the busy state, and since notice is
            // unchanged the next refresh hides it again.
            status.setText(problem);
            status.setVisibility(View.VISIBLE);
            return;
        }
        // The password is already copied into a local, so the field can be emptied before the
        // request leaves this screen.
        passwordField.setText("");
        working(operation == 4
                ? "Creating " + name + "…" : "Signing in as " + name + "…");
        owner.startActivity(new Intent(owner, ChallengeActivity.class)
                .putExtra("challenge", 4)
                .putExtra("account_op", operation)
                .putExtra("account_name", name)
                .putExtra("account_password", password)
                .putExtra("account_share", shareData));
    }

    /**
     * Sign-out runs on a worker thread with the application context, and the result is only shown
     * if the activity is still alive when the thread finishes.
     */
    private void signOut(String name) {
        if (busy) return;
        working("Signing out…");
        Context context = owner.getApplicationContext();
        new Thread(() -> {
            HubReporter.signOut(context, name);
            owner.runOnUiThread(() -> {
                if (owner.isFinishing() || owner.isDestroyed()) return;
                notice("Signed out of " + name + " on this device.");
            });
        }, "Hub sign-out").start();
    }
}
