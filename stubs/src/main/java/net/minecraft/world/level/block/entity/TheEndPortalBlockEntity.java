// Stand-in for Minecraft's TheEndPortalBlockEntity (host class): the block entity of an end portal block, drawn by its renderer.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndPortalBlockEntity extends BlockEntity {
    public TheEndPortalBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
