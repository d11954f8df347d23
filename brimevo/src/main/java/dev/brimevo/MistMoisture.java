package dev.brimevo;

/**
 * Wetness that follows the rain level at a frame-rate-independent pace.
 * It rises faster toward rain than it dries afterwards.
 */
public final class MistMoisture {
    private double last = Double.NaN;
    private double wet;

    public double value() {
        return wet;
    }

    public double advance(double monotonicGameTick, double rainLevel) {
        // Non-finite input leaves the state untouched, including the unset first-time state.
        if (!Double.isFinite(monotonicGameTick) || !Double.isFinite(rainLevel)) return wet;
        // The first valid sample snaps to the clamped rain level instead of easing toward it.
        if (Double.isNaN(last)) {
            last = monotonicGameTick;
            wet = Math.max(0, Math.min(1, rainLevel));
            return wet;
        }
        // The step is capped at 2 seconds, and a clock running backwards gives no change.
        double seconds = Math.max(0, Math.min(2, (monotonicGameTick - last) / 20d));
        last = monotonicGameTick;
        double target = Math.max(0, Math.min(1, rainLevel));
        double timeConstant = target > wet ? 14d : 160d;
        // Exponential time constants in seconds: wetness rises with 14 s and dries with 160 s.
        wet += (target - wet) * -Math.expm1(-seconds / timeConstant);
        return wet;
    }
}
