// Stand-in for Minecraft's PistonMovingBlockEntity (host class): a block being pushed by a piston.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;

    /**
     * There is no direction or extending flag here, unlike Minecraft's constructor.
     */
    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState) {
        super(pos, state);
        this.movedState = movedState;
    }

    public BlockState getMovedState() {
        return movedState;
    }
}
