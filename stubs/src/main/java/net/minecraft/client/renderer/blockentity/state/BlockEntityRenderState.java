// Stand-in for Minecraft's BlockEntityRenderState (host class): what a block-entity renderer extracts for one frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderState {
    public Class<? extends BlockEntity> blockEntityClass;
    public BlockPos blockPos;
    public int lightCoords = 0x00F000F0;

    public BlockEntityRenderState() {}
}
