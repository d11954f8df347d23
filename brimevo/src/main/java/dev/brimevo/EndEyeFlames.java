/*
 * Draws flickering flame tongues at the eye positions of endermen and the ender dragon, using the
 * eyes render type with a white texture and full-bright vertices. `frame` must run once per frame
 * to clear the enderman count and any pending dragon. `endermanBudget` then admits 16 endermen per
 * frame. The dragon path is `beginDragon`, then `capture` to snapshot the head pose once, then
 * `finishDragon` to replay `eyes` with that pose and clear the state. `eyeDraws` and `dragonDraws`
 * only ever count upward.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brimevo.compat.LightTexture;
import dev.brimevo.compat.MultiBufferSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class EndEyeFlames {
	private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
			"brimevo", "textures/end/crystal_white.png");
	/**
	 * Counts `endermanBudget` calls since the last `frame` that found the effect active.
	 */
	private static int endermen;
	public static long eyeDraws;
	public static long dragonDraws;
	private static EnderDragon dragon;
	/**
	 * Stays null until `capture` runs, so it also marks whether this dragon's head pose is already
	 * taken.
	 */
	private static Matrix4f dragonPose;
	private static Matrix3f dragonNormal;

	public static void frame() {
		endermen = 0;
		dragon = null;
		dragonPose = null;
	}

	public static boolean active() {
		return EndEnvironment.eligible(Minecraft.getInstance().gameRenderer.mainCamera())
				&& !Boolean.getBoolean("nahr.referenceMagic");
	}

	public static boolean endermanBudget() {
		// Because && short-circuits, the counter only advances when the effect is active, and the
		// post-increment lets counts 0 through 15 pass, which is 16 endermen.
		return active() && endermen++ < 16;
	}

	public static void beginDragon(EnderDragon entity) {
		dragon = active() && !entity.isInvisible() ? entity : null;
		// Clearing the pose stops a capture from an earlier dragon being drawn for this one.
		dragonPose = null;
	}

	public static void capture(PoseStack matrices, ModelPart head) {
		// Only the first capture per dragon is kept; later calls do nothing until `beginDragon` or
		// `finishDragon` clears the pose.
		if (dragon == null || dragonPose != null) return;
		matrices.pushPose();
		head.translateAndRotate(matrices);
		// The matrices are copied because the stack entry is popped and reused right after.
		dragonPose = new Matrix4f(matrices.last().pose());
		dragonNormal = new Matrix3f(matrices.last().normal());
		matrices.popPose();
	}

	public static void finishDragon(MultiBufferSource provider, float delta) {
		if (dragon != null && dragonPose != null) {
			// A fresh stack holding the captured matrices draws the flames in head space, whatever
			// the caller's stack holds now.
			var stack = new PoseStack();
			stack.last().pose().set(dragonPose);
			stack.last().normal().set(dragonNormal);
			eyes(stack, provider, dragon.tickCount + delta, dragon.getId(), true);
			dragonDraws++;
		}
		// Cleared whether or not anything was drawn, so a dragon never carries over to the next
		// one.
		dragon = null;
		dragonPose = null;
	}

	public static void eyes(PoseStack matrices, MultiBufferSource provider, float time,
			int seed, boolean large) {
		// Each call emits 2 eyes × 3 tongues × 3 height bands × 6 sides × 4 vertices, which is 432
		// vertices as quads; `large` switches to the dragon's wider spacing, deeper z and 1.9
		// scale.
		if (!active()) return;
		var buffer = provider.getBuffer(RenderTypes.eyes(WHITE));
		var entry = matrices.last();
		float spacing = large ? 0.21875f : 0.15625f;
		float z = large ? -0.642f : -0.273f;
		float scale = large ? 1.9f : 1f;
		for (int eye = 0; eye < 2; eye++) {
			for (int tongue = 0; tongue < 3; tongue++) {
				float cx = (eye == 0 ? -spacing : spacing)
						+ (tongue - 1) * 0.032f * scale;
				float cy = -0.21875f;
				// Mixing seed, tongue and eye into the phase keeps neighbouring tongues out of
				// step; the height swings between 0.165 and 0.255 times scale.
				float phase = time * 0.19f + seed * 0.7f + tongue * 2.1f + eye;
				float height = (0.21f + 0.045f * (float) Math.sin(phase)) * scale;
				for (int level = 0; level < 3; level++) {
					for (int side = 0; side < 6; side++) {
						float h0 = level / 3f;
						float h1 = (level + 1) / 3f;
						// Each quad spans bands h0 to h1 and sides side to side+1; side+1 = 6
						// gives angle 2π, which lands on side 0 and closes the ring.
						point(buffer, entry, cx, cy, z, height, scale, phase, h0, side);
						point(buffer, entry, cx, cy, z, height, scale, phase, h1, side);
						point(buffer, entry, cx, cy, z, height, scale, phase, h1, side + 1);
						point(buffer, entry, cx, cy, z, height, scale, phase, h0, side + 1);
					}
				}
			}
		}
		eyeDraws++;
	}

	private static void point(VertexConsumer v, PoseStack.Pose e, float cx, float cy,
			float cz, float height, float scale, float phase, float h, int side) {
		// `h` runs from 0 at the base to 1 at the tip, so the radius shrinks to zero there; at h =
		// 0.5 it is 0.037 × 0.5 × 0.89 ≈ 0.0165 times scale.
		float radius = 0.037f * scale * (1f - h) * (1f - 0.22f * h);
		float a = side * (float) Math.PI / 3f;
		// Sway and the z wobble grow with h², so the base stays put while the tip moves.
		float sway = (float) Math.sin(phase + h * 3f) * h * h * 0.042f * scale;
		float x = cx + sway + (float) Math.cos(a) * radius;
		float y = cy - height * h;
		float z = cz + (float) Math.sin(a) * radius
				+ (float) Math.cos(phase * 0.71 + h * 2f) * h * h * 0.019f * scale;
		// Brightness is faded in RGB with alpha left at 1: the base colour is (0.45, 0.215, 0.65),
		// and at h = 0.5 the fade is 0.25, giving a red of 0.08375.
		float fade = (1f - h) * (1f - h);
		float core = 1f - h;
		v.addVertex(e.pose(), x, y, z)
				.setColor((0.22f + 0.23f * core) * fade, (0.055f + 0.16f * core) * fade,
						(0.45f + 0.20f * core) * fade, 1f)
				.setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT).setNormal(e, 0f, 0f, -1f);
	}
}
