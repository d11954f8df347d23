/*
 * Tracks a moisture level in [0,1] that rises under rain and dries out otherwise.
 */
package dev.brimevo;

public final class PuddleWeather {
    private double moisture;

    public double value() { return moisture; }

    public void reset(double initial) {
        moisture = Math.max(0.0, Math.min(1.0, initial));
    }

    public void advance(double seconds, double rain) {
        if (!Double.isFinite(seconds) || seconds <= 0) return;
        rain = Math.max(0.0, Math.min(1.0, rain));
        // Full rain fills from 0 to 1 in 18 seconds and no rain empties it in 130 seconds; a rain
        // of about 0.12 holds it steady.
        double rate = rain / 18.0 - (1.0 - rain) / 130.0;
        moisture = Math.max(0.0, Math.min(1.0, moisture + seconds * rate));
    }
}
