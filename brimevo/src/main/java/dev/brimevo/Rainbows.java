/*
 * Turns the rainbow cycle and the time of day into the RainbowStrength shader uniform. update
 * keeps one RainbowCycle for each client level, replacing it when the level changes, and stores
 * the fade in strength. bind scales that value by a sun-altitude window, zeroes it unless the
 * camera's biome rains, and writes it to the given program. update should run before bind.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.lwjgl.opengl.GL20;

public final class Rainbows {
	private static Object world; private static RainbowCycle cycle = new RainbowCycle(); public static float strength;
	public static void update(float delta) { ClientLevel w = Minecraft.getInstance().level; if (w != world) { world = w; cycle = new RainbowCycle(); } if (w == null) { strength = 0.0F; return; }
		// advance gets the whole tick and the full-tick rain level, while strength uses the
		// partial-tick time and rain level for a smooth fade.
		double time = (double) w.getGameTime() + delta; cycle.advance(w.getGameTime(), w.getRainLevel(1.0F)); strength = (float) cycle.strength(time, w.getRainLevel(delta)); }
	public static void bind(int program, float delta) { Minecraft mc = Minecraft.getInstance(); float light = 0.0F;
		if (mc.level != null && WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.rainbow && Environment.normalSky(mc.level)) {
			// light is 1 for altitude between 1/12 and 0.52 and falls to 0 at 0 and at 0.72, e.g.
			// altitude 0.65 gives (0.72 − 0.65) × 5 = 0.35.
			double altitude = Math.cos(Environment.skyAngle(mc.level, delta) * Math.PI * 2.0D); light = (float) (Math.max(0.0D, Math.min(1.0D, altitude * 12.0D)) * Math.max(0.0D, Math.min(1.0D, (0.72D - altitude) * 5.0D)));
			BlockPos pos = BlockPos.containing(mc.gameRenderer.mainCamera().position()); if (mc.level.getBiome(pos).value().getPrecipitationAt(pos, 63) != Biome.Precipitation.RAIN) light = 0.0F;
		}
		GL20.glUniform1f(GL20.glGetUniformLocation(program, "RainbowStrength"), strength * light);
	}
}
