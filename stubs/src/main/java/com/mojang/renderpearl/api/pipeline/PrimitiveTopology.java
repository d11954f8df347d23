// Stand-in for the host's PrimitiveTopology (host enum): the topologies this mod uses.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES, TRIANGLE_STRIP, QUADS;

    /** Indices needed to draw vertexCount vertices (quads become two triangles each). */
    public int indexCount(int vertexCount) {
        return this == QUADS ? vertexCount / 4 * 6 : vertexCount;
    }
}
