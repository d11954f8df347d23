/*
 * Tracks which framebuffers and depth textures hold reversed depth, and sets GL clip control,
 * depth range and depth function to match the draw framebuffer in use. A framebuffer reverses when
 * its id is registered, and a texture counts as reversed when it is the main depth texture or has
 * been marked as copied reversed. The current draw binding is cached and read from GL only when
 * unknown. apply() skips GL calls while its last applied reversal still holds. The depth function
 * is stored in logical form and flipped on upload whenever the current target is reversed.
 */
package dev.brimevo.compat;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.opengl.ARBClipControl;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class DepthState {
    private static final Set<Integer> mainFbos = new HashSet<>();
    private static final Set<Integer> copiedDepth = new HashSet<>();
    /**
     * bindingKnown and currentFbo cache the draw binding, and legacyApplied and lastReversed
     * record what apply() last set.
     */
    private static boolean bindingKnown, legacyApplied, lastReversed;
    private static int currentFbo, mainDepth, logicalFunc = GL11.GL_LEQUAL;

    /**
     * Only the main render target is registered. Its depth texture id replaces any earlier one.
     */
    public static void register(Framebuffer framebuffer) {
        if (framebuffer.nativeTarget == Minecraft.getInstance().gameRenderer.mainRenderTarget()) {
            mainFbos.add(framebuffer.fbo);
            mainDepth = Textures.id(framebuffer.nativeTarget.getDepthTexture());
        }
    }
    public static void registerReversedFramebuffer(int framebuffer) { mainFbos.add(framebuffer); }

    public static boolean reversed() {
        if (!bindingKnown) { currentFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING); bindingKnown = true; }
        return reverseFor(currentFbo);
    }

    public static void invalidate() { legacyApplied = false; bindingKnown = false; }
    /**
     * Binding only GL_READ_FRAMEBUFFER leaves the cached draw binding alone. A draw binding also
     * forces the next apply() to re-issue its state.
     */
    public static void bindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
        if (target == GL30.GL_DRAW_FRAMEBUFFER || target == GL30.GL_FRAMEBUFFER) {
            currentFbo = framebuffer; bindingKnown = true; legacyApplied = false;
        }
    }
    public static boolean reverseFor(int fbo) { return mainFbos.contains(fbo); }
    /**
     * Texture id 0 never counts as reversed, so a cleared mainDepth matches nothing.
     */
    public static boolean reverseTexture(int texture) { return texture != 0 && (texture == mainDepth || copiedDepth.contains(texture)); }
    public static void markCopied(int texture, boolean reversed) { if (reversed) copiedDepth.add(texture); else copiedDepth.remove(texture); }
    public static void forgetTexture(int texture) { copiedDepth.remove(texture); if (mainDepth == texture) mainDepth = 0; }
    /**
     * Forgetting the bound framebuffer makes the next reversed() query GL again.
     */
    public static void forgetFramebuffer(int framebuffer) { mainFbos.remove(framebuffer); if (bindingKnown && currentFbo == framebuffer) invalidate(); }
    public static void reset() { mainFbos.clear(); copiedDepth.clear(); mainDepth = 0; }

    /**
     * Reversed targets map near depth to 1 and far to 0 through glDepthRange(1, 0), with clip
     * control set to the -1..1 range. The stored function is then re-issued, so logical LESS
     * becomes GREATER on a reversed target.
     */
    public static void apply() {
        boolean reverse = reversed();
        if (legacyApplied && lastReversed == reverse) return;
        if (GL.getCapabilities().GL_ARB_clip_control) ARBClipControl.glClipControl(ARBClipControl.GL_LOWER_LEFT, ARBClipControl.GL_NEGATIVE_ONE_TO_ONE);
        GL11.glDepthRange(reverse ? 1.0 : 0.0, reverse ? 0.0 : 1.0);
        legacyApplied = true; lastReversed = reverse;
        function(logicalFunc);
    }
    /**
     * Only the four ordering comparisons swap. EQUAL, NOTEQUAL, ALWAYS and NEVER pass through
     * unchanged.
     */
    private static int reverseFunction(int function) {
        return switch (function) {
            case GL11.GL_LESS -> GL11.GL_GREATER; case GL11.GL_LEQUAL -> GL11.GL_GEQUAL;
            case GL11.GL_GEQUAL -> GL11.GL_LEQUAL; case GL11.GL_GREATER -> GL11.GL_LESS;
            default -> function;
        };
    }
    public static void function(int function) {
        logicalFunc = function;
        GL11.glDepthFunc(reversed() ? reverseFunction(function) : function);
    }
    // Record a raw caller-supplied function without reverse-biasing it twice.
    public static void restoreRawFunction(int function) {
        // On a reversed target, a raw GREATER is sent to GL as-is and stored as logical LESS.
        logicalFunc = reversed() ? reverseFunction(function) : function;
        GL11.glDepthFunc(function);
    }
    /**
     * These accessors save and restore the logical function without any GL call.
     */
    static int logicalFunction() { return logicalFunc; }
    static void logicalFunction(int function) { logicalFunc = function; }
    /**
     * Restores standard zero-to-one clip space and depth range. The invalidate step makes the next
     * apply() set reversal again instead of skipping.
     */
    public static void nativeSpace() {
        invalidate();
        if (GL.getCapabilities().GL_ARB_clip_control) ARBClipControl.glClipControl(ARBClipControl.GL_LOWER_LEFT, ARBClipControl.GL_ZERO_TO_ONE);
        GL11.glDepthRange(0.0, 1.0);
    }
    /**
     * Returns a copy with row 2 rewritten. On zero-to-one devices it becomes row 3 minus twice row
     * 2, so with row 3 (0,0,-1,0) the row (0,0,a,b) becomes (0,0,-1-2a,-2b). Otherwise row 2 is
     * negated.
     */
    public static Matrix4f legacy(Matrix4fc projection) {
        Matrix4f out = new Matrix4f(projection);
        Vector4f z = projection.getRow(2, new Vector4f());
        if (com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()) out.setRow(2, projection.getRow(3, new Vector4f()).sub(z.mul(2.0F)));
        else out.setRow(2, z.negate());
        return out;
    }
}
