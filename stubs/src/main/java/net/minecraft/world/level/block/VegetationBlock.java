// Stand-in for Minecraft's VegetationBlock (host class): base of small plants (grass, ferns) blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class VegetationBlock extends Block {
    protected VegetationBlock(Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }
}
