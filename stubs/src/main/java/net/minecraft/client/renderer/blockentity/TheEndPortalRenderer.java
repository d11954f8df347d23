// Stand-in for Minecraft's TheEndPortalRenderer (host class): draws an end portal block's surface with the end portal render type.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;

public class TheEndPortalRenderer implements BlockEntityRenderer<TheEndPortalBlockEntity, BlockEntityRenderState> {
    @Override
    public BlockEntityRenderState createRenderState() { return new BlockEntityRenderState(); }

    @Override
    public void extractRenderState(TheEndPortalBlockEntity blockEntity, BlockEntityRenderState state, float partialTick) {}

    /** The top face, three quarters of a block up. */
    @Override
    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitCustomGeometry(poseStack, RenderTypes.endPortal(), (pose, consumer) -> {
            consumer.addVertex(pose.pose(), 0f, 0.75f, 0f);
            consumer.addVertex(pose.pose(), 0f, 0.75f, 1f);
            consumer.addVertex(pose.pose(), 1f, 0.75f, 1f);
            consumer.addVertex(pose.pose(), 1f, 0.75f, 0f);
        });
    }
}
