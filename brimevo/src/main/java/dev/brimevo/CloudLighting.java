/*
 * Feeds the cloud lighting uniforms each frame. It first binds the rain prelude and meteor values
 * for the current program. It then sets the harmony flag, and when that is on, the shadow tint,
 * the sun-minus-shadow delta and the lightning flash. Palette results are cached and recomputed
 * only when time, rain, thunder or sun height change. `reset` clears the location cache and forces
 * a new sample after shader rebuilds.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class CloudLighting {
	private static final Map<Integer, int[]> locations = new HashMap<>();
	private static double time = Double.NaN;
	private static float rain, thunder, altitude;
	private static double[] tint;

	public static void reset() {
		RainPrelude.reset();
		locations.clear();
		time = Double.NaN;
	}

	public static void apply(float delta) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) return;
		int p = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		RainPrelude.bind(p, delta);
		// These two bindings run for every program, even those that lack the harmony uniforms
		// checked below.
		MeteorEvents.bind(p, true);
		int[] u = locations.computeIfAbsent(p, k -> new int[] {
				GL20.glGetUniformLocation(k, "NahrCloudHarmony"),
				GL20.glGetUniformLocation(k, "NahrCloudShade"),
				GL20.glGetUniformLocation(k, "NahrCloudSunDelta"),
				GL20.glGetUniformLocation(k, "NahrCloudFlash") });
		// Without `NahrCloudHarmony` the other uniforms are not set.
		if (u[0] < 0) return;
		boolean on = SkyColours.enabled(client.level) && WaterConfig.INSTANCE.cloudSkyHarmony;
		GL20.glUniform1f(u[0], on ? 1 : 0);
		if (!on) return;
		// Time of day in ticks within a 24000-tick day, plus the partial tick.
		double t = client.level.getOverworldClockTime() % 24000 + delta;
		float r = client.level.getRainLevel(delta), s = client.level.getThunderLevel(delta),
				a = (float) Math.cos(Environment.skyAngle(client.level, delta) * Math.PI * 2);
		if (tint == null || time != t || rain != r || thunder != s || altitude != a) {
			tint = CloudPalette.sample(t, a, r, s);
			time = t;
			rain = r;
			thunder = s;
			altitude = a;
		}
		GL20.glUniform3f(u[1], (float)tint[0], (float)tint[1], (float)tint[2]);
		// The shader adds `light × delta` to the shadow colour, so light 0 gives the shadow tint
		// and light 1 gives the sun-lit tint.
		GL20.glUniform3f(u[2], (float)(tint[3] - tint[0]), (float)(tint[4] - tint[1]), (float)(tint[5] - tint[2]));
		// Flash is clamped to 0 to 1 after subtracting the partial tick.
		GL20.glUniform1f(u[3], Math.max(0f, Math.min(1f, client.level.getSkyFlashTime() - delta)));
	}
}
