/*
 * Takes over the crystal healing beams drawn by the ender dragon renderer. The custom beam is
 * queued through a buffer source wrapping the submit collector, and vanilla's beam is cancelled
 * only when that custom draw returns true.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brimevo.EndHealingBeam;
import dev.brimevo.EntityShadowMeshes;
import dev.brimevo.compat.MultiBufferSource;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderDragonRenderer.class)
public class EndHealingBeamMixin {
    @Inject(method = "submitCrystalBeams", at = @At("HEAD"), cancellable = true)
    private static void beam(float x, float y, float z, float time, PoseStack matrices,
                             SubmitNodeCollector queue, int light, CallbackInfo ci) {
        // No beam while shadow meshes are being captured; otherwise the custom beam replaces vanilla's when drawn.
        if (EntityShadowMeshes.capturing) ci.cancel();
        else if (EndHealingBeam.render(x, y, z, time, 0, matrices, MultiBufferSource.queued(queue))) ci.cancel();
    }
}
