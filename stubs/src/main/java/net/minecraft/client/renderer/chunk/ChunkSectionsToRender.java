// Stand-in for Minecraft's ChunkSectionsToRender (host class): the frame's terrain draw, by layer group.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;

/**
 * Holds the textures the terrain draws with. The sections themselves come from
 * LevelRenderer.visibleSections(). The stand-in has no terrain programs of its own: the draw
 * methods draw nothing unless the mod's hooks take them over.
 */
public class ChunkSectionsToRender {
    private final GpuTextureView atlas;
    private final GpuTextureView lightmap;
    private final GpuSampler sampler;

    public ChunkSectionsToRender(GpuTextureView atlas, GpuTextureView lightmap, GpuSampler sampler) {
        this.atlas = atlas;
        this.lightmap = lightmap;
        this.sampler = sampler;
    }

    public GpuTextureView atlas() { return atlas; }

    public GpuTextureView lightmap() { return lightmap; }

    public GpuSampler sampler() { return sampler; }

    /** Draws the group's layers of the visible sections into the pass. */
    public void renderGroup(ChunkSectionLayerGroup group, RenderPass pass, GpuSampler sampler, GpuTextureView atlas, boolean wireframe) {}

    /** Draws the translucent layers of the visible sections into one OIT stage's targets. */
    public void renderOit(GpuSampler sampler, OitStage stage, OitRenderPassProvider.Parameters parameters, GpuTextureView atlas,
                          GpuTextureView lightmap) {}
}
