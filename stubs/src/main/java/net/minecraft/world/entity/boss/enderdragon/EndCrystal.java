// Stand-in for Minecraft's EndCrystal (host class): an end crystal, optionally beaming at a block.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    /** Ticks alive; drives the spin and bob. */
    public int time;
    private BlockPos beamTarget;
    private boolean showBottom = true;

    public EndCrystal(Level level) {
        super(level, 2.0F, 2.0F, 1.0F);
    }

    public BlockPos getBeamTarget() {
        return beamTarget;
    }

    public void setBeamTarget(BlockPos target) {
        beamTarget = target;
    }

    public boolean showsBottom() {
        return showBottom;
    }

    public void setShowBottom(boolean show) {
        showBottom = show;
    }

    @Override
    public void tick() {
        super.tick();
        // Only counts up; Minecraft's crystal also keeps fire at its block in the End.
        time++;
    }
}
