// Stand-in for Minecraft's SectionRenderDispatcher (host class): uploads section meshes into GL buffers and hands out their slices.
package net.minecraft.client.renderer.chunk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class SectionRenderDispatcher implements AutoCloseable {
    private final Map<SectionMesh, List<GlBuffer>> owned = new IdentityHashMap<>();

    public SectionRenderDispatcher() {}

    /** Where the mesh's geometry of that layer sits in GPU memory, or null when the layer is empty. */
    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        return mesh.slices.get(layer);
    }

    /**
     * Makes a mesh from quads (4 vertices each, DefaultVertexFormat.BLOCK as it is now, positions
     * relative to the section origin), one byte buffer per layer (position 0 to limit). All layers
     * share one GL vertex buffer; the translucent layer gets its own index buffer, the others draw
     * through the sequential quad indices. Needs a current GL context.
     */
    public SectionMesh uploadMesh(Map<ChunkSectionLayer, ByteBuffer> layers) {
        SectionMesh mesh = new SectionMesh();
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        int total = 0;
        for (ByteBuffer data : layers.values()) {
            if (data.remaining() % (stride * 4) != 0)
                throw new IllegalArgumentException("Section layer is not whole quads of " + stride + "-byte vertices");
            total += data.remaining();
        }
        if (total == 0) return mesh;
        ByteBuffer all = ByteBuffer.allocateDirect(total).order(ByteOrder.nativeOrder());
        List<GlBuffer> buffers = new ArrayList<>();
        int offset = 0;
        Map<ChunkSectionLayer, Integer> offsets = new java.util.EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            ByteBuffer data = layers.get(layer);
            if (data == null || data.remaining() == 0) continue;
            offsets.put(layer, offset);
            all.put(data.duplicate());
            offset += data.remaining();
        }
        all.flip();
        GlBuffer vertices = new GlBuffer("Section vertices", all);
        buffers.add(vertices);
        for (Map.Entry<ChunkSectionLayer, Integer> e : offsets.entrySet()) {
            ChunkSectionLayer layer = e.getKey();
            int vertexCount = layers.get(layer).remaining() / stride;
            int indexCount = vertexCount / 4 * 6;
            if (layer.translucent()) {
                IndexType type = IndexType.least(vertexCount);
                GlBuffer indices = new GlBuffer("Section indices", quadIndices(indexCount, type));
                buffers.add(indices);
                mesh.draws.put(layer, new SectionMesh.SectionDraw(indexCount, type, true));
                mesh.slices.put(layer, new RenderSectionBufferSlice(vertices, e.getValue(), indices, 0));
            } else {
                mesh.draws.put(layer, new SectionMesh.SectionDraw(indexCount, IndexType.least(vertexCount), false));
                mesh.slices.put(layer, new RenderSectionBufferSlice(vertices, e.getValue(), null, 0));
            }
        }
        owned.put(mesh, buffers);
        return mesh;
    }

    private static ByteBuffer quadIndices(int count, IndexType type) {
        ByteBuffer data = ByteBuffer.allocateDirect(count * type.bytes).order(ByteOrder.nativeOrder());
        int[] quad = {0, 1, 2, 2, 3, 0};
        for (int i = 0; i < count; i++) {
            int value = i / 6 * 4 + quad[i % 6];
            if (type == IndexType.SHORT) data.putShort((short) value);
            else data.putInt(value);
        }
        return data.flip();
    }

    /** Frees the GL buffers of a mesh made by uploadMesh. */
    public void release(SectionMesh mesh) {
        List<GlBuffer> buffers = owned.remove(mesh);
        if (buffers != null) for (GlBuffer buffer : buffers) buffer.close();
    }

    @Override
    public void close() {
        for (List<GlBuffer> buffers : owned.values()) for (GlBuffer buffer : buffers) buffer.close();
        owned.clear();
    }

    /** One 16^3 section of the view area: its block origin, bounds and current mesh. */
    public static class RenderSection {
        private final BlockPos origin;
        private final AABB boundingBox;
        private SectionMesh mesh = new SectionMesh();

        public RenderSection(BlockPos origin) {
            this.origin = origin;
            boundingBox = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                    origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16);
        }

        /** The section's lowest corner; every coordinate is a multiple of 16. */
        public BlockPos getRenderOrigin() { return origin; }

        public AABB getBoundingBox() { return boundingBox; }

        public SectionMesh getSectionMesh() { return mesh; }

        public void setSectionMesh(SectionMesh mesh) { this.mesh = mesh == null ? new SectionMesh() : mesh; }

        @Override
        public String toString() { return "RenderSection[" + origin + "]"; }
    }

    /** Byte offsets into shared GL buffers; indexBuffer is null when the draw uses the sequential quad indices. */
    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset, GpuBuffer indexBuffer,
                                           long indexBufferOffset) {}
}
