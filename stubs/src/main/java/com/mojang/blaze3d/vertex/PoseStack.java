// Stand-in for the host's PoseStack (host class): a stack of position and normal matrices.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("PoseStack underflow");
        poses.pop();
    }

    /** The live top entry; callers may change its matrices in place. */
    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        poses.peek().pose.translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose top = poses.peek();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale keeps normal directions; only a mirror flips them.
            if (x < 0.0F) top.normal.scale(-1.0F);
        } else {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void rotateDegrees(Axis axis, float degrees) {
        Quaternionf rotation = axis.rotationDegrees(degrees);
        Pose top = poses.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
