/*
 * Reads four private texture views from the transparency render pass parameters: the depth-bounds
 * target, the array of transmittance targets, the accumulation target and the depth texture.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.oit.OitRenderPassProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OitRenderPassProvider.Parameters.class)
public interface OitParameters263Access {
    @Accessor("depthBoundsTargetView")
    GpuTextureView blazma$depthBounds();

    @Accessor("transmittanceTargetViews")
    GpuTextureView[] blazma$transmittance();

    @Accessor("accumulateTargetView")
    GpuTextureView blazma$accumulate();

    @Accessor("depthTextureView")
    GpuTextureView blazma$depth();
}
