/*
 * At the start of each end portal block render, hands the block's position to EndPortalRim.record;
 * nothing is cancelled and the game's portal drawing is left unchanged.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brimevo.EndPortalRim;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.TheEndPortalRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every end portal block the game draws this frame to the rim, which keeps completed portals. */
@Mixin(TheEndPortalRenderer.class)
public class EndPortalRimMixin {
    /**
     * HEAD runs before any of submit's own code, so the position is recorded on every call,
     * whatever submit goes on to do.
     */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/blockentity/state/BlockEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"))
    private void record(BlockEntityRenderState state, PoseStack matrices, SubmitNodeCollector queue,
                        CameraRenderState camera, CallbackInfo ci) {
        // Only the position is passed on; the pose, collector and camera are not used here.
        EndPortalRim.record(state.blockPos);
    }
}
