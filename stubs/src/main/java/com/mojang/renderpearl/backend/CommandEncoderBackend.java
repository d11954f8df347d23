// Stand-in for the host's CommandEncoderBackend (host interface): the backend behind a frontend encoder.
package com.mojang.renderpearl.backend;

import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

public interface CommandEncoderBackend {
    /** Makes the pipeline's program current, skipping the bind when it is already current. */
    void usePipeline(GlRenderPipeline pipeline);
}
