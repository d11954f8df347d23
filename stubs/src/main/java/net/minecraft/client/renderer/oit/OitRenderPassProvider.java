// Stand-in for Minecraft's OitRenderPassProvider (host class): opens the render pass of one order-independent-transparency stage.
package net.minecraft.client.renderer.oit;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.renderer.LevelRenderer;

public class OitRenderPassProvider {
    private OitRenderPassProvider() {}

    /** The pass that draws into the stage's targets (which the drawing code binds itself). */
    public static RenderPass createRenderPass(OitStage stage, Supplier<String> label, Parameters parameters) {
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
