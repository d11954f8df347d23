/*
 * Offers each prepared render type draw to the native entity pass first, so vanilla's draw runs
 * only when nativeEntityPass returns false.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.brimevo.compat.NativePasses;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla's draw when the native entity pass has handled it. */
@Mixin(PreparedRenderType.class)
public class EntityLayer12111Mixin {
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void draw(StagedVertexBuffer.ExecuteInfo execute, RenderPass pass, RenderPipeline pipeline, CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class has no compile-time
        // relation to PreparedRenderType. At runtime, this is the target instance.
        if (NativePasses.nativeEntityPass((PreparedRenderType) (Object) this, execute, pipeline)) ci.cancel();
    }
}
