// Stand-in for the host's VertexConsumer (host interface): 8 abstract setters, everything else default.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import net.minecraft.client.resources.model.geometry.BakedQuad;

/** Colours packed in an int are ARGB. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    /** Overlay coordinates. */
    VertexConsumer setUv1(int u, int v);

    /** Light coordinates (block, sky). */
    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** One whole vertex; the normal is set last. */
    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(argb);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 0xFFFF, packed >>> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 0xFFFF, packed >>> 16 & 0xFFFF);
    }

    /** Transforms the normal by the pose's normal matrix and renormalises it. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        if (n.lengthSquared() > 0.0F) n.normalize();
        return setNormal(n.x, n.y, n.z);
    }

    /** The quad's four corners offset by (x, y, z), each with the instance's colour. */
    default void putBlockBakedQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance) {
        // This stub writes only position and colour per corner; the host also writes UV, light,
        // overlay and normal.
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            addVertex(x + p.x(), y + p.y(), z + p.z());
            setColor(instance.getColor(i));
        }
    }

    /** The quad's four corners transformed by the pose, each with the instance's colour. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        // As above, only position and colour.
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            addVertex(pose.pose(), p.x(), p.y(), p.z());
            setColor(instance.getColor(i));
        }
    }
}
