// Stand-in for Minecraft's ChunkSectionLayerGroup (host enum): opaque layers, then translucent ones.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT),
    TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) { this.layers = layers; }

    public ChunkSectionLayer[] layers() { return layers.clone(); }
}
