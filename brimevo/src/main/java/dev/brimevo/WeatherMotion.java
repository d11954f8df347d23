/*
 * Turns rain and thunder levels into speed multipliers and accumulates the extra time they add to
 * the cloud and wind clocks. `advance` integrates (multiplier - 1) over the seconds elapsed.
 * `cloudSeconds` and `windSeconds` add those offsets to a base clock. `vortex` yields a
 * thunder-gated factor on some days.
 */
package dev.brimevo;

/**
 * Accumulates rain- and thunder-driven speed-ups as offsets on the cloud and
 * wind clocks.
 */
public final class WeatherMotion {
	private double last = Double.NaN;
	private double cloudOffset, windOffset;

	public static double smooth(double x) {
		// Clamped smoothstep, with non-finite input treated as 0; 0.25 gives 0.15625.
		x = Math.max(0, Math.min(1, Double.isFinite(x) ? x : 0));
		return x * x * (3 - 2 * x);
	}

	public static double cloudSpeed(double rain, double thunder) {
		// Ranges from 1.7 in clear weather to 7 at full rain and thunder.
		return 1.7 + 2.3 * smooth(rain) + 3 * smooth(thunder);
	}

	public static double windSpeed(double rain, double thunder) {
		return 1 + 0.6 * smooth(rain) + 0.8 * smooth(thunder);
	}

	public static double windPower(double rain, double thunder) {
		return 1 + 0.7 * smooth(rain) + 1.1 * smooth(thunder);
	}

	public void advance(double ticks, double rain, double thunder, boolean on) {
		if (!Double.isFinite(ticks))
			return;
		if (Double.isFinite(last)) {
			double dt = (ticks - last) / 20;
			// Backward steps and gaps of two seconds or more add nothing, yet `last` still moves
			// on.
			if (dt >= 0 && dt < 2) {
				cloudOffset += dt * ((on ? cloudSpeed(rain, thunder) : 1) - 1);
				windOffset += dt * ((on ? windSpeed(rain, thunder) : 1) - 1);
			}
		}
		last = ticks;
	}

	public double cloudSeconds(double base) {
		return base + cloudOffset;
	}

	public double windSeconds(double base) {
		return base + windOffset;
	}

	public static double vortex(double ticks, double thunder) {
		long day = (long) Math.floor(ticks / 24000);
		long h = day * 0x9e3779b97f4a7c15L + 1312901202L;
		h = (h ^ h >>> 30) * 0xbf58476d1ce4e5b9L;
		h ^= h >>> 27;
		// Days whose hash falls below 0.4 can have a vortex.
		if ((h & 0xffffL) / 65536.0 >= 0.4)
			return 0;
		double p = (ticks - day * 24000.0) / 24000;
		// Within the day it fades in between 0.08 and 0.22 and fades out between 0.72 and 0.92.
		return smooth(thunder) * smooth((p - 0.08) / 0.14) * (1 - smooth((p - 0.72) / 0.2));
	}
}
