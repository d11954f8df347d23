/*
 * Keeps a rolling list of water-surface impacts near the camera and packs them into shader uniform
 * arrays. Each `update` call checks the time; on a new game tick it scans the player and nearby
 * entities, and each entity's RippleEmitter decides whether its surface contact starts a pulse. On
 * every call, pulses older than 3.2 seconds are dropped and the rest are repacked relative to the
 * camera. `bind` uploads whatever the last `update` packed. A level change or turning the option
 * off clears the ledger.
 */
package dev.brimevo;

import dev.brimevo.compat.ShaderProgram;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.lwjgl.opengl.GL20;

/**
 * World-space impact ledger consumed by the shader. Ripple ages are recomputed
 * every update from the game time.
 */
public final class WaterRipples {
	private record Pulse(double x, double y, double z, double born, RippleEmitter.Emission shape) {}

	/**
	 * Bounds both the pulse queue and the uniform arrays: 32 records, with four floats each in
	 * `data` and `shapes`.
	 */
	private static final int RECORDS = 32;
	/**
	 * Emitters keyed by entity id; after each scan this map is cut down to the ids seen, so
	 * emitters of departed entities are dropped.
	 */
	private static final Map<Integer, RippleEmitter> contacts = new HashMap<>();
	private static final ArrayDeque<Pulse> pulses = new ArrayDeque<>();
	private static final float[] data = new float[RECORDS * 4], power = new float[RECORDS], shapes = new float[RECORDS * 4];
	private static Object world;
	/**
	 * Starts at Long.MIN_VALUE so the first update after a reset always runs an entity scan.
	 */
	private static long tick = Long.MIN_VALUE;
	private static int count;
	private static final Map<Integer, int[]> locations = new HashMap<>();

	public static void reset() {
		contacts.clear();
		pulses.clear();
		locations.clear();
		world = null;
		tick = Long.MIN_VALUE;
		count = 0;
	}

	public static int count() {
		return count;
	}

	public static void update(double cx, double cy, double cz) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		if (world != mc.level) {
			reset();
			world = mc.level;
		}
		// Time in seconds, including the partial tick: game time 400 with partial 0.5 gives
		// 20.025.
		double now = ((double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false))
				/ 20.0;
		if (!WaterConfig.INSTANCE.interactionRipples) {
			pulses.clear();
			contacts.clear();
			count = 0;
			return;
		}
		if (tick != mc.level.getGameTime()) {
			tick = mc.level.getGameTime();
			Set<Integer> seen = new HashSet<>();
			int checked = 0;
			if (mc.player != null && !mc.player.isSpectator())
				track(mc.player, now, cx, cy, cz, seen);
			for (Entity e : mc.level.entitiesForRendering()) {
				if (e == mc.player || e.isRemoved() || e.isSpectator() || e.distanceToSqr(cx, cy, cz)
						> 96 * 96)
					continue;
				// Caps the scan at 127 entities besides the player, counting only those that
				// passed the 96-block filter.
				if (checked++ >= 127)
					break;
				track(e, now, cx, cy, cz, seen);
			}
			contacts.keySet().retainAll(seen);
		}
		// Pulses are appended in birth order, so expired ones are always at the front.
		while (!pulses.isEmpty() && now - pulses.peekFirst().born > 3.2)
			pulses.removeFirst();
		count = 0;
		for (Pulse pulse : pulses) {
			double age = now - pulse.born;
			if (age < 0)
				continue;
			int i = count * 4;
			// X and z are stored relative to the camera to keep float precision; y stays the
			// absolute surface height.
			data[i] = (float) (pulse.x - cx);
			data[i + 1] = (float) pulse.y;
			data[i + 2] = (float) (pulse.z - cz);
			data[i + 3] = (float) age;
			power[count] = pulse.shape.power();
			shapes[i] = pulse.shape.axisX();
			shapes[i + 1] = pulse.shape.axisZ();
			shapes[i + 2] = pulse.shape.stretch();
			shapes[i + 3] = pulse.shape.seed();
			count++;
		}
	}

	private static void track(Entity e, double now, double cx, double cy, double cz, Set<Integer> seen) {
		Minecraft mc = Minecraft.getInstance();
		if (e.isRemoved() || e.distanceToSqr(cx, cy, cz) > 96 * 96)
			return;
		seen.add(e.getId());
		net.minecraft.world.phys.AABB box = e.getBoundingBox();
		Double surface = null;
		// Scans from just above the box top down to just below its bottom, at most five blocks:
		// minY 62.4 and maxY 64.2 visit y = 64, 63 and 62.
		int top = (int) Math.floor(box.maxY + 0.15), bottom = (int) Math.floor(box.minY - 0.25);
		for (int y = top; y >= Math.max(bottom, top - 4); y--) {
			BlockPos pos = BlockPos.containing(e.getX(), y, e.getZ());
			if (!mc.level.hasChunkAt(pos))
				continue;
			net.minecraft.world.level.material.FluidState fluid = mc.level.getFluidState(pos);
			// Only the top water block of a column, with no water above it, counts as the surface.
			if (fluid.is(net.minecraft.tags.FluidTags.WATER)
					&& !mc.level.getFluidState(pos.above()).is(net.minecraft.tags.FluidTags.WATER)) {
				double h = y + fluid.getHeight(mc.level, pos);
				// Contact means the bounding box overlaps a band of 0.12 either side of the
				// surface height.
				if (box.minY < h + 0.12 && box.maxY > h - 0.12) {
					surface = h;
					break;
				}
			}
		}
		// The seed is derived from the entity's UUID, so the same entity always gets the same
		// seed.
		RippleEmitter emitter = contacts.computeIfAbsent(e.getId(), id -> new RippleEmitter(
				e.getUUID().getMostSignificantBits() ^ e.getUUID().getLeastSignificantBits()));
		RippleEmitter.Emission emission = emitter.update(e.getX(), e.getZ(), now, surface != null,
				e.getDeltaMovement().y);
		if (emission != null) {
			// Dropping the oldest pulse first keeps the queue no larger than the arrays it is
			// packed into.
			if (pulses.size() == RECORDS)
				pulses.removeFirst();
			pulses.addLast(new Pulse(e.getX(), surface, e.getZ(), now, emission));
		}
	}

	public static void bind(ShaderProgram shader) {
		if (!"nahr_water".equals(shader.getName()))
			return;
		// Uniform locations are looked up once per GL program id and then reused.
		int[] l = locations.computeIfAbsent(shader.getGlRef(), id -> new int[] {
				GL20.glGetUniformLocation(id, "RippleCount"),
				GL20.glGetUniformLocation(id, "RippleData[0]"),
				GL20.glGetUniformLocation(id, "RipplePower[0]"),
				GL20.glGetUniformLocation(id, "RippleShape[0]") });
		GL20.glUniform1i(l[0], count);
		if (count > 0) {
			// The whole arrays are sent; entries past `count` hold values left from earlier
			// updates.
			GL20.glUniform4fv(l[1], data);
			GL20.glUniform1fv(l[2], power);
			GL20.glUniform4fv(l[3], shapes);
		}
	}
}
