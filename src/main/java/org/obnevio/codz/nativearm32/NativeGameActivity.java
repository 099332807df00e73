/*
 * Runs the native game on a SurfaceView and layers Android widgets over it: a status pill, jump
 * and crouch buttons, a gamepad focus frame, perk views, a settings dialog, a co-op lobby and a
 * public server browser. onCreate builds the views and reads preferences, and layout changes and
 * surface callbacks feed updateDisplay. updateDisplay sizes the surface through ScreenLayout and,
 * once a landscape layout and a ready surface coincide, starts nativeStart on a worker thread.
 * Native code calls back into onPose, onCoop, onPresent, onGamepadFocus and onReadString from its
 * own thread; each hops to the UI thread, and onReadString blocks its caller on a latch until the
 * user answers. Most settings are written to SharedPreferences and pushed to native together, and
 * touch and focus coordinates use a logical space 320 pixels high.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements SurfaceHolder.Callback so that surface creation, size changes and destruction go
 * straight to the native renderer and to updateDisplay.
 */
public class NativeGameActivity extends Activity implements SurfaceHolder.Callback {
    // Frame rate cap choices. 0 = unlimited.
    private static final int[] CAPS = {0, 30, 45, 60, 75, 90, 100, 120, 144, 165,
            180, 200, 240, 300, 360};
    /**
     * Fixed vertical extent of the game's coordinate space. Touches, the focus frame and the perk
     * layout all scale by surface height over 320, while the width varies and is held in
     * logicalWidth.
     */
    private static final int LOGICAL_HEIGHT = 320;
    /**
     * Labels for the co-op map spinner. The selected index is saved as "level" and passed to
     * native as the map argument; titleForMap keeps its own five-entry list, whose fifth entry is
     * used for scene 4.
     */
    private static final String[] MAPS = {"Nacht der Untoten", "Zombie Verrückt", "Shi No Numa", "Der Riese"};
    private SurfaceView game;
    private FrameLayout surfaceRoot;
    /**
     * Last ScreenLayout applied, or null before the first pass. updateDisplay compares against it
     * so that views are re-laid out and the buffer is resized only when the sizes actually change.
     */
    private ScreenLayout layout;
    private SharedPreferences prefs;
    private GamepadInput controller;
    private PadFocus padFocus;
    private PoseButton jumpKey, duckKey;
    private TextView perkCost;
    private ImageView perkShield;
    private ImageButton perkHand;
    private Button arExtra;
    private TextView status;
    private TextView renderInfo;
    /**
     * started flips once, when the native game thread is launched. lowRam and television come from
     * the system and feed ScreenLayout. soloUnlocked and soloGod mirror the solo test panel and
     * are updated by native event 22.
     */
    private boolean started, showFps, lowRam, television, soloUnlocked, soloGod;
    /**
     * renderScale is 0 for Auto or one of 100, 80 and 65 percent. setPadSensitivity clamps
     * padSpeed to 90..540 and padAim to 25..100. shieldIndex sets the horizontal position of the
     * perk badge.
     */
    private int ads, renderScale, shieldIndex, padSpeed = 240, padAim = 50;
    /**
     * A serviceMs of -2 means no ping has been reported, so meterText adds nothing; meterText
     * decodes all other values. logicalWidth starts at 480 and is replaced by ScreenLayout. scene
     * and challenge stay 0 unless this is a ChallengeActivity.
     */
    private int logicalWidth = 480, requestedFps = 60, requestedFov = 110, serviceMs = -2, scene, challenge;
    /**
     * waiting is true while the co-op lobby is up and blocks settings, shortcuts and controller
     * keys. online comes from native event 4 and keeps the game running while settings are open.
     * onlySettings makes the activity show only the settings panel and finish when it closes.
     */
    private boolean noAssist, waiting, foreground = true, playerControls, surfaceReady, onlySettings, showService = true, online;
    /**
     * Elapsed-realtime deadline; until it passes, onPresent leaves the status text alone.
     */
    private long ignoreBefore;
    /**
     * challengeCover is the loading screen over the surface. While it is non-null, gamepad input
     * is not forwarded and B leaves the session. creatingName is volatile because onReadString
     * writes it on the native caller's thread.
     */
    private TextView challengeState; private View challengeCover; private Button startManual; AccountFlow accountFlow; private volatile String creatingName = "";
    private HubReporter hubReporter;
    /**
     * Result of ReleaseUpdates.start. The game thread blocks on it before starting a multiplayer
     * challenge and leaves if it yields false.
     */
    private Future<Boolean> multiplayerVersion;
    private volatile boolean registering;
    private boolean settingsOpen;
    /**
     * panel is the settings dialog, browser is the public room list and lobby is the co-op room
     * dialog. While browser is non-null, showSettings refuses to open.
     */
    private Dialog panel, browser, lobby; private Button publicRefresh; private LinearLayout publicRows;
    private Button ready, copy, reconnect, createAccount, changeAccount; private TextView roster,publicStatus;
    /**
     * Non-null only while a multicast lock is acquired. enableDiscovery then does nothing, and
     * releaseDiscovery frees the lock and clears the field.
     */
    private WifiManager.MulticastLock multicast;

    static { System.loadLibrary("codz"); }

    /** Player-body state from the game: controls present, crouching, and pose keys hidden. */
    public void onPose(final int flags) {
        // Runs on a native thread, so the work is posted to the UI thread. Bit 0 means controls
        // are present, bit 1 means crouching and bit 2 hides the pose keys. Flags 3 show both keys
        // with crouch highlighted; flags 5 keep controls but hide the keys.
        runOnUiThread(() -> {
            playerControls = (flags & 1) != 0;
            // The first time controls appear, the loading cover is removed for good. Clearing the
            // field also lets gamepad input reach the controller again in both dispatch methods.
            if (playerControls && challengeCover != null) {
                surfaceRoot.removeView(challengeCover);
                challengeCover = null;
            }
            boolean showKeys = playerControls && (flags & 4) == 0;
            jumpKey.setVisibility(showKeys ? View.VISIBLE : View.GONE);
            duckKey.setVisibility(showKeys ? View.VISIBLE : View.GONE);
            duckKey.setSelected((flags & 2) != 0);
            duckKey.invalidate();
        });
    }

    /**
     * Builds the whole view tree in code and wires up input. The native game does not start here;
     * updateDisplay starts it later, once the surface is ready and the layout is landscape.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        SetupActivity.setGameIcon(this);
        NightTheme.fonts(this);
        // Only the ChallengeActivity subclass reads routing extras. scene is clamped to 0..4, and
        // challenge must be 1..8 or 12, so an out-of-range value such as 9 falls back to 1.
        if (this instanceof ChallengeActivity) {
            Intent route = getIntent();
            scene = route.getIntExtra("ar_map", 0);
            if (scene < 0 || scene > 4) scene = 0;
            challenge = route.getIntExtra("challenge", 1);
            if (challenge < 1 || challenge > 8 && challenge != 12) challenge = 1;
            onlySettings = route.getBooleanExtra("ar_settings", false);
        }
        // Starts the multiplayer version check and passes nativeMultiplayer as its callback. The
        // game thread in updateDisplay waits on the returned Future.
        multiplayerVersion = ReleaseUpdates.start(this, this::nativeMultiplayer);
        // No community reporter is created in settings-only mode or for challenges 2 and 3, so
        // hubReporter may be null and every use of it checks first.
        if (!onlySettings && challenge != 2 && challenge != 3) hubReporter = new HubReporter(this);
        // The plain activity reads getPreferences, while any challenge uses a fixed named
        // preferences file.
        prefs = challenge == 0 ? getPreferences(MODE_PRIVATE)
                : getSharedPreferences("org.obnevio.codz.nativearm32.NativeGameActivity", MODE_PRIVATE);
        showFps = prefs.getBoolean("show_fps", true);
        showService = prefs.getBoolean("show_service_ping", true);
        ads = prefs.getInt("ads_percent", 100);
        noAssist = prefs.getBoolean("no_assist", false);
        // Pushes the stored ADS scale and assist choice to native right away and writes them back.
        saveOptics();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky fullscreen with a stable layout. The same flags are set again in
        // onResume and when the settings panel closes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // On API 28 and later, lets the content extend into the display cutout along the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        ActivityManager manager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        lowRam = manager != null && manager.isLowRamDevice();
        int screenType = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK;
        television = screenType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        renderScale = prefs.getInt("render_scale", 0);
        // Any stored value other than 100, 80 or 65 becomes 0, which means Auto.
        if (renderScale != 100 && renderScale != 80 && renderScale != 65) renderScale = 0;

        FrameLayout root = new FrameLayout(this);
        surfaceRoot = root;
        root.setBackgroundColor(Color.BLACK);
        game = new SurfaceView(this);
        root.addView(game, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus in touch mode lets the surface receive key events without a tap first.
        game.setFocusableInTouchMode(true);
        game.requestFocus();
        padFocus = new PadFocus();
        root.addView(padFocus, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Splitting lets one finger hold a pose button while another moves on the surface.
        root.setMotionEventSplittingEnabled(true);
        root.addView(jumpKey = new PoseButton(1));
        root.addView(duckKey = new PoseButton(2));
        // The sink passes the seven axis and button values straight to nativePadState, and passes
        // reset's flag to nativePadReset.
        controller = new GamepadInput(this, new GamepadInput.Sink() {
            @Override public void state(float lx, float ly, float rx, float ry, float lt,
                                        float rt, int buttons) { nativePadState(lx, ly, rx, ry, lt, rt, buttons); }
            @Override public void reset(boolean settings) { nativePadReset(settings); }
        });
        status = new TextView(this);
        status.setText("Preparing game…");
        status.setTextColor(Color.WHITE);
        status.setTextSize(12);
        status.setPadding(12, 4, 12, 4);
        status.setBackgroundColor(0x99000000);
        status.setMinWidth(dp(110));
        status.setMinHeight(dp(24));
        status.setGravity(Gravity.CENTER);
        root.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Recomputes the layout only when the root's width or height changed, comparing the new
        // right minus left and bottom minus top with the old ones. Posting defers the work until
        // the current layout pass ends.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) v.post(this::updateDisplay);
        });
        perkShield = new ImageView(this);
        perkShield.setImageBitmap(sprite("mk-hud"));
        perkShield.setContentDescription("Mule Kick");
        perkShield.setVisibility(View.GONE);
        root.addView(perkShield);
        perkHand = new ImageButton(this);
        perkHand.setBackgroundColor(Color.TRANSPARENT);
        perkHand.setImageBitmap(sprite("mk-use"));
        perkHand.setPadding(0, 0, 0, 0);
        perkHand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        perkHand.setContentDescription("Buy Mule Kick for 4000 points");
        perkHand.setVisibility(View.GONE);
        // Tapping the hand sends command 31 with argument 2 to native.
        perkHand.setOnClickListener(v -> nativeCoop(31, 2, 0, "", "", "", 0));
        perkCost = new TextView(this);
        perkCost.setText("Mule Kick\n[Cost: 4000]");
        perkCost.setGravity(Gravity.CENTER);
        perkCost.setTextColor(Color.WHITE);
        perkCost.setShadowLayer(3, 1, 1, Color.BLACK);
        perkCost.setVisibility(View.GONE);
        root.addView(perkCost);
        root.addView(perkHand);
        // perkLayout needs a measured height, so it runs after the first layout and returns early
        // while the height is still zero.
        root.post(this::perkLayout);
        arExtra = new Button(this);
        arExtra.setVisibility(View.GONE);
        NightTheme.button(arExtra, true);
        FrameLayout.LayoutParams extraParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        extraParams.topMargin = dp(32);
        root.addView(arExtra, extraParams);
        // A settings-only launch opens the panel once layout is done; challenges show the loading
        // cover instead.
        if (onlySettings) root.post(this::showSettings);
        else if (challenge > 0) challengeLoading(root);
        setContentView(root);
        // Surface callbacks are registered after setContentView. surfaceChanged then drives
        // updateDisplay and the game start.
        game.getHolder().addCallback(this);

        // Tapping the counter cycles common frame rates; holding it opens settings.
        status.setOnClickListener(v -> {
            // With the counter hidden, a tap opens settings. With it shown, taps cycle 60, 90,
            // 120, 60, skipping 120 if the display tops out lower. Any other current value, such
            // as 144, goes back to 60.
            if (!showFps) showSettings();
            else setRate(requestedFps == 60 ? 90 : requestedFps == 90 && maxHz() >= 120 ? 120 : 60);
        });
        status.setOnLongClickListener(v -> { showSettings(); return true; });

        // An intent extra wins over the saved value. setRate, setFov and setPadSensitivity each
        // validate or clamp their input and persist it, so these calls also normalize the stored
        // preferences.
        setRate(getIntent().getIntExtra("fps", prefs.getInt("fps", 60)));
        setFov(getIntent().getIntExtra("fov", prefs.getInt("fov", 110)));
        setPadSensitivity(prefs.getInt("pad_speed", 240), prefs.getInt("pad_aim", 50));
        game.setOnTouchListener((view, event) -> {
            // Touches are dropped until the game has started and while the view has no size, which
            // also prevents division by zero in the scaling below.
            if (!started || view.getWidth() <= 0 || view.getHeight() <= 0) return true;
            int action = event.getActionMasked();
            // By default only the pointer that changed is sent. MOVE and CANCEL send every
            // pointer, because they apply to all of them.
            int first = event.getActionIndex(), limit = first + 1;
            // A fresh first touch clears any held controller state, so touch and pad input do not
            // mix.
            if (action == MotionEvent.ACTION_DOWN) controller.reset(false);
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
                first = 0; limit = event.getPointerCount();
            }
            // Native action codes are 2 for move, 0 for down or pointer down, and 1 for everything
            // else, including up, pointer up and cancel.
            int translated = action == MotionEvent.ACTION_MOVE ? 2
                    : action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                    ? 0 : 1;
            for (int index = first; index < limit; index++) {
                // Scales each coordinate into logical space and clamps it. On a 1920-pixel-wide
                // view with logicalWidth 480, x = 1919 maps to 1919 * 480 / 1920 = 479, the last
                // column.
                int x = Math.max(0, Math.min(logicalWidth - 1,
                        (int) (event.getX(index) * logicalWidth / view.getWidth())));
                int y = Math.max(0, Math.min(LOGICAL_HEIGHT - 1,
                        (int) (event.getY(index) * LOGICAL_HEIGHT / view.getHeight())));
                nativeTouch(translated, event.getPointerId(index), x, y);
            }
            return true;
        });
    }

    /**
     * Clamps look speed to 90..540 and ADS aim to 25..100, applies both to native and persists
     * them. For example, a speed of 600 becomes 540 and an aim of 10 becomes 25.
     */
    private void setPadSensitivity(int speed, int aim) {
        padSpeed = Math.max(90, Math.min(540, speed));
        padAim = Math.max(25, Math.min(100, aim));
        nativePadSensitivity(padSpeed, padAim);
        prefs.edit().putInt("pad_speed", padSpeed).putInt("pad_aim", padAim).apply();
    }

    /**
     * Converts density-independent pixels to physical pixels, rounded; at density 2.75, dp(48) is
     * 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout stack() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Creates a themed line of body text and appends it to parent. hint, slider and pick all build
     * on it.
     */
    private TextView label(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTypeface(NightTheme.body);
        view.setTextColor(NightTheme.PAPER);
        view.setTextSize(16);
        view.setPadding(0, dp(4), 0, dp(2));
        parent.addView(view);
        return view;
    }

    /**
     * A label with smaller, dimmer text, used for explanations under controls.
     */
    private TextView hint(LinearLayout parent, String text) {
        TextView view = label(parent, text);
        view.setTextColor(NightTheme.MUTED);
        view.setTextSize(14);
        return view;
    }

    /**
     * Three captions get NightTheme's emphasized style. In a horizontal parent, each button gets
     * zero width and weight 1, so buttons share the row evenly.
     */
    private Button btn(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        NightTheme.button(button, text.equals("Server Browser") || text.equals("Continue")
                || text.equals("Refresh"));
        button.setText(text);
        button.setOnClickListener(listener);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL)
            parent.addView(button, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        else parent.addView(button);
        return button;
    }

    /**
     * The label shows the name and the formatted value and is rewritten on every user change.
     * Programmatic progress changes fail the user check, so the initial setProgress does not fire
     * the callback.
     */
    private SeekBar slider(LinearLayout parent, String name, int max, int value, Format format, Value changed) {
        TextView view = label(parent, name + "   " + format.format(value));
        SeekBar seekBar = new SeekBar(this);
        seekBar.setThumbTintList(ColorStateList.valueOf(NightTheme.PAPER));
        seekBar.setProgressTintList(ColorStateList.valueOf(0xffc1291d));
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setKeyProgressIncrement(1);
        seekBar.setContentDescription(name);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int next, boolean user) {
                if (!user) return;
                changed.change(next);
                view.setText(name + "   " + format.format(next));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        parent.addView(seekBar);
        return seekBar;
    }

    /**
     * Reports the switch as 1 or 0 through the same Value callback that sliders and spinners use.
     * The listener is attached after setChecked, so the initial state is not reported.
     */
    private Switch toggle(LinearLayout parent, String label, boolean checked, Value listener) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextSize(16);
        view.setTextColor(NightTheme.PAPER);
        view.setTypeface(NightTheme.body);
        view.setThumbTintList(NightTheme.colors());
        view.setTrackTintList(NightTheme.colors().withAlpha(118));
        view.setMinHeight(dp(40));
        view.setChecked(checked);
        view.setOnCheckedChangeListener((button, enabled) -> listener.change(enabled ? 1 : 0));
        parent.addView(view);
        return view;
    }

    /**
     * Adds a label and a dropdown spinner. The selection is set before changed attaches any
     * listener.
     */
    private Spinner pick(LinearLayout parent, String name, String[] values, int current) {
        label(parent, name);
        Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
        spinner.setPrompt(name);
        spinner.setContentDescription(name);
        NightTheme.spinner(spinner, values);
        spinner.setSelection(current);
        spinner.setMinimumHeight(dp(40));
        parent.addView(spinner);
        return spinner;
    }

    /**
     * Routes spinner selections to a Value by index. A spinner can also report its current
     * selection after a listener is attached, so handlers should tolerate receiving the same index
     * again.
     */
    private void changed(Spinner spinner, Value listener) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                listener.change(index);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Returns the highest refresh rate, rounded, among display modes with the current physical
     * resolution. Modes at other resolutions are ignored, so picking a rate never changes
     * resolution. A current 60 Hz mode with 90 and 120 Hz modes at the same size gives 120.
     */
    private int maxHz() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float result = current.getRefreshRate();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight())
                result = Math.max(result, mode.getRefreshRate());
        }
        return Math.round(result);
    }

    /** Appends the community server ping to the status text when enabled. */
    private String meterText(String base) {
        // serviceMs keeps the latency in its low 28 bits and sets 0x10000000 for a previous
        // reading. Any negative value other than -2 shows "Server --". For example, 0x10000023
        // reads "Last server 35 ms" and 0 reads "Server <1 ms".
        if (!showService || serviceMs == -2) return base;
        int latency = serviceMs & 0x0fffffff;
        String last = serviceMs >= 0x10000000 ? "Last server " : "Server ";
        String suffix = serviceMs < 0 ? "Server --" : last + (latency == 0 ? "<1" : latency) + " ms";
        return base.isEmpty() ? suffix : base + " · " + suffix;
    }
    /**
     * Rebuilds the pill from the settings: the target rate or "Unlimited FPS" when the counter is
     * on, then the ping suffix. An empty result makes the background transparent, so a hidden
     * counter leaves no box.
     */
    private void restoreStatus() {
        status.setText(showFps ? requestedFps > 0
                ? "Target " + requestedFps + " FPS" : "Unlimited FPS" : "");
        status.setText(meterText(status.getText().toString()));
        status.setBackgroundColor(status.length() > 0 ? 0x99000000 : Color.TRANSPARENT);
        status.setContentDescription("Press and hold for game settings");
    }

    /** Applies a frame rate cap and picks the display mode that best fits it. */
    private void setRate(int requested) {
        // Keeps the last CAPS index equal to the request, so an unlisted value such as 50 falls
        // back to 60 while 0 stays unlimited.
        int index = 0; for (int candidate = 0; candidate < CAPS.length; candidate++) if (CAPS[candidate] == requested) index = candidate;
        requestedFps = CAPS[index] == requested ? requested : 60;
        nativeRate(requestedFps); prefs.edit().putInt("fps", requestedFps).apply();

        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode currentMode = display.getMode();
        // The target refresh rate is the cap limited by the device, or the device maximum when
        // uncapped.
        int deviceLimit = maxHz(); int target = requestedFps == 0 ? deviceLimit : Math.min(deviceLimit, requestedFps);
        Display.Mode best = currentMode; int bestScore = Integer.MAX_VALUE;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != currentMode.getPhysicalWidth() || mode.getPhysicalHeight() != currentMode.getPhysicalHeight()) continue;
            // Lower scores are better: an exact match scores 0, an exact multiple above the target
            // scores its own rate, any other higher rate scores 1000 plus the rate, and a lower
            // rate scores 2000 plus the shortfall. With target 45 and modes 60, 90 and 120, the
            // scores are 1060, 90 and 1120, so 90 Hz wins.
            int rate = Math.round(mode.getRefreshRate()); int score = rate == target ? 0
                : rate > target && rate % target == 0 ? rate : rate >= target ? 1000 + rate : 2000 + target - rate;
            if (score < bestScore) { best = mode; bestScore = score; }
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window attributes are rewritten only when the chosen mode or rate differs from the
        // current one.
        if (params.preferredDisplayModeId != best.getModeId() || params.preferredRefreshRate != best.getRefreshRate()) {
            params.preferredDisplayModeId = best.getModeId(); params.preferredRefreshRate = best.getRefreshRate();
            getWindow().setAttributes(params);
        }
        // On API 30 and later the surface also gets a frame-rate hint, but only while it is valid.
        // surfaceChanged calls setRate again, so the hint reaches each new surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && game.getHolder().getSurface().isValid())
            game.getHolder().getSurface().setFrameRate(best.getRefreshRate(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        restoreStatus();
    }

    /**
     * Adds the solo test section only when the player has controls and the session is offline. A
     * numeric field must match a fixed code to reveal the switches. The unlocked state lives in
     * soloUnlocked, which native event 22 and going online clear.
     */
    private void soloOptions(LinearLayout root) {
        if (!playerControls || online) return;
        label(root, "Developer Mode   /   Solo");
        LinearLayout code = stack(), unlocked = stack();
        root.addView(code); root.addView(unlocked);
        code.setVisibility(soloUnlocked ? View.GONE : View.VISIBLE);
        unlocked.setVisibility(soloUnlocked ? View.VISIBLE : View.GONE);
        EditText field = field(code, "Enter solo code", "", 4);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        btn(code, "Unlock Developer Mode", v -> {
            // The offline-with-controls guard is checked again at tap time, because the session
            // may have changed after the panel was built.
            if (!"1945".equals(field.getText().toString())) { field.setError("Invalid code"); return; }
            if (!playerControls || online) return;
            soloUnlocked = true;
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
            field.setText("");
            code.setVisibility(View.GONE); unlocked.setVisibility(View.VISIBLE);
            unlocked.post(unlocked::requestFocus);
        });
        // These switches report nothing when changed; Apply reads their state.
        Switch god = toggle(unlocked, "God Mode", soloGod, value -> { });
        Switch points = toggle(unlocked, "Give 10,000 points", false, value -> { });
        // The full weapon list appears only for challenge 1. The chosen position becomes part of
        // the command mask.
        String[] weaponInputs = challenge == 1
            ? new String[]{"No change", "Ray Gun", "Thompson", "MP40",
                "BO - AK74u", "PaP - AK74fu2 (AK74u)", "BO - AUG", "PaP - AUG-50M3 (AUG)",
                "BO - China Lake", "PaP - China Beach (China Lake)",
                "BO - Commando", "PaP - Predator (Commando)",
                "BO - Crossbow", "PaP - Awful Lawton (Crossbow)",
                "BO - CZ75", "PaP - Calamity (CZ75)",
                "BO - Death Machine", "BO - FAMAS", "PaP - G16-GL35 (FAMAS)",
                "BO - FN FAL", "PaP - EPC WN (FN FAL)", "BO - G11", "PaP - G115 Generator (G11)",
                "BO - Galil", "PaP - Lamentation (Galil)", "BO - HK21", "PaP - H115 Oscillator (HK21)",
                "BO - HS10", "PaP - Typhoid & Mary (HS10)",
                "BO - M14", "PaP - Mnesia (M14)", "BO - M16", "PaP - Skullcrusher (M16)",
                "BO - M1911", "PaP - Mustang & Sally (M1911)",
                "BO - MP40", "PaP - The Afterburner (MP40)", "BO - MP5K", "PaP - MP115 Kollider (MP5K)",
                "BO - MPL", "PaP - MPL-LF (MPL)", "BO - Olympia", "PaP - Hades (Olympia)",
                "BO - PM63", "PaP - Tokyo & Rose (PM63)", "BO - Python", "PaP - Cobra (Python)",
                "BO - Ray Gun", "PaP - Porter's X2 Ray Gun (Ray Gun)",
                "BO - RPK", "PaP - R115 Resonator (RPK)", "BO - SPAS-12", "PaP - SPAZ-24 (SPAS-12)",
                "BO - Spectre", "PaP - Phantom (Spectre)", "BO - Stakeout", "PaP - Raid (Stakeout)",
                "BO - Thundergun", "PaP - Zeus Cannon (Thundergun)", "BO - V-R11",
                "PaP - V-R11 Lazarus (V-R11)", "BO - Wunderwaffe"}
            : new String[]{"No change", "Ray Gun", "Thompson", "MP40"};
        Spinner give = pick(unlocked, "Give Weapon", weaponInputs, 0);
        btn(unlocked, "Apply and Resume", v -> {
            if (!playerControls || online || !soloUnlocked) return;
            int selected = give.getSelectedItemPosition();
            // Bit 0 asks for a god-mode toggle, but only when the switch differs from soloGod. Bit
            // 1 asks for points, and the weapon index starts at bit 2. God changed, points on and
            // weapon 3 gives 1 | 2 | 12 = 15. A mask of zero sends nothing.
            int mask = (god.isChecked() == soloGod ? 0 : 1) | (points.isChecked() ? 2 : 0)
                | (selected << 2);
            if (mask != 0) nativeCoop(21, mask, 1945, "", "", "", 0);
            panel.dismiss();
        });
        hint(unlocked, "Solo only. Test actions reset at the end of the game.");
    }

    /**
     * Opens settings unless they are already open, the lobby or browser is showing, or the
     * activity is finishing. Offline play is paused while the panel is open. The dismiss listener
     * resumes native according to foreground.
     */
    private void showSettings() {
        if (settingsOpen || waiting || browser != null || isFinishing()) return;
        controller.reset(false);
        settingsOpen = true;
        if (!online) nativeActive(false);
        LinearLayout root = stack();
        root.setPadding(dp(18), 0, dp(18), 0);
        // Three tabbed panels share one scrolling area.
        LinearLayout tabs = new LinearLayout(this);
        root.addView(tabs);
        ScrollView scroller = new ScrollView(this);
        LinearLayout pages = stack(); scroller.addView(pages);
        root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout display = stack(), controls = stack(), coop = stack();
        // Each tab button shows its own page, hides the others and scrolls back to the top.
        final LinearLayout[] pageList = {display, controls, coop};
        String[] names = {"Display", "Controls", challenge != 0 ? "Online" : "Co-op Rooms"};
        final Button[] tabButtons = new Button[3];
        for (int index = 0; index < 3; index++) {
            pages.addView(pageList[index]); pageList[index].setVisibility(index == 0 ? View.VISIBLE : View.GONE);
            int current = index;
            tabButtons[index] = btn(tabs, names[index], v -> {
                for (int number = 0; number < 3; number++) {
                    pageList[number].setVisibility(current == number ? View.VISIBLE : View.GONE);
                    tabButtons[number].setSelected(current == number);
                }
                scroller.scrollTo(0, 0);
            });
            tabButtons[index].setSelected(index == 0);
            tabButtons[index].setTextSize(15);
        }
        String[] caps = new String[CAPS.length];
        int selected = 0;
        // Finds the spinner position of the current cap; entry 0 is labelled as unlimited.
        for (int index = 0; index < CAPS.length; index++) {
            if (CAPS[index] == requestedFps) selected = index;
            caps[index] = index == 0 ? "0  ·  Unlimited" : CAPS[index] + " FPS";
        }
        Spinner fpsSpinner = pick(display, "Frame Rate Limit", caps, selected);
        TextView capability = hint(display, "");
        // Runs once right away to fill the capability line, then on every selection. setRate is
        // called only when the chosen cap differs, so reopening settings does not reapply the
        // current rate.
        Value applyCap = index -> {
            if (requestedFps != CAPS[index]) setRate(CAPS[index]);
            int hz = maxHz();
            capability.setText("Display up to " + hz + " Hz"
                + (requestedFps > hz ? "  ·  " + requestedFps + " FPS requested, display limited to "
                + hz + " Hz." : "  ·  Android controls the refresh rate"));
        };
        applyCap.change(selected); changed(fpsSpinner, applyCap);
        toggle(display, "Show FPS", showFps, enabled -> {
            showFps = enabled == 1; prefs.edit().putBoolean("show_fps", showFps).apply(); restoreStatus();
        });
        toggle(display, "Community server ping", showService, enabled -> {
            showService = enabled == 1; prefs.edit().putBoolean("show_service_ping", showService).apply();
            restoreStatus();
        });
        hint(display, "Even with the counter hidden, press and hold the top center of the screen to reopen settings.");
        // The slider runs 0..51. Position 0 means the original FOV, and any other position v means
        // v + 69 degrees, so 1 is 70° and 51 is 120°, matching setFov's clamp.
        slider(display, "Horizontal Field of View", 51, requestedFov == 0 ? 0 : requestedFov - 69,
                value -> value == 0 ? "Original" : (value + 69) + "°", value -> setFov(value == 0 ? 0 : value + 69));
        // Progress 0..50 maps to an ADS scale of 100..150 percent, shown as 1.00× to 1.50×.
        slider(display, "ADS FOV Scale", 50, ads - 100,
                value -> String.format(Locale.ROOT, "%.2f×", 1 + value / 100.0), value -> {
                    ads = value + 100; saveOptics();
                });
        label(display, "Render Resolution");
        RadioGroup resolution = new RadioGroup(this);
        resolution.setOrientation(LinearLayout.HORIZONTAL);
        int[] scales = {0, 100, 80, 65};
        for (int scale : scales) {
            RadioButton radio = new RadioButton(this);
            radio.setTypeface(NightTheme.body); radio.setTextColor(NightTheme.PAPER);
            radio.setButtonTintList(NightTheme.colors());
            // Each radio id is its scale plus 2000, so the checked id decodes straight back to
            // renderScale; 2000 is Auto.
            radio.setId(scale + 2000);
            radio.setText(scale == 0 ? "Auto" : scale + "%");
            radio.setTextSize(14);
            resolution.addView(radio, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        resolution.check(renderScale + 2000); display.addView(resolution);
        renderInfo = hint(display, ""); updateDisplay();
        // Ids below 2000 are skipped, which covers the -1 that RadioGroup reports when the group
        // is cleared.
        resolution.setOnCheckedChangeListener((group, id) -> {
            if (id < 2000) return;
            renderScale = id - 2000; prefs.edit().putInt("render_scale", renderScale).apply(); updateDisplay();
        });
        hint(display, "Auto adjusts to your device and screen. Choose 100% for native resolution.");

        // Look speed moves in steps of 15 from 90, so 0..30 covers 90..540 °/s. ADS sensitivity
        // moves in steps of 5 from 25, so 0..15 covers 25..100 percent.
        slider(controls, "Controller Look Speed", 30, (padSpeed - 90) / 15,
                value -> (90 + value * 15) + " °/s", value -> setPadSensitivity(90 + value * 15, padAim));
        slider(controls, "ADS Sensitivity", 15, (padAim - 25) / 5,
                value -> (25 + value * 5) + "%", value -> setPadSensitivity(padSpeed, 25 + value * 5));
        toggle(controls, "Disable Aim Assist", noAssist, enabled -> {
            noAssist = enabled == 1; saveOptics(); });
        hint(controls, "Aim assist applies to touch and controller input. Press B to close.");
        // Solo tools are left out when the activity exists only to show settings.
        if (!onlySettings) soloOptions(controls);
        coopOptions(coop);
        panel = NightTheme.dialog(this, "Settings", root, "Close", null, null);
        // Menu and B close the panel on key up. Both down and up are consumed, so neither reaches
        // other handlers.
        panel.setOnKeyListener((dialog, key, event) -> {
            if (SetupActivity.menuKey(event) || key == KeyEvent.KEYCODE_BUTTON_B) {
                if (event.getAction() == KeyEvent.ACTION_UP) panel.dismiss();
                return true;
            }
            return false;
        });
        panel.setOnDismissListener(dialog -> {
            // In settings-only mode, closing the panel ends the activity.
            if (onlySettings) { finish(); return; }
            renderInfo = null; settingsOpen = false;
            // Hold back FPS updates briefly so the restored status stays readable.
            ignoreBefore = SystemClock.elapsedRealtime() + 1200;
            // Native resumes only if the activity is still in the foreground.
            restoreStatus(); nativeActive(foreground);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        });
        // MATCH_PARENT makes the dialog fill the window. Resize mode keeps the text fields
        // above the keyboard.
        panel.show(); panel.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panel.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void saveOptics() {
        nativeOptics(ads, noAssist);
        prefs.edit().putInt("ads_percent", ads).putBoolean("no_assist", noAssist).apply();
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * Creates a single-line text input with a hard length limit. A later setInputType or
     * setFilters call, as in soloOptions, replaces these settings.
     */
    private EditText field(LinearLayout root, String hint, String value, int limit) {
        EditText field = new EditText(this);
        field.setSingleLine();
        field.setTextSize(15);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        field.setText(value);
        root.addView(field);
        return field;
    }

    /**
     * Loads a PNG from the arsenal assets folder. If the file cannot be opened, it fails
     * immediately with IllegalStateException.
     */
    private Bitmap sprite(String name) {
        try (InputStream input = getAssets().open("arsenal/" + name + ".png")) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException error) { throw new IllegalStateException(error); }
    }
    /** Positions the Mule Kick views relative to the game's 320-pixel logical height. */
    private void perkLayout() {
        // Also runs from native event 35, possibly before layout, so it returns until the root has
        // a height.
        if (perkShield == null || surfaceRoot.getHeight() <= 0) return;
        float scale = surfaceRoot.getHeight() / (float) LOGICAL_HEIGHT;
        int badge = Math.round(32 * scale);
        FrameLayout.LayoutParams shield = new FrameLayout.LayoutParams(badge, badge, Gravity.TOP | Gravity.LEFT);
        // With height 640, scale is 2 and the badge is 64 pixels. With shieldIndex 3, the left
        // margin is (174 - 2 * 17) * 2 = 280. Indices 0 and 1 share the base position.
        shield.leftMargin = Math.round((174 - Math.max(0, shieldIndex - 1) * 17) * scale);
        shield.topMargin = Math.round(scale);
        perkShield.setLayoutParams(shield);
        // The buy button is at least 48dp and is centered at 69.7 percent of the height. The cost
        // text starts at 46 percent, with its size in raw pixels so it scales with the surface.
        int size = Math.max(dp(48), Math.round(46 * scale));
        FrameLayout.LayoutParams hand = new FrameLayout.LayoutParams(
                size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hand.topMargin = Math.round(surfaceRoot.getHeight() * 0.697f) - size / 2;
        perkHand.setLayoutParams(hand);
        FrameLayout.LayoutParams cost = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cost.topMargin = Math.round(surfaceRoot.getHeight() * 0.46f);
        perkCost.setLayoutParams(cost); perkCost.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale);
    }

    private String sceneTitle() {
        return titleForMap(scene);
    }

    /**
     * Indexes a five-entry title list directly; onCreate clamps scene to that range.
     */
    static String titleForMap(int map) {
        return new String[]{"Nacht der Untoten", "Verrückt", "Shi No Numa", "Der Riese",
            "One Window"}[map];
    }

    /**
     * Clears waiting before dismissing the lobby, so the lobby's dismiss listener skips its own
     * leave path. Then it shows the message, if any, and stops and finishes through onBackPressed.
     * The toast uses the application context.
     */
    private void leaveChallenge(String message) {
        if (isFinishing() || isDestroyed()) return; waiting = false;
        if (lobby != null) lobby.dismiss();
        if (!message.isEmpty()) Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        onBackPressed();
    }
    /**
     * True for challenge 4, the account screen that challengeLoading sets up with AccountFlow.
     */
    boolean editingProfile() {
        return challenge == 4;
    }
    /**
     * Sends command 32 with the given option to native.
     */
    void accountCommand(int option) {
        nativeCoop(32, option, 0, "", "", "", 0);
    }
    /**
     * Brings the existing setup screen forward at its account section with the message, then
     * closes this challenge without its own toast.
     */
    void leaveAccount(String message) {
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, SetupActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("ar_open", 4).putExtra("account_message", message));
        leaveChallenge("");
    }

    /** Loading cover shown over the surface until the player takes control. */
    private void challengeLoading(FrameLayout root) {
        NightTheme.Sky loading = new NightTheme.Sky(this); LinearLayout content = stack();
        content.setPadding(dp(24), dp(10), dp(24), dp(10));
        // The heading is Account for challenge 4, Server Browser for 5, and the map title
        // otherwise.
        content.addView(NightTheme.heading(this, challenge == 4 ? "Account" : challenge == 5 ? "Server Browser" : sceneTitle()));
        // The status line per challenge: 1 is a new game, 2 and 3 are local co-op, 4 is the
        // account screen, 5 is the browser, and 6 and above are public rooms. onCoop rewrites it
        // later.
        challengeState = label(content, challenge == 1 ? "Starting new game…" : challenge <= 3 ? "Preparing local co-op…" : challenge == 4 ? "Preparing…" : challenge == 5 ? "Searching for public rooms…" : "Opening public room…");
        if (challenge == 4) {
            accountFlow = new AccountFlow(this, getIntent(), challengeState);
            registering = getIntent().getIntExtra("account_op", 0) == 4;
            hint(content, accountFlow.summary());
        } else if (challenge >= 6) {
            // For challenges 6 to 8 the required player count is challenge minus 4, so 7 means 3
            // players. Challenge 12 starts manually.
            hint(content, (challenge == 12 ? "Manual start · Wait for at least one other player." : "Starts automatically with " + (challenge - 4) + " players."));
            // The start button stays disabled until native event 36 reports at least two players,
            // and disables itself again when tapped.
            if (challenge == 12) { startManual = btn(content, "Start match", v -> { startManual.setEnabled(false); nativeCoop(33, 0, 0, "", "", "", 0); }); startManual.setEnabled(false); }
        } else {
            hint(content, challenge == 5 ? "All maps" : scene == 4 ? "Defend the window downstairs beside the Mystery Box." : "Find Mule Kick near the starting area.");
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(NightTheme.EMBER)); content.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        }
        btn(content, challenge == 4 ? "Back" : "Cancel", v -> leaveChallenge(""));
        loading.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // Clickable so that taps on the cover are consumed instead of reaching the surface
        // underneath.
        loading.setClickable(true);
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        challengeCover = loading;
    }

    /**
     * Returns to SetupActivity at the given screen. Multiplayer screens first need the multiplayer
     * check. During a session the user confirms leaving, and the session then ends through
     * onBackPressed.
     */
    private void openFromPanel(int screen) {
        if (ReleaseUpdates.multiplayerMode(screen)
                && !ReleaseUpdates.requireMultiplayer(this)) return;
        Runnable open = () -> {
            Intent intent = new Intent(this, SetupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("ar_open", screen); startActivity(intent); panel.dismiss();
            if (!onlySettings) onBackPressed();
        };
        if (onlySettings) { open.run(); return; }
        TextView body = new TextView(this);
        body.setText("This will close the current session and return to the launcher.");
        body.setTextColor(NightTheme.PAPER);
        NightTheme.dialog(this, "Leave session?", body, "Stay", "Continue", open).show();
    }

    File runtimeDirectory() throws IOException {
        return new File(getFilesDir(), "ios150");
    }

    private void communitySettings() { CommunityPanel.open(this, hubReporter); }

    /**
     * Challenges get shortcuts to launcher screens; the plain game gets the full room form. One
     * update callback shows only the rows that fit the network and mode. Continue validates the
     * input, persists it and sends the matching native command.
     */
    private void coopOptions(LinearLayout root) {
        if (challenge != 0) {
            btn(root, "Server Browser", v -> openFromPanel(5));
            hint(root, AccountPanel.summary(this));
            btn(root, "Account", v -> openFromPanel(4));
            if (hubReporter != null) btn(root, "Community Hub", v -> communitySettings());
            // This early return keeps the room form out of challenge sessions.
            if (!onlySettings) btn(root, "Return to launcher", v -> openFromPanel(0)); return;
        }
        LinearLayout pair = new LinearLayout(this); root.addView(pair);
        CommunityPanel.button(this, pair, "Community Hub", this::communitySettings);
        CommunityPanel.button(this, pair, "Updates", () -> ReleaseUpdates.show(this));
        // A saved network of 1 selects Local Network; any other value falls back to Internet.
        Spinner network = pick(root, "Network", new String[]{"Internet · Online P2P", "Local Network"}, prefs.getInt("net", 0) == 1 ? 1 : 0);

        LinearLayout online = stack(), local = stack(); root.addView(online); root.addView(local);
        btn(online, "Server Browser", v -> {
            if (!ReleaseUpdates.requireMultiplayer(this)) return;
            panel.dismiss(); nativeCoop(10, 0, 0, "", "", "", 0);
        });
        Spinner onlineMode = pick(online, "Online Mode", new String[]{"Host a Public Match",
                "Host a Private Match", "Join a Private Match", "Quick Match"}, 0);
        EditText hostPlayer = field(online, "Host's exact profile name", "", 31);
        LinearLayout startRow = stack(); online.addView(startRow);
        Spinner startMode = pick(startRow, "Auto Start (including host)", new String[]{"Manual", "2 players", "3 players", "4 players"}, 1);
        EditText nick = field(local, "Room Nickname", prefs.getString("nick", "Player"), 20);
        Spinner localMode = pick(local, "Room Action", new String[]{"Create a Room", "Join a Room"}, 0);
        EditText code = field(local, "16-character code", "", 16);
        LinearLayout mapRow = stack(); root.addView(mapRow);
        Spinner spinner = pick(mapRow, "Map", MAPS, prefs.getInt("level", 0));
        TextView state = hint(root, "");
        Button join = btn(root, "Continue", null);
        // joining is true when joining a private match online or joining a room locally. It shows
        // the host-name and code fields and hides the map row.
        Value update = ignored -> {
            boolean internet = network.getSelectedItemPosition() == 0, joining = internet
                ? onlineMode.getSelectedItemPosition() == 2 : localMode.getSelectedItemPosition() == 1;
            online.setVisibility(internet ? View.VISIBLE : View.GONE);
            local.setVisibility(internet ? View.GONE : View.VISIBLE);
            hostPlayer.setVisibility(joining ? View.VISIBLE : View.GONE);
            code.setVisibility(joining ? View.VISIBLE : View.GONE);
            // Auto start appears only for the two host modes, rows 0 and 1.
            startRow.setVisibility(onlineMode.getSelectedItemPosition() < 2 ? View.VISIBLE : View.GONE);
            mapRow.setVisibility(joining ? View.GONE : View.VISIBLE);
            join.setText(joining ? "Join" : internet
                ? onlineMode.getSelectedItemPosition() < 2 ? "Host" : "Find Match" : "Create Room");
            String mode = "";
            if (internet) {
                int index = onlineMode.getSelectedItemPosition();
                String type = index == 0 ? "Listed in Server Browser."
                    : index == 1 ? "Share your exact profile name to invite friends."
                    : index == 2 ? "Use the exact name of a private host."
                    : "Find an open match on this map or create one.";
                mode = index < 2 && startMode.getSelectedItemPosition() == 0
                    ? type + " Select Start Game when a guest joins." : type;
            }
            state.setText(internet ? mode + " Use a verified Online profile."
                : "Start at the title screen or main menu. Supports 2 to 4 players on PC or Android.");
        };
        // update.change(0) sets the initial visibility; update ignores its argument.
        changed(network, update); changed(onlineMode, update); changed(startMode, update); changed(localMode, update); update.change(0);
        join.setOnClickListener(v -> {
            int type = network.getSelectedItemPosition(), level = spinner.getSelectedItemPosition(),
                row = onlineMode.getSelectedItemPosition();
            if (!ReleaseUpdates.requireMultiplayer(this)) return;
            boolean internet = type == 0, create = localMode.getSelectedItemPosition() == 0;
            String host = (internet ? hostPlayer : nick).getText().toString().trim(),
                group = code.getText().toString().trim().toUpperCase(Locale.ROOT);
            // A private join needs a host name of 1 to 31 UTF-8 bytes, so even a shorter name full
            // of accented letters can be rejected.
            if (internet && row == 2 && (host.isEmpty()
                || host.getBytes(StandardCharsets.UTF_8).length > 31)) {
                hostPlayer.setError("Enter a profile name of up to 31 bytes."); return;
            }
            // A local nickname must be 1 to 20 printable ASCII characters, from space through
            // tilde.
            if (!internet && !host.matches("[ -~]{1,20}")) {
                nick.setError("Use 1 to 20 characters without accents."); return;
            }
            if (!internet && !create && !group.matches("[A-HJ-NP-Z2-9]{16}")) {
                code.setError("Check the 16-character code."); return;
            }
            prefs.edit().putInt("net", type).putInt("level", level).apply();
            if (!internet) prefs.edit().putString("nick", host).apply();
            // Online public hosting sends 14. Private host, join and quick match send their row
            // numbers 1 to 3. A local create sends 4 and a local join sends 5. Auto start sends
            // the player count, or 0 for Manual, so "3 players" sends 3.
            int mode = internet ? row == 0 ? 14 : row : create ? 4 : 5;
            int auto = startMode.getSelectedItemPosition(); int count = auto == 0 ? 0 : auto + 1;
            // The multicast lock is acquired only on the local network.
            panel.dismiss(); if (type == 1) enableDiscovery();
            // Local rooms open the lobby before sending the command, so the roster updates from
            // event 1, which require waiting, have a dialog to fill.
            if (internet) nativeCoop(mode, level, count, host, "", "", 0);
            else { showLobby(); nativeCoop(mode, level, 0, host, group, "", 0); }
        });
        // Wi-Fi quick match sends command 9 with the chosen map; its button shows only on the
        // local network.
        Button quick = btn(root, "Wi-Fi Quick Match", v -> {
            if (!ReleaseUpdates.requireMultiplayer(this)) return;
            panel.dismiss(); enableDiscovery();
            nativeCoop(9, spinner.getSelectedItemPosition(), 0, "", "", "", 0);
        });
        // This second listener on the network spinner replaces the first, so it calls update
        // itself and also shows or hides the quick-match button.
        Value showNetwork = position -> { update.change(position); quick.setVisibility(position == 1 ? View.VISIBLE : View.GONE); };
        changed(network, showNetwork);
        quick.setVisibility(network.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Acquires a non-reference-counted multicast lock once, so a single release frees it. A
     * runtime failure leaves multicast null and discovery off.
     */
    private void enableDiscovery() {
        if (multicast != null) return;
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi != null) { multicast = wifi.createMulticastLock("codz-wifi"); multicast.setReferenceCounted(false); multicast.acquire(); }
        } catch (RuntimeException error) { multicast = null; }
    }
    /**
     * Releases the lock only if it is still held, then forgets it so enableDiscovery can acquire a
     * new one.
     */
    private void releaseDiscovery() {
        if (multicast != null) { if (multicast.isHeld()) multicast.release(); multicast = null; }
    }
    /**
     * Shows the co-op room dialog and sets waiting, which event 1 requires before it updates the
     * roster. If the dialog is dismissed while still waiting, challenges end the activity; the
     * plain game sends command 8 and drops the multicast lock.
     */
    private void showLobby() {
        waiting = true; controller.reset(false);
        LinearLayout root = stack(); root.setPadding(dp(18), 0, dp(18), 0);
        roster = label(root, challenge == 2 ? "Opening room…"
            : challenge == 3 ? "Looking for host…" : "Joining room…");
        // The copy and ready buttons start hidden or disabled until the first roster event
        // configures them.
        copy = btn(root, "", null); copy.setVisibility(View.GONE);
        ready = btn(root, "Waiting…", null); ready.setEnabled(false);
        ScrollView content = new ScrollView(this); content.addView(root);
        lobby = NightTheme.dialog(this, "Co-op room", content, "Leave Room", null, null);
        lobby.setCanceledOnTouchOutside(false);
        lobby.setOnDismissListener(dialog -> {
            if (waiting) {
                waiting = false; if (challenge != 0) onBackPressed();
                else { nativeCoop(8, 0, 0, "", "", "", 0); releaseDiscovery(); }
            }
        });
        lobby.show(); lobby.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Shows the public room list, creating the browser dialog on first use. */
    private void updateBrowser(String status, String encodedRooms, int onlineId) {
        // The dialog is built once; later calls only refresh the status and the rows. Back,
        // outside cancel and B all cancel it. Challenge 5 then ends the activity; otherwise
        // command 13 goes to native.
        if (browser == null) {
            controller.reset(false);
            LinearLayout root = stack(); root.setPadding(dp(18), 0, dp(18), dp(6));
            // Minimum height is the screen height less 130dp, kept between 128dp and 368dp.
            root.setMinimumHeight(Math.max(dp(128), Math.min(dp(368), getResources().getDisplayMetrics().heightPixels - dp(130))));
            publicStatus = hint(root, status);
            ScrollView rows = new ScrollView(this);
            publicRows = stack(); rows.addView(publicRows);
            root.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout buttons = stack(); buttons.setOrientation(LinearLayout.HORIZONTAL); root.addView(buttons);
            btn(buttons, "Back", v -> browser.cancel());
            publicRefresh = btn(buttons, "Refresh", v -> { publicRefresh.setEnabled(false); nativeCoop(11, 0, 0, "", "", "", 0); });
            browser = NightTheme.dialog(this, "Server Browser", root, null, null, null);
            browser.setCanceledOnTouchOutside(false);
            browser.setOnCancelListener(d -> { if (challenge == 5) onBackPressed(); else nativeCoop(13, 0, 0, "", "", "", 0); });
            browser.setOnKeyListener((d, key, event) -> {
                if (key != KeyEvent.KEYCODE_BUTTON_B) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) d.cancel(); return true;
            });
            browser.show(); browser.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Refresh and join are enabled only for a positive onlineId, which is sent back with each
        // join request.
        publicStatus.setText(status); publicRefresh.setEnabled(onlineId > 0); publicRows.removeAllViews();
        int count = 0;
        // Each line holds four fields separated by '|', split into at most four so the name may
        // contain '|'; other lines are skipped. "2|3|4|Room A" shows 3 / 4 on map 2, and a second
        // field of "0" shows Open.
        for (String encoded : encodedRooms.split("\n")) {
            String[] parts = encoded.split("\\|", 4); if (parts.length != 4) continue;
            // index counts only valid lines and is the row number sent with command 12.
            int index = count++, map = Integer.parseInt(parts[0]);
            String playersText = parts[1].equals("0") ? "Open" : parts[1] + " / " + parts[2];
            Button row = btn(publicRows, parts[3] + "   ·   " + titleForMap(map) + "   ·   " + playersText + "     Join",
                v -> { v.setEnabled(false); nativeCoop(12, index, onlineId, "", "", "", 0); });
            row.setEnabled(onlineId > 0); row.setMinHeight(dp(48)); row.setTextSize(14);
        }
        // An empty list under a "No public" status adds a note that the search spans all maps.
        if (count == 0 && onlineId > 0 && status.startsWith("No public")) label(publicRows, "Searching across all maps.");
    }

    /**
     * Dispatches native events on the UI thread and ignores them once the activity is finishing.
     * Each recognized code returns after its own handling. Codes that match nothing, including 2
     * and 3, close a waiting lobby and end in a toast or a loading-text update.
     */
    public void onCoop(final int code, final String text, final String aux, final int number) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // Order matters: the account flow takes 3 and 31 first, other challenges then leave on
            // them, and only the plain game falls through to the handling below.
            if (accountFlow != null && (code == 31 || code == 3)) { accountFlow.closed(code == 3 ? text : ""); return; }
            if (challenge != 0 && (code == 31 || code == 3)) { leaveChallenge(code == 3 ? text : ""); return; }
            if (code == 39) {
                serviceMs = number;
                // With the FPS counter on, the next onPresent picks up the new ping. Otherwise the
                // status is refreshed here, and it is also refreshed when the ping is reset to -2.
                if (!showFps || serviceMs == -2) restoreStatus();
                return;
            }
            if (code == 35) {
                // shieldIndex sets perkLayout's left margin; 0 hides the badge.
                shieldIndex = number; perkLayout(); perkShield.setVisibility(number > 0 ? View.VISIBLE : View.GONE); return;
            }
            if (code == 33) {
                // 2 shows the buy prompt and hides the extra button. 0 hides everything. 3 labels
                // the button Primary and other values label it Alternate; either way it sends
                // command 31 with 1.
                perkCost.setVisibility(number == 2 ? View.VISIBLE : View.GONE);
                perkHand.setVisibility(number == 2 ? View.VISIBLE : View.GONE);
                if (number == 2) { arExtra.setVisibility(View.GONE); return; }
                arExtra.setVisibility(number == 0 ? View.GONE : View.VISIBLE);
                arExtra.setText(number == 3 ? "Primary" : "Alternate");
                arExtra.setOnClickListener(v -> nativeCoop(31, 1, 0, "", "", "", 0));
                return;
            }
            if (code == 34) { toast(text); return; }
            if (code == 36 && challenge >= 6 && challengeState != null) {
                // The first positive count removes the loading cover and shows a hint. A count of
                // 0 means the match is starting.
                if (number > 0 && challengeCover != null) {
                    surfaceRoot.removeView(challengeCover); challengeCover = null;
                    toast(challenge == 12 ? "Select a guest to kick or start when ready."
                        : "Auto-start in 6 seconds once enough players join."); }
                challengeState.setText(number == 0 ? "Starting match…"
                    : "Waiting for players · " + number + " / "
                    + (challenge == 12 ? 4 : challenge - 4));
                // Manual start needs at least two players and then takes focus, so a controller
                // can press it.
                if (startManual != null) { startManual.setEnabled(number >= 2); if (number >= 2) startManual.requestFocus(); }
                return;
            }
            if (code == 37 && accountFlow != null) { accountFlow.profile(text, aux, number); return; }
            if (code == 22) {
                // A clear bit 0 revokes the unlock; bit 1 carries the god-mode state.
                if ((number & 1) == 0) soloUnlocked = false;
                soloGod = (number & 2) != 0;
                return;
            }
            if (code == 5) { updateBrowser(text, aux, number); return; }
            // Code 6 closes the browser and forgets it, so the next code 5 builds a fresh dialog.
            if (code == 6) { if (browser != null) { browser.dismiss(); browser = null; controller.reset(false); } return; }
            if (code == 1) {
                if (!waiting) return;
                // Bit 0 marks the host. Bit 1 lets the host start, bit 3 lets a guest toggle
                // ready, and bit 2 is the guest's current ready state. A guest with number 12 sees
                // an enabled "Not Ready".
                roster.setText(text); boolean host = (number & 1) != 0;
                if (challenge != 0 && host) roster.append("\nFriends on the same network can select Join LAN.");
                // The room-code copy button appears only for the plain game's host; aux carries
                // the code.
                copy.setVisibility(host && challenge == 0 ? View.VISIBLE : View.GONE);
                copy.setText("Copy   " + aux);
                copy.setOnClickListener(v -> {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("COD Zombies room", aux));
                    toast("Code copied");
                });
                ready.setEnabled((number & (host ? 2 : 8)) != 0);
                ready.setText(host ? "Start Match" : (number & 4) == 0 ? "Ready" : "Not Ready");
                ready.setOnClickListener(v -> { ready.setEnabled(false); nativeCoop(host ? 7 : 6, 0, 0, "", "", "", 0); });
                return;
            }
            // Any later event except going offline, which is code 4 with 0, ends the wait. waiting
            // is cleared first, so the lobby's dismiss listener does not treat this as leaving.
            if (waiting && (code != 4 || number != 0)) { waiting = false; lobby.dismiss(); }
            if (code == 4) {
                // Going online clears the solo test state; going offline drops the multicast lock.
                online = number != 0;
                if (online) { soloUnlocked = false; soloGod = false; }
                if (!online) releaseDiscovery();
                return;
            }
            if (code == 3) releaseDiscovery();
            // In challenges with a loading label, code 2 updates that label; every other remaining
            // event becomes a toast of its text.
            if (challengeState != null && code == 2)
                challengeState.setText(challenge >= 5 ? "Connecting to the Online host…"
                    : "Starting local co-op… This can take 30 seconds.");
            else toast(text);
        });
    }
    /**
     * Returns the HMAC-SHA256 of message under key, which is 32 bytes, or null if the algorithm or
     * the key is rejected.
     */
    public static byte[] signRoom(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException ignored) { return null; }
    }
    /**
     * Stores a rectangle in logical coordinates from native and redraws the focus frame on the UI
     * thread. A zero width or height hides the frame.
     */
    public void onGamepadFocus(final int x, final int y, final int w, final int h) {
        runOnUiThread(() -> { padFocus.x = x; padFocus.y = y; padFocus.w = w; padFocus.h = h; padFocus.invalidate(); });
    }
    /**
     * An overlay the same size as the surface. It draws the gamepad focus as a dark 7-pixel
     * outline under a 3-pixel amber one, both inset 3 pixels.
     */
    private final class PadFocus extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int x, y, w, h;
        /**
         * Hidden from accessibility services, since it only draws.
         */
        PadFocus() { super(NativeGameActivity.this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            if (w <= 0 || h <= 0) return;
            // Maps logical coordinates to view pixels. For a 1920 × 1080 view with logicalWidth
            // 480, sx is 4 and sy is 3.375.
            float sx = getWidth() / (float) logicalWidth, sy = getHeight() / (float) LOGICAL_HEIGHT;
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xff100000); paint.setStrokeWidth(7);
            canvas.drawRect(x * sx + 3, y * sy + 3, (x + w) * sx - 3, (y + h) * sy - 3, paint);
            paint.setColor(0xffffc15a); paint.setStrokeWidth(3);
            canvas.drawRect(x * sx + 3, y * sy + 3, (x + w) * sx - 3, (y + h) * sy - 3, paint);
        }
    }

    /** Draws the on-screen jump and crouch buttons with Canvas. */
    private final class PoseButton extends View {
        /**
         * 1 for jump and 2 for crouch. The value is sent to nativePose and chooses the drawing and
         * the side.
         */
        final int bit;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        PoseButton(int pose) {
            super(NativeGameActivity.this); bit = pose;
            setContentDescription(pose == 1 ? "Jump" : "Crouch");
            setVisibility(View.GONE); setClickable(true); setFocusable(false);
        }
        /**
         * Size is the smaller of 9.4% of the width and the larger of 46dp and 11.7% of the height.
         * From the center, the pair sits 14% of the width right and 35.3% of the height down; jump
         * is offset right and crouch left by 0.56 of the size. At 1920 × 1080 with density 3, size
         * is min(180, max(138, 126)) = 138.
         */
        void place(int surfaceWidth, int surfaceHeight) {
            int size = Math.min(Math.round(0.094f * surfaceWidth), Math.max(dp(46), Math.round(0.117f * surfaceHeight)));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    size, size, Gravity.CENTER);
            params.leftMargin = 0;
            setLayoutParams(params);
            setTranslationX(surfaceWidth * 0.14f + (bit == 1 ? 1 : -1) * size * 0.56f);
            setTranslationY(surfaceHeight * 0.353f);
        }
        /**
         * Acts on press rather than release, so the pose is sent as soon as the finger lands. Up
         * and cancel only clear the pressed look, and every event is consumed.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) { setPressed(true); performClick(); }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) setPressed(false);
            invalidate(); return true;
        }
        /**
         * Sends the pose to native only while the player has controls.
         */
        @Override public boolean performClick() { super.performClick(); if (playerControls) nativePose(bit); return true; }
        @Override protected void onDraw(Canvas canvas) {
            // Drawing happens in a coordinate system centered on the view, measured in units of
            // half its width.
            float half = getWidth() * 0.5f; canvas.translate(half, half);
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(isSelected() || isPressed() ? 0xb287211d : 0x55000000);
            canvas.drawCircle(0, 0, half * 0.86f, ink);
            ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(half * 0.035f);
            ink.setColor(0x99ffffff); canvas.drawCircle(0, 0, half * 0.86f, ink);
            // A chevron over a bar; jump adds a stem below its raised chevron.
            ink.setStrokeCap(Paint.Cap.ROUND); ink.setStrokeWidth(half * 0.083f);
            ink.setColor(0xddffffff);
            // Jump's chevron points up to its peak above center; crouch's points down below
            // center.
            float peak = bit == 1 ? -0.40f : 0.14f;
            canvas.drawLine(-half * .34f, -half * .13f, 0, peak * half, ink);
            canvas.drawLine(half * .34f, -half * .13f, 0, peak * half, ink);
            canvas.drawLine(-half * .34f, half * .36f, half * .34f, half * .36f, ink);
            if (bit == 1) canvas.drawLine(0, peak * half, 0, half * .10f, ink);
        }
    }

    /**
     * Joystick motion goes to the controller only during play: no cover, no settings and not
     * settings-only. Unhandled events fall back to the default dispatch.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return (!onlySettings && challengeCover == null && !settingsOpen
                && controller != null && controller.motion(event))
                || super.dispatchGenericMotionEvent(event);
    }

    /**
     * Keys are handled in priority order: B on the loading cover, the menu key, space and Ctrl for
     * poses, F-keys, then the controller, then the default. Keys handled here are consumed on both
     * down and up.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (challengeCover != null && key == KeyEvent.KEYCODE_BUTTON_B) {
            if (event.getAction() == KeyEvent.ACTION_UP) leaveChallenge("");
            return true;
        }
        if (SetupActivity.menuKey(event)) {
            // isCanceled skips key-ups the system has marked as canceled.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) showSettings();
            return true;
        }
        // Space jumps; either Ctrl key crouches.
        if (playerControls && !settingsOpen && !waiting && (key == KeyEvent.KEYCODE_SPACE
                || key == KeyEvent.KEYCODE_CTRL_LEFT || key == KeyEvent.KEYCODE_CTRL_RIGHT)) {
            // Only the first down fires a pose; auto-repeats are ignored.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                nativePose(key == KeyEvent.KEYCODE_SPACE ? 1 : 2);
            return true;
        }
        // F2 opens settings, F3 toggles the FPS counter, F9 cycles the frame rate limit.
        if (!settingsOpen && !waiting && (key == KeyEvent.KEYCODE_F2
                || key == KeyEvent.KEYCODE_F3 || key == KeyEvent.KEYCODE_F9)) {
            // Acts on key up. F9 moves to the next CAPS entry and wraps from 360 back to 0, which
            // means unlimited.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (key == KeyEvent.KEYCODE_F2) showSettings();
                else if (key == KeyEvent.KEYCODE_F3) {
                    showFps = !showFps;
                    prefs.edit().putBoolean("show_fps", showFps).apply();
                    restoreStatus();
                }
                else for (int index = 0; index < CAPS.length; index++)
                    if (CAPS[index] == requestedFps) {
                        setRate(CAPS[(index + 1) % CAPS.length]); break;
                }
            }
            return true;
        }
        // Everything left goes to the controller only during unobstructed play, then to the
        // default dispatch.
        return (!onlySettings && challengeCover == null && !settingsOpen && !waiting
                && controller != null && controller.key(event))
                || super.dispatchKeyEvent(event);
    }
    /**
     * Losing window focus, for example to a dialog, clears held controller input.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused && controller != null) controller.reset(false);
    }

    /**
     * Called by native on its own thread and blocks that thread until the input dialog closes. The
     * account flow may answer without showing a dialog. A cancel leaves the answer null.
     */
    public String onReadString(final String title, final int secure) {
        if (accountFlow != null) {
            String canonical = accountFlow.answer(secure);
            if (canonical != null) return canonical;
        }
        // The latch passes the result back from the UI thread. The dismiss listener counts it
        // down, so every way of closing the dialog releases the caller.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> answer = new AtomicReference<>();
        runOnUiThread(() -> {
            // A finishing activity releases the caller at once with a null answer.
            if (isFinishing()) { done.countDown(); return; }
            settingsOpen = true; controller.reset(false);
            final EditText field = new EditText(this);
            field.setSingleLine(true);
            // Mode 1 masks the input; other modes show it as typed.
            field.setInputType(InputType.TYPE_CLASS_TEXT | (secure == 1
                    ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            field.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The account screen asks for a new name or password while registering and for a
            // profile name otherwise. Other screens use a password prompt for mode 1 and native's
            // title, or "Enter text", for everything else.
            String prompt = challenge == 4 && registering
                    ? secure == 1 ? "New password (6–12 characters)" : "New Online name (6–12 characters)" :
                challenge == 4 && secure != 1 ? "Online profile name" :
                secure == 1 ? "Game password — use a unique one" : title == null || title.isEmpty() ? "Enter text" : title;
            final Dialog dialog = NightTheme.dialog(this, prompt, field, "Cancel", "Confirm", () -> answer.set(field.getText().toString()));
            if (secure == 1) {
                field.setSaveEnabled(false); // never persist the game password in View state
                field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                // FLAG_SECURE keeps the password dialog out of screenshots and the recent-apps
                // thumbnail.
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            // Clearing the field on dismiss removes the typed text from the view after the answer
            // has been copied. It also restores native activity and releases the waiting caller.
            dialog.setOnDismissListener(d -> { field.setText(""); settingsOpen = false; nativeActive(foreground); done.countDown(); });
            dialog.setOnKeyListener((d, key, event) -> {
                if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_ENTER
                        || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) { answer.set(field.getText().toString()); dialog.dismiss(); }
                    return true;
                }
                if (key != KeyEvent.KEYCODE_BUTTON_B) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss(); return true;
            });
            dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            field.requestFocus();
            field.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                answer.set(field.getText().toString()); dialog.dismiss(); return true;
            });
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        });
        try {
            done.await();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        // While registering a name, anything other than 6 to 12 letters, digits, '-' or '_'
        // becomes null, with a toast. A valid name is kept in creatingName.
        if (challenge == 4 && registering && secure != 1 && answer.get() != null) {
            String proposed = answer.get();
            if (!proposed.matches("[A-Za-z0-9_-]{6,12}")) {
                runOnUiThread(() -> toast("Use 6–12 letters, numbers, - or _ for your name."));
                answer.set(null);
            } else {
                creatingName = proposed;
            }
        }
        // In the account flow, an empty or canceled answer also sends command 32 with option 3.
        if (challenge == 4 && (answer.get() == null || answer.get().isEmpty())) nativeCoop(32, 3, 0, "", "", "", 0);
        return answer.get();
    }

    /**
     * Called by native for each presented frame. Phase 1 notifies the account flow. Other phases
     * without a positive fps are dropped before the thread hop. The text is left alone while the
     * counter is off or during the hold-off after settings close.
     */
    public void onPresent(final int phase, final float fps) {
        if (phase == 1 && accountFlow != null) accountFlow.presented();
        if (phase != 1 && fps <= 0) return;
        runOnUiThread(() -> {
            if (showFps && SystemClock.elapsedRealtime() >= ignoreBefore)
                status.setText(meterText(fps > 0 ? String.format(Locale.ROOT, "%.1f FPS · FOV %s", fps,
                        requestedFov == 0 ? "original" : requestedFov + "°") : "Starting game…"));
        });
    }

    /**
     * 0 keeps the original FOV. Anything else is clamped to 70..120, so 130 becomes 120, then
     * applied to native and persisted.
     */
    private void setFov(int value) {
        requestedFov = value == 0 ? 0 : Math.max(70, Math.min(120, value));
        nativeFov(requestedFov); prefs.edit().putInt("fov", requestedFov).apply();
    }

    /**
     * When the running activity is reused, only the fps and fov extras that are present are
     * applied.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("fps")) setRate(intent.getIntExtra("fps", 60));
        if (intent.hasExtra("fov")) setFov(intent.getIntExtra("fov", 110));
    }

    /**
     * The central layout and startup step, run after layout changes and surface changes. It waits
     * for a sized, landscape root, asks ScreenLayout for view and render sizes, and applies only
     * what changed. On the first pass with a ready surface, it launches the native game on a
     * background thread.
     */
    private void updateDisplay() {
        int rootWidth = surfaceRoot.getWidth(), rootHeight = surfaceRoot.getHeight();
        if (rootWidth <= 0 || rootHeight <= 0) return;
        // Wait for a landscape layout before the first start.
        if (!started && rootWidth < rootHeight) return;
        // Before the start, 0 is passed as the logical width; afterwards the current logicalWidth
        // is passed back in.
        ScreenLayout next = new ScreenLayout(rootWidth, rootHeight, started ? logicalWidth : 0, renderScale, lowRam, television);
        logicalWidth = next.logicalWidth;
        // View size and render size are compared separately. Resizing the views also repositions
        // the pose buttons; setFixedSize changes only the buffer.
        if (layout == null || layout.width != next.width || layout.height != next.height) {
            game.setLayoutParams(new FrameLayout.LayoutParams(
                    next.width, next.height, Gravity.CENTER));
            padFocus.setLayoutParams(new FrameLayout.LayoutParams(
                    next.width, next.height, Gravity.CENTER));
            padFocus.invalidate();
            jumpKey.place(next.width, next.height);
            duckKey.place(next.width, next.height);
        }
        if (layout == null || layout.renderWidth != next.renderWidth
                || layout.renderHeight != next.renderHeight) {
            game.getHolder().setFixedSize(next.renderWidth, next.renderHeight);
        }
        layout = next;
        if (renderInfo != null) {
            String device = television ? "TV"
                    : getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
            renderInfo.setText(device + "  ·  " + rootWidth + " × " + rootHeight + "  →  Render "
                    + next.renderWidth + " × " + next.renderHeight
                    + (next.width == rootWidth && next.height == rootHeight ? "" : "\nAspect ratio locked for this session."));
        }
        // The start happens only once, because started is set before the thread launches;
        // settings-only mode never starts the game.
        if (!onlySettings && !started && surfaceReady) {
            started = true;
            if (challenge == 2 || challenge == 3) { enableDiscovery(); showLobby(); }
            new Thread(() -> {
                try {
                    // For multiplayer modes, blocks on the version check and leaves with its
                    // message if the check returns false.
                    if (ReleaseUpdates.multiplayerMode(challenge)
                            && !multiplayerVersion.get()) {
                        runOnUiThread(() -> leaveChallenge(ReleaseUpdates.multiplayerMessage()));
                        return;
                    }
                    File base = runtimeDirectory();
                    File arsenal = new File(getFilesDir(), "arsenal");
                    // Saves are shared only when the arsenal marker file exists. A failure is
                    // logged and startup continues.
                    if (new File(arsenal, "complete.v1").isFile()) {
                        try {
                            ArsenalData.share(this instanceof ChallengeActivity
                                    ? new File(getFilesDir(), "ios150") : arsenal, base);
                        } catch (IOException error) { Log.w("CODZ", "Could not share saves", error); }
                    }
                    if (challenge != 0) nativeCoop(30, challenge, scene, "", "", "", 0);
                    // If the imported game data is not ready, the thrown exception takes the
                    // setup-failure path below.
                    if (!GameImport.ready(new File(getFilesDir(), "ios150")))
                        throw new IOException("Import your original IPA first.");
                    // nativeStart blocks for the whole session. Any return is treated as a stop:
                    // it ends a challenge or shows the returned code.
                    int result = nativeStart(base.getAbsolutePath(), next.renderWidth, next.renderHeight, next.logicalWidth);
                    runOnUiThread(() -> {
                        if (challenge != 0) leaveChallenge("Could not start this map.");
                        else status.setText("Game stopped (" + result + ") · Restart the app to try again");
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (challenge != 0) leaveChallenge("Game setup failed. Check your game files and storage.");
                        else status.setText("Setup failed · " + error.getMessage());
                    });
                }
            }, "CODZ ARM64").start();
        }
    }

    /**
     * Hands the new surface to native. surfaceReady waits for surfaceChanged to report a nonzero
     * size.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { nativeSurface(holder.getSurface()); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width <= 0 || height <= 0) return;
        // Marks the surface ready, lets native resize and schedules updateDisplay. setRate runs
        // again so the frame-rate hint on API 30 and later reaches this surface.
        surfaceReady = true; nativeResize(); surfaceRoot.post(this::updateDisplay); setRate(requestedFps);
    }
    /**
     * Clears the ready flag and detaches the surface from native before it goes away.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; nativeSurface(null); }

    /**
     * Clears held pad input and pauses native before the activity pauses.
     */
    @Override protected void onPause() {
        foreground = false; if (controller != null) controller.reset(false);
        nativeActive(false); super.onPause();
    }
    @Override protected void onResume() {
        super.onResume(); foreground = true; nativeActive(!settingsOpen || online); // Online sessions keep running while settings are open.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Stops native before finishing; leaveChallenge and openFromPanel both end sessions through
     * here.
     */
    @Override public void onBackPressed() { nativeStop(); finish(); }

    /**
     * Releases the reporter, the multicast lock and the controller. After super.onDestroy it kills
     * the process, so the next launch starts with fresh native library state.
     */
    @Override protected void onDestroy() {
        if (hubReporter != null) hubReporter.close();
        releaseDiscovery();
        if (controller != null) controller.close();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Shared callback for sliders, switches and spinners. It receives a progress value, 1 or 0, or
     * a selected index.
     */
    private interface Value { void change(int index); }
    /**
     * Turns a raw slider position into the text shown beside its name.
     */
    private interface Format { String format(int value); }

    /**
     * Implemented in the codz library. nativeStart runs on the game thread, and most other calls
     * come from the UI thread. nativeCoop is also called from onReadString's calling thread.
     */
    private native int nativeStart(String path, int renderWidth, int renderHeight, int logicalWidth);
    private native void nativeStop(); private native void nativeSurface(Surface surface);
    private native void nativeResize(); private native void nativeActive(boolean active);
    private native void nativeTouch(int action, int pointer, int x, int y);
    private native void nativeRate(int fps); private native void nativeFov(int degrees);
    private native void nativePose(int action);
    private native void nativePadState(float lx, float ly, float rx, float ry, float lt, float rt, int buttons);
    private native void nativePadReset(boolean global); private native void nativeOptics(int ads, boolean assist);
    private native void nativePadSensitivity(int speed, int aim);
    private native void nativeMultiplayer(boolean enabled);
    /**
     * A multipurpose command channel. The first argument selects the command, and each command
     * uses the remaining arguments as it needs, with zeros and empty strings where they are
     * unused.
     */
    private native void nativeCoop(int command, int map, int slot, String name, String secret, String runId, int intensity);
}
