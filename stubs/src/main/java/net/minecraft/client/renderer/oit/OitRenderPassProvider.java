// Stand-in for Minecraft's OitRenderPassProvider (host class): opens the render pass of one order-independent-transparency stage.
package net.minecraft.client.renderer.oit;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.renderer.LevelRenderer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class OitRenderPassProvider {
    private OitRenderPassProvider() {}

    /**
     * The pass that draws into the stage's targets (which the drawing code binds itself); the pass
     * opens with those targets cleared to 0.
     */
    public static RenderPass createRenderPass(OitStage stage, Supplier<String> label, Parameters parameters) {
        GpuTextureView[] targets = stage == OitStage.DEPTH_BOUNDS ? new GpuTextureView[] {parameters.depthBounds()}
                : stage == OitStage.ACCUMULATE ? new GpuTextureView[] {parameters.accumulate()} : parameters.transmittanceTargetViews;
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), fbo = GL30.glGenFramebuffers();
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        ByteBuffer mask = BufferUtils.createByteBuffer(16);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glColorMaski(0, true, true, true, true);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        for (GpuTextureView target : targets) {
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, ((GlTexture) target.texture()).glId(), 0);
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[4]);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL30.glDeleteFramebuffers(fbo);
        GL30.glColorMaski(0, mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        return new StagePass(stage, label.get());
    }

    private record StagePass(OitStage stage, String label) implements RenderPass {}

    /**
     * The OIT targets: depth bounds (RG32F: nearest and farthest translucent depth),
     * LevelRenderer.OIT_TRANSMITTANCE_TARGET_COUNT transmittance targets (RGBA16F, four
     * coefficients each), the accumulated colour (RGBA16F), and the scene depth they test against.
     */
    public static final class Parameters implements AutoCloseable {
        private final GpuTextureView depthBoundsTargetView;
        private final GpuTextureView[] transmittanceTargetViews;
        private final GpuTextureView accumulateTargetView;
        private final GpuTextureView depthTextureView;

        public Parameters(GpuTextureView depthBoundsTargetView, GpuTextureView[] transmittanceTargetViews,
                          GpuTextureView accumulateTargetView, GpuTextureView depthTextureView) {
            this.depthBoundsTargetView = depthBoundsTargetView;
            this.transmittanceTargetViews = transmittanceTargetViews.clone();
            this.accumulateTargetView = accumulateTargetView;
            this.depthTextureView = depthTextureView;
        }

        /** Allocates the targets as GL textures of the given size (needs a current GL context). */
        public static Parameters allocate(int width, int height, GpuTextureView depthTextureView) {
            GpuTextureView[] transmittance = new GpuTextureView[LevelRenderer.OIT_TRANSMITTANCE_TARGET_COUNT];
            for (int i = 0; i < transmittance.length; i++)
                transmittance[i] = new GpuTextureView(new GlTexture("OIT transmittance " + i, GpuFormat.RGBA16_FLOAT, width, height, 1));
            return new Parameters(
                    new GpuTextureView(new GlTexture("OIT depth bounds", GpuFormat.RG32_FLOAT, width, height, 1)),
                    transmittance,
                    new GpuTextureView(new GlTexture("OIT accumulate", GpuFormat.RGBA16_FLOAT, width, height, 1)),
                    depthTextureView);
        }

        public GpuTextureView depthBounds() { return depthBoundsTargetView; }

        public GpuTextureView transmittance(int index) { return transmittanceTargetViews[index]; }

        public GpuTextureView accumulate() { return accumulateTargetView; }

        public GpuTextureView depth() { return depthTextureView; }

        /** Frees the targets (not the scene depth). */
        @Override
        public void close() {
            depthBoundsTargetView.texture().close();
            for (GpuTextureView view : transmittanceTargetViews) view.texture().close();
            accumulateTargetView.texture().close();
        }
    }
}
