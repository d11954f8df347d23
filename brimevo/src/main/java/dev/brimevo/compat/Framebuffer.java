/*
 * Exposes an engine render target's colour and depth textures through a GL framebuffer of its own,
 * so raw GL code can bind, clear and read them. wrap() keeps one wrapper per target, re-attaching
 * the target's current textures each call and restoring the previous draw and read bindings.
 * init() allocates an owned target and copies the wrapper's framebuffer and texture names into
 * this instance; delete() then frees that target, while wrapped targets that are not owned are
 * left alone.
 */
package dev.brimevo.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** Exposes a render target's color and depth textures through a raw GL framebuffer. */
public class Framebuffer {
    public RenderTarget nativeTarget;
    public int fbo;
    public int textureWidth;
    public int textureHeight;
    /**
     * GL texture names from Textures.id, zeroed by delete(); clear() uses depth != 0 to decide
     * whether to clear depth.
     */
    private int color;
    private int depth;
    /**
     * True only after init(), which lets delete() destroy the engine target.
     */
    private boolean owned;
    /**
     * Clear colour stored by setClearColor() and applied only when clear() runs.
     */
    private float r;
    private float g;
    private float b;
    private float a;

    /**
     * Weak keys drop an entry once its render target is unreachable; the same target always gets
     * back the same wrapper and its framebuffer.
     */
    private static final Map<RenderTarget, Framebuffer> wrappers =
            new WeakHashMap<RenderTarget, Framebuffer>();
    protected Framebuffer() {}
    public static Framebuffer wrap(RenderTarget nativeTarget) {
        Framebuffer wrapper = wrappers.computeIfAbsent(nativeTarget, ignored -> new Framebuffer());
        wrapper.nativeTarget = nativeTarget;
        wrapper.textureWidth = nativeTarget.width;
        wrapper.textureHeight = nativeTarget.height;
        int color = Textures.id(nativeTarget.getColorTexture());
        int depth = Textures.id(nativeTarget.getDepthTexture());
        if (wrapper.fbo == 0) wrapper.fbo = GL30.glGenFramebuffers();
        wrapper.color = color;
        wrapper.depth = depth;
        // Both bindings are saved because binding GL_FRAMEBUFFER replaces draw and read at once.
        int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, wrapper.fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, color, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depth, 0);
        DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
        DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
        DepthState.register(wrapper);
        return wrapper;
    }

    /**
     * Allocates an owned auxiliary target through the engine and wraps it.
     */
    protected void init(int width, int height, boolean useDepth) {
        // Depth uses 32-bit float storage when requested and is absent otherwise.
        this.nativeTarget = new TextureTarget("Blazma auxiliary", width, height,
                GpuFormat.RGBA8_UNORM, useDepth ? GpuFormat.D32_FLOAT : null);
        Framebuffer wrapped = wrap(nativeTarget);
        this.textureWidth = width;
        this.textureHeight = height;
        this.fbo = wrapped.fbo;
        this.color = wrapped.color;
        this.depth = wrapped.depth;
        this.owned = true;
    }

    /**
     * Storage is sized from the current textureWidth and textureHeight, with no initial data,
     * linear filtering and edge clamping.
     */
    private int texture(int internal, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, textureWidth, textureHeight,
                0, format, type, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return id;
    }

    public int getColorAttachment() {
        return color;
    }

    public int getDepthAttachment() {
        return depth;
    }

    public void beginWrite(boolean viewport) {
        // Binding GL_FRAMEBUFFER directs both drawing and reading to this buffer until endWrite().
        DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        DepthState.apply();
        if (viewport) GL11.glViewport(0, 0, textureWidth, textureHeight);
    }

    /** Recreates the target, preserving whether this buffer had a depth attachment. */
    public void resize(int width, int height, boolean ephemeralDepth) {
        // Read before delete(), which zeroes depth.
        boolean hadDepth = this.depth != 0;
        delete();
        init(width, height, hadDepth);
    }

    public void setTexFilter(int filter) {
        // The previous texture binding on the active unit is restored afterwards.
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, color);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, old);
    }

    public void endWrite() {
        DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void setClearColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public void clear(boolean ignored) {
        int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glClearColor(r, g, b, a);
        // Depth is cleared to 0.0 when DepthState reports reversed depth and to 1.0 otherwise.
        GL11.glClearDepth(DepthState.reversed() ? 0.0 : 1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (depth != 0 ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
        DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
    }

    public void delete() {
        DepthState.forgetFramebuffer(fbo);
        GL30.glDeleteFramebuffers(fbo);
        fbo = 0;
        // Only owned targets are destroyed and removed from the wrapper map; for wrapped targets
        // only this framebuffer is deleted.
        if (owned && nativeTarget != null) {
            Textures.forget(color);
            Textures.forget(depth);
            wrappers.remove(nativeTarget);
            nativeTarget.destroyBuffers();
            nativeTarget = null;
        }
        depth = 0;
        color = 0;
    }
}
