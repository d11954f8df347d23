// Stand-in for the host's GlStateManager (host class): real GL calls behind a state cache.
package com.mojang.renderpearl.backend.opengl;

import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Each setter issues its GL call only when the value differs from the cached one, so GL changes
 * made outside this class leave the cache stale until a different value is set through it.
 * Unknown entries hold -1 and are always issued.
 */
public final class GlStateManager {
    private static final int UNITS = 32, BUFFERS = 8;
    private static int activeUnit = -1;
    private static final int[] textures = filled(UNITS);
    private static int program = -1, vertexArray = -1, drawFramebuffer = -1, readFramebuffer = -1;
    private static final int[] viewport = filled(4);
    private static int depthMask = -1, depthFunc = -1, depthTest = -1, cull = -1;
    private static final int[] blend = filled(BUFFERS), colorMask = filled(BUFFERS);
    private static final int[] blendFunc = filled(4), blendEquation = filled(2);

    private GlStateManager() {
    }

    private static int[] filled(int n) {
        int[] a = new int[n];
        Arrays.fill(a, -1);
        return a;
    }

    /** Forgets the cache after GL state was changed without this class (the stand-in's own draws). */
    public static void invalidate() {
        activeUnit = program = vertexArray = drawFramebuffer = readFramebuffer = -1;
        depthMask = depthFunc = depthTest = cull = -1;
        for (int[] a : new int[][] {textures, viewport, blend, colorMask, blendFunc, blendEquation}) Arrays.fill(a, -1);
    }

    public static void _activeTexture(int unit) {
        if (unit == activeUnit) return;
        activeUnit = unit;
        GL13.glActiveTexture(unit);
    }

    /** Binds a 2D texture on the active unit. */
    public static void _bindTexture(int texture) {
        int unit = activeUnit - GL13.GL_TEXTURE0;
        if (unit >= 0 && unit < UNITS) {
            if (textures[unit] == texture) return;
            textures[unit] = texture;
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _glUseProgram(int id) {
        if (id == program) return;
        program = id;
        GL20.glUseProgram(id);
    }

    public static void _glBindVertexArray(int id) {
        if (id == vertexArray) return;
        vertexArray = id;
        GL30.glBindVertexArray(id);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        boolean draw = target == GL30.GL_FRAMEBUFFER || target == GL30.GL_DRAW_FRAMEBUFFER;
        boolean read = target == GL30.GL_FRAMEBUFFER || target == GL30.GL_READ_FRAMEBUFFER;
        if ((!draw || drawFramebuffer == framebuffer) && (!read || readFramebuffer == framebuffer)) return;
        if (draw) drawFramebuffer = framebuffer;
        if (read) readFramebuffer = framebuffer;
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _viewport(int x, int y, int width, int height) {
        if (viewport[0] == x && viewport[1] == y && viewport[2] == width && viewport[3] == height) return;
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
        GL11.glViewport(x, y, width, height);
    }

    public static void _depthMask(boolean mask) {
        int value = mask ? 1 : 0;
        if (value == depthMask) return;
        depthMask = value;
        GL11.glDepthMask(mask);
    }

    public static void _depthFunc(int func) {
        if (func == depthFunc) return;
        depthFunc = func;
        GL11.glDepthFunc(func);
    }

    public static void _enableDepthTest() {
        if (depthTest == 1) return;
        depthTest = 1;
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        if (depthTest == 0) return;
        depthTest = 0;
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void _enableCull() {
        if (cull == 1) return;
        cull = 1;
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void _disableCull() {
        if (cull == 0) return;
        cull = 0;
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    /** Blending for one draw buffer. */
    public static void _enableBlend(int buffer) {
        if (buffer < BUFFERS) {
            if (blend[buffer] == 1) return;
            blend[buffer] = 1;
        }
        GL30.glEnablei(GL11.GL_BLEND, buffer);
    }

    public static void _disableBlend(int buffer) {
        if (buffer < BUFFERS) {
            if (blend[buffer] == 0) return;
            blend[buffer] = 0;
        }
        GL30.glDisablei(GL11.GL_BLEND, buffer);
    }

    /** Colour write mask of one draw buffer: bit 0 red, 1 green, 2 blue, 3 alpha. */
    public static void _colorMask(int buffer, int mask) {
        mask &= 15;
        if (buffer < BUFFERS) {
            if (colorMask[buffer] == mask) return;
            colorMask[buffer] = mask;
        }
        GL30.glColorMaski(buffer, (mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        if (blendFunc[0] == srcRgb && blendFunc[1] == dstRgb && blendFunc[2] == srcAlpha && blendFunc[3] == dstAlpha) return;
        blendFunc[0] = srcRgb;
        blendFunc[1] = dstRgb;
        blendFunc[2] = srcAlpha;
        blendFunc[3] = dstAlpha;
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _blendEquationSeparate(int rgb, int alpha) {
        if (blendEquation[0] == rgb && blendEquation[1] == alpha) return;
        blendEquation[0] = rgb;
        blendEquation[1] = alpha;
        GL20.glBlendEquationSeparate(rgb, alpha);
    }
}
