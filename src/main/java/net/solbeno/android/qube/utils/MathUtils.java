package net.solbeno.android.qube.utils;

public class MathUtils {

    /**
     * Brings an angle into [0, 360), e.g. -90 gives 270 and 450 gives 90.
     */
    public static float clampDegrees(float degrees) {
        float clamped = degrees % 360.0f;
        return clamped < 0.0f ? clamped + 360.0f : clamped;
    }

    public static double length(float dx, float dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }
}
