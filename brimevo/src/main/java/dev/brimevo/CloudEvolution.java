/*
 * Runs the cloud shader source through the lighting, storm and detail patches and resets their
 * caches. It then injects a per-frame rotation, stretch and offset of the horizontal sampling
 * position into `density`. `profile` turns time into six slowly varying values in [0,1) by easing
 * between hashed values at integer knots. `apply` uses them each frame to set the domain uniforms
 * and to vary thickness and coverage. It also publishes those two values in static fields.
 */
package dev.brimevo;

import dev.cynevo.CloudConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class CloudEvolution {
	private static final Map<Integer, int[]> locations = new HashMap<>();
	/**
	 * NaN means use the world clock; any finite value replaces it.
	 */
	public static double testSeconds = Double.NaN;
	/**
	 * Last values computed by `apply`, whether or not evolution is enabled.
	 */
	public static float currentThickness, currentCoverage;

	public static String extend(String source) {
		// Lighting is patched first, then storm, then detail, each working on the previous one's
		// output.
		source = CloudDetailSource.extend(StormCloudSource.extend(CloudLightingSource.extend(source)));
		CloudLighting.reset();
		StormWeather.reload();
		CloudDetail.reload();
		String signature = "float density(vec3 p,vec3 weather,float lod){";
		if (!source.contains(signature)) return source;
		locations.clear();
		// Declares the uniforms ahead of `density` and transforms `p.xz` as the function's first
		// statement.
		return source.replace(signature, "uniform vec4 NahrCloudDomain;\nuniform vec2 NahrCloudOffset;\n" + signature + "\np.xz=mat2(NahrCloudDomain)*p.xz+NahrCloudOffset;\n");
	}

	/**
	 * Deterministic hash of a knot and a lane into [0,1). It mixes bits with multiply and
	 * xor-shift steps, then scales the top 53 bits by 2^-53.
	 */
	private static double unit(long n, int lane) {
		long x = n * 0x9e3779b97f4a7c15L + lane * 7146057691288625177L;
		x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
		x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
		x ^= (x >>> 31);
		return (x >>> 11) * 0x1.0p-53;
	}

	/**
	 * The knot spacing is `minutes` clamped to 1 to 60, with a non-finite value meaning 8. For
	 * example, seconds 720 and minutes 8 give phase 1.5, knot 1 and f .5. The quintic weight is
	 * then .125*(10-6) = .5, so each lane lies halfway between its hashes at knots 1 and 2.
	 */
	public static double[] profile(double seconds, double minutes) {
		if (!Double.isFinite(minutes)) minutes = 8;
		double phase = seconds / (60 * Math.max(1, Math.min(60, minutes)));
		long knot = (long) Math.floor(phase);
		// This easing has zero slope and curvature at f = 0 and 1, so values move smoothly across
		// knots.
		double f = phase - knot, w = f * f * f * (10 + f * (-15 + 6 * f));
		double[] a = new double[6];
		for (int i = 0; i < a.length; i++) a[i] = unit(knot, i) * (1 - w) + unit(knot + 1, i) * w;
		return a;
	}

	public static void apply(float delta) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) return;
		int p = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), u[] = locations.computeIfAbsent(p, k -> new int[] {
				GL20.glGetUniformLocation(k, "NahrCloudDomain"), GL20.glGetUniformLocation(k, "NahrCloudOffset"),
				GL20.glGetUniformLocation(k, "cloudThickness"), GL20.glGetUniformLocation(k, "cloudCoverage") });
		// Programs without the domain uniform are left alone, and the lookup is still cached.
		if (u[0] < 0) return;
		CloudConfig config = CloudConfig.get();
		CloudConfig.StyleSettings settings = config.current();
		boolean enabled = WaterConfig.INSTANCE.cloudEvolution && !config.cloudStyle.startsWith("pixel_");
		// Game ticks plus the partial tick are divided by 20 to give seconds.
		double seconds = Double.isFinite(testSeconds) ? testSeconds : (client.level.getOverworldClockTime() + delta) / 20.0;
		double days = WaterConfig.INSTANCE.cloudEvolutionDays;
		if (!Double.isFinite(days)) days = 21;
		// The day count is clamped to 1 to 100, with a non-finite value meaning 21. Each knot
		// spans 1200 × days seconds, for example 25200 seconds at 21 days.
		double[] a = profile(seconds / Math.max(1, Math.min(100, days)), 20);
		// The rotation stays within ±0.18 radians and the stretch between 0.82 and 1.18. When
		// disabled, they give the identity.
		double angle = enabled ? (a[0] - .5) * 0.36 : 0, stretch = enabled ? 0.82 + a[1] * .36 : 1;
		double c = Math.cos(angle), s = Math.sin(angle);
		// `mat2(vec4)` fills columns in order. The determinant is c·st·c/st + s·st·s/st = 1, so
		// the mapping keeps area while rotating and shearing the noise.
		GL20.glUniform4f(u[0], (float)(c * stretch), (float)(s * stretch),
				(float)(-s / stretch), (float)(c / stretch));
		// Offsets range up to ±650 on each axis.
		GL20.glUniform2f(u[1], enabled ? (float)((a[2] - .5) * 1300) : 0,
				enabled ? (float)((a[3] - .5) * 1300) : 0);
		currentThickness = enabled ? settings.thickness * (float)(0.68 + a[4] * .64) : settings.thickness;
		// Coverage moves by up to ±.12 and is then clamped to .20 to .90.
		currentCoverage = enabled ? Math.max(.20f, Math.min(.90f, settings.coverage + (float)(a[5] - .5) * .24f)) : settings.coverage;
		// When disabled, thickness and coverage uniforms are not written here at all.
		if (enabled) {
			GL20.glUniform1f(u[2], currentThickness);
			GL20.glUniform1f(u[3], currentCoverage);
		}
	}
}
