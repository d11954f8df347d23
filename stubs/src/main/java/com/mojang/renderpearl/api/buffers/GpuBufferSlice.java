// Stand-in for the host's GpuBufferSlice (host record): an opaque range of a GPU buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
