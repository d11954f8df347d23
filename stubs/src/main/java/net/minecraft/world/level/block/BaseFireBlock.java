// Stand-in for Minecraft's BaseFireBlock (host class): base of fire (burning, light-emitting, no collision) blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }
}
