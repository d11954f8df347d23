/*
 * Replaces the sun draw with NativePasses.sun only when both WaterConfig.INSTANCE.enabled and
 * roundSun are set, passing the alpha and the pose stack. The render pass argument is not
 * forwarded. Otherwise the original sun draws.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.brimevo.WaterConfig;
import dev.brimevo.compat.NativePasses;

import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyRenderer.class)
public class Sun12111Mixin {
    @Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
    private void sun(final RenderPass pass, final float alpha, final PoseStack matrices,
                     final CallbackInfo ci) {
        if (WaterConfig.INSTANCE.enabled && WaterConfig.INSTANCE.roundSun) {
            NativePasses.sun(alpha, matrices);
            ci.cancel();
        }
    }
}
