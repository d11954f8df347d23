// Stand-in for Minecraft's OverlayTexture (host class): the 16x16 hurt/flash overlay texture of entities.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

/**
 * Shaders mix overlay.rgb over the colour by (1 - overlay.a): rows 0-7 are the red hurt tint,
 * rows 8-15 a white flash that grows with u. (u, v) = (0, 10) leaves the colour unchanged.
 */
public class OverlayTexture implements AutoCloseable {
    public static final int NO_OVERLAY = pack(0, 10);

    private final GlTexture texture;
    private final GpuTextureView view;

    /** Needs a current GL context. */
    public OverlayTexture() {
        texture = new GlTexture("Entity overlay", GpuFormat.RGBA8_UNORM, 16, 16, 1);
        try (NativeImage image = new NativeImage(16, 16, false)) {
            for (int v = 0; v < 16; v++)
                for (int u = 0; u < 16; u++)
                    image.setPixel(u, v, v < 8 ? 0xB2FF0000 : (255 - u * 16) << 24 | 0x00FFFFFF);
            image.upload(texture, 0);
        }
        view = new GpuTextureView(texture);
    }

    public static int pack(int u, int v) { return u | v << 16; }

    public GpuTextureView getTextureView() { return view; }

    @Override
    public void close() { texture.close(); }
}
