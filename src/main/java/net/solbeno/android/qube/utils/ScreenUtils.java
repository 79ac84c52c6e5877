/*
 * Converts dp and sp to whole pixels using the current display metrics, and captures the full
 * display's size and density once.
 */
package net.solbeno.android.qube.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class ScreenUtils {

    public static int dpToPx(Context context, int dp) {
        // Multiplies dp by the density factor and rounds; 16 dp at a factor of 2.625 gives 42 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(Context context, float sp) {
        // The sp factor also carries the user's font scale, so the result grows with the system
        // text size.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Size and density of the whole display, system bars included.
     */
    public static class ScreenParameters {
        private final DisplayMetrics mMetrics = new DisplayMetrics();

        public ScreenParameters(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Filled once here and never refreshed, so after a rotation only a new instance
            // reports the swapped width and height.
            windowManager.getDefaultDisplay().getRealMetrics(mMetrics);
        }

        public int getWidth() {
            return mMetrics.widthPixels;
        }

        public int getHeight() {
            return mMetrics.heightPixels;
        }

        public int getDensity() {
            return mMetrics.densityDpi;
        }
    }
}
