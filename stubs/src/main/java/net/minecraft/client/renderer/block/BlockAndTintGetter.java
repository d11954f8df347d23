// Stand-in for Minecraft's BlockAndTintGetter (host interface): what the fluid mesher reads around a block.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
    /** Packed lightmap coordinates (block light << 4 | sky light << 20) at the position; full light by default. */
    default int getLightCoords(BlockPos pos) {
        return 0x00F000F0;
    }
}
