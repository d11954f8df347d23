// Stand-in for Minecraft's RenderLayerParent (host interface): the renderer a render layer belongs to.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface RenderLayerParent<S extends EntityRenderState, M> {
    M getModel();
}
