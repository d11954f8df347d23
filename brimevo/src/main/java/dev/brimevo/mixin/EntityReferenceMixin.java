/*
 * Adds entity and partial-tick slots to every entity render state. The extraction hook fills them
 * and render-side mixins, such as the dragon flame capture, read them.
 */
package dev.brimevo.mixin;

import dev.brimevo.compat.EntityReference;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public class EntityReferenceMixin implements EntityReference {
    /**
     * This stays null, and blazma$delta stays 0, until blazma$set is called for the state.
     */
    @Unique private Entity blazma$entity;
    @Unique private float blazma$delta;

    @Override public Entity blazma$entity() { return blazma$entity; }
    @Override public float blazma$delta() { return blazma$delta; }
    @Override public void blazma$set(Entity entity, float partialTick) {
        blazma$entity = entity;
        blazma$delta = partialTick;
    }
}
