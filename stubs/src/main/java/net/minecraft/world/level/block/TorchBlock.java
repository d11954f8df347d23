// Stand-in for Minecraft's TorchBlock (host class): a standing torch.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class TorchBlock extends Block {
    /**
     * There is no flame particle argument here, unlike Minecraft's TorchBlock constructor.
     */
    public TorchBlock(Properties properties) {
        super(properties);
    }

    protected TorchBlock(Properties properties, Property<?>... stateProperties) {
        super(properties, stateProperties);
    }
}
