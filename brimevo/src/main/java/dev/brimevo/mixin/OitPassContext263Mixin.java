/*
 * Before each transparency render pass is created, passes that pass's stage and parameters to
 * NativeOitContext.begin, so the context matches the pass about to be built. The label supplier is
 * ignored, and the original method still runs afterwards. The parameters' private views can be
 * read through OitParameters263Access.
 */
package dev.brimevo.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;

import dev.brimevo.compat.NativeOitContext;

import java.util.function.Supplier;

import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OitRenderPassProvider.class)
public class OitPassContext263Mixin {
    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private static void context(
        final OitStage stage,
        final Supplier<String> label,
        final OitRenderPassProvider.Parameters parameters,
        final CallbackInfoReturnable<RenderPass> ci
    ) {
        NativeOitContext.begin(stage, parameters);
    }
}
