// Stand-in for Minecraft's EndPortalFrameBlock (host class): a portal frame block, with or without an eye.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class EndPortalFrameBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty HAS_EYE = BlockStateProperties.EYE;

    public EndPortalFrameBlock(Properties properties) {
        super(properties, FACING, HAS_EYE);
        setDefault(FACING, Direction.NORTH);
        setDefault(HAS_EYE, false);
    }
}
