package dev.brimevo.compat;

import net.minecraft.world.entity.Entity;

/** Duck interface carrying an entity and its partial tick. */
public interface EntityReference {
    Entity blazma$entity();
    float blazma$delta();
    /**
     * Sets both values together so the entity and its partial tick stay paired.
     */
    void blazma$set(Entity entity, float delta);
}
