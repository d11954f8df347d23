// Stand-in for Minecraft's BlockEntityRenderer (host interface): extracts and submits one kind of block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    void extractRenderState(T blockEntity, S state, float partialTick);

    /** The pose stack is at the block's low corner. */
    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);
}
