// Stand-in for the host's GlBuffer (host class): a GpuBuffer backed by a real GL buffer name.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;

/** Uploads go through GL_COPY_WRITE_BUFFER (its binding is queried with the same enum), so no VAO or array binding is disturbed. */
public class GlBuffer extends GpuBuffer {
    // Read by the mod through an accessor mixin.
    private final int handle;
    private boolean closed;

    /** A buffer holding data's remaining bytes (needs a current GL context). */
    public GlBuffer(String label, ByteBuffer data) {
        handle = GL15.glGenBuffers();
        size = data.remaining();
        int previous = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, handle);
        GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, data, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, previous);
    }

    /** A buffer of size bytes with undefined contents. */
    public GlBuffer(String label, long size) {
        handle = GL15.glGenBuffers();
        this.size = size;
        int previous = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, handle);
        GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, size, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, previous);
    }

    /** Writes data's remaining bytes at offset. */
    public void write(long offset, ByteBuffer data) {
        if (offset < 0 || offset + data.remaining() > size) throw new IndexOutOfBoundsException("Write past buffer end");
        int previous = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, handle);
        GL15.glBufferSubData(GL31.GL_COPY_WRITE_BUFFER, offset, data);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, previous);
    }

    public int glId() {
        return handle;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        GL15.glDeleteBuffers(handle);
    }
}
