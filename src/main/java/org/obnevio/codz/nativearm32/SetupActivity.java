/*
 * The launcher and the app's start. Three tabs share one column over NightTheme's Sky: Game
 * (import the original IPA, play it, settings only, Updates), Arsenal (the five maps and their
 * modes, and the Server Browser) and Account (AccountPanel, whose hub button opens the Community
 * Hub). Other screens come back here with CLEAR_TOP | SINGLE_TOP and the extras ar_open (0 home,
 * 4 Account, other numbers open that mode) and account_message, read at creation and in
 * onNewIntent alike.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

public class SetupActivity extends Activity {
    private static final int PICK_IPA = 7;
    // Arsenal modes in the order of their buttons, with the labels shown on them.
    private static final int[] MODES = {1, 2, 3, 6, 7, 8, 12};
    private static final String[] MODE_NAMES = {"New game", "Host local co-op", "Join local co-op",
        "Public room · 2 players", "Public room · 3 players", "Public room · 4 players",
        "Public room · manual start"};

    private LinearLayout game, arsenal, account;
    private TextView importState;
    private Button importButton;
    private Spinner map;
    private AccountPanel accountPanel;
    private HubReporter hubReporter;
    private boolean importing;

    /** Puts the launcher's name and icon on the task of the given screen. */
    static void setGameIcon(Activity activity) {
        activity.setTaskDescription(new ActivityManager.TaskDescription(
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString()));
    }

    /** The key that opens and closes the game's settings panel. */
    static boolean menuKey(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_MENU;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setGameIcon(this);
        NightTheme.fonts(this);
        NightTheme.edgeToEdge(getWindow());
        hubReporter = new HubReporter(this);
        NightTheme.Sky root = new NightTheme.Sky(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = NightTheme.dp(this, 16);
        column.setPadding(padding, padding, padding, padding);
        column.addView(NightTheme.heading(this, getApplicationInfo().loadLabel(getPackageManager()).toString()));
        LinearLayout tabs = new LinearLayout(this);
        column.addView(tabs);
        ScrollView scroll = new ScrollView(this);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        pages.addView(game = page());
        pages.addView(arsenal = page());
        pages.addView(account = page());
        CommunityPanel.button(this, tabs, "Game", () -> show(game));
        CommunityPanel.button(this, tabs, "Arsenal", () -> show(arsenal));
        CommunityPanel.button(this, tabs, "Account", () -> show(account));

        importState = CommunityPanel.label(this, game, "");
        LinearLayout row = new LinearLayout(this);
        game.addView(row);
        importButton = CommunityPanel.button(this, row, "Import IPA", this::pick);
        CommunityPanel.button(this, row, "Play", () -> startActivity(new Intent(this, NativeGameActivity.class)));
        row = new LinearLayout(this);
        game.addView(row);
        CommunityPanel.button(this, row, "Settings", () -> startActivity(
                new Intent(this, ChallengeActivity.class).putExtra("ar_settings", true)));
        CommunityPanel.button(this, row, "Updates", () -> ReleaseUpdates.show(this));
        CommunityPanel.label(this, game, "Installed" + ReleaseUpdates.installedLabel(this));
        showImport();

        map = new Spinner(this);
        String[] titles = new String[5];
        for (int index = 0; index < titles.length; index++) titles[index] = NativeGameActivity.titleForMap(index);
        NightTheme.spinner(map, titles);
        arsenal.addView(map);
        for (int index = 0; index < MODES.length; index++) {
            int mode = MODES[index];
            row = new LinearLayout(this);
            arsenal.addView(row);
            CommunityPanel.button(this, row, MODE_NAMES[index], () -> open(mode));
        }
        row = new LinearLayout(this);
        arsenal.addView(row);
        CommunityPanel.button(this, row, "Server Browser", () -> open(5));

        accountPanel = new AccountPanel(this, account, () -> CommunityPanel.open(this, hubReporter));
        setContentView(root);
        root.addView(column, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        show(game);
        ReleaseUpdates.start(this);
        route(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    private LinearLayout page() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        return page;
    }

    private void show(LinearLayout page) {
        game.setVisibility(page == game ? View.VISIBLE : View.GONE);
        arsenal.setVisibility(page == arsenal ? View.VISIBLE : View.GONE);
        account.setVisibility(page == account ? View.VISIBLE : View.GONE);
    }

    /** Follows ar_open and hands account_message to the Account tab. */
    private void route(Intent intent) {
        int screen = intent.getIntExtra("ar_open", 0);
        String message = intent.getStringExtra("account_message");
        if (message != null) accountPanel.notice(message);
        if (screen == 4 || message != null) show(account);
        else if (screen != 0) {
            show(arsenal);
            open(screen);
        } else show(game);
    }

    /** Starts an Arsenal mode on the chosen map; multiplayer modes pass the version check first. */
    private void open(int mode) {
        if (ReleaseUpdates.multiplayerMode(mode) && !ReleaseUpdates.requireMultiplayer(this)) return;
        startActivity(new Intent(this, ChallengeActivity.class)
                .putExtra("ar_map", map.getSelectedItemPosition()).putExtra("challenge", mode));
    }

    private void showImport() {
        importState.setText(GameImport.ready(new File(getFilesDir(), "ios150"))
                ? "Original game imported." : "Import your original IPA to play.");
    }

    private void pick() {
        if (importing) return;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_IPA);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_IPA || result != RESULT_OK || data == null || data.getData() == null) return;
        importing = true;
        importButton.setEnabled(false);
        importState.setText("Importing…");
        File root = new File(getFilesDir(), "ios150");
        new Thread(() -> {
            String message;
            try (InputStream ipa = getContentResolver().openInputStream(data.getData())) {
                GameImport.install(ipa, root, count -> runOnUiThread(() -> importState.setText(
                        "Importing… " + count + " / " + GameImport.FILE_COUNT)));
                message = "Original game imported.";
            } catch (Exception failure) {
                message = "Import failed · " + failure.getMessage();
            }
            String shown = message;
            runOnUiThread(() -> {
                importing = false;
                importButton.setEnabled(true);
                importState.setText(shown);
            });
        }, "IPA import").start();
    }

    @Override protected void onResume() {
        super.onResume();
        accountPanel.resume();
        if (!importing) showImport();
    }

    @Override protected void onPause() {
        accountPanel.paused();
        super.onPause();
    }

    @Override protected void onDestroy() {
        hubReporter.close();
        super.onDestroy();
    }
}
