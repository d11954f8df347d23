// Stand-in for the host's RenderSystem (host class): device, model-view stack, shader fog and shared index buffers.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fStack;

/** Nothing here touches GL until a GL-backed member is used. */
public final class RenderSystem {
    private static GpuDevice device;
    private static Thread renderThread;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static GpuBufferSlice shaderFog;
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer(true);
    private static final AutoStorageIndexBuffer LINEAR_INDICES = new AutoStorageIndexBuffer(false);

    private RenderSystem() {
    }

    /** The host calls this once on the thread that owns the GL context. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    /** Throws off the render thread once initRenderThread has run; before that, no check. */
    public static void assertOnRenderThread() {
        if (renderThread != null && Thread.currentThread() != renderThread)
            throw new IllegalStateException("Called off the render thread: " + Thread.currentThread().getName());
    }

    public static synchronized GpuDevice getDevice() {
        if (device == null) device = new GlDevice();
        return device;
    }

    /** The live model-view stack. */
    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    /** QUADS: 0,1,2,2,3,0 per quad; any other topology: 0,1,2,3,... */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return topology == PrimitiveTopology.QUADS ? QUAD_INDICES : LINEAR_INDICES;
    }

    /** A shared GL index buffer, regrown (as a new GL buffer) when more indices are asked for. */
    public static final class AutoStorageIndexBuffer {
        private final boolean quads;
        private GlBuffer buffer;
        private IndexType type = IndexType.SHORT;
        private int indexCount;

        AutoStorageIndexBuffer(boolean quads) {
            this.quads = quads;
        }

        /** A GL buffer holding at least indexCount indices, starting at byte 0 (needs a current GL context). */
        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || indexCount > this.indexCount) grow(indexCount);
            return buffer;
        }

        public IndexType type() {
            return type;
        }

        private void grow(int needed) {
            int count = Math.max(needed, Math.max(this.indexCount * 2, 6 * 64));
            if (quads) count = (count + 5) / 6 * 6;
            int vertices = quads ? count / 6 * 4 : count;
            IndexType newType = IndexType.least(vertices);
            ByteBuffer data = ByteBuffer.allocateDirect(count * newType.bytes).order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) {
                int value = quads ? i / 6 * 4 + QUAD[i % 6] : i;
                if (newType == IndexType.SHORT) data.putShort((short) value);
                else data.putInt(value);
            }
            data.flip();
            GlBuffer grown = new GlBuffer("Sequential indices", data);
            if (buffer != null) buffer.close();
            buffer = grown;
            type = newType;
            this.indexCount = count;
        }

        private static final int[] QUAD = {0, 1, 2, 2, 3, 0};
    }
}
