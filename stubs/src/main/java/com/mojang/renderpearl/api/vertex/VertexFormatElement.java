// Stand-in for the host's VertexFormatElement (host record): a named attribute at a byte offset.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

/** The name doubles as the GLSL attribute name. */
public record VertexFormatElement(String name, GpuFormat format, int offset) {
}
