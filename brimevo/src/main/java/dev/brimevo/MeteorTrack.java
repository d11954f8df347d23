/*
 * Derives every parameter of one cycle's meteor from hashes of the cycle number, so any frame in
 * the same cycle rebuilds an identical track; MeteorEvents builds one track per cycle and queries
 * envelope on each frame.
 */
package dev.brimevo;

/**
 * Immutable deterministic track of the meteor in one 720-tick cycle.
 */
public final class MeteorTrack {
    /**
     * Mixes cycle and salt with multiply and xor-shift rounds, then scales the top 53 bits into
     * [0, 1); each salt gives a separate draw for the same cycle.
     */
    public static double unit(long cycle, int salt) {
        long v = cycle * 0x9e3779b97f4a7c15L + salt * 0xbf58476d1ce4e5b9L;
        v = (v ^ (v >>> 30)) * 0xbf58476d1ce4e5b9L;
        v = (v ^ (v >>> 27)) * 0x94d049bb133111ebL;
        v ^= v >>> 31;
        return (v >>> 11) * 0x1.0p-53;
    }

    public final long cycle;
    public final double start;
    public final double duration;
    public final double azimuth;
    public final double heading;
    public final double range;
    public final double speed;
    public final double drop;
    public final double brightness;
    public final float red;
    public final float green;
    public final float blue;

    public MeteorTrack(long cycle) {
        this.cycle = cycle;
        // The start lies 60 to 560 ticks into the cycle and the duration is under 54 ticks, so
        // each event ends before tick 614 of its 720-tick cycle.
        start = cycle * 720.0 + 60d + unit(cycle, 1) * 500d;
        duration = 30d + unit(cycle, 2) * 24d; // a rapid 1.5-2.7s journey
        azimuth = unit(cycle, 3) * Math.PI * 2.0;
        // Travel sideways, at +/-90 degrees to the direction of the anchor.
        double sideways = unit(cycle, 4) < 0.5 ? -1d : 1d;
        heading = azimuth + sideways * Math.PI * 0.50;
        range = 160d + unit(cycle, 5) * 180d;
        speed = 70d + unit(cycle, 6) * 45d;          // blocks/second
        drop = 0.20 + unit(cycle, 7) * 0.20;          // descent per block travelled
        // About 18% of meteors take the fixed bright value 1.65; the rest fall between 0.65 and
        // 1.0.
        brightness = unit(cycle, 8) > 0.82 ? 1.65 : 0.65 + unit(cycle, 9) * 0.35;
        double h = unit(cycle, 10);
        if (h < 0.60) {
            red = 0.78f;
            green = 0.88f;
            blue = 1f;
        } else if (h < 0.78) {
            red = 0.42f;
            green = 1.0f;
            blue = 0.78f;
        } else if (h < 0.93) {
            red = 1.0f;
            green = 0.76f;
            blue = 0.40f;
        } else {
            red = 1.0f;
            green = 0.48f;
            blue = 0.29f;
        }
    }

    public double progress(double now) { return (now - start) / duration; }

    public static double smooth(double edge0, double edge1, double value) {
        double t = Math.max(0d, Math.min(1d, (value - edge0) / (edge1 - edge0)));
        return t * t * (3d - 2d * t);
    }

    /** Fade-in, fade-out and flicker over the event's progress; zero outside it. */
    public double envelope(double now) {
        double p = progress(now);
        if (p <= 0d || p >= 1d) return 0d;
        // Flicker stays between 0.90 and 1.00; the envelope rises over the first 10% of progress
        // and fades out from 68% onward.
        double flicker = 0.95 + 0.05 * Math.sin(p * 13.0 + unit(cycle, 11) * 6.28);
        return smooth(0d, 0.10d, p) * (1d - smooth(0.68d, 1d, p)) * flicker;
    }
}
