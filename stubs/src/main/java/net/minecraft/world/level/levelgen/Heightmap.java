// Stand-in for Minecraft's Heightmap (host class): the heightmap kinds and which blocks each counts.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    /**
     * Minecraft's worldgen kinds WORLD_SURFACE_WG and OCEAN_FLOOR_WG are absent here.
     */
    public enum Types {
        /** Any non-air block. */
        WORLD_SURFACE(s -> !s.isAir()),
        /** Blocks that stop motion, and fluids. */
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock)),
        /** Blocks that stop motion. */
        OCEAN_FLOOR(BlockState::blocksMotion);

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public boolean isOpaque(BlockState state) {
            return counts.test(state);
        }
    }
}
