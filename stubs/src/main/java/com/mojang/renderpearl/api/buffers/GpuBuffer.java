// Stand-in for the host's GpuBuffer (host class): a GPU buffer of a known size.
package com.mojang.renderpearl.api.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    protected long size;

    public long size() {
        return size;
    }

    @Override
    public abstract void close();
}
