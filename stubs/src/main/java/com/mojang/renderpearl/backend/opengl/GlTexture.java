// Stand-in for the host's GlTexture (host class): a GpuTexture backed by a real GL texture name.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

public class GlTexture extends GpuTexture {
    private final int id;
    private final boolean owned;
    private boolean closed;

    /** Allocates a 2D texture with storage for every mip level (needs a current GL context). */
    public GlTexture(String label, GpuFormat format, int width, int height, int mipLevels) {
        super(label, format, width, height, mipLevels);
        int[] gl = glFormat(format);
        id = GL11.glGenTextures();
        owned = true;
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                mipLevels > 1 ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        for (int level = 0; level < mipLevels; level++)
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, gl[0], getWidth(level), getHeight(level), 0, gl[1], gl[2],
                    (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
    }

    private GlTexture(String label, int id, GpuFormat format, int width, int height, int mipLevels) {
        super(label, format, width, height, mipLevels);
        this.id = id;
        owned = false;
    }

    /** Wraps an existing GL texture; close() leaves it alive. */
    public static GlTexture wrap(String label, int glId, GpuFormat format, int width, int height, int mipLevels) {
        return new GlTexture(label, glId, format, width, height, mipLevels);
    }

    public int glId() {
        return id;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (owned) GL11.glDeleteTextures(id);
    }

    /** {internal format, pixel format, pixel type} for glTexImage2D. */
    static int[] glFormat(GpuFormat format) {
        return switch (format) {
            case RGBA8_UNORM -> new int[] {GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE};
            case RGB8_SNORM -> new int[] {GL31.GL_RGB8_SNORM, GL11.GL_RGB, GL11.GL_BYTE};
            case RG16_SINT -> new int[] {GL30.GL_RG16I, GL30.GL_RG_INTEGER, GL11.GL_SHORT};
            case R32_FLOAT -> new int[] {GL30.GL_R32F, GL11.GL_RED, GL11.GL_FLOAT};
            case RG32_FLOAT -> new int[] {GL30.GL_RG32F, GL30.GL_RG, GL11.GL_FLOAT};
            case RGB32_FLOAT -> new int[] {GL30.GL_RGB32F, GL11.GL_RGB, GL11.GL_FLOAT};
            case RGBA16_FLOAT -> new int[] {GL30.GL_RGBA16F, GL11.GL_RGBA, GL30.GL_HALF_FLOAT};
            case D32_FLOAT -> new int[] {GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT};
        };
    }
}
