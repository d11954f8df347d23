// Stand-in for Minecraft's LeavesBlock (host class): base of leaves blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class LeavesBlock extends Block {
    protected LeavesBlock(Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }
}
