/*
 * Places mist patches on a 5×5 grid of 48-block cells around the camera and sends them, with
 * strength and drift, to the given program. Each game tick probes one cell in turn and caches its
 * ground height only if that spot sees the sky and its biome rains there. Each `bind` call then
 * emits a jittered patch for every cached, loaded cell, provided the moisture from MistMoisture
 * exceeds a small threshold. `count` and `strength` are zeroed on every call and always uploaded,
 * so the shader gets zeros when mist is off.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/** Local mist patches around the camera whose strength follows Minecraft's rain level. */
public final class WeatherMist {
	private static Object world;
	private static MistMoisture moisture = new MistMoisture();
	private static long tick = Long.MIN_VALUE;
	private static int cursor;
	private static final Map<Long, Double> ground = new HashMap<>();
	private static final float[] patches = new float[25 * 4];
	/**
	 * Public, and describe the result of the most recent `bind` call.
	 */
	public static int count;
	public static float strength;

	public static void bind(int program, boolean main, float delta) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel w = mc.level;
		Camera camera = mc.gameRenderer.mainCamera();
		if (world != w) {
			world = w;
			moisture = new MistMoisture();
			ground.clear();
			tick = Long.MIN_VALUE;
			cursor = 0;
		}
		count = 0;
		strength = 0;
		if (w != null && main && WaterConfig.INSTANCE.weatherMist && WaterConfig.INSTANCE.enabled
				&& Environment.normalSky(w) && camera.getFluidInCamera() == FogType.NONE) {
			Vec3 cp = camera.position();
			// In ticks here; `seconds` further down divides by 20.
			double now = (double) w.getGameTime() + delta;
			double wet = moisture.advance(now, w.getRainLevel(delta));
			strength = (float) wet;

			// Camera cell indices; `floor` keeps negative positions correct, so x = -10 falls in
			// cell -1.
			int gx = (int) Math.floor(cp.x / 48), gz = (int) Math.floor(cp.z / 48);
			if (w.getGameTime() != tick) {
				tick = w.getGameTime();
				// Walks the 25 slots row by row: slot 7 gives x = gx and z = gz - 1.
				int slot = (cursor++) % 25;
				int x = gx - 2 + slot % 5, z = gz - 2 + slot / 5;
				// X goes in the high 32 bits and z in the low 32; the mask stops a negative z from
				// overwriting x with sign bits.
				long key = ((long) x << 32) ^ (z & 0xffffffffL);
				int bx = x * 48 + 24, bz = z * 48 + 24;
				// Y 64 only serves the loaded-chunk check; the real height comes from the
				// heightmap.
				BlockPos probe = new BlockPos(bx, 64, bz);
				if (w.hasChunkAt(probe)) {
					int y = w.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
					BlockPos top = new BlockPos(bx, y, bz);
					// Diagnostic logging, enabled by a system property, for every 25th probe.
					if (Boolean.getBoolean("nahr.weatherMistCheck") && cursor % 25 == 0)
						BrimeVo.LOG.info("MIST_PROBE x={} y={} z={} sky={} biome={} cached={}", bx, y, bz,
								w.canSeeSky(top), w.getBiome(top).value().getPrecipitationAt(top, 63), ground.size());
					if (w.canSeeSky(top) && w.getBiome(top).value().getPrecipitationAt(top, 63)
							== Biome.Precipitation.RAIN)
						ground.put(key, (double) y);
					else
						ground.remove(key);
				} else
					ground.remove(key);
				// Past 128 entries, drops every cell more than four cells from the camera's cell
				// on either axis.
				if (ground.size() > 128)
					ground.keySet().removeIf(k -> Math.abs((int) (k >> 32) - gx) > 4
							|| Math.abs((int) (long) k - gz) > 4);
			}

			if (wet > 0.002) {
				for (int z = gz - 2; z <= gz + 2; z++)
					for (int x = gx - 2; x <= gx + 2; x++) {
						long key = ((long) x << 32) ^ (z & 0xffffffffL);
						Double h = ground.get(key);
						if (h == null || !w.hasChunkAt(new BlockPos(x * 48 + 24, 64, z * 48 + 24)))
							continue;
						// The hash depends only on the cell, so a patch keeps its jitter and size
						// from frame to frame.
						int hash = x * 73428767 ^ z * 912931;
						// The low byte shifts x and the next byte shifts z, each within -8 to 8
						// blocks.
						float jx = (((hash & 255) / 255f) - 0.5f) * 16f, jz = (((hash >>> 8 & 255) / 255f) - 0.5f) * 16f;
						patches[count * 4] = (float) (x * 48 + 24 + jx - cp.x);
						// The patch sits three blocks above the cached ground height.
						patches[count * 4 + 1] = (float) (h + 3 - cp.y);
						patches[count * 4 + 2] = (float) (z * 48 + 24 + jz - cp.z);
						// The third hash byte sets a radius of 25 to 34.
						patches[count * 4 + 3] = 25 + ((hash >>> 16 & 255) / 255f) * 9;
						count++;
					}
			}

			// Wrapped modulo 9600 to keep the floats small; `%` keeps the sign of negative
			// coordinates.
			GL20.glUniform3f(GL20.glGetUniformLocation(program, "MistOrigin"),
					(float) (cp.x % 9600), (float) cp.y, (float) (cp.z % 9600));
			double seconds = now / 20;
			// Two scrolling offsets wrapped to (-1, 1); the second pair is the first scaled by
			// -0.61.
			GL20.glUniform4f(GL20.glGetUniformLocation(program, "MistFlow"),
					(float) ((seconds * 0.0013) % 1), (float) ((-seconds * 0.0007) % 1),
					(float) ((-seconds * 0.0013 * 0.61) % 1), (float) ((seconds * 0.0007 * 0.61) % 1));
		}
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "MistCount"), count);
		GL20.glUniform1f(GL20.glGetUniformLocation(program, "MistStrength"), strength);
		if (count > 0)
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// The stack buffer holds only the live entries.
				FloatBuffer b = stack.mallocFloat(count * 4);
				b.put(patches, 0, count * 4).flip();
				GL20.glUniform4fv(GL20.glGetUniformLocation(program, "MistPatches[0]"), b);
			}
	}
}
