// Stand-in for Minecraft's DimensionType (host record): the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

/**
 * Keeps only some of the traits of Minecraft's dimension type.
 */
public record DimensionType(Skybox skybox, boolean hasSkyLight, boolean hasCeiling, int minY, int height, float ambientLight,
        float cloudHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(Skybox.OVERWORLD, true, false, -64, 384, 0.0F, 192.33F);
    public static final DimensionType NETHER = new DimensionType(Skybox.NONE, false, true, 0, 256, 0.1F, Float.NaN);
    public static final DimensionType END = new DimensionType(Skybox.END, false, false, 0, 256, 0.0F, Float.NaN);

    public enum Skybox {
        NONE,
        OVERWORLD,
        END
    }
}
