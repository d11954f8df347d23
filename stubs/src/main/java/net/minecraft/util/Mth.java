// Stand-in for Minecraft's Mth (host class): small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** a + (b - a) * delta. */
    public static double lerp(double delta, double a, double b) {
        return a + delta * (b - a);
    }

    public static float lerp(float delta, float a, float b) {
        return a + delta * (b - a);
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    /** Fractional part, always in [0, 1). */
    public static double frac(double v) {
        return v - Math.floor(v);
    }
}
