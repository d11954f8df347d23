// Stand-in for Minecraft's SubmitNodeCollector (host interface): where renderers queue geometry during submission.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public interface SubmitNodeCollector {
    /** Queues geometry written later, at the pose stack's current pose, into a consumer of that render type. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    /**
     * Queues a model posed from the state (Model.setupAnim), drawn with the texture through the
     * entity cutout render type; light and overlay are packed coordinates, color is ARGB.
     */
    @SuppressWarnings("rawtypes")
    void submitModel(Model model, Object state, PoseStack poseStack, Identifier texture, int light, int overlay, int color);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
