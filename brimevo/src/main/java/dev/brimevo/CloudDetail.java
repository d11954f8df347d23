/*
 * Supplies the cloud detail switch to the cloud code and shader. `smooth`, `divisor` and `steps`
 * adjust values passed in, by the position of the configured cloud style in `STYLE_IDS`. `apply`
 * writes the `NahrCloudDetail` uniform into the current program, caching its location per program
 * id. `reload` empties that cache when shaders are rebuilt.
 */
package dev.brimevo;

import dev.cynevo.CloudConfig;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class CloudDetail {
	private static final Map<Integer, Integer> locations = new HashMap<>();

	public static boolean enabled() { return WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.cloudDetail; }
	public static boolean smooth(boolean original) {
		// `indexOf` gives -1 for an unknown style, which every range check here rejects.
		int style = CloudConfig.STYLE_IDS.indexOf(CloudConfig.get().cloudStyle);
		return original || enabled() && WaterConfig.INSTANCE.edgeCleanAA && style >= 0 && style <= 5;
	}
	/**
	 * For styles 0 to 5 and 8, caps the divisor at 2. For example, 4 becomes 2 and 1 stays 1.
	 */
	public static int divisor(int original) {
		int style = CloudConfig.STYLE_IDS.indexOf(CloudConfig.get().cloudStyle);
		return enabled() && (style <= 5 && style >= 0 || style == 8) ? Math.min(original, 2) : original;
	}
	public static int steps(int original) {
		int style = CloudConfig.STYLE_IDS.indexOf(CloudConfig.get().cloudStyle);
		// The same styles get at least 48 steps, and larger values pass through.
		return enabled() && (style <= 5 && style >= 0 || style == 8) ? Math.max(original, 48) : original;
	}
	public static void reload() { locations.clear(); }

	public static void apply() {
		// A missing uniform caches -1 too, so programs without it are looked up once and then
		// skipped.
		int p = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), u = locations.computeIfAbsent(p,
				k -> GL20.glGetUniformLocation(k, "NahrCloudDetail")).intValue();
		if (u >= 0) GL20.glUniform1f(u, enabled() ? 1f : 0f);
	}
}
