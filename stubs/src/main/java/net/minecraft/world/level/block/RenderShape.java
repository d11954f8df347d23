// Stand-in for Minecraft's RenderShape (host enum): whether the block mesher draws a block as a model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
