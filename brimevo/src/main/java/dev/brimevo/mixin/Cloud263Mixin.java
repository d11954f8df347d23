/*
 * Replaces vanilla cloud rendering with the native cloud passes whenever the CyneVo cloud config's
 * current settings are enabled; when they are not, both hooks return and vanilla draws as usual.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.cynevo.CloudConfig;
import dev.brimevo.compat.NativePasses;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
public class Cloud263Mixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void clouds(CloudStatus status, RenderPass pass, CallbackInfo ci) {
        // The config is read on every call, so toggling it takes effect on the next render.
        // Cancelling at HEAD skips the whole vanilla method body.
        if (CloudConfig.get().current().enabled) {
            NativePasses.clouds();
            ci.cancel();
        }
    }

    @Inject(method = "renderOit", at = @At("HEAD"), cancellable = true)
    private void cloudsOit(CloudStatus status, OitStage stage, GpuTextureView depth, OitRenderPassProvider.Parameters parameters, CallbackInfo ci) {
        if (CloudConfig.get().current().enabled) {
            // The OIT path calls cloudsOnce instead of clouds, so the two vanilla entry points
            // keep separate native calls.
            NativePasses.cloudsOnce();
            ci.cancel();
        }
    }
}
