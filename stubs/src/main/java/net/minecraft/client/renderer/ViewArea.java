// Stand-in for Minecraft's ViewArea (host class): the grid of render sections around the camera.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

public class ViewArea {
    public final SectionRenderDispatcher.RenderSection[] sections;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    /** A box of sizeX*sizeY*sizeZ sections whose lowest section has section coordinates (minX, minY, minZ). */
    public ViewArea(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        sections = new SectionRenderDispatcher.RenderSection[sizeX * sizeY * sizeZ];
        for (int y = 0; y < sizeY; y++)
            for (int z = 0; z < sizeZ; z++)
                for (int x = 0; x < sizeX; x++)
                    sections[index(x, y, z)] = new SectionRenderDispatcher.RenderSection(
                            new BlockPos((minX + x) * 16, (minY + y) * 16, (minZ + z) * 16));
    }

    private int index(int x, int y, int z) { return (y * sizeZ + z) * sizeX + x; }

    /** The section that holds the block, or null outside the area. */
    private SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) {
        // Offsets from a fixed minimum corner; Minecraft's ViewArea instead wraps x and z around a
        // grid that moves with the camera.
        int x = Math.floorDiv(pos.getX(), 16) - minX;
        int y = Math.floorDiv(pos.getY(), 16) - minY;
        int z = Math.floorDiv(pos.getZ(), 16) - minZ;
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return null;
        return sections[index(x, y, z)];
    }
}
