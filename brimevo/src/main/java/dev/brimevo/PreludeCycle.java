/*
 * Computes a 0–1 pre-rain strength and a per-cell flash signal. advance is called repeatedly with
 * rising time and ticks-until-rain, easing strength toward a target that grows as rain nears; once
 * rain starts, the strength held at that moment fades out over 1200 time units. The last time, the
 * rain start and the carried strength persist between calls.
 */
package dev.brimevo;

public final class PreludeCycle {
    public static final int LEAD_TICKS = 30 * 20 * 4;

    private double last = Double.NaN;
    private double rainStart = Double.NaN;
    private double carry;
    public double strength;

    /**
     * Clamps to [0,1], then applies 3v²−2v³ so both ends are flat; for example, 0.25 gives
     * 0.15625.
     */
    public static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Gives -1 when weather is frozen, already raining, or no timer runs; clearTime gains one tick
     * except at Integer.MAX_VALUE, where adding would overflow.
     */
    public static int remaining(boolean advanceWeather, boolean raining, int clearTime, int rainTime) {
        if (!advanceWeather || raining) return -1;
        if (clearTime > 0) return clearTime == Integer.MAX_VALUE ? Integer.MAX_VALUE : clearTime + 1;
        return rainTime > 0 ? rainTime : -1;
    }

    public double advance(double time, int remainingTicks, boolean raining, boolean imminent) {
        if (!Double.isFinite(time)) return 0.0;
        // A first call, or time running backwards, restarts the cycle from zero.
        if (!Double.isFinite(last) || time < last) {
            last = time;
            rainStart = Double.NaN;
            strength = 0.0;
            carry = 0.0;
        }
        // Caps one step at 100 units, so a long pause cannot jump the strength all the way.
        double elapsed = Math.min(100.0, Math.max(0.0, time - last));
        last = time;

        double target;
        if (imminent && raining) {
            if (!Double.isFinite(rainStart)) {
                rainStart = time;
                carry = strength;
            }
            target = carry * (1.0 - smooth((time - rainStart) / (60.0 * 20.0)));
        } else {
            rainStart = Double.NaN;
            // Only inside the 2400-tick lead window: with 1200 ticks left, smooth(0.5) is 0.5, so
            // the target is 0.5.
            target = imminent && remainingTicks > 0 && remainingTicks < LEAD_TICKS ? 1.0 - smooth(remainingTicks / (double) LEAD_TICKS) : 0.0;
        }

        // Strength rises at most 0.010 and falls at most 0.00625 per elapsed unit, so a full climb
        // takes 100 units and a full decay 160.
        double rate = target > strength ? 0.010 : 0.00625;
        strength += Math.max(-elapsed * rate, Math.min(elapsed * rate, target - strength));
        strength = Math.max(0.0, Math.min(1.0, strength));
        return strength;
    }

    /**
     * Mixes the bits of value and keeps the top 53 as a double in [0,1).
     */
    private static double random(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Each cell's time is shifted by 4.17 and cut into 13-unit segments; each segment has one
     * sharp spike at a seeded point in [2,10) and a wider echo 0.23 later, weighted 0.3 to 0.7,
     * capped at 1.
     */
    public static double pulse(double seconds, int cell) {
        double time = seconds + cell * 4.17;
        long segment = (long) Math.floor(time / 13.0);
        double local = time - segment * 13.0;
        long seed = segment * 0x9E3779B97F4A7C95L + cell * 733L;
        double center = 2.0 + random(seed) * 8.0;
        double first = (local - center) / 0.09;
        double second = (local - center - 0.23) / 0.13;
        return Math.min(1.0, Math.exp(-first * first) + (0.3 + random(seed + 3) * 0.4) * Math.exp(-second * second));
    }
}
