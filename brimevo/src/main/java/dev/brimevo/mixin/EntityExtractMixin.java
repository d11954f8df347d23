package dev.brimevo.mixin;

import dev.brimevo.compat.EntityReference;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stores the entity and partial tick beside its extracted state so render mixins can reach them. */
@Mixin(EntityRenderer.class)
public class EntityExtractMixin {
    /**
     * Runs at TAIL so the reference is stored after vanilla has filled the state. Render states
     * can be reused, so the value is overwritten on every extraction.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void reference(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        ((EntityReference) state).blazma$set(entity, partialTick);
    }
}
