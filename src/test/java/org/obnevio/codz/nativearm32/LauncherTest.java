/*
 * Covers SetupActivity, the launcher, and the screens it starts, driven through Host as a user and
 * the system would drive them. The tests import a zip shaped like an IPA, press Play, read the
 * intents that buttons start, and hand surfaces to the started activities. Results are read from
 * visible text, toasts, started intents and the native calls EngineShadow records. A null from
 * EngineShadow.last shows that a native call never happened.
 */
package org.obnevio.codz.nativearm32;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EngineShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class LauncherTest {
    @Before public void prepare() {
        Host.prepare();
    }

    @Test public void importedGameStartsNativeOnItsThread() throws Exception {
        SetupActivity launcher = Host.launcher();
        Host.importFile(launcher, Host.ipa(launcher.getCacheDir(), "Payload/Game.app/", Host.GAME_FILES));
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Original game imported."));
        // A good import leaves files under files/ios150 that GameImport.ready accepts.
        assertTrue(GameImport.ready(new File(launcher.getFilesDir(), "ios150")));

        Host.click(launcher, "Play");
        NativeGameActivity game = Host.follow(launcher, NativeGameActivity.class);
        Host.surface(game);
        Host.await(() -> EngineShadow.last("nativeStart") != null);
        // nativeStart's first argument is the import folder, so the engine is pointed at the files
        // imported above.
        assertTrue(((String) EngineShadow.last("nativeStart")[0]).endsWith("files/ios150"));
        assertNull(Host.text(game.getWindow().getDecorView(), "Setup failed"));
        game.onBackPressed();
    }

    @Test public void gameWithoutImportAsksForIt() throws Exception {
        SetupActivity launcher = Host.launcher();
        Host.click(launcher, "Play");
        NativeGameActivity game = Host.follow(launcher, NativeGameActivity.class);
        Host.surface(game);
        // Without an import, the test polls until the error text appears, because the failure is
        // reported after the surface is handed over rather than at once.
        Host.await(() -> Host.text(game.getWindow().getDecorView(), "Setup failed") != null);
        assertEquals("Setup failed · Import your original IPA first.",
                Host.text(game.getWindow().getDecorView(), "Setup failed").getText().toString());
        assertNull(EngineShadow.last("nativeStart"));
    }

    @Test public void importRefusesZipWithoutTheGame() throws Exception {
        SetupActivity launcher = Host.launcher();
        // A zip without the Payload/Game.app/ prefix is refused as not an IPA.
        Host.importFile(launcher, Host.ipa(launcher.getCacheDir(), "Other/", Host.GAME_FILES));
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Import failed · This file is not an IPA"));
        Host.importFile(launcher, Host.ipa(launcher.getCacheDir(), "Payload/Game.app/", "_main.dz", "_nacht.dz"));
        // With only _main.dz and _nacht.dz present, the error names _derriese.dz, the first
        // missing name in GAME_FILES order.
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Import failed · The IPA lacks _derriese.dz"));
        File root = new File(launcher.getFilesDir(), "ios150");
        assertFalse(GameImport.ready(root));
        // A failed import leaves the folder not ready and no partial .part file behind.
        assertFalse(new File(root, "_main.dz.part").exists());
    }

    @Test public void buttonsStartTheirScreens() {
        SetupActivity launcher = Host.launcher();
        Host.click(launcher, "Settings");
        // Settings starts a screen with ar_settings set to true.
        assertTrue(shadowOf(launcher).getNextStartedActivity().getBooleanExtra("ar_settings", false));

        Host.click(launcher, "Arsenal");
        android.widget.Spinner map = Host.find(launcher.getWindow().getDecorView(), android.widget.Spinner.class);
        // Spinner position 3 is passed on as ar_map 3, together with challenge 1, to
        // ChallengeActivity.
        map.setSelection(3);
        Host.click(launcher, "New game");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("ar_map", -1));
        assertEquals(1, started.getIntExtra("challenge", -1));

        // Multiplayer modes wait for the version check; before it passes they start nothing.
        Host.click(launcher, "Server Browser");
        Host.click(launcher, "Host local co-op");
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test public void accountMessageOpensAccountTab() {
        SetupActivity launcher = Host.launcher();
        // ar_open 4 with an account_message opens the account tab and shows the message; the
        // absent Import IPA text shows that the setup tab is hidden.
        launcher.onNewIntent(new Intent(launcher, SetupActivity.class).putExtra("ar_open", 4)
                .putExtra("account_message", "Welcome back."));
        Host.idle();
        TextView notice = Host.text(launcher.getWindow().getDecorView(), "Welcome back.");
        assertNotNull(notice);
        assertNotNull(Host.text(launcher.getWindow().getDecorView(), "Sign in or create an account"));
        assertNull(Host.text(launcher.getWindow().getDecorView(), "Import IPA"));
    }

    @Test public void arsenalMapEndsWithItsOwnMessageWithoutPatchData() throws Exception {
        SetupActivity launcher = Host.launcher();
        Host.importFile(launcher, Host.ipa(launcher.getCacheDir(), "Payload/Game.app/", Host.GAME_FILES));
        Host.click(launcher, "Arsenal");
        Host.click(launcher, "New game");
        ChallengeActivity map = Host.follow(launcher, ChallengeActivity.class);
        Host.surface(map);
        // Without patch data the map screen ends itself, so the test waits for finishing before
        // checking the toast.
        Host.await(map::isFinishing);
        assertEquals("Game setup failed. Check your game files and storage.", ShadowToast.getTextOfLatestToast());
        assertNull(EngineShadow.last("nativeStart"));
    }

    @Test public void settingsOnlyShowsThePanelAndFinishesOnClose() throws Exception {
        SetupActivity launcher = Host.launcher();
        Host.click(launcher, "Settings");
        ChallengeActivity settings = Host.follow(launcher, ChallengeActivity.class);
        Host.surface(settings);
        // A game thread would fail at once here, without an import, and end the activity.
        Thread.sleep(300);
        // Runs whatever the wait let other threads post, so a failure would already have finished
        // the activity.
        Host.idle();
        android.app.Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertFalse(settings.isFinishing());
        // Only Close ends the activity, and the engine is never started in this mode.
        Host.click(panel.getWindow().getDecorView(), "Close");
        assertTrue(settings.isFinishing());
        assertNull(EngineShadow.last("nativeStart"));
    }
}
