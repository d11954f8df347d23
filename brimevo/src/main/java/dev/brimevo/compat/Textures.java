package dev.brimevo.compat;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.brimevo.CleanImage;
import dev.brimevo.WaterConfig;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL33;

/** Tracks OpenGL textures owned by Minecraft and supplies shared sampler objects for them. */
public final class Textures {
    /** Drops the cached state for a destroyed GL texture name. */
    public static void forget(int id) {
        // Untracked ids are ignored by the map removal, so forgetting a name twice or one never
        // seen is harmless.
        NATIVE.remove(id);
        DepthState.forgetTexture(id);
    }

    /**
     * Keyed by GL texture name; the value records whether the texture has more than one mip level.
     * Only ids recorded here get a sampler.
     */
    private static final Map<Integer, Boolean> NATIVE = new HashMap<>();
    private static int pixel;
    private static int mip;
    private static int mipFilter;
    /**
     * -1 never equals a real anisotropy (always at least 1), so the first mipmapped lookup always
     * writes the parameter.
     */
    private static float mipAnisotropy = -1F;

    /** Deletes the shared samplers and clears the texture ledger. */
    public static void resetSamplers() {
        NATIVE.clear();
        if (pixel != 0) GL33.glDeleteSamplers(pixel);
        if (mip != 0) GL33.glDeleteSamplers(mip);
        // Zeroed names make the next sampler() call create fresh samplers instead of reusing
        // deleted ones.
        pixel = mip = 0;
        // Resetting the cached filter and anisotropy forces them to be reapplied to the new mip
        // sampler.
        mipFilter = 0;
        mipAnisotropy = -1F;
    }

    /** Returns the sampler name for a known texture, or 0 if the texture is not tracked:
     *  clamp addressing, nearest magnification, and for mipmapped textures a minification
     *  filter and anisotropy that follow the current config. */
    public static int sampler(int textureId) {
        Boolean hasMipmaps = NATIVE.get(textureId);
        if (hasMipmaps == null) return 0;
        int current = hasMipmaps ? mip : pixel;
        // Samplers are created lazily and shared by every texture with the same mipmap flag.
        if (current == 0) {
            current = GL33.glGenSamplers();
            GL33.glSamplerParameteri(current, GL11.GL_TEXTURE_MIN_FILTER, hasMipmaps
                    ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
            GL33.glSamplerParameteri(current, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(current, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(current, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (hasMipmaps) mip = current;
            else pixel = current;
        }
        if (hasMipmaps) {
            // Only touch the shared mip sampler when the filter or anisotropy actually changes.
            boolean anisotropic = WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.anisotropicTextures;
            int filter = anisotropic ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR;
            if (filter != mipFilter) {
                GL33.glSamplerParameteri(current, GL11.GL_TEXTURE_MIN_FILTER, filter);
                mipFilter = filter;
            }
            // Clamped to at least 1 because GL rejects a max anisotropy below 1.
            float anisotropy = anisotropic ? Math.max(1F, CleanImage.anisotropy()) : 1F;
            // The cached value is only updated when the extension is present, so without it the
            // comparison stays unequal and is retried each call at no GL cost.
            if (anisotropy != mipAnisotropy && GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                GL33.glSamplerParameterf(current, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT,
                        anisotropy);
                mipAnisotropy = anisotropy;
            }
        }
        return current;
    }

    /** Swaps the red and blue channels of a packed color. */
    public static int abgr(int argb) {
        // Alpha and green stay in place; for 0x11223344 the result is 0x11443322.
        return argb & 0xff00ff00 | (argb >> 16 & 0xff) | ((argb & 0xff) << 16);
    }

    /**
     * Returns 0 for null, which GL treats as no texture.
     */
    public static int id(GpuTexture texture) {
        if (texture == null) return 0;
        if (texture instanceof GlTexture gl) return gl.glId();
        throw new IllegalStateException("Blazma requires Minecraft's OpenGL backend");
    }

    public static int id(AbstractTexture texture) {
        // Every lookup through here re-registers the texture, so a mip-level change takes effect
        // on the next sampler() call.
        int id = id(texture.getTexture());
        // Record whether the texture has mipmaps; filtering is chosen when the sampler is requested.
        NATIVE.put(id, texture.getTexture().getMipLevels() > 1);
        return id;
    }

    /** Uploads the image into the bound 2D texture as RGBA bytes. */
    public static void upload(NativeImage image) {
        // Four bytes per pixel; a 16x16 image needs 1024 bytes.
        ByteBuffer bytes = BufferUtils.createByteBuffer(image.getWidth() * image.getHeight() * 4);
        for (int y = 0; y < image.getHeight(); ++y)
            for (int x = 0; x < image.getWidth(); ++x) {
                int color = image.getPixel(x, y);
                // Writes R, G, B, A in memory order from a packed color whose red sits in bits
                // 16-23 and alpha in bits 24-31.
                bytes.put((byte) (color >> 16)).put((byte) (color >> 8))
                        .put((byte) color).put((byte) (color >> 24));
            }
        // Flip so LWJGL reads from position 0 up to the written limit.
        bytes.flip();
        // Held for the upload so the pixel-unpack state it sets applies to glTexSubImage2D.
        try (PixelUnpack ignored = new PixelUnpack()) {
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, image.getWidth(), image.getHeight(),
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bytes);
        }
    }
}
