// Stand-in for the host's IndexType (host enum): index width in bytes.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT(2), INT(4);

    public final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }

    /** The narrowest type that can address vertexCount vertices. */
    public static IndexType least(int vertexCount) {
        return vertexCount <= 0x10000 ? SHORT : INT;
    }
}
