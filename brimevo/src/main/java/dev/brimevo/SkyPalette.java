/*
 * Maps a time of day and weather levels to an RGB colour for either the zenith sky or the horizon.
 * TIMES holds keyframe ticks over a 24000-tick day, and SKY and HORIZON give one colour per
 * keyframe; the last row repeats the first, so the cycle wraps without a jump. sample() finds the
 * surrounding keyframes, eases between them, then grays and darkens the result for rain and
 * thunder.
 */
package dev.brimevo;

public final class SkyPalette {
    private static final double[] TIMES = {0, 1000, 3500, 6000, 9500, 11500, 12500,
        13500, 15000, 18000, 21500, 23000, 24000};
    private static final double[][] SKY = {
        {0.42, 0.40, 0.59},
        {0.38, 0.45, 0.65},
        {0.18, 0.46, 0.79},
        {0.12, 0.39, 0.75},
        {0.22, 0.44, 0.72},
        {0.38, 0.38, 0.58},
        {0.20, 0.19, 0.37},
        {0.075, 0.09, 0.19},
        {0.020, 0.035, 0.085},
        {0.012, 0.023, 0.065},
        {0.025, 0.040, 0.105},
        {0.15, 0.20, 0.36},
        {0.42, 0.40, 0.59}
    };
    private static final double[][] HORIZON = {
        {0.98, 0.68, 0.49},
        {0.98, 0.85, 0.75},
        {0.63, 0.79, 0.91},
        {0.55, 0.74, 0.91},
        {0.76, 0.76, 0.78},
        {0.98, 0.56, 0.33},
        {0.76, 0.36, 0.38},
        {0.29, 0.22, 0.38},
        {0.075, 0.09, 0.17},
        {0.035, 0.05, 0.11},
        {0.11, 0.13, 0.23},
        {0.55, 0.37, 0.42},
        {0.98, 0.68, 0.49}
    };

    public static double[] sample(double ticks, double rainLevel, double thunderLevel,
            boolean horizon) {
        if (!Double.isFinite(ticks)) {
            ticks = 0.0;
        }
        double t = ticks % 24000.0;
        if (t < 0.0) {
            t += 24000.0;
        }
        int i = 0;
        // The bound TIMES.length-2 keeps i+1 in range; e.g. t=12000 gives i=5 (11500..12500) and
        // u=0.5.
        while (i < TIMES.length - 2 && t >= TIMES[i + 1]) {
            i++;
        }
        double u = (t - TIMES[i]) / (TIMES[i + 1] - TIMES[i]);
        // Smootherstep 6u^5-15u^4+10u^3 flattens the blend at both keyframes, while u=0.5 stays
        // 0.5.
        u = u * u * u * (u * (u * 6.0 - 15.0) + 10.0);
        double[][] from = horizon ? HORIZON : SKY;
        double[] color = new double[3];
        for (int k = 0; k < 3; k++) {
            color[k] = from[i][k] * (1.0 - u) + from[i + 1][k] * u;
        }

        double rain = Double.isFinite(rainLevel) ? Math.max(0.0, Math.min(1.0, rainLevel)) : 0.0;
        double thunder = Double.isFinite(thunderLevel)
            ? Math.max(0.0, Math.min(1.0, thunderLevel)) : 0.0;
        // Rain 0.5 gives weather 0.5, so gray 0.4 pulls 40% toward tinted luminance, and dim
        // scales by 0.89 before thunder.
        double weather = rain * rain * (3.0 - 2.0 * rain);
        double luma = color[0] * 0.2126 + color[1] * 0.7152 + color[2] * 0.0722;
        double gray = weather * 0.80;
        double dim = (1.0 - weather * 0.22) * (1.0 - thunder * 0.46);
        for (int k = 0; k < 3; k++) {
            double tint = k == 0 ? 0.88 : k == 1 ? 0.96 : 1.06;
            color[k] = (color[k] * (1.0 - gray) + luma * tint * gray) * dim;
        }
        return color;
    }
}
