// Stand-in for the host's RenderTarget (host class): a colour texture and an optional depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected GlTexture colorTexture;
    protected GlTexture depthTexture;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    /** Null when the target has no depth. */
    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    /** Deletes both GL textures. */
    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        depthTexture = null;
    }
}
