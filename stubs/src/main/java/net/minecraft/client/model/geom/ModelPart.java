// Stand-in for Minecraft's ModelPart (host class): a posable part of an entity model with its boxes and child parts.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    /** Pivot in model units (1/16 block). */
    public float x;
    public float y;
    public float z;
    /** Rotation about the pivot in radians, applied Z then Y then X. */
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private final float[] initialPose = new float[6];

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    /** Sets the pivot and rotation, and keeps them as the pose resetPose returns to. */
    public ModelPart setInitialPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        float[] p = {x, y, z, xRot, yRot, zRot};
        System.arraycopy(p, 0, initialPose, 0, 6);
        resetPose();
        return this;
    }

    public void resetPose() {
        x = initialPose[0];
        y = initialPose[1];
        z = initialPose[2];
        xRot = initialPose[3];
        yRot = initialPose[4];
        zRot = initialPose[5];
        xScale = yScale = zScale = 1.0F;
    }

    /** Resets this part and every part below it. */
    public void resetPoseAll() {
        resetPose();
        for (ModelPart child : children.values()) child.resetPoseAll();
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    /** Applies this part's pivot, rotation and scale to the top pose of {@code poseStack}. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            Quaternionf q = new Quaternionf().rotationZYX(zRot, yRot, xRot);
            PoseStack.Pose pose = poseStack.last();
            pose.pose().rotate(q);
            pose.normal().rotate(q);
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    /** Emits this part and its children (4 vertices per box face) into {@code consumer}. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (Cube cube : cubes) cube.compile(poseStack.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, consumer, light, overlay, color);
        poseStack.popPose();
    }

    /** Calls {@code visitor} for every box of this part ("" path) and of its children ("name", "name/child", ...). */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> e : children.entrySet()) {
            e.getValue().visit(poseStack, visitor, path.isEmpty() ? e.getKey() : path + "/" + e.getKey());
        }
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box in model units with the usual box texture layout; identity-compared. */
    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final float[][] faces;

        /**
         * Box at (x,y,z) of size (w,h,d), grown by {@code grow} on every side; its texture starts at
         * texel (u,v) of a texWidth x texHeight texture.
         */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float grow, boolean mirror,
                float texWidth, float texHeight) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + w;
            maxY = y + h;
            maxZ = z + d;
            float x0 = (x - grow) / 16.0F, y0 = (y - grow) / 16.0F, z0 = (z - grow) / 16.0F;
            float x1 = (maxX + grow) / 16.0F, y1 = (maxY + grow) / 16.0F, z1 = (maxZ + grow) / 16.0F;
            if (mirror) {
                float t = x0;
                x0 = x1;
                x1 = t;
            }
            float su = 1.0F / texWidth, sv = 1.0F / texHeight;
            // Each face: normal, 4 corners (x,y,z) counter-clockwise from outside, texture rect u0,v0,u1,v1.
            faces = new float[][] {
                face(0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, u + d + w, v, u + d + w + w, v + d, su, sv, true),
                face(0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, u + d, v, u + d + w, v + d, su, sv, false),
                face(0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u + d, v + d, u + d + w, v + d + h, su, sv, false),
                face(0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u + d + w + d, v + d, u + d + w + d + w, v + d + h, su, sv, false),
                face(-1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u, v + d, u + d, v + d + h, su, sv, false),
                face(1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u + d + w, v + d, u + d + w + d, v + d + h, su, sv, false),
            };
            if (mirror) {
                // Mirrored in x: the faces point the other way in x and wind the other way round.
                for (float[] f : faces) {
                    f[0] = -f[0];
                    float[] copy = f.clone();
                    for (int i = 0; i < 4; i++) System.arraycopy(copy, 3 + (3 - i) * 5, f, 3 + i * 5, 5);
                }
            }
        }

        private static float[] face(float nx, float ny, float nz, float ax, float ay, float az, float bx, float by, float bz,
                float cx, float cy, float cz, float dx, float dy, float dz, float u0, float v0, float u1, float v1, float su, float sv,
                boolean uAlongFirstEdge) {
            // Corner UVs: side faces run u across and v down; top/bottom map x to u and z to v.
            float[] uv = uAlongFirstEdge
                    ? new float[] {u0, v0, u1, v0, u1, v1, u0, v1}
                    : (ny > 0 ? new float[] {u0, v0, u0, v1, u1, v1, u1, v0} : new float[] {u1, v0, u0, v0, u0, v1, u1, v1});
            return new float[] {nx, ny, nz,
                ax, ay, az, uv[0] * su, uv[1] * sv,
                bx, by, bz, uv[2] * su, uv[3] * sv,
                cx, cy, cz, uv[4] * su, uv[5] * sv,
                dx, dy, dz, uv[6] * su, uv[7] * sv};
        }

        /** Emits the six faces, transformed by {@code pose}, as quads through the 11-argument addVertex. */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            Vector4f p = new Vector4f();
            Vector3f n = new Vector3f();
            for (float[] f : faces) {
                normalMatrix.transform(n.set(f[0], f[1], f[2]));
                if (n.lengthSquared() > 0) n.normalize();
                for (int i = 0; i < 4; i++) {
                    int o = 3 + i * 5;
                    matrix.transform(p.set(f[o], f[o + 1], f[o + 2], 1.0F));
                    consumer.addVertex(p.x, p.y, p.z, color, f[o + 3], f[o + 4], overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
