/*
 * Replaces sky rendering with NativePasses.sky while WaterConfig.INSTANCE.enabled is set.
 * SkyPass.invokingNative lets the original method run even then, so code that sets it can call the
 * original sky renderer without being redirected back here.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.brimevo.WaterConfig;
import dev.brimevo.compat.NativePasses;
import dev.brimevo.compat.SkyPass;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public class Sky263Mixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void sky(final GpuBufferSlice fog, final SkyRenderState state, final CallbackInfo ci) {
        if (WaterConfig.INSTANCE.enabled && !SkyPass.invokingNative) {
            // The fog slice goes to RenderSystem first because the original method, which received
            // it, is cancelled.
            RenderSystem.setShaderFog(fog);
            NativePasses.sky(state);
            ci.cancel();
        }
    }
}
