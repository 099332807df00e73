/*
 * Stand-in for the native engine libcodz on NativeGameActivity's side: a Robolectric shadow of its
 * native methods. It plays no game. It keeps what the Java side sends, by method name, lets
 * nativeStart block until nativeStop, and lets a caller deliver native's callbacks (onCoop,
 * onPose, onPresent, onReadString, onGamepadFocus) from a thread of its own, as native does.
 */
package standin;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.obnevio.codz.nativearm32.NativeGameActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(NativeGameActivity.class)
public class EngineShadow extends ShadowActivity {
    private static final Map<String, List<Object[]>> CALLS = new ConcurrentHashMap<>();
    private static volatile NativeGameActivity current;

    @RealObject private NativeGameActivity real;
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** Every call of the named native method so far, each as its arguments. */
    public static List<Object[]> calls(String method) {
        return CALLS.computeIfAbsent(method, name -> new CopyOnWriteArrayList<>());
    }

    /** The last arguments of the named native method, or null if it was never called. */
    public static Object[] last(String method) {
        List<Object[]> list = calls(method);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static void clear() {
        CALLS.clear();
    }

    /**
     * Runs a callback against the activity that last called native, on a thread of its own as
     * native would, and waits for that thread.
     */
    public static void fromNative(Consumer<NativeGameActivity> callback) throws InterruptedException {
        NativeGameActivity activity = current;
        Thread thread = new Thread(() -> callback.accept(activity), "codz native");
        thread.start();
        thread.join();
    }

    private void keep(String method, Object... arguments) {
        current = real;
        calls(method).add(arguments);
    }

    @Implementation protected int nativeStart(String path, int renderWidth, int renderHeight, int logicalWidth) {
        keep("nativeStart", path, renderWidth, renderHeight, logicalWidth);
        try {
            stopped.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Implementation protected void nativeStop() { keep("nativeStop"); stopped.countDown(); }
    @Implementation protected void nativeSurface(Surface surface) { keep("nativeSurface", surface); }
    @Implementation protected void nativeResize() { keep("nativeResize"); }
    @Implementation protected void nativeActive(boolean active) { keep("nativeActive", active); }
    @Implementation protected void nativeTouch(int action, int pointer, int x, int y) { keep("nativeTouch", action, pointer, x, y); }
    @Implementation protected void nativeRate(int fps) { keep("nativeRate", fps); }
    @Implementation protected void nativeFov(int degrees) { keep("nativeFov", degrees); }
    @Implementation protected void nativePose(int action) { keep("nativePose", action); }
    @Implementation protected void nativePadState(float lx, float ly, float rx, float ry, float lt, float rt, int buttons) {
        keep("nativePadState", lx, ly, rx, ry, lt, rt, buttons);
    }
    @Implementation protected void nativePadReset(boolean global) { keep("nativePadReset", global); }
    @Implementation protected void nativeOptics(int ads, boolean assist) { keep("nativeOptics", ads, assist); }
    @Implementation protected void nativePadSensitivity(int speed, int aim) { keep("nativePadSensitivity", speed, aim); }
    @Implementation protected void nativeMultiplayer(boolean enabled) { keep("nativeMultiplayer", enabled); }
    @Implementation protected void nativeCoop(int command, int map, int slot, String name, String secret, String runId, int intensity) {
        keep("nativeCoop", command, map, slot, name, secret, runId, intensity);
    }
}
