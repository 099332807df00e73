/*
 * Works out the on-screen area and the render resolution for a display. It first fixes a logical
 * width for a fixed logical height of 320, then letterboxes the display to that aspect. Finally it
 * shrinks the render height by a percentage or a fixed cap and scales the width to match. For
 * example, 2400x1080 at 80% gives logical width 711, no letterbox, and a render size of 1920x864.
 */
package org.obnevio.codz.nativearm32;

/** Derives aspect-correct panel and renderer dimensions from display and setting. */
final class ScreenLayout {
    static final int HEIGHT = 320;
    final int width;
    final int height;
    final int logicalWidth;
    final int renderWidth;
    final int renderHeight;

    ScreenLayout(int screenWidth, int screenHeight, int configuredWidth, int scale,
                 boolean hd720, boolean fhd1080) {
        if (screenWidth <= 0 || screenHeight <= 0)
            throw new IllegalArgumentException("Display must have positive dimensions");
        int displayWidth = screenWidth;
        int displayHeight = screenHeight;
        // (2400*320 + 540) / 1080 = 711 in integer math, which is the rounded aspect-matched
        // width, clamped to 400..1280.
        logicalWidth = configuredWidth > 0 ? configuredWidth
                : Math.max(400, Math.min(1280,
                (int) (((long) screenWidth * HEIGHT + screenHeight / 2) / screenHeight)));
        // Letterbox the display to the logical aspect ratio.
        if (Math.abs((long) screenWidth * HEIGHT
                - (long) logicalWidth * screenHeight) > screenHeight) {
            if ((long) screenWidth * HEIGHT > (long) screenHeight * logicalWidth) {
                displayWidth = Math.max(1, Math.round(
                        logicalWidth * screenHeight / (float) HEIGHT));
            } else {
                displayHeight = Math.max(1, Math.round(
                        (float) (screenWidth * HEIGHT) / logicalWidth));
            }
        }
        width = displayWidth;
        height = displayHeight;

        // Scales 100, 80 and 65 are percentages of the display height. Any other value picks a
        // fixed cap of 720, 1080 or 1440 rows.
        int target = scale != 100 && scale != 80 && scale != 65
                ? (hd720 ? 720 : (fhd1080 ? 1080 : 1440))
                : Math.round(displayHeight * scale / 100f);
        // Never below 320 rows, unless the display itself is shorter, and never above the display.
        target = Math.max(Math.min(displayHeight, HEIGHT),
                Math.min(displayHeight, target));
        if (target >= displayHeight) {
            renderWidth = displayWidth;
            renderHeight = displayHeight;
        } else {
            // Even height; the width is rounded to an even value too, keeping the aspect.
            renderHeight = target & ~1;
            int scaledWidth = Math.round((float) displayWidth * renderHeight
                    / (displayHeight * 2)) * 2;
            renderWidth = Math.min(displayWidth, scaledWidth);
        }
    }
}
