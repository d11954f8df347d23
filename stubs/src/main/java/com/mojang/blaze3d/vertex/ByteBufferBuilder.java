// Stand-in for the host's ByteBufferBuilder (host class): a growable native byte buffer that vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builders append here; each built MeshData views its own byte range. Once every MeshData is
 * closed, the next builder starts again at byte 0. Growing moves to a new buffer, so views
 * handed out earlier stay valid.
 */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int size;
    private int openResults;

    public ByteBufferBuilder(int initialCapacity) {
        buffer = allocate(Math.max(initialCapacity, 64));
    }

    private static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    private void checkOpen() {
        if (buffer == null) throw new IllegalStateException("ByteBufferBuilder is closed");
    }

    /** Called when a builder starts: reuses the memory if nothing built from it is still open. */
    int begin() {
        checkOpen();
        if (openResults == 0) size = 0;
        return size;
    }

    /** Reserves bytes zeroed bytes at the end and returns their offset. */
    int reserve(int bytes) {
        checkOpen();
        int offset = size;
        if (offset + bytes > buffer.capacity()) {
            ByteBuffer grown = allocate(Math.max(buffer.capacity() * 2, offset + bytes));
            grown.put(0, buffer, 0, offset);
            buffer = grown;
        }
        for (int i = 0; i < bytes; i++) buffer.put(offset + i, (byte) 0);
        size += bytes;
        return offset;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** A native-order view of [from, to), counted as open until released. */
    ByteBuffer take(int from, int to) {
        checkOpen();
        openResults++;
        return buffer.slice(from, to - from).order(ByteOrder.nativeOrder());
    }

    void release() {
        if (openResults > 0) openResults--;
    }

    @Override
    public void close() {
        buffer = null;
        size = 0;
        openResults = 0;
    }
}
