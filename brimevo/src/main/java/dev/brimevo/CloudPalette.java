/*
 * Builds the cloud shadow and sun-lit colours from time, sun height, rain and thunder. Fixed moon
 * and night palettes are blended into day palettes by a smoothed sun-height factor. The sun is
 * warmed by the horizon's red-blue difference, and shadows take a hint of sky colour. Both colours
 * are then pulled toward a neutral grey as the weather worsens.
 */
package dev.brimevo;

public final class CloudPalette {
	/**
	 * Clamped Hermite step from `a` to `b`; callers pass distinct bounds.
	 */
	private static double smooth(double a, double b, double x) {
		double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
		return t * t * (3 - 2 * t);
	}

	// Returns shadow colour in [0..2] and sun-lit colour in [3..5].
	public static double[] sample(double ticks, double altitude, double rain, double thunder) {
		// Inputs are clamped, and NaN or infinite values become 0.
		altitude = Double.isFinite(altitude) ? Math.max(-1, Math.min(1, altitude)) : 0;
		rain = Double.isFinite(rain) ? Math.max(0, Math.min(1, rain)) : 0;
		thunder = Double.isFinite(thunder) ? Math.max(0, Math.min(1, thunder)) : 0;
		double[] sky = SkyPalette.sample(ticks, 0, 0, false);
		double[] horizon = SkyPalette.sample(ticks, 0, 0, true);
		// Sun height -.12 gives night and .18 gives day. For example, .03 gives t = .5 and a day
		// factor of .5.
		double day = smooth(-.12, .18, altitude);
		// Warmth rises as the horizon's red exceeds its blue and is removed entirely by full rain.
		double warm = smooth(.015, .30, horizon[0] - horizon[2]) * (1 - rain);
		// Weather blending tops out at .8, so some of the time-of-day colour always remains.
		double weather = Math.max(rain, thunder) * .8;
		// The .01 floor keeps the sky normalisation from dividing by zero.
		double max = Math.max(.01, Math.max(sky[0], Math.max(sky[1], sky[2])));
		double[] sunDay = { 1.07 + .38 * warm, 1.04 - .035 * warm, .99 - .23 * warm };
		double[] moon = { .80, .91, 1.16 };
		double[] shadeDay = { .94, .92, 1.04 };
		double[] shadeNight = { .65, .76, 1.02 };
		double[] neutral = { .92, .96, 1.02 };
		double[] out = new double[6];
		for (int k = 0; k < 3; k++) {
			double sun = moon[k] * (1 - day) + sunDay[k] * day;
			// By day the shadow is 88% of a fixed tint plus 12% of the sky colour, scaled so its
			// brightest channel is 1.
			double shadow = shadeNight[k] * (1 - day) + (shadeDay[k] * .88 + sky[k] / max * .12) * day;
			out[k] = shadow * (1 - weather) + neutral[k] * weather;
			out[3 + k] = sun * (1 - weather) + neutral[k] * weather;
		}
		return out;
	}
}
