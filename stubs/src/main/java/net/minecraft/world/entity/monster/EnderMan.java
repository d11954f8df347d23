// Stand-in for Minecraft's EnderMan (host class): an enderman, possibly angry and carrying a block.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends LivingEntity {
    private boolean creepy;
    private BlockState carried;

    public EnderMan(Level level) {
        super(level, 0.6F, 2.9F, 2.55F);
    }

    public boolean isCreepy() {
        return creepy;
    }

    public void setCreepy(boolean creepy) {
        this.creepy = creepy;
    }

    public BlockState getCarriedBlock() {
        return carried;
    }

    public void setCarriedBlock(BlockState state) {
        carried = state;
    }
}
