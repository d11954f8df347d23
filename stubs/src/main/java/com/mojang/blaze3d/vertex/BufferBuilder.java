// Stand-in for the host's BufferBuilder (host class): encodes vertices per VertexFormat into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

/**
 * addVertex reserves one zeroed vertex and writes Position; the setters then fill the matching
 * elements of that vertex (Color, UV0, UV1, UV2, Normal). Setters for elements the format lacks
 * are ignored.
 */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder allocator;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final VertexFormatElement position, color, uv0, uv1, uv2, normal;
    private final int start;
    private int vertex = -1;
    private int vertexCount;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder allocator, PrimitiveTopology topology, VertexFormat format) {
        this.allocator = allocator;
        this.topology = topology;
        this.format = format;
        position = format.getElement("Position");
        color = format.getElement("Color");
        uv0 = format.getElement("UV0");
        uv1 = format.getElement("UV1");
        uv2 = format.getElement("UV2");
        normal = format.getElement("Normal");
        start = allocator.begin();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("BufferBuilder already built");
        // Elements the previous vertex never set just stay zero in this stub, unlike the host's
        // BufferBuilder, which throws an IllegalStateException when a vertex ends with elements
        // still missing.
        vertex = allocator.reserve(format.getVertexSize());
        vertexCount++;
        write(position, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        write(color, red / 255.0F, green / 255.0F, blue / 255.0F, alpha / 255.0F);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        write(uv0, u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        write(uv1, u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        write(uv2, u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        write(normal, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }

    /**
     * Writes values into the current vertex's element: floats as is, UNORM/SNORM scaled from 0..1 /
     * -1..1, integers cast (bits of 0..65535 kept for 16-bit).
     */
    private void write(VertexFormatElement element, float... values) {
        if (element == null) return;
        if (vertex < 0) throw new IllegalStateException("No vertex started");
        ByteBuffer out = allocator.buffer();
        int at = vertex + element.offset();
        int count = Math.min(values.length, element.format().componentCount());
        for (int i = 0; i < count; i++) {
            float v = values[i];
            switch (element.format().componentType()) {
                case FLOAT_32 -> out.putFloat(at + 4 * i, v);
                case UNORM_8 -> out.put(at + i, (byte) Math.round(Math.max(0.0F, Math.min(1.0F, v)) * 255.0F));
                case SNORM_8 -> out.put(at + i, (byte) Math.round(Math.max(-1.0F, Math.min(1.0F, v)) * 127.0F));
                case SINT_16 -> out.putShort(at + 2 * i, (short) (int) v);
                case FLOAT_16 -> throw new UnsupportedOperationException("Half-float vertex data: " + element);
            }
        }
    }

    /** The mesh, or null when no vertex was added. */
    public MeshData build() {
        if (built) throw new IllegalStateException("BufferBuilder already built");
        built = true;
        if (vertexCount == 0) return null;
        ByteBuffer vertices = allocator.take(start, start + vertexCount * format.getVertexSize());
        return new MeshData(allocator, vertices, new MeshData.DrawState(format, vertexCount,
                topology.indexCount(vertexCount), topology, IndexType.least(vertexCount)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
