/*
 * Provides an offscreen colour texture, the size of the main render target, for drawing the scene.
 * begin saves the current framebuffer binding, depth mask and blend state, then creates or resizes
 * the texture. It attaches the texture with the main target's depth texture, clears the colour,
 * and leaves that framebuffer bound. end restores the saved state, so every begin needs a matching
 * end. close frees the GL objects.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/** Owns a persistent scene target and binds the main target's depth buffer as its own depth attachment. */
public final class ReflectionTarget {
	/**
	 * The old fields are written by begin and read by end, so a nested begin would overwrite the
	 * saved state.
	 */
	private static int fbo, texture, width, height; private static int oldFbo; private static boolean oldDepthMask, oldBlend;
	public static int texture() { return texture; }
	public static void begin() {
		Framebuffer main = Framebuffer.wrap(Minecraft.getInstance().gameRenderer.mainRenderTarget()); oldFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING); oldDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK); oldBlend = GL11.glIsEnabled(GL11.GL_BLEND);
		// Unit 0's binding is saved because creating the texture binds it there; the finally block
		// restores it even when begin throws.
		int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); RenderSystem.activeTexture(GL13.GL_TEXTURE0); int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		try {
			// The texture is only rebuilt when it is missing or the main target has changed size;
			// the framebuffer object is created once and reused.
			if (texture == 0 || width != main.textureWidth || height != main.textureHeight) { if (texture != 0) RenderSystem.deleteTexture(texture); width = main.textureWidth; height = main.textureHeight; texture = GL11.glGenTextures(); RenderSystem.bindTexture(texture); GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE); if (fbo == 0) fbo = GL30.glGenFramebuffers(); }
			// Using the main depth texture makes drawing here depth-test against, and write into,
			// the main scene's depth.
			DepthState.registerReversedFramebuffer(fbo); DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo); GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0); GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, main.getDepthAttachment(), 0);
			if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Incomplete reflection target");
			// Only the colour is cleared; the shared depth keeps the main scene's values.
			GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] { 0, 0, 0, 0 });
		} finally { RenderSystem.bindTexture(oldTexture); RenderSystem.activeTexture(oldActive); }
	}
	public static void end() { DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldFbo); RenderSystem.depthMask(oldDepthMask); if (oldBlend) RenderSystem.enableBlend(); else RenderSystem.disableBlend(); }
	/**
	 * Zeroing the sizes and handles makes the next begin create everything again.
	 */
	public static void close() { if (texture != 0) RenderSystem.deleteTexture(texture); if (fbo != 0) GL30.glDeleteFramebuffers(fbo); width = height = 0; fbo = texture = 0; }
}
