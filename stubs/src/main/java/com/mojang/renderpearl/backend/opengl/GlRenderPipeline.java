// Stand-in for the host's GlRenderPipeline (host class): a pipeline bound to its GL program.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class GlRenderPipeline {
    private final RenderPipeline info;
    private final GlProgram program;

    public GlRenderPipeline(RenderPipeline info, GlProgram program) {
        this.info = info;
        this.program = program;
    }

    public RenderPipeline info() {
        return info;
    }

    public GlProgram program() {
        return program;
    }
}
