/*
 * Derives, for a model cube, how far the opaque part of its texture reaches along z at each of 64
 * columns across x. The cube's quads are emitted into a Collector to get vertex positions and UVs,
 * one non-degenerate quad fixes a linear mapping from (x,z) to (u,v), and the static pixel array
 * (alpha in the top byte) is scanned through it. width, height and pixels must be set before
 * tracing. Results are cached per cube until reset().
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

final class DragonWingContour {
    static int width, height;
    static int[] pixels;
    /**
     * Weak keys let cubes dropped elsewhere leave the cache.
     */
    static final Map<ModelPart.Cube,float[]> cache = new WeakHashMap<>();

    static void reset() { cache.clear(); pixels = null; }

    static float[] of(ModelPart.Cube cuboid) {
        // Tracing runs once per cube; it throws if pixels is unset or no usable quad is found.
        return cache.computeIfAbsent(cuboid, DragonWingContour::trace);
    }

    private static float[] trace(ModelPart.Cube c) {
        Collector collector = new Collector();
        // Emit the cube's quads into the collector to recover vertex positions and UVs.
        c.compile(new PoseStack().last(), collector, 0, 0, -1);
        float[] p = null, a = null, b = null;
        // Picks the first quad whose edges from vertex 0 to 1 and 0 to 3 are not parallel in the
        // x-z plane.
        for (int i = 0; i + 3 < collector.points.size(); i += 4) {
            float[] q = collector.points.get(i), q1 = collector.points.get(i + 1), q3 = collector.points.get(i + 3);
            float det = (q1[0] - q[0]) * (q3[2] - q[2]) - (q3[0] - q[0]) * (q1[2] - q[2]);
            if (Math.abs(det) > 1e-7) { p = q; a = q1; b = q3; break; }
        }
        if (p == null || pixels == null) throw new IllegalStateException("Native wing alpha contour unavailable");

        float dx = a[0] - p[0], dz = a[2] - p[2], ex = b[0] - p[0], ez = b[2] - p[2];
        float det = dx * ez - ex * dz;
        float ux = ((a[3] - p[3]) * ez - (b[3] - p[3]) * dz) / det;
        float uz = (dx * (b[3] - p[3]) - ex * (a[3] - p[3])) / det;
        float vx = ((a[4] - p[4]) * ez - (b[4] - p[4]) * dz) / det;
        float vz = (dx * (b[4] - p[4]) - ex * (a[4] - p[4])) / det;
        float[] edge = new float[64];
        // Bounds are divided by 16 into the units used for the vertex positions.
        float x0 = c.minX / 16f, x1 = c.maxX / 16f, z0 = c.minZ / 16f, z1 = c.maxZ / 16f;
        // 64 columns sampled at their centers, each scanned over 256 rows along z.
        for (int i = 0; i < 64; i++) {
            float x = x0 + (x1 - x0) * (i + .5f) / 64f;
            float end = z0;
            // Scan from the far z edge toward z0 for the last opaque texel in this column.
            for (int j = 255; j >= 0; j--) {
                float z = z0 + (z1 - z0) * (j + .5f) / 256f;
                float u = p[3] + ux * (x - p[0]) + uz * (z - p[2]);
                float v = p[4] + vx * (x - p[0]) + vz * (z - p[2]);
                // UVs are in 0..1, scaled to texel indices and clamped inside the image.
                int ix = Math.max(0, Math.min(width - 1, (int) (u * width))), iy = Math.max(0, Math.min(height - 1, (int) (v * height)));
                // Alpha of 128 or more counts as opaque; end takes the far side of that row.
                if (pixels[iy * width + ix] >>> 24 >= 128) { end = z0 + (z1 - z0) * (j + 1f) / 256f; break; }
            }
            // Maps the reach to -1..1, e.g. an opaque row j=127 gives 0 and no opaque texel gives
            // -1.
            edge[i] = (end - z0) / (z1 - z0) * 2f - 1f;
        }
        return edge;
    }

    static final class Collector implements VertexConsumer {
        final List<float[]> points = new ArrayList<>();
        float x, y, z, u, v;

        public VertexConsumer addVertex(float x,float y,float z){this.x=x;this.y=y;this.z=z;return this;}
        public VertexConsumer setUv(float u,float v){this.u=u;this.v=v;return this;}
        // Color, overlay and light are not needed for the contour.
        public VertexConsumer setColor(int r,int g,int b,int a){return this;}
        public VertexConsumer setUv1(int u,int v){return this;}
        public VertexConsumer setUv2(int u,int v){return this;}
        // The normal is set last for each vertex, so the vertex is recorded here.
        public VertexConsumer setNormal(float x,float y,float z){points.add(new float[]{this.x,this.y,this.z,u,v});return this;}
        public VertexConsumer setColor(int c){return this;}
        public VertexConsumer setUv3(float u,float v){return this;}
        public VertexConsumer setLineWidth(float width){return this;}
        /**
         * Also records the current position and UV as a point.
         */
        public void next(){points.add(new float[]{x,y,z,u,v});}
        public void fixedColor(int r,int g,int b,int a){}
        public void unfixColor(){}
    }
}
