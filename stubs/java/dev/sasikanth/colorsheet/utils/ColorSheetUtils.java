/*
 * Stand-in for dev.sasikanth.colorsheet.utils.ColorSheetUtils (the ColorSheet library, not served
 * here; a Kotlin object, so callers reach it through INSTANCE).
 */
package dev.sasikanth.colorsheet.utils;

public final class ColorSheetUtils {

    public static final ColorSheetUtils INSTANCE = new ColorSheetUtils();

    private ColorSheetUtils() {
    }

    /** "#RRGGBB" in upper case; the alpha is dropped (0xFF336699 gives "#336699"). */
    public final String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
