/*
 * Swaps the game's end crystal model for the redesigned crystal while EndCrystalDesign reports the
 * design as active. The hook runs just before the renderer's first model submission. It writes the
 * design through a queued buffer source, which replays the vertices when the collector draws. It
 * then cancels, so that submission and everything after it in submit are skipped.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brimevo.EndCrystalDesign;
import dev.brimevo.compat.EntityReference;
import dev.brimevo.compat.MultiBufferSource;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EndCrystalRenderer;
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the redesigned crystal in place of the game's crystal model while the design is active;
 * the beam the game submits before the model is left to the game (and the healing beam mixin).
 */
@Mixin(EndCrystalRenderer.class)
public class EndCrystalMixin {
    /**
     * ordinal = 0 targets the first submitModel call, so whatever submit does before it has
     * already run when this hook fires.
     */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/EndCrystalRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/resources/Identifier;III)V", ordinal = 0),
            cancellable = true)
    private void design(EndCrystalRenderState state, PoseStack matrices, SubmitNodeCollector queue,
                        CameraRenderState camera, CallbackInfo ci) {
        // Returning without cancelling leaves the game's own model in place; an entity that is not
        // an EndCrystal, null included, takes this path.
        if (!EndCrystalDesign.active() || !(((EntityReference) state).blazma$entity() instanceof EndCrystal crystal)) return;
        // The queued source submits with an identity pose, so render must bake the pose held in
        // matrices into its vertices itself.
        EndCrystalDesign.render(crystal, ((EntityReference) state).blazma$delta(), matrices, MultiBufferSource.queued(queue), state.lightCoords);
        ci.cancel();
    }
}
