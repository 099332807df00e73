/*
 * Shared look for dark, full-screen screens: static helpers style buttons, text entries, spinners
 * and a heading row with one fixed palette and two asset fonts. Every styling helper calls fonts
 * first, so the typefaces are loaded lazily once and then reused. Sky is a root frame that draws a
 * cached background picture on the left and pushes its single child into a right-hand column.
 * dialog ties these together: it builds a Sky root, a heading, the body and up to two buttons
 * inside a borderless immersive window, and returns it unshown.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Locale;

final class NightTheme {
  static final int INK = -15724270, PAPER = -659230, MUTED = -3685445, EMBER = -298667, BLOOD = -5956071,
      TILE = -282778332;
  private static final int FILL = -12764359, PRESSED = -8250606, SELECTED = -2339011, RIM = -12040638;
  static Typeface title, body;
  /**
   * Shared by every Sky instance, so the picture is decoded once; the collector may clear it under
   * memory pressure, after which the next Sky decodes it again.
   */
  private static SoftReference<Bitmap> cached = new SoftReference<>(null);

  static void fonts(Context c) {
    // Only body is tested because it is assigned last; a non-null body means both loads finished,
    // while a failure on the second load leaves body null so the next call retries both.
    if (body != null)
      return;
    title = Typeface.createFromAsset(c.getAssets(), "theme/title.ttf");
    body = Typeface.createFromAsset(c.getAssets(), "theme/body.ttf");
  }

  static int dp(Context c, int value) {
    // Converts density-independent units to pixels, e.g. at density 1.5, dp(c, 9) is 13.5, which
    // rounds to 14.
    return Math.round(value * c.getResources().getDisplayMetrics().density);
  }

  static ColorStateList colors() {
    // Entries are matched in order and the empty set matches any state, so checked or selected
    // gives EMBER and everything else falls through to MUTED.
    return new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked },
        new int[] { android.R.attr.state_selected }, new int[] { } }, new int[] { EMBER, EMBER, MUTED });
  }

  static GradientDrawable tile(int color, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    // The stroke width is 2 raw pixels, not scaled by dp, so the rim is thinner on dense screens.
    d.setStroke(2, stroke);
    return d;
  }

  static void button(Button button, boolean strong) {
    Context c = button.getContext();
    fonts(c);
    button.setTypeface(body);
    button.setTextSize(16);
    button.setTextColor(PAPER);
    button.setAllCaps(false);
    button.setMinHeight(dp(c, 43));
    button.setMinimumHeight(dp(c, 43));
    // Removing the state animator and the tint keeps the framework button from adding its own
    // elevation change or recolouring the custom background set below.
    button.setStateListAnimator(null);
    button.setPadding(dp(c, 9), dp(c, 5), dp(c, 9), dp(c, 5));
    button.setBackgroundTintList(null);
    // StateListDrawable uses the first state set that matches, so this order matters: disabled
    // beats pressed, pressed beats selected, and the empty set must stay last as the fallback;
    // strong only changes the focused and default tiles.
    StateListDrawable sl = new StateListDrawable();
    // A negative attribute matches when that state is absent, i.e. the button is disabled.
    sl.addState(new int[] { -android.R.attr.state_enabled }, tile(FILL, 0xff443e3c));
    sl.addState(new int[] { android.R.attr.state_pressed }, tile(PRESSED, EMBER));
    sl.addState(new int[] { android.R.attr.state_selected }, tile(BLOOD, SELECTED));
    sl.addState(new int[] { android.R.attr.state_focused }, tile(strong ? BLOOD : TILE, PAPER));
    sl.addState(new int[] { }, tile(strong ? BLOOD : TILE, strong ? 0xffbe3023 : RIM));
    button.setBackground(sl);
  }

  static void entry(EditText entry) {
    fonts(entry.getContext());
    entry.setTypeface(body);
    entry.setTextColor(PAPER);
    entry.setHintTextColor(MUTED);
    entry.setBackgroundTintList(ColorStateList.valueOf(EMBER));
    entry.setTextSize(17);
    entry.setHighlightColor(0x99a51e19);
    entry.setSingleLine(true);
  }

  static void spinner(Spinner spinner, String[] names) {
    Context ctx = spinner.getContext();
    fonts(ctx);
    spinner.setPopupBackgroundDrawable(new ColorDrawable(INK));
    spinner.setBackgroundTintList(ColorStateList.valueOf(EMBER));
    // Recycled views are ignored: each call builds a fresh TextView from names[position], so the
    // layout resource passed here is not what gets shown.
    spinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item,
        names) {
      private TextView item(int position, boolean open) {
        TextView view = new TextView(ctx);
        view.setText(names[position]);
        view.setTypeface(body);
        view.setTextColor(PAPER);
        view.setTextSize(17);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int p = dp(ctx, 9);
        view.setPadding(p, 0, p, 0);
        // Open rows in the drop-down list are taller than the closed display row and are the only
        // ones that get a background; the closed view lets the spinner's own tinted background
        // show.
        view.setMinHeight(dp(ctx, open ? 44 : 36));
        if (open) {
          StateListDrawable sl = new StateListDrawable();
          sl.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(BLOOD));
          sl.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(BLOOD));
          // The row matching the spinner's current selection gets its own resting colour, so it
          // stands out in the open list.
          sl.addState(new int[] { }, new ColorDrawable(spinner.getSelectedItemPosition() == position ? 0xff55201a
              : TILE));
          view.setBackground(sl);
        }
        return view;
      }

      @Override
      public View getView(int position, View view, ViewGroup parent) {
        return item(position, false);
      }

      @Override
      public View getDropDownView(int position, View view, ViewGroup parent) {
        return item(position, true);
      }
    });
  }

  static final class Tallies extends View {
    final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);

    Tallies(Context c) {
      super(c);
      red.setColor(0xffc8281d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Drawing is done on a 36 by 32 unit grid scaled to the view, so the marks stretch with its
      // size; save and restore keep the scale from leaking to later drawing.
      float x = getWidth() / 36f;
      float y = getHeight() / 32f;
      canvas.save();
      canvas.scale(x, y);
      for (int i = 0; i < 4; ++i) {
        red.setStrokeWidth(3.2f);
        // Four strokes 7 units apart; i % 3 and i % 2 vary the ends, e.g. i = 2 gives top 5,
        // bottom 29 and a line from (21,5) to (18,29).
        int top = 3 + (i % 3);
        int bottom = 29 - (i % 2);
        canvas.drawLine(7 + i * 7, top, 4 + i * 7, bottom, red);
      }
      red.setStrokeWidth(3);
      // One slanted stroke crosses all four marks.
      canvas.drawLine(1, 26, 34, 6, red);
      canvas.restore();
    }
  }

  static final class Sky extends FrameLayout {
    final Bitmap art;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF dest = new RectF();
    LinearGradient shade;
    float paper, pictureWidth, pictureLeft;

    Sky(Activity activity) {
      super(activity);
      fonts(activity);
      setWillNotDraw(false);
      setBackgroundColor(INK);
      Bitmap loaded = cached.get();
      if (loaded == null) {
        try (InputStream in = activity.getAssets().open("theme/airfield.png")) {
          loaded = BitmapFactory.decodeStream(in);
          cached = new SoftReference<>(loaded);
        } catch (IOException e) {
          // without the asset the background is drawn plain
        }
      }
      art = loaded;
    }

    @Override
    protected void onMeasure(int width, int height) {
      int total = MeasureSpec.getSize(width);
      // Column width: at most 340dp and 24dp short of the full width, but raised to 53% of the
      // width capped at 600dp; e.g. 1080px at density 2 gives min(680, 1032) = 680, then max(680,
      // min(1200, 572)) = 680, leaving paper = 400px on the left for the picture.
      int paperWidth = Math.min(NightTheme.dp(getContext(), 340), total - NightTheme.dp(getContext(), 24));
      paperWidth = Math.max(paperWidth, Math.min(NightTheme.dp(getContext(), 600), Math.round(total * .53f)));
      paper = Math.max(0, total - paperWidth);
      if (getChildCount() > 0) {
        // The first child's layout params are changed before super.onMeasure so FrameLayout
        // measures and places it as a right-aligned column of that width.
        LayoutParams lp = (LayoutParams) getChildAt(0).getLayoutParams();
        lp.width = paperWidth;
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      }
      super.onMeasure(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Relies on paper from the preceding measure pass. Picture width is at least 16:9 of the
      // height; e.g. w 1080, h 600, paper 400 gives max(1066.68, min(1080, 832)) = 1066.68.
      pictureWidth = Math.max(h * 1.7778f, Math.min(w, paper * 2.08f));
      // Horizontal offset, never positive, shifting the picture left; with the numbers above,
      // min(0, 200 - 247.47) = -47.47.
      pictureLeft = Math.min(0f, paper * .5f - pictureWidth * .232f);
      // Horizontal fade that is transparent up to paper minus 16% of the width and clamps to the
      // darkest value past paper plus 3.5%, so the column side is darkened; with the numbers above
      // it runs from 227.2 to 437.8.
      shade = new LinearGradient(Math.max(0f, paper - w * .16f), 0, paper + w * .035f, 0, 0x00080a0b,
          0xcd080a0b, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (art == null)
        return;
      int w = getWidth(), h = getHeight();
      p.setShader(null);
      p.setColor(Color.WHITE);
      // The picture is stretched to the full height and to pictureWidth in width, so its own
      // aspect ratio is not kept.
      dest.set(pictureLeft, 0, pictureLeft + pictureWidth, h);
      canvas.drawBitmap(art, null, dest, p);
      // An opaque colour keeps the paint's alpha from weakening the gradient's own alpha.
      p.setColor(Color.BLACK);
      p.setShader(shade);
      canvas.drawRect(0, 0, w, h, p);
      p.setShader(null);
    }
  }

  static View heading(Activity activity, String text) {
    fonts(activity);
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(activity, 44));
    int space = dp(activity, 10);
    row.addView(new Tallies(activity), new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 24)));
    TextView label = new TextView(activity);
    label.setTypeface(title);
    label.setText(text.toUpperCase(Locale.ROOT));
    label.setTextColor(PAPER);
    label.setSingleLine(true);
    // Autosizes the title between 13 and 25 in steps of 1 scaled pixel (COMPLEX_UNIT_SP); this needs
    // the fixed 44dp height and the weighted width set below.
    label.setAutoSizeTextTypeUniformWithConfiguration(13, 25, 1, TypedValue.COMPLEX_UNIT_SP);
    label.setPadding(space, 0, 0, 0);
    row.addView(label, new LinearLayout.LayoutParams(0, dp(activity, 44), 1));
    return row;
  }

  static void edgeToEdge(Window window) {
    // The cutout mode field only exists from API 28, so older devices just get the full-screen
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attrs = window.getAttributes();
      attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attrs);
    }
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  static Dialog dialog(Activity activity, String title, View body, String first, String second, Runnable accept) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(INK));
    edgeToEdge(window);
    Sky root = new Sky(activity);
    LinearLayout stack = new LinearLayout(activity);
    stack.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(activity, 4);
    stack.setPadding(pad, dp(activity, 6), dp(activity, 12), dp(activity, 8));
    root.addView(stack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    View header = heading(activity, title);
    header.setPadding(dp(activity, 17), 0, dp(activity, 16), 0);
    stack.addView(header);
    // A text entry is styled and centred vertically with a wrapped height; any other body takes
    // all the height left over between heading and buttons.
    if (body instanceof EditText) {
      entry((EditText) body);
      stack.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(dp(activity, 16), 0, dp(activity, 16), dp(activity, 6));
      stack.addView(body, lp);
    } else {
      stack.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }
    // No buttons without first; second is only added when first exists, and accept runs only from
    // that second button, before the dismiss.
    if (first != null) {
      LinearLayout actions = new LinearLayout(activity);
      actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      actions.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), 0);
      stack.addView(actions);
      Button cancel = new Button(activity);
      button(cancel, false);
      cancel.setText(first);
      cancel.setOnClickListener(view -> dialog.dismiss());
      actions.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      if (second != null) {
        Button ok = new Button(activity);
        button(ok, true);
        ok.setText(second);
        ok.setOnClickListener(view -> {
          accept.run();
          dialog.dismiss();
        });
        actions.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      }
    }
    dialog.setContentView(root);
    // Set after setContentView so the window fills the screen instead of keeping the dialog
    // theme's default size; the caller still has to show the dialog.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    return dialog;
  }
}
