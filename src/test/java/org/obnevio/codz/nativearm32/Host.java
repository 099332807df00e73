package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

import standin.EngineShadow;
import standin.HubEngineShadow;
import standin.KeyStoreStandIn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do in the host's place: start activities, hand over surfaces, find views. */
final class Host {
    private Host() {}

    static void prepare() {
        KeyStoreStandIn.install();
        EngineShadow.clear();
        HubEngineShadow.clear();
    }

    static SetupActivity launcher() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** Starts the activity the given one asked for last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null && next.getComponent() != null);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Picks the file in the launcher's import, as the system file picker would. */
    static void importFile(SetupActivity launcher, File ipa) throws InterruptedException {
        click(launcher, "Import IPA");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertTrue(Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction()));
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(ipa)));
        await(() -> text(launcher.getWindow().getDecorView(), "Importing") == null);
    }

    /** The launcher after a good import, and the game it started, running on its surface. */
    static NativeGameActivity game() throws Exception {
        SetupActivity launcher = launcher();
        importFile(launcher, ipa(launcher.getCacheDir(), "Payload/Game.app/", GAME_FILES));
        click(launcher, "Play");
        NativeGameActivity game = follow(launcher, NativeGameActivity.class);
        surface(game);
        await(() -> EngineShadow.last("nativeStart") != null);
        return game;
    }

    /** Gives the game its surface at a landscape size, as the window system would. */
    static void surface(NativeGameActivity game) {
        android.view.SurfaceView view = find(game.getWindow().getDecorView(), android.view.SurfaceView.class);
        game.surfaceCreated(view.getHolder());
        game.surfaceChanged(view.getHolder(), 1, 1280, 720);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the looper run until the condition holds, for work on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    static void click(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View button = null;
        for (View view : found) {
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(label)) button = view;
        }
        assertTrue(label + " not clickable", button != null && button.isEnabled());
        button.performClick();
        idle();
    }

    /** The shown view whose text is, or starts with, the given label; null when none. */
    static TextView text(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(label)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                TextView found = text(((ViewGroup) root).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with the given content description. */
    static View described(Activity activity, String description) {
        return described(activity.getWindow().getDecorView(), description);
    }

    static View described(View root, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(description + " not found", !found.isEmpty());
        return found.get(0);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                T found = find(((ViewGroup) root).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An IPA-like zip holding the given files under the given prefix. */
    static File ipa(File directory, String prefix, String... names) throws IOException {
        File file = new File(directory, "game.ipa");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(prefix + name));
                zip.write(("data of " + name).getBytes());
            }
        }
        return file;
    }

    /** Publishes a release with the given APK bytes in the stand-in server's release folder. */
    static void release(String tag, byte[] apk) throws IOException {
        File folder = new File(System.getProperty("releases"), tag);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "COD-Zombies-Recompiled-Android-ARM32.apk"))) {
            out.write(apk);
        }
    }

    /** Empties the release folder, so that other tests see no release. */
    static void withdrawReleases() {
        File[] tags = new File(System.getProperty("releases")).listFiles();
        for (File tag : tags == null ? new File[0] : tags) {
            for (File file : tag.listFiles()) file.delete();
            tag.delete();
        }
    }

    /** Waits until the update worker has done what was queued before. */
    static void drainUpdates() throws Exception {
        ReleaseUpdates.queue.submit(() -> {}).get();
        idle();
    }

    static final String[] GAME_FILES = {"_main.dz", "_derriese.dz", "_nacht.dz", "_verruckt.dz", "_shinonuma.dz"};
}
