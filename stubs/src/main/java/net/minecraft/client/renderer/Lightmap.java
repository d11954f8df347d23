// Stand-in for Minecraft's lightmap (host class): the 16x16 GL texture that turns (block light, sky light) into brightness.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

/** Texel (u, v) = (block light, sky light), each 0..15; shaders sample it with UV2 / 256. */
public class Lightmap implements AutoCloseable {
    private final GlTexture texture;
    private final GpuTextureView view;

    /** Needs a current GL context; starts at full daylight. */
    public Lightmap() {
        texture = new GlTexture("Lightmap", GpuFormat.RGBA8_UNORM, 16, 16, 1);
        view = new GpuTextureView(texture);
        update(1.0f);
    }

    /**
     * Refills the texture. skyFactor (0..1) scales sky light: 1 at noon, about 0.2 at night.
     * Brightness follows level / (4 - 3 * level) with a small floor; block light is a little warm.
     */
    public void update(float skyFactor) {
        try (NativeImage image = new NativeImage(16, 16, false)) {
            for (int sky = 0; sky < 16; sky++)
                for (int block = 0; block < 16; block++) {
                    float s = curve(sky / 15.0f * skyFactor);
                    float b = curve(block / 15.0f);
                    float r = Math.min(1f, 0.05f + Math.max(s, b));
                    float g = Math.min(1f, 0.05f + Math.max(s, b * 0.9f));
                    float bl = Math.min(1f, 0.05f + Math.max(s, b * 0.75f));
                    image.setPixel(block, sky, 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(bl));
                }
            image.upload(texture, 0);
        }
    }

    private static float curve(float level) { return level / (4.0f - 3.0f * level); }

    private static int channel(float v) { return Math.round(Math.max(0f, Math.min(1f, v)) * 255f); }

    public GpuTexture texture() { return texture; }

    public GpuTextureView textureView() { return view; }

    @Override
    public void close() { texture.close(); }
}
