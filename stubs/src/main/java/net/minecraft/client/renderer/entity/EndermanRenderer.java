// Stand-in for Minecraft's EndermanRenderer (host class): submits the enderman model and its render layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.EnderMan;

public class EndermanRenderer extends EntityRenderer<EnderMan, EndermanRenderState>
        implements RenderLayerParent<EndermanRenderState, EndermanModel<EndermanRenderState>> {
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/enderman/enderman.png");

    private final EndermanModel<EndermanRenderState> model = new EndermanModel<>();
    private final List<RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>>> layers = new ArrayList<>();

    @Override
    public EndermanModel<EndermanRenderState> getModel() { return model; }

    /** Layers are submitted after the model, in model space, in the order added. */
    protected final boolean addLayer(RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> layer) {
        return layers.add(layer);
    }

    @Override
    public EndermanRenderState createRenderState() { return new EndermanRenderState(); }

    @Override
    public void extractRenderState(EnderMan enderman, EndermanRenderState state, float partialTick) {
        super.extractRenderState(enderman, state, partialTick);
        // Only the yaw is extracted here, unlike Minecraft, which also records the carried block
        // and whether the enderman is angry.
        state.yRot = enderman.getYRot();
    }

    /** Model space is y-down and 1/16 scale, so the model is flipped and lifted as the dragon's is. */
    @Override
    public void submit(EndermanRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.isInvisible) return;
        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, 180f - state.yRot);
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(0.0, -1.501, 0.0);
        collector.submitModel(model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, -1);
        for (RenderLayer<EndermanRenderState, EndermanModel<EndermanRenderState>> layer : layers)
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, 0f);
        poseStack.popPose();
    }
}
