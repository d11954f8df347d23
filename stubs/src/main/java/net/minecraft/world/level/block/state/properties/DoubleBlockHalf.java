// Stand-in for Minecraft's DoubleBlockHalf (host enum): upper or lower half of a two-block plant.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
