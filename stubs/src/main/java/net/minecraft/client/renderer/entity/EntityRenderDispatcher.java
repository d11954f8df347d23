// Stand-in for Minecraft's EntityRenderDispatcher (host class): finds each entity's renderer, extracts and submits it.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Entities without a registered renderer get a plain one that extracts the base state and submits nothing. */
public class EntityRenderDispatcher {
    private final Map<Class<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity, EntityRenderState> fallback = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() { return new EntityRenderState(); }
    };
    private Vec3 cameraPosition = new Vec3(0.0, 0.0, 0.0);

    public EntityRenderDispatcher() {}

    /** Renders entities of this class (and subclasses without their own renderer) with the renderer. */
    public <T extends Entity> void register(Class<T> type, EntityRenderer<? super T, ?> renderer) {
        renderers.put(type, renderer);
    }

    /** Where distances to the camera are measured from; the host sets it each frame. */
    public void setCameraPosition(Vec3 cameraPosition) { this.cameraPosition = cameraPosition; }

    public EntityRenderer<?, ?> getRenderer(Class<?> entityClass) {
        // This stub looks renderers up by class and superclasses and falls back to a no-op
        // renderer; the game maps renderers by entity type.
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            EntityRenderer<?, ?> renderer = renderers.get(c);
            if (renderer != null) return renderer;
        }
        return fallback;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity.getClass());
        EntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, partialTick);
        double dx = state.x - cameraPosition.x, dy = state.y - cameraPosition.y, dz = state.z - cameraPosition.z;
        state.distanceToCameraSq = dx * dx + dy * dy + dz * dz;
        return state;
    }

    /** Submits the state's geometry translated by (x, y, z), its position relative to the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer renderer = getRenderer(state.entityClass);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
