// Stand-in for the host's GlCommandEncoder (package-private host class): caches the bound program and pipeline.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.backend.CommandEncoderBackend;

class GlCommandEncoder implements CommandEncoderBackend {
    // Not final: the mod's accessor sets both to null to force the next bind.
    private GlProgram lastProgram;
    private GlRenderPipeline lastPipeline;

    GlCommandEncoder() {
    }

    @Override
    public void usePipeline(GlRenderPipeline pipeline) {
        if (pipeline == lastPipeline) return;
        if (pipeline.program() != lastProgram) {
            GlStateManager._glUseProgram(pipeline.program().getProgramId());
            lastProgram = pipeline.program();
        }
        lastPipeline = pipeline;
    }
}
