/*
 * While EntityShadowMeshes.capturing is set, redirects each vertex-builder request from the
 * render-type feature renderer to the buffer that EntityShadowMeshes.captureConsumers gives for
 * that render type. Vertices therefore go to the capture instead of the usual builder. Setting the
 * return value cancels the original method.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brimevo.EntityShadowMeshes;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderTypeFeatureRenderer.class)
public class ShadowCapture263Mixin {
    @Inject(method = "getVertexBuilder", at = @At("HEAD"), cancellable = true)
    private void capture(final RenderType layer, final CallbackInfoReturnable<VertexConsumer> ci) {
        if (EntityShadowMeshes.capturing)
            ci.setReturnValue(EntityShadowMeshes.captureConsumers.getBuffer(layer));
    }
}
