// Stand-in for the host's RenderPipeline (host class): a named pipeline with its vertex layout.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final VertexFormat vertexFormat;

    public RenderPipeline(Identifier location, VertexFormat vertexFormat) {
        this.location = location;
        this.vertexFormat = vertexFormat;
    }

    public Identifier getLocation() {
        return location;
    }

    /** Only binding 0 exists here. */
    public VertexFormat getVertexFormatBinding(int binding) {
        if (binding != 0) throw new IndexOutOfBoundsException("No vertex binding " + binding);
        return vertexFormat;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }
}
