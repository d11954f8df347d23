/*
 * Adds a screen-wide post pass and anisotropic filtering on the block atlas. The main render
 * target's colour and depth are copied into an offscreen framebuffer. A full-screen quad is then
 * drawn back into the main target with a shader that samples those copies. Every GL binding and
 * toggle the pass touches is saved and then restored. `reload` must create the shader before
 * `apply` does anything. A failure in `apply` switches it off until the next `reload`, and `close`
 * frees the framebuffer and shader. `filterAtlas` remembers the atlas's original filter settings
 * so it can put them back when the option is off.
 */
package dev.brimevo;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import dev.brimevo.compat.BufferRenderer;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.Framebuffer;
import dev.brimevo.compat.RenderSystem;
import dev.brimevo.compat.ShaderProgram;
import dev.brimevo.compat.SimpleFramebuffer;
import dev.brimevo.compat.Tesselator;
import dev.brimevo.compat.Textures;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;

public final class CleanImage {
	/**
	 * Built by `reload`; while null, `apply` returns at once.
	 */
	private static ShaderProgram shader;
	/**
	 * Offscreen copy of the main target. It is rebuilt whenever the main target's size changes, so
	 * the blit is always one to one.
	 */
	private static SimpleFramebuffer scene;
	/**
	 * Set when a pass throws, which stops later passes; `reload` clears it.
	 */
	private static boolean failed;
	/**
	 * `atlas` is the last atlas texture id seen, with -1 meaning none yet. `originalMin` is that
	 * atlas's minification filter before any change.
	 */
	private static int atlas = -1, originalMin = GL_NEAREST;
	private static boolean filterOn;
	/**
	 * `applied` is the anisotropy last written to the atlas, with -1 meaning not yet written.
	 * `original` is the atlas's own value, read when a new atlas id first appears.
	 */
	private static float applied = -1f, original = 1f;
	/**
	 * Counts passes that reached the draw call without throwing.
	 */
	public static int passes;

	public static float anisotropy() { return applied; }

	/**
	 * Forces the trilinear minification filter again when the recorded atlas has its filter set
	 * with `enabled` true and the option on. This keeps a later filter change from dropping the
	 * mipmap blending.
	 */
	public static void textureFilter(int texture, boolean enabled) {
		if (texture == atlas && enabled && WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.anisotropicTextures) {
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
		}
	}

	public static void reload(ResourceProvider resources) throws IOException {
		// Frees the old framebuffer and shader first, so a reload never leaks the previous GL
		// objects.
		close();
		shader = new ShaderProgram(resources, "nahr_clean_image", DefaultVertexFormat.POSITION);
		failed = false;
		// Forces `filterAtlas` to write anisotropy again on its next call.
		applied = -1f;
	}

	public static void filterAtlas() {
		// Without the anisotropic extension, the parameters used below are unavailable, so nothing
		// is touched.
		if (!GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		int id = Textures.id(client.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS));
		boolean wanted = WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.anisotropicTextures;
		// Skips the work when the atlas is unchanged, a value is already applied and the option
		// state is the same as last time.
		if (atlas == id && applied >= 0f && filterOn == wanted) return;
		// Saves the active unit and the texture bound on unit 0. The atlas is bound on unit 0 to
		// change it, and both are restored in `finally` even if a GL call throws.
		int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE), binding = -1;
		RenderSystem.activeTexture(GL13.GL_TEXTURE0);
		binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		try {
			RenderSystem.bindTexture(id);
			// For a new atlas id, records its own anisotropy and minification filter so turning
			// the option off can restore them, and clears `applied` to force a write.
			if (atlas != id) { atlas = id; original = GL11.glGetTexParameterf(GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT); originalMin = GL11.glGetTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER); applied = -1f; }
			// When wanted, the value is the hardware maximum capped at 8, but never below the
			// atlas's own value. For example, original 1 and hardware max 16 give 8, and original
			// 1 and hardware max 4 give 4. When not wanted, the original value is used.
			float desired = wanted ? Math.max(original, Math.min(8f, GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT))) : original;
			if (applied != desired) {
				GL11.glTexParameterf(GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, desired);
				applied = desired;
			}
			GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, wanted ? GL_LINEAR_MIPMAP_LINEAR : originalMin);
			filterOn = wanted;
		} finally {
			RenderSystem.bindTexture(binding);
			RenderSystem.activeTexture(unit);
		}
	}

	public static void apply() {
		Minecraft client = Minecraft.getInstance();
		// Skips the pass after a failure, before `reload`, with no world loaded, or when either
		// option is off.
		if (failed || shader == null || client.level == null || !WaterConfig.INSTANCE.enabled || !WaterConfig.INSTANCE.edgeCleanAA) return;
		Framebuffer fb = Framebuffer.wrap(client.gameRenderer.mainRenderTarget());
		int w = fb.textureWidth, h = fb.textureHeight;
		// A zero-sized target would create an empty framebuffer and blit nothing.
		if (w <= 0 || h <= 0) return;
		// Captures framebuffer bindings, viewport, toggles, shader and the textures on units 0 and
		// 1. The `finally` block puts back exactly this state.
		int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
				oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
				oldUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		int[] viewport = new int[4];
		GL11.glGetIntegerv(GL_VIEWPORT, viewport);
		boolean depth = GL11.glIsEnabled(GL_DEPTH_TEST), blend = GL11.glIsEnabled(GL_BLEND),
				cull = GL11.glIsEnabled(GL_CULL_FACE), mask = GL11.glGetBoolean(GL_DEPTH_WRITEMASK),
				scissor = GL11.glIsEnabled(GL_SCISSOR_TEST);
		ShaderProgram oldShader = RenderSystem.getShader();
		RenderSystem.activeTexture(GL13.GL_TEXTURE1);
		int oldDepthTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		RenderSystem.activeTexture(GL13.GL_TEXTURE0);
		int oldColorTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

		try {
			if (scene == null || scene.textureWidth != w || scene.textureHeight != h) {
				if (scene != null) scene.delete();
				scene = new SimpleFramebuffer(w, h, true, false);
			}
			// Scissor would clip the blit and the quad, so it is off for the pass and restored
			// afterwards.
			GL11.glDisable(GL_SCISSOR_TEST);
			DepthState.bindFramebuffer(GL_READ_FRAMEBUFFER, fb.fbo);
			DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, scene.fbo);
			// Copies colour and depth together. GL only allows `GL_NEAREST` when depth is
			// included, and sizes match, so nothing is scaled.
			GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT, GL_NEAREST);
			DepthState.markCopied(scene.getDepthAttachment(), true);
			// The shader reads the copy while writing the main target, so it never samples the
			// texture it is drawing into.
			DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, fb.fbo);
			RenderSystem.viewport(0, 0, w, h);
			shader.addSampler("SceneColor", scene.getColorAttachment());
			shader.addSampler("SceneDepth", scene.getDepthAttachment());
			shader.getUniformOrDefault("ScreenSize").set(w, h);
			// Depth test and write, blending and culling are off, so the quad overwrites every
			// pixel regardless of scene depth or winding.
			RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableBlend();
			RenderSystem.disableCull();
			RenderSystem.setShader(() -> shader);
			BufferBuilder builder = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
			// Corners at -1 and 1 in clip space cover the whole viewport set just above.
			builder.addVertex(-1f, -1f, 0f); builder.addVertex(1f, -1f, 0f);
			builder.addVertex(1f, 1f, 0f); builder.addVertex(-1f, 1f, 0f);
			BufferRenderer.drawWithGlobalProgram(builder.buildOrThrow());
			passes++;
		} catch (Exception e) {
			// Latches the failure, so every later frame returns early instead of throwing again.
			failed = true;
			BrimeVo.LOG.error("Edge cleanup unavailable", e);
		} finally {
			RenderSystem.setShader(() -> oldShader);
			RenderSystem.depthMask(mask);
			// Each toggle is set back to its captured value rather than a default.
			if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
			if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
			if (scissor) GL11.glEnable(GL_SCISSOR_TEST); else GL11.glDisable(GL_SCISSOR_TEST);
			DepthState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, oldDraw);
			DepthState.bindFramebuffer(GL_READ_FRAMEBUFFER, oldRead);
			RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			RenderSystem.activeTexture(GL13.GL_TEXTURE1);
			RenderSystem.bindTexture(oldDepthTexture);
			RenderSystem.activeTexture(GL13.GL_TEXTURE0);
			RenderSystem.bindTexture(oldColorTexture);
			RenderSystem.activeTexture(oldUnit);
		}
	}

	/**
	 * Safe to call repeatedly; each resource is nulled after release.
	 */
	public static void close() {
		if (scene != null) { scene.delete(); scene = null; }
		if (shader != null) { shader.close(); shader = null; }
	}
}
