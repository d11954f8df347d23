// Stand-in for Minecraft's StagedVertexBuffer (host class): GPU copies of the frame's entity meshes, freed at frame end.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

public class StagedVertexBuffer implements AutoCloseable {
    private final List<GlBuffer> frameBuffers = new ArrayList<>();

    public StagedVertexBuffer() {}

    /**
     * Copies the mesh into new GL vertex and index buffers that live until endFrame (quads get
     * 0,1,2 2,3,0 indices). The mesh may be closed afterwards. Needs a current GL context.
     */
    public ExecuteInfo stage(MeshData mesh) {
        MeshData.DrawState state = mesh.drawState();
        GlBuffer vertices = new GlBuffer("Staged vertices", mesh.vertexBuffer());
        frameBuffers.add(vertices);
        ByteBuffer indexData = mesh.indexBuffer();
        IndexType type = state.indexType();
        if (indexData == null) {
            type = IndexType.least(state.vertexCount());
            indexData = indices(state.primitiveTopology(), state.indexCount(), type);
        }
        GlBuffer indices = new GlBuffer("Staged indices", indexData);
        frameBuffers.add(indices);
        return new ExecuteInfo(vertices, 0, indices, 0, state.indexCount(), type, state.primitiveTopology());
    }

    private static ByteBuffer indices(PrimitiveTopology topology, int count, IndexType type) {
        ByteBuffer data = ByteBuffer.allocateDirect(Math.max(1, count) * type.bytes).order(ByteOrder.nativeOrder());
        int[] quad = {0, 1, 2, 2, 3, 0};
        for (int i = 0; i < count; i++) {
            int value = topology == PrimitiveTopology.QUADS ? i / 6 * 4 + quad[i % 6] : i;
            if (type == IndexType.SHORT) data.putShort((short) value);
            else data.putInt(value);
        }
        return data.flip();
    }

    /** Frees every buffer staged since the last call. */
    public void endFrame() {
        for (GlBuffer buffer : frameBuffers) buffer.close();
        frameBuffers.clear();
    }

    @Override
    public void close() { endFrame(); }

    /** One indexed draw out of the staged buffers. */
    public record ExecuteInfo(GpuBuffer vertexBuffer, int baseVertex, GpuBuffer indexBuffer, int firstIndex,
                              int indexCount, IndexType indexType, PrimitiveTopology topology) {}
}
