// Stand-in for the host's MeshData (host class): built vertices ready for glBufferData.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder owner;
    private ByteBuffer vertexBuffer;
    private final DrawState drawState;

    /** Vertices from a host-made buffer (position 0, limit = byte count). */
    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this(null, vertexBuffer, drawState);
    }

    MeshData(ByteBufferBuilder owner, ByteBuffer vertexBuffer, DrawState drawState) {
        this.owner = owner;
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    /** The vertex bytes, from position 0 to the limit. */
    public ByteBuffer vertexBuffer() {
        if (vertexBuffer == null) throw new IllegalStateException("MeshData is closed");
        return vertexBuffer;
    }

    /** No sorted indices are made here: always null (the caller generates indices). */
    public ByteBuffer indexBuffer() {
        return null;
    }

    @Override
    public void close() {
        if (vertexBuffer == null) return;
        vertexBuffer = null;
        if (owner != null) owner.release();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount,
                            PrimitiveTopology primitiveTopology, IndexType indexType) {
    }
}
