/*
 * Hooks the start of the level renderer's order-independent transparency step and calls
 * NativePasses.prepareOit before the original body runs. The terrain sections and the prepared
 * feature frame are not forwarded.
 */
package dev.brimevo.mixin;

import dev.brimevo.compat.NativePasses;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class OitCapture263Mixin {
    @Inject(method = "executeOit", at = @At("HEAD"))
    private void capture(
        final ChunkSectionsToRender terrain,
        final FeatureRenderDispatcher.PreparedFrame features,
        final CallbackInfo ci
    ) {
        NativePasses.prepareOit();
    }
}
