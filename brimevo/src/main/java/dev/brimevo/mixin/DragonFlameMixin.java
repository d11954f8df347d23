/*
 * Hooks the ender dragon renderer just before its first model submission. It poses the model and
 * walks its part tree with the pose stack, handing head, jaw, tail and wing transforms to the
 * eye-flame and dragon-fire effects. Both effects follow a begin, capture, finish order. Finish
 * turns the captured data into draws queued on the same collector vanilla submits to.
 */
package dev.brimevo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brimevo.EndDragonFire;
import dev.brimevo.EndEyeFlames;
import dev.brimevo.EntityShadowMeshes;
import dev.brimevo.compat.EntityReference;
import dev.brimevo.compat.MultiBufferSource;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.dragon.EnderDragonModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the ender dragon's head, jaw, tail and wing transforms before the model is submitted,
 * and queues the eye flames and dragon fire from them.
 */
@Mixin(EnderDragonRenderer.class)
public class DragonFlameMixin {
    @Shadow @Final private EnderDragonModel model;

    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/EnderDragonRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/resources/Identifier;III)V", ordinal = 0))
    private void capture(EnderDragonRenderState state, PoseStack matrices, SubmitNodeCollector queue,
                         CameraRenderState camera, CallbackInfo ci) {
        // The hook is skipped while shadow meshes are being captured. It is also skipped when the
        // entity stored on the state by the extraction hook is not an EnderDragon, which includes
        // null.
        if (EntityShadowMeshes.capturing || !(((EntityReference) state).blazma$entity() instanceof EnderDragon dragon)) return;

        // Pose the model as vanilla does, then walk its parts to capture their transforms.
        model.setupAnim(state);
        // Both begin calls must come before any capture for this dragon, and the finish calls at
        // the end close the same cycle.
        EndEyeFlames.beginDragon(dragon);
        EndDragonFire.begin(dragon);
        ModelPart root = model.root();
        matrices.pushPose();
        // model root -> head, tail and body parts.
        root.translateAndRotate(matrices);
        ModelPart head = root.getChild("head");
        EndEyeFlames.capture(matrices, head);
        EndDragonFire.head(matrices, head, head.getChild("jaw"));
        // Every other tail segment plus the last one.
        for (int part = 0; part < 12; part++) {
            // Worked through: parts 0, 2, 4, 6, 8 and 10 map to indices 0 to 5 by part / 2, and
            // tail11 is forced to index 6, giving seven captured segments.
            if (part % 2 == 0 || part == 11) EndDragonFire.tailPart(matrices, root.getChild("tail" + part), part == 11 ? 6 : part / 2);
        }
        ModelPart body = root.getChild("body");
        // The wings are children of the body, so the body transform goes on a nested push. That
        // push is popped before the outer pop restores the caller's stack.
        matrices.pushPose();
        body.translateAndRotate(matrices);
        ModelPart left = body.getChild("left_wing");
        ModelPart right = body.getChild("right_wing");
        // The last argument tells the sides apart: 0 for left, 1 for right.
        EndDragonFire.wing(matrices, left, left.getChild("left_wing_tip"), 0);
        EndDragonFire.wing(matrices, right, right.getChild("right_wing_tip"), 1);
        matrices.popPose();
        matrices.popPose();
        MultiBufferSource provider = MultiBufferSource.queued(queue);
        // Both finish calls get the partial tick that the extraction hook stored on the render
        // state.
        EndEyeFlames.finishDragon(provider, ((EntityReference) state).blazma$delta());
        EndDragonFire.finish(provider, ((EntityReference) state).blazma$delta());
    }
}
