package dev.brimevo;

/** Tracks rain transitions and computes the rainbow fade curve. */
public final class RainbowCycle {
	/**
	 * born at negative infinity means no rainbow; last is NaN until the first tick so the first
	 * call never looks like a rewind.
	 */
	private boolean armed; private double born = Double.NEGATIVE_INFINITY, last = Double.NaN;

	/** Deterministically decides from a tick whether a rainbow appears. */
	public static boolean selected(long tick) {
		// Integer mixing of the tick; the top 53 bits become a double in [0, 1), and below 0.4
		// selects about 40% of rain endings.
		long z = tick + 0x9e3779b97f4a7c15L; z = (z ^ z >>> 30) * 0xbf58476d1ce4e5b9L; z = (z ^ z >>> 27) * 0x94d049bb133111ebL; z ^= z >>> 31;
		return (z >>> 11) * 0x1.0p-53 < 0.4D;
	}

	/** Arms after heavy rain and, once the rain has stopped, may start a rainbow at that tick. */
	public void advance(double tick, double rain) {
		if (!Double.isFinite(tick) || !Double.isFinite(rain)) return;
		// Time moving back more than a tick (world reload or time set) disarms and clears any
		// active rainbow.
		if (!Double.isNaN(last) && tick < last - 1.0D) { armed = false; born = Double.NEGATIVE_INFINITY; } last = tick;
		if (rain >= 0.25D) { armed = true; born = Double.NEGATIVE_INFINITY; }
		// Rain must first reach 0.25 and then fall to 0.01 or below; the later check runs in the
		// same call.
		if (armed && rain <= 0.01D) { armed = false; if (selected((long) Math.floor(tick))) born = tick; }
	}

	private static double smooth(double x) { x = Math.max(0.0D, Math.min(1.0D, x)); return x * x * (3.0D - 2.0D * x); }
	public double strength(double tick, double rain) {
		double age = (tick - born) / 20.0D; if (age < 0.0D || age >= 180.0D || !Double.isFinite(age)) return 0.0D;
		// Fades in over 5 s, holds, fades out from 135 s to 180 s, and is suppressed as rain rises
		// from 0.01 to 0.21.
		return smooth(age / 5.0D) * (1.0D - smooth((age - 135.0D) / 45.0D)) * (1.0D - smooth((rain - 0.01D) / 0.2D));
	}
}
