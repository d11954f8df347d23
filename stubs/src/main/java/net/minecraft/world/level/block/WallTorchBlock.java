// Stand-in for Minecraft's WallTorchBlock (host class): a torch on a wall, facing away from it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class WallTorchBlock extends TorchBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * There is no flame particle argument here, unlike Minecraft's WallTorchBlock constructor.
     */
    public WallTorchBlock(Properties properties) {
        super(properties, FACING);
        setDefault(FACING, Direction.NORTH);
    }
}
