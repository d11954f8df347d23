// Stand-in for Minecraft's NetherPortalBlock (host class): a portal pane lying along the X or Z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock(Properties properties) {
        super(properties, AXIS);
        setDefault(AXIS, Direction.Axis.X);
    }
}
