/*
 * Collects rain impacts on open water near the camera and sends them to the water shader as
 * uniform arrays. Each call to update first drops impacts that are too old. On a new game tick it
 * also tries to add impacts at random water columns ahead of the camera. It then packs up to 40
 * impacts into data and seeds. bind uploads those arrays and the count to the "nahr_water"
 * program, so update must run before bind in a frame.
 */
package dev.brimevo;

import dev.brimevo.compat.Environment;
import dev.brimevo.compat.ShaderProgram;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector3fc;
import org.lwjgl.opengl.GL20;

/** Tracks recent rain impacts on open water and uploads them to the water shader. */
public final class RainRipples {
	/**
	 * x and z are the centre of the block column, y is the water surface height, born is the spawn
	 * time in seconds, and seed is a random value passed to the shader.
	 */
	private record Drop(double x, double y, double z, double born, float seed) {}

	/**
	 * Oldest drop first, because drops are appended in spawn order; update keeps at most 40, which
	 * matches the 40 slots in seeds and 160 = 40 × 4 in data.
	 */
	private static final ArrayDeque<Drop> drops = new ArrayDeque<>();
	private static final float[] data = new float[160];
	private static final float[] seeds = new float[40];
	/**
	 * Keyed by GL program reference; each value holds the locations of RainCount, RainData[0] and
	 * RainSeed[0].
	 */
	private static final Map<Integer, int[]> locations = new HashMap<>();
	private static Object world;
	/**
	 * Game tick of the last spawn pass; MIN_VALUE makes the first update after a reset count as a
	 * new tick.
	 */
	private static long tick = Long.MIN_VALUE;
	private static int count;
	private static final Random random = new Random(1312901202L);

	public static void reset() { drops.clear(); locations.clear(); world = null; tick = Long.MIN_VALUE; count = 0; }
	public static int count() { return count; }

	/** Samples random water columns ahead of the camera rather than scanning a volume around the player. */
	public static void update(double cx, double cy, double cz) {
		Minecraft mc = Minecraft.getInstance(); ClientLevel w = mc.level;
		if (w == null) { reset(); return; }
		if (world != w) { reset(); world = w; }
		float rain = w.getRainLevel(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
		// When ripples are off or cannot show, drops are cleared and count is set to 0 so bind
		// uploads zero. The current tick is recorded, so no spawn happens later in that same tick.
		if (!WaterConfig.INSTANCE.enabled || !WaterConfig.INSTANCE.rainRipples || !Environment.normalSky(w) || rain <= 0.001F || mc.gameRenderer.mainCamera().getFluidInCamera() != FogType.NONE) { drops.clear(); count = 0; tick = w.getGameTime(); return; }
		// Time in seconds, e.g. tick 200 with partial tick 0.5 gives 10.025. Drops older than 0.95
		// s, or born after now because time went backwards, are then removed from the front of the
		// queue.
		double now = ((double) w.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20.0;
		while (!drops.isEmpty() && (now - drops.peekFirst().born > 0.95D || now < drops.peekFirst().born)) drops.removeFirst();
		// Spawning is tied to game ticks, not frames, so frame rate does not change ripple
		// density.
		if (tick != w.getGameTime()) {
			tick = w.getGameTime();
			for (int i = 0; i < 2; i++) {
				// Each of the two attempts goes ahead with probability equal to the rain level,
				// e.g. rain 0.5 gives one attempt per tick on average.
				if (random.nextFloat() > rain) continue;
				Vector3fc look = mc.gameRenderer.mainCamera().forwardVector();
				double horizontal = Math.sqrt(look.x() * look.x() + look.z() * look.z());
				// The forward direction is flattened to the horizontal plane; looking straight up
				// or down gives zero, which centres the sampling disc on the camera.
				double forwardX = horizontal > 0.001D ? look.x() / horizontal : 0.0D, forwardZ = horizontal > 0.001D ? look.z() / horizontal : 0.0D;
				// The square root spreads samples evenly over a disc of radius 7.5 whose centre is
				// 5.5 blocks ahead.
				double angle = random.nextDouble() * Math.PI * 2.0D, radius = Math.sqrt(random.nextDouble()) * 7.5D;
				double x = cx + forwardX * 5.5D + Math.cos(angle) * radius, z = cz + forwardZ * 5.5D + Math.sin(angle) * radius;
				BlockPos column = BlockPos.containing(x, cy, z); if (!w.hasChunkAt(column)) continue;
				// The top motion-blocking block of the column, which can be the water surface
				// block.
				int top = w.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ()); BlockPos pos = new BlockPos(column.getX(), top - 1, column.getZ()); FluidState fluid = w.getFluidState(pos);
				if (!fluid.is(FluidTags.WATER) || w.getFluidState(pos.above()).is(FluidTags.WATER) || !w.canSeeSky(pos.above()) || w.getBiome(pos.above()).value().getPrecipitationAt(pos.above(), 63) != Biome.Precipitation.RAIN) continue;
				double y = pos.getY() + fluid.getHeight(w, pos);
				// Surfaces more than 24 blocks above or below the camera are skipped; at 40 drops
				// the oldest one is evicted.
				if (!(Math.abs(y - cy) > 24.0D)) { if (drops.size() == 40) drops.removeFirst(); drops.addLast(new Drop(pos.getX() + 0.5D, y, pos.getZ() + 0.5D, now, random.nextFloat())); }
			}
		}
		count = 0;
		// x and z are stored relative to the camera so the float values stay small.
		for (Drop d : drops) { int i = count * 4; data[i] = (float) (d.x - cx); data[i + 1] = (float) d.y; data[i + 2] = (float) (d.z - cz); data[i + 3] = (float) (now - d.born); seeds[count++] = d.seed; }
	}

	public static void bind(ShaderProgram shader) {
		if (!"nahr_water".equals(shader.getName())) return;
		int[] l = locations.computeIfAbsent(shader.getGlRef(), id -> new int[] { GL20.glGetUniformLocation(id, "RainCount"), GL20.glGetUniformLocation(id, "RainData[0]"), GL20.glGetUniformLocation(id, "RainSeed[0]") });
		// The count is always sent, but the arrays are only sent when at least one drop exists.
		GL20.glUniform1i(l[0], count); if (count > 0) { GL20.glUniform4fv(l[1], data); GL20.glUniform1fv(l[2], seeds); }
	}
}
