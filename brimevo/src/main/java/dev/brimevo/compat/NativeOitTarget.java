/*
 * Points one lazily created framebuffer at the textures of an OIT stage and sets the draw state
 * for it. Transmittance writes to several targets, while depth bounds and accumulate write to one
 * each, all sharing the pass depth attachment. It also registers the earlier stages' textures on
 * the shader as nearest samplers. close releases the framebuffer, so the next begin creates it
 * again.
 */
package dev.brimevo.compat;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.brimevo.mixin.OitParameters263Access;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class NativeOitTarget {
	/**
	 * 0 means not yet created; otherwise every begin reuses it.
	 */
	private static int framebuffer;
	static void begin(OitStage stage, OitRenderPassProvider.Parameters parameters, ShaderProgram shader) {
		var p = (OitParameters263Access) (Object) parameters;
		var outputs =
				stage == OitStage.TRANSMITTANCE
						? p.blazma$transmittance()
						: new GpuTextureView[] {stage == OitStage.DEPTH_BOUNDS ? p.blazma$depthBounds() : p.blazma$accumulate()};
		if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers();
		DepthState.registerReversedFramebuffer(framebuffer);
		DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
		int[] draws = new int[outputs.length];
		// Attachments beyond the current outputs are cleared so stale targets from an earlier stage are not written.
		for (int i = 0;
				i < Math.max(outputs.length, LevelRenderer.OIT_TRANSMITTANCE_TARGET_COUNT);
				i++) {
			// Texture 0 detaches a slot. For example, depth bounds with one output clears
			// attachments from 1 up to the transmittance target count.
			int texture = i < outputs.length ? Textures.id(outputs[i].texture()) : 0;
			GL30.glFramebufferTexture2D(
					GL30.GL_FRAMEBUFFER,
					GL30.GL_COLOR_ATTACHMENT0 + i,
					GL11.GL_TEXTURE_2D,
					texture,
					i < outputs.length ? outputs[i].baseMipLevel() : 0);
			if (i < outputs.length) draws[i] = GL30.GL_COLOR_ATTACHMENT0 + i;
		}
		var depth = p.blazma$depth();
		GL30.glFramebufferTexture2D(
				GL30.GL_FRAMEBUFFER,
				GL30.GL_DEPTH_ATTACHMENT,
				GL11.GL_TEXTURE_2D,
				Textures.id(depth.texture()),
				depth.baseMipLevel());
		GL20.glDrawBuffers(draws);
		GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
		// Throws instead of drawing into an incomplete target.
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
			throw new IllegalStateException("Incomplete native OIT target " + stage);
		GL11.glViewport(0, 0, outputs[0].getWidth(0), outputs[0].getHeight(0));
		DepthState.apply();
		RenderSystem.enableDepthTest();
		// Depth is tested with LEQUAL but never written. All channels add with ONE/ONE, except in
		// depth bounds, which keeps the per-channel maximum.
		DepthState.function(GL11.GL_LEQUAL);
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.blendFuncSeparate(
				GL11.GL_ONE,
				GL11.GL_ONE,
				GL11.GL_ONE,
				GL11.GL_ONE);
		GL20.glBlendEquationSeparate(
				stage == OitStage.DEPTH_BOUNDS ? GL14.GL_MAX : GL14.GL_FUNC_ADD,
				stage == OitStage.DEPTH_BOUNDS ? GL14.GL_MAX : GL14.GL_FUNC_ADD);
		GL11.glColorMask(true, true, true, true);
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		RenderSystem.enableCull();
		GL11.glFrontFace(GL11.GL_CCW);
		// Every stage except depth bounds samples the depth bounds result. Accumulate also samples
		// each transmittance target as Coeff0, Coeff1 and so on.
		if (stage != OitStage.DEPTH_BOUNDS)
			shader.addNearestSampler(
					"DepthBoundsSampler", p.blazma$depthBounds().texture());
		if (stage == OitStage.ACCUMULATE)
			for (int i = 0; i < p.blazma$transmittance().length; i++)
				shader.addNearestSampler("Coeff" + i, p.blazma$transmittance()[i].texture());
	}
	static void close() {
		if (framebuffer != 0) {
			DepthState.forgetFramebuffer(framebuffer);
			GL30.glDeleteFramebuffers(framebuffer);
			framebuffer = 0;
		}
	}
}
