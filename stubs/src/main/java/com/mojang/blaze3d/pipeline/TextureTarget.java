// Stand-in for the host's TextureTarget (host class): a RenderTarget that allocates its own GL textures.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlTexture;

public class TextureTarget extends RenderTarget {
    /** Allocates the colour texture and, when depthFormat is not null, the depth texture (needs a current GL context). */
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        super(width, height);
        if (colorFormat != null) colorTexture = new GlTexture(label + " / Color", colorFormat, width, height, 1);
        if (depthFormat != null) depthTexture = new GlTexture(label + " / Depth", depthFormat, width, height, 1);
    }
}
