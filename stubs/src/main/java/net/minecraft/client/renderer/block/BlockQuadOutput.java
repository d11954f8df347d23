// Stand-in for Minecraft's BlockQuadOutput (host interface): where the block mesher puts each baked quad.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;

@FunctionalInterface
public interface BlockQuadOutput {
    /** A quad offset by (x, y, z) within its section, with per-corner colours. */
    void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
}
