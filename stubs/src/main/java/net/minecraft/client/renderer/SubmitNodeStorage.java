// Stand-in for Minecraft's SubmitNodeStorage (host class): the queued submissions of one frame, in submission order.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Node> nodes = new ArrayList<>();

    public SubmitNodeStorage() {}

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        nodes.add(new Node(renderType, copy(poseStack.last()), renderer));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void submitModel(Model model, Object state, PoseStack poseStack, Identifier texture, int light, int overlay, int color) {
        nodes.add(new Node(RenderTypes.entityCutoutNoCull(texture), copy(poseStack.last()), (pose, consumer) -> {
            model.setupAnim(state);
            PoseStack stack = new PoseStack();
            stack.last().pose().set(pose.pose());
            stack.last().normal().set(pose.normal());
            model.renderToBuffer(stack, consumer, light, overlay, color);
        }));
    }

    /** The queued nodes (read-only view). */
    public List<Node> nodes() { return Collections.unmodifiableList(nodes); }

    public void clear() { nodes.clear(); }

    private static PoseStack.Pose copy(PoseStack.Pose pose) {
        return new PoseStack.Pose(new Matrix4f(pose.pose()), new Matrix3f(pose.normal()));
    }

    /** One submission: its render type, the pose it was submitted at, and what writes its vertices. */
    public record Node(RenderType renderType, PoseStack.Pose pose, CustomGeometryRenderer renderer) {}
}
