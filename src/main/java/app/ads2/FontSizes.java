/*
 * Turns a font level from 0 to 10 into a text size in sp, a label and a saved preference. The
 * default level from AdConsentStore is the pivot, at 18sp. The class also sorts the screen into a
 * size class by its diagonal.
 */
package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.TextView;

import app.StringResIds;

public abstract class FontSizes {

    /**
     * The pivot level, which maps to exactly 18sp; it is not the top level.
     */
    private static final int pivotFontLevel = AdConsentStore.INSTANCE.defaultFontLevel();

    /**
     * ctx is not used; the size comes from textSizeForLevel.
     */
    public static void applyFontSize(TextView view, Context ctx, int level) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeForLevel(level));
    }

    public static String fontLevelLabel(Context ctx, int level) {
        // Levels fall into bands of up to 2, 3 to 4, 5 to 6, 7 to 8, and 9 or more, so negative
        // levels count as smallest.
        if (level <= 2) return ctx.getString(StringResIds.fontSizeSmallest);
        if (level <= 4) return ctx.getString(StringResIds.fontSizeSmall);
        if (level <= 6) return ctx.getString(StringResIds.fontSizeMedium);
        if (level <= 8) return ctx.getString(StringResIds.fontSizeLarge);
        return ctx.getString(StringResIds.fontSizeLargest);
    }

    /**
     * Sizes rise linearly from 12sp at level 0 up to 18sp at the pivot, then up to 32sp at level
     * 10. Each branch runs only when its denominator is nonzero. With a pivot of 5, level 2 gives
     * 12 + 2/5 * 6 = 14.4 and level 8 gives 18 + 3/5 * 14 = 26.4.
     */
    public static float textSizeForLevel(int level) {
        int clamped = Math.max(0, Math.min(10, level));
        if (clamped < pivotFontLevel)
            return 12f + ((float) clamped / pivotFontLevel) * 6f;
        if (clamped > pivotFontLevel)
            return 18f + ((float) (clamped - pivotFontLevel) / (10 - pivotFontLevel)) * 14f;
        return 18f;
    }

    // Maps the screen diagonal in inches to a size class from 3 to 6.
    public static int screenSizeClass(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        int widthPx = ctx.getResources().getDisplayMetrics().widthPixels;
        int heightPx = ctx.getResources().getDisplayMetrics().heightPixels;
        float diagPx = (float) Math.sqrt(widthPx * widthPx + heightPx * heightPx);
        // 160 dpi is the baseline for density 1.0. For 1080 x 2400 at density 3, the diagonal is
        // about 2632 px / 480 = 5.48 in, which gives class 4.
        float diagIn = diagPx / (density * 160f);
        if (diagIn < 4.5f) return 3;
        if (diagIn < 5.5f) return 4;
        if (diagIn < 7.0f) return 5;
        return 6;
    }

    /**
     * Clamps the level to 0..10, applies the editor asynchronously, then notifies AdConsentStore.
     */
    public static void saveFontLevel(SharedPreferences.Editor prefs, int level) {
        if (level < 0) level = 0;
        if (level > 10) level = 10;
        prefs.putInt("fontLevel", level);
        prefs.apply();
        AdConsentStore.INSTANCE.notifyFontLevelChanged();
    }
}
