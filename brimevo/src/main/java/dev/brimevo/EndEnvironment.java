/*
 * Decides whether the End atmosphere applies to the current camera and feeds that decision into
 * shader programs. `bind` caches uniform locations per GL program id, then uploads a state vector
 * and a wrapped camera origin. `reset` empties that cache so locations are looked up again on the
 * next bind. `range` sets the fog start and end from a view distance.
 */
package dev.brimevo;

import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL20;

public final class EndEnvironment {
	private static final Map<Integer, int[]> locations = new HashMap<>();

	public static boolean eligible(Camera camera) {
		var mc = Minecraft.getInstance();
		// True only when both config switches are on, the system property is not set to true, the
		// level is the End and the camera is not inside a fluid; a camera entity that is not a
		// LivingEntity passes the effect test, while a living one must have none of blindness,
		// darkness or night vision.
		return WaterConfig.INSTANCE.enabled
				&& WaterConfig.INSTANCE.endEnvironment
				&& !Boolean.getBoolean("nahr.referenceEnd")
				&& mc.level != null
				&& mc.level.dimension().equals(Level.END)
				&& camera.getFluidInCamera() == FogType.NONE
				&& (!(camera.entity() instanceof LivingEntity entity)
				|| !entity.hasEffect(MobEffects.BLINDNESS)
				&& !entity.hasEffect(MobEffects.DARKNESS)
				&& !entity.hasEffect(MobEffects.NIGHT_VISION));
	}

	public static void reset() {
		locations.clear();
	}

	public static void bind(ShaderProgram shader) {
		int id = shader.getGlRef();
		// Index 0 is the state uniform and index 1 the origin uniform, each -1 when the program
		// lacks it.
		var u = locations.computeIfAbsent(id, k -> new int[]{
				GL20.glGetUniformLocation(k, "NahrEndState"),
				GL20.glGetUniformLocation(k, "NahrEndOrigin")});
		// A program without the state uniform gets neither upload, even if it declares the origin
		// uniform.
		if (u[0] < 0) return;
		var mc = Minecraft.getInstance();
		boolean on = Daylighting.inWorld && eligible(mc.gameRenderer.mainCamera());
		// The second component is a 6400-tick cycle in radians, e.g. game time 9600 with partial
		// tick 0 gives 3200/6400 of 2π, which is π; it is sent even when the flag is off.
		GL20.glUniform4f(u[0], on ? 1f : 0f,
				mc.level == null ? 0f : (float) (((mc.level.getGameTime() % 6400)
						+ mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 6400.0 * Math.PI * 2.0),
				on ? EndCosmic.current().strength() : 0f, 0f);
		if (u[1] >= 0) {
			Vec3 p = mc.gameRenderer.mainCamera().position();
			// Java's % keeps the sign, so each component stays within (-4096, 4096).
			GL20.glUniform3f(u[1], (float) (p.x % 4096), (float) (p.y % 4096), (float) (p.z % 4096));
		}
	}

	public static void range(float distance) {
		// At distance 100, fog starts at 32 and ends at 92; at distance 50, the floors apply and
		// give 24 and 48.
		RenderSystem.setShaderFogStart(Math.max(24f, distance * 0.32f));
		RenderSystem.setShaderFogEnd(Math.max(48f, distance - 8f));
	}
}
