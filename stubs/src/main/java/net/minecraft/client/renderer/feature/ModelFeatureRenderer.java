// Stand-in for Minecraft's ModelFeatureRenderer (host class): only its CrumblingOverlay type is used here.
package net.minecraft.client.renderer.feature;

import net.minecraft.core.BlockPos;

public class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /** The block-breaking overlay of a block entity: its position and progress 0..9. */
    public record CrumblingOverlay(BlockPos pos, int progress) {}
}
