package dev.brimevo.mixin;

import com.mojang.blaze3d.platform.Lighting;

import dev.brimevo.compat.RenderSystem;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures the directions rendered by Minecraft's native level lighting. */
@Mixin(Lighting.class)
public class NativeLightingMixin {
    /**
     * Captures the vanilla directional-lighting vectors as they are passed in
     * to be packed into Minecraft's uniform buffer, preserving their exact values.
     */
    @Inject(method = "updateBuffer", at = @At("HEAD"))
    private void lights(final Lighting.Entry type, final Vector3fc first,
                        final Vector3fc second, final CallbackInfo ci) {
        // Only the LEVEL entry is kept; both vectors are copied so later changes to the caller's
        // vectors do not alter the captured directions.
        if (type == Lighting.Entry.LEVEL) RenderSystem.levelLights(new Vector3f(first), new Vector3f(second));
    }
}
