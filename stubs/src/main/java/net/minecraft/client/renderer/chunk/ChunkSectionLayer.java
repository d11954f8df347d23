// Stand-in for Minecraft's ChunkSectionLayer (host enum): the terrain layers a section mesh is split into.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID(false),
    CUTOUT(false),
    TRANSLUCENT(true);

    private final boolean translucent;

    ChunkSectionLayer(boolean translucent) { this.translucent = translucent; }

    public boolean translucent() { return translucent; }
}
