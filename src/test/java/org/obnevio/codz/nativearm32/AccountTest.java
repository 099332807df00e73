package org.obnevio.codz.nativearm32;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.EngineShadow;
import standin.HubEngineShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class AccountTest {
    @Before public void prepare() {
        Host.prepare();
    }

    /** A name of 6 to 12 characters that the stand-in server has not seen in this run. */
    private static String fresh() {
        return "z" + java.util.UUID.randomUUID().toString().substring(0, 8);
    }

    private static void submit(SetupActivity launcher, String name, String password, String button) {
        Host.click(launcher, "Account");
        ((EditText) Host.described(launcher, "Name")).setText(name);
        ((EditText) Host.described(launcher, "Password")).setText(password);
        Host.click(launcher, button);
    }

    /**
     * Runs the account screen the launcher started, as native would drive it, and brings its
     * result back to the launcher as the system delivers a CLEAR_TOP | SINGLE_TOP intent.
     */
    private static void accountScreen(SetupActivity launcher, String name, String password, int operation) throws Exception {
        ChallengeActivity screen = Host.follow(launcher, ChallengeActivity.class);
        EngineShadow.fromNative(game -> game.onPresent(1, 0));
        assertEquals(java.util.List.of(32, operation, 0, "", "", "", 0),
                java.util.List.of(EngineShadow.last("nativeCoop")));
        String[] answers = new String[3];
        EngineShadow.fromNative(game -> {
            answers[0] = game.onReadString("Name", 0);
            answers[1] = game.onReadString("Password", 1);
        });
        assertEquals(name, answers[0]);
        assertEquals(password, answers[1]);
        EngineShadow.fromNative(game -> game.onCoop(37, name, "", 0));
        Host.await(screen::isFinishing);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(4, back.getIntExtra("ar_open", 0));
        launcher.onNewIntent(back);
        Host.idle();
    }

    private static void unlink(String key) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://hub.example/api/unlink").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + key);
        try (OutputStream out = connection.getOutputStream()) { out.write("{}".getBytes()); }
        assertEquals(200, connection.getResponseCode());
    }

    @Test public void createdAccountLinksAndRelaysThenSignsOut() throws Exception {
        SetupActivity launcher = Host.launcher();
        String name = fresh();
        submit(launcher, name, "secret7", "Create account");
        accountScreen(launcher, name, "secret7", 4);
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Account " + name + " created."));
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Signed in as " + name));
        File record = new File(launcher.getNoBackupFilesDir(), "hub-" + name + ".json");
        assertTrue(record.isFile());

        // The game reports the account: HubReporter verifies it with /api/me and relays a request.
        HubEngineShadow.identity = "3:" + name;
        HubEngineShadow.requests.add("/api/result\n{\"round\":5}");
        Host.click(launcher, "Game");
        Host.click(launcher, "Play");
        NativeGameActivity game = Host.follow(launcher, NativeGameActivity.class);
        Host.await(() -> !HubEngineShadow.replies.isEmpty());
        assertEquals(3, HubEngineShadow.replies.get(0)[0]);
        assertEquals(200, HubEngineShadow.replies.get(0)[1]);
        assertTrue(((String) HubEngineShadow.replies.get(0)[2]).contains("stored"));
        game.finish();

        Host.click(launcher, "Account");
        Host.click(launcher, "Sign out");
        Host.await(() -> Host.text(launcher.getWindow().getDecorView(), "Signed out of " + name) != null);
        assertFalse(record.exists());
        assertNull(AccountClient.current(launcher.getNoBackupFilesDir()));
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Sign in or create an account"));
    }

    @Test public void unknownKeyAsksToSignInAgain() throws Exception {
        SetupActivity launcher = Host.launcher();
        String name = fresh();
        submit(launcher, name, "secret7", "Create account");
        accountScreen(launcher, name, "secret7", 4);
        File record = new File(launcher.getNoBackupFilesDir(), "hub-" + name + ".json");
        unlink(HubVault.open(record).getString("key"));

        HubEngineShadow.identity = "1:" + name;
        Host.click(launcher, "Game");
        Host.click(launcher, "Play");
        NativeGameActivity game = Host.follow(launcher, NativeGameActivity.class);
        Host.await(() -> !record.exists());
        assertFalse((Boolean) HubEngineShadow.polls.get(HubEngineShadow.polls.size() - 1)[1]);
        game.finish();
    }

    @Test public void wrongPasswordIsRefusedWithServersMessage() throws Exception {
        SetupActivity launcher = Host.launcher();
        String name = fresh();
        submit(launcher, name, "secret7", "Create account");
        accountScreen(launcher, name, "secret7", 4);
        Host.click(launcher, "Sign out");
        Host.await(() -> Host.text(launcher.getWindow().getDecorView(), "Signed out of") != null);

        submit(launcher, name, "secret8", "Sign in");
        accountScreen(launcher, name, "secret8", 1);
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Wrong name or password."));
        assertNull(AccountClient.current(launcher.getNoBackupFilesDir()));
    }

    @Test public void shortNameIsRefusedBeforeAnythingStarts() {
        SetupActivity launcher = Host.launcher();
        submit(launcher, "abc", "secret7", "Create account");
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Use 6–12 letters, numbers, - or _"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test public void checkFollowsThePromptsRules() {
        assertNull(AccountClient.check("abcdef", "123456", true));
        assertNotNull(AccountClient.check("abcdefghijklm", "123456", true));
        assertNotNull(AccountClient.check("abc def", "123456", true));
        assertNotNull(AccountClient.check("abcdef", "12345", true));
        assertNotNull(AccountClient.check("abcdef", "1234567890123", true));
        assertNull(AccountClient.check("ab", "x", false));
        assertNotNull(AccountClient.check("ab", "", false));
        assertNotNull(AccountClient.check("a", "x", false));
    }

    @Test public void nativeRefusalAndCloseReturnWithTheirMessage() throws Exception {
        SetupActivity launcher = Host.launcher();
        submit(launcher, "player1", "secret7", "Create account");
        ChallengeActivity screen = Host.follow(launcher, ChallengeActivity.class);
        EngineShadow.fromNative(game -> game.onCoop(37, "player1", "Name not available.", 5));
        Host.await(screen::isFinishing);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals("Name not available.", back.getStringExtra("account_message"));
        launcher.onNewIntent(back);
        Host.idle();

        submit(launcher, "player1", "secret7", "Create account");
        screen = Host.follow(launcher, ChallengeActivity.class);
        EngineShadow.fromNative(game -> game.onCoop(31, "", "", 0));
        Host.await(screen::isFinishing);
        assertEquals("The game's Online service closed. Try again.",
                shadowOf(screen).getNextStartedActivity().getStringExtra("account_message"));
    }
}
