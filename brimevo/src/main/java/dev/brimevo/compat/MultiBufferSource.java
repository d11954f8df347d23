package dev.brimevo.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Hands out a vertex consumer per render type. The game no longer passes a buffer source to
 * entity code, so this takes the place of the old one.
 */
@FunctionalInterface
public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType layer);

	/**
	 * Records what callers write and queues it on the collector as custom geometry, one submission
	 * per render type. The collector replays the vertices into its own consumer when it draws,
	 * which is after the callers have finished writing. Callers bake their pose into positions and
	 * normals, so the geometry is submitted with an identity pose and replayed untransformed.
	 */
	static MultiBufferSource queued(SubmitNodeCollector collector) {
		// One recorded vertex. Attributes that were never set keep their defaults and are skipped
		// on replay through the has flags.
		final class Vertex {
			float x, y, z, u, v, nx, ny, nz, lineWidth;
			int color, uv1, uv2;
			// Attributes the caller set; replay writes only these, in the order a caller would.
			boolean hasColor, hasUv, hasUv1, hasUv2, hasNormal, hasLineWidth;
		}
		final class Recorder implements VertexConsumer {
			final List<Vertex> vertices = new ArrayList<>();
			// The vertex being written. It is in the list from its addVertex on, so there is no
			// pending vertex to flush before replay. Setters before the first addVertex are dropped.
			Vertex last;

			@Override public VertexConsumer addVertex(float x, float y, float z) {
				last = new Vertex();
				last.x = x;
				last.y = y;
				last.z = z;
				vertices.add(last);
				return this;
			}
			@Override public VertexConsumer setColor(int r, int g, int b, int a) {
				// Packs as ARGB with each channel masked to 8 bits. For example, r=255, g=128, b=0
				// and a=255 give 0xFFFF8000.
				return setColor((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255);
			}
			@Override public VertexConsumer setColor(int argb) {
				if (last != null) { last.color = argb; last.hasColor = true; }
				return this;
			}
			@Override public VertexConsumer setUv(float u, float v) {
				if (last != null) { last.u = u; last.v = v; last.hasUv = true; }
				return this;
			}
			// uv1 and uv2 keep both 16-bit halves in one int, as overlay and light are packed.
			@Override public VertexConsumer setUv1(int u, int v) {
				// For example, u=240 and v=15 pack to 0x000F00F0. Any bits of v above 16 are
				// shifted out.
				if (last != null) { last.uv1 = u & 0xFFFF | v << 16; last.hasUv1 = true; }
				return this;
			}
			@Override public VertexConsumer setUv2(int u, int v) {
				if (last != null) { last.uv2 = u & 0xFFFF | v << 16; last.hasUv2 = true; }
				return this;
			}
			@Override public VertexConsumer setNormal(float x, float y, float z) {
				if (last != null) { last.nx = x; last.ny = y; last.nz = z; last.hasNormal = true; }
				return this;
			}
			@Override public VertexConsumer setLineWidth(float width) {
				if (last != null) { last.lineWidth = width; last.hasLineWidth = true; }
				return this;
			}

			void replay(VertexConsumer out) {
				for (Vertex p : vertices) {
					out.addVertex(p.x, p.y, p.z);
					if (p.hasColor) out.setColor(p.color);
					if (p.hasUv) out.setUv(p.u, p.v);
					// The unsigned shift recovers v without sign extension when its top bit is
					// set.
					if (p.hasUv1) out.setUv1(p.uv1 & 0xFFFF, p.uv1 >>> 16);
					if (p.hasUv2) out.setUv2(p.uv2 & 0xFFFF, p.uv2 >>> 16);
					if (p.hasLineWidth) out.setLineWidth(p.lineWidth);
					if (p.hasNormal) out.setNormal(p.nx, p.ny, p.nz);
				}
			}
		}
		// One recorder per render type, so the flames and wing rims that share a type go out as
		// one submission.
		final Map<RenderType, Recorder> recorders = new HashMap<>();
		// A type's submission is queued when the type is first requested, while its recorder is
		// still empty. Later writes still reach the draw, because replay reads the list only when
		// the collector draws.
		return layer -> recorders.computeIfAbsent(layer, type -> {
			Recorder recorder = new Recorder();
			// A new PoseStack is at identity, which matches the positions the callers already
			// transformed.
			collector.submitCustomGeometry(new PoseStack(), type, (pose, consumer) -> recorder.replay(consumer));
			return recorder;
		});
	}
}
