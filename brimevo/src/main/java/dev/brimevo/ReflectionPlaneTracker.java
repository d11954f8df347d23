/*
 * Chooses up to four water surface heights below the eye for use as reflection planes. update only
 * rescans on every eighth call, after the eye moves more than 2 blocks, or after the view turns;
 * otherwise it returns the last array. A rescan checks remembered planes again, scores candidates
 * from a 7 × 5 grid of screen rays and heightmap probes, then ranks them. Heights that were
 * already selected keep their earlier order, so each output slot stays with the same plane.
 */
package dev.brimevo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Aggregates visible fluid planes, favouring the centre of the view while retaining immediate local water. */
public final class ReflectionPlaneTracker {
	/**
	 * height never changes after creation; anchor is the block where the plane was last scored;
	 * score is rebuilt on every rescan.
	 */
	private static final class Level { final double height; BlockPos anchor; double score; Level(double h, BlockPos p) { height = h; anchor = p.immutable(); } }
	private final Map<Integer, Level> levels = new HashMap<>(); private ClientLevel world; private double[] selected = new double[0]; private Vec3 lastEye = Vec3.ZERO;
	private final Matrix4f lastRotation = new Matrix4f(); private int frames;

	/**
	 * Returns NaN unless p is a loaded water source block with no water above it and no
	 * solid-rendering block. The surface must also lie below the eye, so planes at or above the
	 * eye are never chosen.
	 */
	private static double surface(ClientLevel w, BlockPos p, double eyeY) {
		if (!w.hasChunkAt(p)) return Double.NaN; FluidState f = w.getFluidState(p);
		if (!f.is(FluidTags.WATER) || !f.isSource() || w.getFluidState(p.above()).is(FluidTags.WATER) || w.getBlockState(p).isSolidRender()) return Double.NaN;
		double h = p.getY() + f.getHeight(w, p); return h < eyeY - 0.0001D ? h : Double.NaN;
	}
	/**
	 * Heights are rounded to 1/1024 of a block so that close samples merge, e.g. 62.8889 and
	 * 62.8890 both give key 64398. A positive score moves the anchor to the newest sample.
	 */
	private void add(ClientLevel w, BlockPos p, double eyeY, double score) { double h = surface(w, p, eyeY); if (!Double.isFinite(h)) return; int key = (int) Math.round(h * 1024.0D); Level level = levels.computeIfAbsent(key, k -> new Level(h, p)); if (score > 0.0D) level.anchor = p.immutable(); level.score += score; }

	public double[] update(Matrix4f view, Matrix4f projection, double x, double y, double z) {
		Minecraft mc = Minecraft.getInstance(); ClientLevel w = mc.level; if (w != world) { reset(); world = w; } if (w == null) return selected;
		Vec3 eye = new Vec3(x, y, z); Matrix4f rotation = new Matrix4f(view).m30(0F).m31(0F).m32(0F);
		// Sums the change in entries m02, m12 and m22 of the translation-free view matrix; a total
		// above 0.06 counts as a turn.
		boolean turned = Math.abs(rotation.m02() - lastRotation.m02()) + Math.abs(rotation.m12() - lastRotation.m12()) + Math.abs(rotation.m22() - lastRotation.m22()) > 0.06D;
		// frames starts at 0, so the first call after a reset always rescans.
		boolean rescan = frames++ % 8 == 0 || eye.distanceToSqr(lastEye) > 4.0D || turned; if (!rescan) return selected; lastEye = eye; lastRotation.set(rotation);
		// Drops planes whose anchor no longer shows a valid surface within 0.01 of the stored
		// height. Survivors restart at score 0.
		levels.values().removeIf(l -> !Double.isFinite(surface(w, l.anchor, y)) || Math.abs(surface(w, l.anchor, y) - l.height) > 0.01D); for (Level l : levels.values()) l.score = 0.0D;
		// vp holds no translation, so inv unprojects screen points to directions from the eye.
		// reach is render distance × 16 × 1.5, clamped to 64–768, e.g. 12 chunks gives 288.
		Matrix4f vp = new Matrix4f(projection).mul(rotation), inv = new Matrix4f(vp).invert(); double reach = Math.min(768.0D, Math.max(64.0D, mc.options.renderDistance().get() * 16 * 1.5D));
		for (int row = 0; row < 5; row++) for (int col = 0; col < 7; col++) {
			// Grid points span about ±0.91 horizontally and ±0.89 vertically in screen space. Rays
			// that do not point down are skipped. Weight 1/(1 + sx² + sy²) gives the centre ray 1
			// and a corner ray about 0.38.
			float sx = (col - 3) / 3.3F, sy = (row - 2) / 2.25F; Vector4f q = inv.transform(new Vector4f(sx, sy, 0F, 1F)); Vec3 dir = new Vec3(q.x / q.w, q.y / q.w, q.z / q.w).normalize(); if (dir.y >= -1.0E-5D) continue; BlockHitResult hit = w.clip(new ClipContext(eye, eye.add(dir.scale(reach)), ClipContext.Block.COLLIDER, ClipContext.Fluid.SOURCE_ONLY, mc.gameRenderer.mainCamera().entity())); if (hit.getType() == HitResult.Type.MISS) continue; add(w, hit.getBlockPos(), y, 1.0F / (1F + sx * sx + sy * sy));
			// Probes the hit column and four columns 2 blocks away on x and z. These use the top
			// world-surface block, so nearby water at other heights gets a small score.
			for (int k = 0; k < 5; k++) { int bx = hit.getBlockPos().getX() + (k == 1 ? 2 : k == 2 ? -2 : 0), bz = hit.getBlockPos().getZ() + (k == 3 ? 2 : k == 4 ? -2 : 0); int top = w.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1; add(w, new BlockPos(bx, top, bz), y, 0.06D); }
		}
		// A 3 × 3 grid at 4-block spacing around the player keeps local water as a candidate even
		// when no ray reaches it.
		for (int dz = -4; dz <= 4; dz += 4) for (int dx = -4; dx <= 4; dx += 4) { int bx = (int) Math.floor(x) + dx, bz = (int) Math.floor(z) + dz; int top = w.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1; add(w, new BlockPos(bx, top, bz), y, 0.025D); }
		// A plane with no score gets 0.05 if its anchor projects in front of the camera within a
		// 5% screen margin. It also gets 0.05 if no plane scored above 0.2 and it matches the
		// previous first choice.
		boolean anyRay = levels.values().stream().anyMatch(l -> l.score > 0.2D); for (Level l : levels.values()) if (l.score == 0.0D) { Vector4f q = vp.transform(new Vector4f((float) (l.anchor.getX() + 0.5D - x), (float) (l.height - y), (float) (l.anchor.getZ() + 0.5D - z), 1F)); boolean inView = q.w > 0.0F && Math.abs(q.x) < q.w * 1.05D && Math.abs(q.y) < q.w * 1.05D; if (inView || (!anyRay && selected.length > 0 && Math.abs(l.height - selected[0]) < 0.01D)) l.score = 0.05D; }
		// Only planes with a positive score are kept; the four highest win.
		ArrayList<Level> ranked = new ArrayList<>(levels.values()); ranked.removeIf(l -> l.score <= 0.0D); ranked.sort(Comparator.comparingDouble((Level l) -> l.score).reversed()); double[] next = ranked.stream().limit(4L).mapToDouble(l -> l.height).toArray();
		// Previous heights that still appear, within 0.01, come first in their old order; new
		// heights follow.
		ArrayList<Double> ordered = new ArrayList<>(); for (double old : selected) for (double h : next) if (Math.abs(old - h) < 0.01D) ordered.add(h); for (double h : next) if (ordered.stream().noneMatch(v -> Math.abs(v - h) < 0.01D)) ordered.add(h); selected = ordered.stream().mapToDouble(Double::doubleValue).toArray(); return selected;
	}

	public void reset() { levels.clear(); world = null; selected = new double[0]; frames = 0; lastEye = Vec3.ZERO; lastRotation.identity(); }
}
