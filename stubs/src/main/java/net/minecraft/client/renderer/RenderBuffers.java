// Stand-in for Minecraft's RenderBuffers (host class): the vertex memory a feature dispatcher writes into.
package net.minecraft.client.renderer;

import java.util.IdentityHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import net.minecraft.client.renderer.rendertype.RenderType;

public class RenderBuffers implements AutoCloseable {
    private final StagedVertexBuffer stagedVertexBuffer = new StagedVertexBuffer();
    private final Map<RenderType, ByteBufferBuilder> allocators = new IdentityHashMap<>();

    /** The count (worker threads in the game) is not used here. */
    public RenderBuffers(int sectionBufferCount) {}

    public StagedVertexBuffer stagedVertexBuffer() { return stagedVertexBuffer; }

    /** Vertex memory of one render type, kept across frames. */
    public ByteBufferBuilder allocator(RenderType type) {
        return allocators.computeIfAbsent(type, t -> new ByteBufferBuilder(4096));
    }

    @Override
    public void close() {
        stagedVertexBuffer.close();
        for (ByteBufferBuilder allocator : allocators.values()) allocator.close();
        allocators.clear();
    }
}
