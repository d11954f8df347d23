/*
 * Lets the mod take over drawing of chunk section layer groups and of transparent sections. While
 * WaterConfig.INSTANCE.enabled is set, each hook calls the matching NativePasses method and
 * cancels the original; when it is clear, the original runs unchanged.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.brimevo.WaterConfig;
import dev.brimevo.compat.NativePasses;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkSectionsToRender.class)
public class Section12111Mixin {
    @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true)
    private void section(final ChunkSectionLayerGroup group, final RenderPass pass,
                         final GpuSampler sampler, final GpuTextureView atlas,
                         final boolean wireframe, final CallbackInfo ci) {
        if (WaterConfig.INSTANCE.enabled) {
            // Only the layer group is forwarded; the render pass, sampler, atlas view and
            // wireframe flag given to the original are dropped.
            NativePasses.section(group);
            ci.cancel();
        }
    }

    @Inject(method = "renderOit", at = @At("HEAD"), cancellable = true)
    private void oit(final GpuSampler sampler, final OitStage stage,
                     final OitRenderPassProvider.Parameters parameters,
                     final GpuTextureView atlas,
                     final GpuTextureView lightmap,
                     final CallbackInfo ci) {
        if (WaterConfig.INSTANCE.enabled) {
            // Only the stage and the parameters are forwarded; the sampler, atlas and lightmap
            // views are not passed on.
            NativePasses.sectionOit(stage, parameters);
            ci.cancel();
        }
    }
}
