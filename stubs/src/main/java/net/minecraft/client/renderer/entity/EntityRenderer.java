// Stand-in for Minecraft's EntityRenderer (host class): extracts an entity's render state and submits its geometry.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer() {}

    public abstract S createRenderState();

    /** Fills the state from the entity at the partial tick; subclasses call this first. */
    public void extractRenderState(T entity, S state, float partialTick) {
        // Light stays at the state's default in this stub, whereas the game reads it from the
        // entity's surroundings.
        state.entityClass = entity.getClass();
        state.x = lerp(partialTick, entity.xOld, entity.getX());
        state.y = lerp(partialTick, entity.yOld, entity.getY());
        state.z = lerp(partialTick, entity.zOld, entity.getZ());
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
    }

    /** Queues the entity's geometry at the pose stack's current pose (the entity's position); nothing by default. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}

    private static double lerp(float t, double from, double to) { return from + (to - from) * t; }
}
