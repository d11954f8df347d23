/*
 * Draws the End crystal healing beam as lit tubes along the vector (x, y, z) from the current pose
 * origin, raised 2 units in y. One thick core tube runs straight, and three thin strands spiral
 * around it with a moving phase. `render` returns false when it draws nothing, and true after
 * emitting geometry and counting it in `draws`.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brimevo.compat.LightTexture;
import dev.brimevo.compat.MultiBufferSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

public final class EndHealingBeam {
	private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
			"brimevo", "textures/end/crystal_white.png");
	public static long draws;

	public static boolean render(float x, float y, float z, float delta, int age,
			PoseStack matrices, MultiBufferSource provider) {
		if (!EndEnvironment.eligible(Minecraft.getInstance().gameRenderer.mainCamera()))
			return false;
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		// Rejects non-finite vectors, vectors shorter than 0.01 and vectors longer than 256.
		if (!Float.isFinite(length) || length < 0.01 || length > 256.0) return false;
		var axis = new Vector3f(x, y, z).div(length);
		// `u` is made perpendicular to the axis by crossing with x when the axis is near vertical,
		// so the cross product does not collapse toward zero; `v` completes the frame.
		var u = new Vector3f(axis).cross(Math.abs(axis.y) > 0.9
				? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
		var v = new Vector3f(axis).cross(u).normalize();
		var buffer = provider.getBuffer(RenderTypes.eyes(WHITE));
		var e = matrices.last();
		// The factor is π/30, so the phase turns once every 60 ticks; 1200 is a multiple of 60, so
		// the wrap causes no jump.
		float phase = (age % 1200 + delta) * 0.10471975512f;
		// Strand 0 is the core, with radius 0.032, 8 sides and a brighter colour; strands 1 to 3
		// use radius 0.014 and 4 sides. Over 16 segments that makes 512 + 768 = 1280 vertices.
		for (int strand = 0; strand < 4; strand++) {
			for (int j = 0; j < 16; j++) {
				float a = j / 16f, b = (j + 1) / 16f;
				var ca = center(axis, u, v, length, a, phase, strand);
				var cb = center(axis, u, v, length, b, phase, strand);
				float radius = strand == 0 ? 0.032f : 0.014f;
				int sides = strand == 0 ? 8 : 4;
				float r = strand == 0 ? 0.54f : 0.22f,
						g = strand == 0 ? 0.42f : 0.10f,
						blue = strand == 0 ? 0.90f : 0.44f;
				for (int k = 0; k < sides; k++) {
					double t = k * Math.PI * 2.0 / sides,
							t2 = (k + 1) * Math.PI * 2.0 / sides;
					point(buffer, e, ca, u, v, t, radius, r, g, blue);
					point(buffer, e, cb, u, v, t, radius, r, g, blue);
					point(buffer, e, cb, u, v, t2, radius, r, g, blue);
					point(buffer, e, ca, u, v, t2, radius, r, g, blue);
				}
			}
		}
		draws++;
		return true;
	}

	private static Vector3f center(Vector3f axis, Vector3f u, Vector3f v, float length,
			float t, float phase, int strand) {
		var p = new Vector3f(axis).mul(length * t).add(0f, 2f, 0f);
		if (strand > 0) {
			// Strands turn 0.45 radians per block of length, capped at 6π (three turns), and sit
			// 120° apart, e.g. length 10 gives 4.5 radians, while length 50 hits the cap.
			float angle = t * Math.min(length * 0.45f, 6f * (float) Math.PI)
					- phase + strand * 2.0943951023931953f;
			// The envelope is zero at both ends and 0.12 at the middle, so the strands meet the
			// core at the crystal and at the target.
			float envelope = (float) Math.sin(t * Math.PI) * 0.12f;
			p.fma((float) Math.cos(angle) * envelope, u)
					.fma((float) Math.sin(angle) * envelope, v);
		}
		return p;
	}

	private static void point(VertexConsumer b, PoseStack.Pose e, Vector3f p,
			Vector3f u, Vector3f v, double angle, float radius,
			float r, float g, float blue) {
		// Vertices lie on a ring in the u/v plane, but every normal is `u` rather than radial.
		float c = (float) Math.cos(angle) * radius, s = (float) Math.sin(angle) * radius;
		b.addVertex(e.pose(), p.x + u.x * c + v.x * s, p.y + u.y * c + v.y * s,
						p.z + u.z * c + v.z * s)
				.setColor(r, g, blue, 1f).setUv(0.5f, 0.5f)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
				.setNormal(e, u.x, u.y, u.z);
	}
}
