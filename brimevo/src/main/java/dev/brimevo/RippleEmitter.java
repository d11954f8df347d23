/*
 * Turns successive position and time samples of one object in contact with water into ripple
 * emissions, returning null when no ripple should start. Emissions need continuous contact and
 * some movement, with a minimum time gap between them. All randomness comes from identity and the
 * emission count, so the same inputs always give the same ripples.
 */
package dev.brimevo;

/** Turns motion samples of something touching water into ripple emissions. */
public final class RippleEmitter {
	public record Emission(float power, float axisX, float axisZ, float stretch, float seed) { }

	private double lastX, lastZ, lastTime, lastEmit, path; private boolean initialized;
	private boolean touching; private long sequence; private final long identity;

	public RippleEmitter(long identity) { this.identity = identity; }

	/**
	 * Gives a value in [0, 1) from identity, sequence and salt; it stays fixed until the next
	 * emission increments sequence.
	 */
	private double random(int salt) {
		long v = identity + sequence * 0x9e3779b97f4a7c15L + salt * 7146057691288625177L;
		v = (v ^ v >>> 30) * 0xbf58476d1ce4e5b9L; v = (v ^ v >>> 27) * 0x94d049bb133111ebL;
		return (((v ^ (v >>> 31)) >>> 11) * 0x1.0p-53);
	}

	public Emission update(double x, double z, double now, boolean contact, double vertical) {
		// The first sample only sets the baseline, so it never emits.
		if (!initialized) { lastX = x; lastZ = z; lastEmit = now; lastTime = now; initialized = true; touching = contact; return null; }
		double dx = x - lastX, dz = z - lastZ, dt = now - lastTime, distance = Math.hypot(dx, dz);
		lastX = x; lastZ = z; lastTime = now;
		// Losing contact, the first frame of contact, a jump of 3 blocks or more, or a time step
		// that is non-positive or over 1 s resets the path and the emission clock.
		if (!contact || !touching || distance >= 3.0D || dt <= 0.0D || dt > 1.0D) { path = 0.0D; lastEmit = now; touching = contact; return null; }
		// Movement below 0.0015 blocks clears the path but keeps the emission clock.
		touching = true; if (distance < 0.0015D) { path = 0.0D; return null; }
		path += distance; double interval = 0.115D + random(1) * 0.065D;
		double distanceThreshold = 0.08D + random(2) * 0.075D;
		// Needs at least interval (0.115–0.18 s) since the last ripple. Before 0.25 s it also
		// needs path to reach threshold (0.08–0.155 blocks).
		if (now - lastEmit < interval || (path < distanceThreshold && now - lastEmit < 0.25D)) return null;
		double speed = distance / Math.max(dt, 0.005D); double angle = Math.atan2(dz, dx) + (random(3) - 0.5D) * 0.5D;
		// e.g. speed 2 with no vertical motion gives 0.023 + 0.022 = 0.045, which the next line
		// scales by 0.86–1.14. Speed counts up to 3 and the vertical term adds at most 0.008.
		float power = (float) Math.min(0.06D, 0.023D + Math.min(3.0D, speed) * 0.011D + Math.min(0.008D, Math.abs(vertical) * 0.012D));
		// The axis is the movement direction turned by up to ±0.25 rad, and stretch lies in
		// 0.8–1.25.
		power *= 0.86F + (float) random(4) * 0.28F; Emission emission = new Emission(power, (float) Math.cos(angle), (float) Math.sin(angle), 0.8F + (float) random(5) * 0.45F, (float) random(6));
		sequence++; path = 0.0D; lastEmit = now; return emission;
	}
}
