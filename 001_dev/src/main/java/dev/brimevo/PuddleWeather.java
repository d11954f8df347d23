package dev.brimevo;

public final class PuddleWeather {
    private double moisture;

    public double value() { return moisture; }

    public void reset(double initial) {
        moisture = Math.clamp(initial, 0.0, 1.0);
    }

    public void advance(double seconds, double rain) {
        if (!Double.isFinite(seconds) || seconds <= 0) return;
        rain = Math.clamp(rain, 0.0, 1.0);
        // Full rain fills from empty in 18 seconds; with no rain it dries from full in 130
        // seconds.
        double rate = rain / 18.0 - (1.0 - rain) / 130.0;
        moisture = Math.clamp(moisture + seconds * rate, 0.0, 1.0);
    }
}
