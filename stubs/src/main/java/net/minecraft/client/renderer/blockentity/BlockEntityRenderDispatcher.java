// Stand-in for Minecraft's BlockEntityRenderDispatcher (host class): extracts and submits block entities that have a renderer.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher() {}

    public <T extends BlockEntity> void register(Class<T> type, BlockEntityRenderer<? super T, ?> renderer) {
        renderers.put(type, renderer);
    }

    private BlockEntityRenderer<?, ?> rendererFor(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            BlockEntityRenderer<?, ?> renderer = renderers.get(c);
            if (renderer != null) return renderer;
        }
        return null;
    }

    /** The extracted state, or null when no renderer handles this block entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends BlockEntity> BlockEntityRenderState tryExtractRenderState(E blockEntity, float partialTick,
            ModelFeatureRenderer.CrumblingOverlay crumbling, boolean outline) {
        BlockEntityRenderer renderer = rendererFor(blockEntity.getClass());
        if (renderer == null) return null;
        BlockEntityRenderState state = renderer.createRenderState();
        state.blockEntityClass = blockEntity.getClass();
        state.blockPos = blockEntity.getBlockPos();
        renderer.extractRenderState(blockEntity, state, partialTick);
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector collector,
                                                          CameraRenderState camera) {
        BlockEntityRenderer renderer = rendererFor(state.blockEntityClass);
        if (renderer != null) renderer.submit(state, poseStack, collector, camera);
    }
}
