/*
 * Drives NativeGameActivity under Robolectric on a landscape 800×450dp screen and checks two
 * things: what reaches the native side, as recorded by EngineShadow, and what native callbacks do
 * to the screen. Each test gets a running game from Host.game(), which imports a fake IPA, presses
 * Play and waits for nativeStart. EngineShadow.fromNative plays an engine callback, and Host.idle
 * runs the main looper so that posted UI work is done before assertions. Co-op tests publish a
 * release first so the version check passes, and the @After hook removes it again.
 */
package org.obnevio.codz.nativearm32;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowDialog;

import standin.EngineShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class GameScreenTest {
    /**
     * Resets the key store and the recorded native calls, so EngineShadow.last sees only this
     * test's calls.
     */
    @Before public void prepare() {
        Host.prepare();
    }

    /**
     * Deletes published releases, so a release from one test cannot pass the version check in the
     * next.
     */
    @After public void withdraw() {
        Host.withdrawReleases();
    }

    /**
     * Builds a one-pointer ACTION_MOVE from SOURCE_JOYSTICK: left stick on X/Y, right stick on
     * Z/RZ, triggers on LTRIGGER and GAS, d-pad on HAT_X. The tests expect nativePadState to
     * receive these values in this same order.
     */
    private static MotionEvent stick(float lx, float ly, float rx, float ry, float lt, float rt, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, lx);
        coords.setAxisValue(MotionEvent.AXIS_Y, ly);
        coords.setAxisValue(MotionEvent.AXIS_Z, rx);
        coords.setAxisValue(MotionEvent.AXIS_RZ, ry);
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, lt);
        coords.setAxisValue(MotionEvent.AXIS_GAS, rt);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * Device id -1, with no repeat count, meta state, scan code or flags, so only action, key code
     * and source vary between tests.
     */
    private static KeyEvent key(int action, int code, int source) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, code, 0, 0, -1, 0, 0, source);
    }

    /** Presses and releases the menu key, which opens the settings panel. */
    private static void pressMenu(NativeGameActivity game) {
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, InputDevice.SOURCE_KEYBOARD));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, InputDevice.SOURCE_KEYBOARD));
        // Lets the main looper show the settings panel before callers look for it.
        Host.idle();
    }

    @Test public void gamepadReachesNativeAndSettingsResetIt() throws Exception {
        NativeGameActivity game = Host.game();
        // Worked example: hat X of 1 with no buttons held gives a mask of 1 << 13 (8192) as the
        // seventh argument, after the six axis values passed through unchanged.
        assertTrue(game.dispatchGenericMotionEvent(stick(0.5f, -0.25f, 0.75f, 1f, 0.5f, 1f, 1f)));
        assertEquals(List.of(0.5f, -0.25f, 0.75f, 1f, 0.5f, 1f, 1 << 13), List.of(EngineShadow.last("nativePadState")));

        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, InputDevice.SOURCE_GAMEPAD)));
        // Holding Y adds bit 3 while the hat bit stays set, so the mask is 8 | 8192 = 8200.
        assertEquals((1 << 3) | (1 << 13), EngineShadow.last("nativePadState")[6]);
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y, InputDevice.SOURCE_GAMEPAD)));
        // Releasing Y clears only bit 3, and the hat bit from the earlier motion is kept.
        assertEquals(1 << 13, EngineShadow.last("nativePadState")[6]);

        // A keyboard letter and a keyboard arrow are left for the default dispatch.
        int sent = EngineShadow.calls("nativePadState").size();
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_KEYBOARD));
        // An unchanged call count shows that neither key produced a pad-state call.
        assertEquals(sent, EngineShadow.calls("nativePadState").size());

        // The menu key opens settings, which drops the held pad state.
        pressMenu(game);
        // Opening the panel calls nativePadReset(false) and nativeActive(false); only their first
        // arguments are checked.
        assertEquals(false, EngineShadow.last("nativePadReset")[0]);
        assertEquals(false, EngineShadow.last("nativeActive")[0]);
        // While settings are open, the pad no longer reaches the game.
        assertFalse(game.dispatchGenericMotionEvent(stick(1, 1, 1, 1, 1, 1, 0)));
        game.finish();
    }

    @Test public void poseAndPerkEventsFromNative() throws Exception {
        NativeGameActivity game = Host.game();
        // Plays the engine calling onPose(1), and idling delivers what that callback posts before
        // the Jump view is touched.
        EngineShadow.fromNative(screen -> screen.onPose(1));
        Host.idle();
        Host.described(game, "Jump").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, EngineShadow.last("nativePose")[0]);
        // Left Ctrl from a keyboard sends pose 2, a different value from the 1 that the Jump view
        // sends.
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, InputDevice.SOURCE_KEYBOARD));
        assertEquals(2, EngineShadow.last("nativePose")[0]);

        // After onCoop with 33 and a last argument of 3, a Primary button appears; clicking it
        // sends nativeCoop starting with 31 and 1.
        EngineShadow.fromNative(screen -> screen.onCoop(33, "", "", 3));
        Host.idle();
        Host.click(game, "Primary");
        assertEquals(List.of(31, 1, 0, "", "", "", 0), List.of(EngineShadow.last("nativeCoop")));
        // The same code with 2 as the last argument removes the Primary button.
        EngineShadow.fromNative(screen -> screen.onCoop(33, "", "", 2));
        Host.idle();
        assertEquals(null, Host.text(game.getWindow().getDecorView(), "Primary"));
        game.finish();
    }

    /** The settings panel's Co-op Rooms page, once the version check has passed. */
    private static android.view.View coopRooms(NativeGameActivity game) throws Exception {
        Host.drainUpdates();
        pressMenu(game);
        android.view.View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Host.click(panel, "Co-op Rooms");
        return panel;
    }

    @Test public void coopFormChecksNicknameAndCode() throws Exception {
        // A published v1.0.0 release lets the version check pass, which the co-op form needs.
        Host.release("v1.0.0", new byte[]{1});
        NativeGameActivity game = Host.game();
        android.view.View panel = coopRooms(game);
        ((Spinner) Host.described(panel, "Network")).setSelection(1);
        Host.idle();
        EditText nick = (EditText) Host.described(panel, "Room Nickname");
        // The accented é breaks the nickname rule, so Create Room sets a field error instead of
        // calling native.
        nick.setText("Joé");
        Host.click(panel, "Create Room");
        assertEquals("Use 1 to 20 characters without accents.", String.valueOf(nick.getError()));

        nick.setText("Player");
        ((Spinner) Host.described(panel, "Room Action")).setSelection(1);
        Host.idle();
        EditText code = (EditText) Host.described(panel, "16-character code");
        // This code and the next differ only in their last character; the first is refused and
        // nothing is sent.
        code.setText("abcdefghjkmnpqr1");
        Host.click(panel, "Join");
        assertEquals("Check the 16-character code.", String.valueOf(code.getError()));
        assertEquals(null, EngineShadow.last("nativeCoop"));

        code.setText("abcdefghjkmnpqr2");
        Host.click(panel, "Join");
        // The accepted code reaches native upper-cased, with 5 first and the nickname in the
        // fourth slot.
        assertEquals(List.of(5, 0, 0, "Player", "ABCDEFGHJKMNPQR2", "", 0), List.of(EngineShadow.last("nativeCoop")));
        game.finish();
    }

    @Test public void serverBrowserListsJoinsRefreshesAndCloses() throws Exception {
        Host.release("v1.0.0", new byte[]{1});
        NativeGameActivity game = Host.game();
        Host.click(coopRooms(game), "Server Browser");
        assertEquals(List.of(10, 0, 0, "", "", "", 0), List.of(EngineShadow.last("nativeCoop")));

        // Rows are separated by newlines and fields by pipes, and the middle row is malformed.
        // Clicking Room B sends index 1, so the broken row takes no index. The 77 given to onCoop
        // comes back as the third nativeCoop argument.
        EngineShadow.fromNative(screen -> screen.onCoop(5, "2 rooms", "2|3|4|Room A\nbroken|line\n0|0|4|Room B", 77));
        Host.idle();
        android.app.Dialog browser = ShadowDialog.getLatestDialog();
        Host.text(browser.getWindow().getDecorView(), "Room B").performClick();
        assertEquals(List.of(12, 1, 77, "", "", "", 0), List.of(EngineShadow.last("nativeCoop")));
        Host.click(browser.getWindow().getDecorView(), "Refresh");
        assertEquals(List.of(11, 0, 0, "", "", "", 0), List.of(EngineShadow.last("nativeCoop")));

        // onCoop with 6 closes the browser dialog.
        EngineShadow.fromNative(screen -> screen.onCoop(6, "", "", 0));
        Host.idle();
        assertFalse(browser.isShowing());
        game.finish();
    }

    @Test public void readStringBlocksNativeUntilConfirmedOrCancelled() throws Exception {
        NativeGameActivity game = Host.game();
        String[] answers = {"unset", "unset"};
        for (int round = 0; round < 2; round++) {
            // A copy of the loop counter, since the lambda can capture only effectively final
            // locals.
            int index = round;
            // onReadString blocks its caller until the dialog is answered, so it runs on its own
            // thread, which must still be alive while the dialog shows.
            Thread caller = new Thread(() -> answers[index] = game.onReadString("Room name", 0), "codz native");
            caller.start();
            Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ROOM NAME") != null);
            android.view.View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(caller.isAlive());
            Host.find(dialog, EditText.class).setText("Bunker");
            Host.click(dialog, index == 0 ? "Confirm" : "Cancel");
            // The join waits at most five seconds, so a caller left blocked fails the assertion
            // below instead of hanging the test.
            caller.join(5000);
            assertFalse(caller.isAlive());
        }
        assertEquals("Bunker", answers[0]);
        // Cancel gives null even though text was typed into the field.
        assertEquals(null, answers[1]);
        game.finish();
    }
}
