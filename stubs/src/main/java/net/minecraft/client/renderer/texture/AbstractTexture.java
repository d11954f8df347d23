// Stand-in for Minecraft's AbstractTexture (host class): a texture the TextureManager hands out, backed by a GlTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    public GpuTexture getTexture() {
        if (texture == null) throw new IllegalStateException("Texture not uploaded");
        return texture;
    }

    public GpuTextureView getTextureView() {
        if (textureView == null) throw new IllegalStateException("Texture not uploaded");
        return textureView;
    }

    /** Replaces the GPU texture (closing the old one) and makes a whole-texture view of it. */
    protected void setTexture(GpuTexture texture) {
        if (this.texture != null && this.texture != texture) this.texture.close();
        this.texture = texture;
        this.textureView = texture == null ? null : new GpuTextureView(texture);
    }

    @Override
    public void close() {
        setTexture(null);
    }
}
