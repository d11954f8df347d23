// Stand-in for Minecraft's EndCrystalRenderer (host class): submits the crystal model and the beam to its target.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EndCrystalModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.phys.Vec3;

public class EndCrystalRenderer extends EntityRenderer<EndCrystal, EndCrystalRenderState> {
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/end_crystal/end_crystal.png");

    private final EndCrystalModel model = new EndCrystalModel();

    @Override
    public EndCrystalRenderState createRenderState() { return new EndCrystalRenderState(); }

    @Override
    public void extractRenderState(EndCrystal crystal, EndCrystalRenderState state, float partialTick) {
        super.extractRenderState(crystal, state, partialTick);
        state.showsBottom = crystal.showsBottom();
        BlockPos target = crystal.getBeamTarget();
        state.beamOffset = target == null ? null
                : new Vec3(target.getX() + 0.5 - state.x, target.getY() + 0.5 - state.y, target.getZ() + 0.5 - state.z);
    }

    /** The beam first, then the model (the last thing submitted). */
    @Override
    public void submit(EndCrystalRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.beamOffset != null)
            EnderDragonRenderer.submitCrystalBeams((float) state.beamOffset.x, (float) state.beamOffset.y, (float) state.beamOffset.z,
                    state.ageInTicks, poseStack, collector, state.lightCoords);
        collector.submitModel(model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, -1);
    }
}
