// Stand-in for Minecraft's SectionMesh (host type): the compiled mesh of one 16^3 section, one draw per non-empty layer.
package net.minecraft.client.renderer.chunk;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.IndexType;

/** Identity matters (the mod keys GPU buffers by mesh instance), so equals/hashCode stay Object's. */
public class SectionMesh {
    final Map<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);
    final Map<ChunkSectionLayer, SectionRenderDispatcher.RenderSectionBufferSlice> slices = new EnumMap<>(ChunkSectionLayer.class);

    /** An empty mesh; SectionRenderDispatcher.uploadMesh makes filled ones. */
    public SectionMesh() {}

    public boolean hasRenderableLayers() { return !draws.isEmpty(); }

    public boolean isEmpty(ChunkSectionLayer layer) { return !draws.containsKey(layer); }

    /** The layer's draw, or null when the layer has no geometry. */
    public SectionDraw getSectionDraw(ChunkSectionLayer layer) { return draws.get(layer); }

    /**
     * One indexed draw. Without a custom index buffer the draw uses the shared sequential quad
     * index buffer (RenderSystem.getSequentialBuffer(QUADS)).
     */
    public record SectionDraw(int indexCount, IndexType indexType, boolean hasCustomIndexBuffer) {}
}
